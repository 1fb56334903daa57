/*
 * Tests the mod end to end against stub worlds. Each test builds a fresh server and level filled
 * with stone from y 60 to 69, adds a Hydreigon entity at (0, 70, 0), posts server ticks on the
 * shared NeoForge bus and reads the 2x2 of blocks beneath it. The mod is constructed once for the
 * whole class, so whatever it registers on the bus, and any state it keeps, outlives each test.
 * forget() runs after every test to clear that state. Between them the tests cover the HP bands
 * that set the glass depth, pushes when the level changes, restoration when an entity is removed
 * or the server stops, which entities qualify, and which blocks may be replaced.
 */
package com.brilezo.lerneanblocks

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.server.ServerStoppingEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class LerneanBlocksTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun load() {
            LerneanBlocks()
        }
    }

    private val server = MinecraftServer()
    private val level = ServerLevel(server)
    private val stone = Blocks.STONE
    private val glass = Blocks.GLASS

    init {
        // Covers x and z from -2 to 1, so the 2x2 under (0, 0) and the 2x2 under (1, 1) are both
        // stone for the move test.
        for (x in -2..1) for (z in -2..1) for (y in 60..69) set(BlockPos(x, y, z), stone)
    }

    // Drops every tracked entity, so the next test starts clean.
    @AfterEach
    fun forget() {
        level.allEntities.clear()
        // The scan lets the mod see that the entities are gone and put its blocks back before the
        // next test posts ticks on the same bus.
        scan()
    }

    private fun set(pos: BlockPos, block: Block) = level.setBlock(pos, block.defaultBlockState(), 2)

    private fun ticks(n: Int) = repeat(n) { NeoForge.EVENT_BUS.post(ServerTickEvent.Post(server)) }

    /**
     * Every test posts ticks in tens: through scan(), or 9 + 1 in the first test. Each scan()
     * therefore ends on a tenth tick, and a stray count would shift when the glass appears.
     */
    private fun scan() = ticks(10)

    // The 2x2 at height y under an entity standing above (x, z).
    private fun under(y: Int, x: Int = 0, z: Int = 0) =
        listOf(BlockPos(x - 1, y, z - 1), BlockPos(x - 1, y, z), BlockPos(x, y, z - 1), BlockPos(x, y, z))
            .map { level.getBlockState(it).block }

    /**
     * Max HP is 100, so hp reads directly as a percent.
     */
    private fun hydreigon(hp: Int, aspects: Set<String> = setOf("mega")): PokemonEntity {
        val entity = PokemonEntity(Pokemon(Species("cobblemon:hydreigon"), aspects, 100, hp), BlockPos(0, 70, 0))
        level.allEntities.add(entity)
        return entity
    }

    @Test
    fun `ticks on the bus scan on every tenth`() {
        hydreigon(45)
        ticks(9)
        // Nine ticks are not enough, and the tenth brings the glass.
        assertEquals(List(4) { stone }, under(64))
        ticks(1)
        assertEquals(List(4) { glass }, under(64))
    }

    @Test
    fun `a wounded mega hydreigon gets glass 6 below at 45 percent`() {
        hydreigon(45)
        scan()
        // At 45 percent the depth is 6, so the glass sits at 70 - 6 = 64 with stone directly above
        // and below.
        assertEquals(List(4) { glass }, under(64))
        assertEquals(List(4) { stone }, under(65))
        assertEquals(List(4) { stone }, under(63))
    }

    @Test
    fun `HP bands turn at 80, 60, 40 and 20`() {
        val pokemon = hydreigon(100).pokemon
        // The pairs are HP to depth, with null meaning no glass: 80 gives none, 79 gives depth 5
        // (y 65), 59 gives 6, 39 gives 7 and 19 gives 8. Checking y 62 to 65 across the same
        // entity also confirms that the previous level was restored.
        for ((hp, depth) in listOf(80 to null, 79 to 5, 60 to 5, 59 to 6, 40 to 6, 39 to 7, 20 to 7, 19 to 8)) {
            pokemon.currentHealth = hp
            scan()
            val glassAt = (62..65).filter { under(it) == List(4) { glass } }
            assertEquals(listOfNotNull(depth?.let { 70 - it }), glassAt, "HP $hp")
        }
    }

    @Test
    fun `a change of level moves the glass and pushes, a move only moves it`() {
        val entity = hydreigon(45)
        // With yRot at 90, the push on a level change lands wholly on -x (-0.3) and none on z.
        entity.yRot = 90f
        scan()
        // The first glass placement does not push.
        assertEquals(0.0, entity.deltaMovement[0])
        entity.pokemon.currentHealth = 30
        scan()
        assertEquals(List(4) { stone }, under(64))
        assertEquals(List(4) { glass }, under(63))
        assertEquals(-0.3, entity.deltaMovement[0], 1e-9)
        assertEquals(0.0, entity.deltaMovement[2], 1e-9)

        // The new 2x2 spans x 0..1 and z 0..1. The old corner (-1, 63, -1) lies outside it, so it
        // must return to stone. The motion stays at -0.3 because a move alone adds no push.
        entity.position = BlockPos(1, 70, 1)
        scan()
        assertEquals(List(4) { glass }, under(63, 1, 1))
        assertEquals(stone, level.getBlockState(BlockPos(-1, 63, -1)).block)
        assertEquals(-0.3, entity.deltaMovement[0], 1e-9)
    }

    @Test
    fun `HP back at 80 restores the stone`() {
        val pokemon = hydreigon(45).pokemon
        scan()
        pokemon.currentHealth = 80
        scan()
        assertEquals(List(4) { stone }, under(64))
    }

    @Test
    fun `a gone entity has its stone restored except where the glass was changed`() {
        val entity = hydreigon(45)
        scan()
        set(BlockPos(0, 64, 0), Blocks.DIRT)
        level.allEntities.remove(entity)
        scan()
        assertEquals(listOf(stone, stone, stone, Blocks.DIRT), under(64))
    }

    @Test
    fun `a stopping server gets its stone back, and the glass comes again once it runs`() {
        hydreigon(45)
        scan()
        // The stone returns during the event itself, with no ticks posted. The next scan places
        // the glass again.
        NeoForge.EVENT_BUS.post(ServerStoppingEvent(server))
        assertEquals(List(4) { stone }, under(64))
        scan()
        assertEquals(List(4) { glass }, under(64))
    }

    @Test
    fun `only a mega hydreigon qualifies, and one that stops qualifying is cleaned up`() {
        val pokemon = hydreigon(45, aspects = emptySet()).pokemon
        scan()
        assertEquals(List(4) { stone }, under(64))
        // An aspect of "MEGA_X" qualifies as well as "mega".
        pokemon.aspects = setOf("MEGA_X")
        scan()
        assertEquals(List(4) { glass }, under(64))
        pokemon.species = Species("cobblemon:dragonite")
        scan()
        assertEquals(List(4) { stone }, under(64))
        // Once the species is no longer Hydreigon, a mega aspect alone does not bring the glass
        // back.
        pokemon.aspects = setOf("mega")
        scan()
        assertEquals(List(4) { stone }, under(64))
    }

    @Test
    fun `liquids and terrain are replaced, air, protected, block entities and other blocks are not`() {
        // A plain Block that the mod does not replace.
        val planks = Block()
        set(BlockPos(-1, 64, -1), Blocks.WATER)
        set(BlockPos(-1, 64, 0), Blocks.LAVA)
        set(BlockPos(0, 64, -1), Blocks.AIR)
        set(BlockPos(0, 64, 0), Blocks.OBSIDIAN)
        // The stone under this block entity must stay stone.
        level.blockEntities[BlockPos(-1, 63, -1)] = BlockEntity()
        set(BlockPos(-1, 63, 0), planks)
        val pokemon = hydreigon(45).pokemon
        scan()
        // Water and lava become glass. Air and obsidian are left alone.
        assertEquals(listOf(glass, glass, Blocks.AIR, Blocks.OBSIDIAN), under(64))
        pokemon.currentHealth = 30
        scan()
        // When the glass moves down to y 63, the water and lava it replaced come back at y 64.
        assertEquals(listOf(Blocks.WATER, Blocks.LAVA, Blocks.AIR, Blocks.OBSIDIAN), under(64))
        assertEquals(listOf(stone, planks, glass, glass), under(63))
    }
}
