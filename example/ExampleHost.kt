// Plays the host's part: constructs the mod as the loader would, builds a stand-in world with a
// mega Hydreigon, and posts server ticks for each HP value given (default: 100 70 45 25 10 90 30).
import com.brilezo.lerneanblocks.LerneanBlocks
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Blocks
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent

fun main(args: Array<String>) {
    LerneanBlocks()
    val server = MinecraftServer()
    val level = ServerLevel(server)
    // Stone from y 60 to 69 over the columns x -1..0 and z -1..0, the footprint under an entity
    // standing at (0, 70, 0).
    for (x in -1..0) for (z in -1..0) for (y in 60..69) {
        level.setBlock(BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2)
    }
    // Max HP is 100, so each HP argument reads directly as a percent.
    val pokemon = Pokemon(Species("cobblemon:hydreigon"), setOf("mega"), 100, 100)
    val entity = PokemonEntity(pokemon, BlockPos(0, 70, 0))
    level.allEntities.add(entity)

    val names = mapOf(Blocks.AIR to "air", Blocks.STONE to "stone", Blocks.GLASS to "glass")
    fun scan() {
        // Each call posts ten ticks, because the mod acts only on every tenth server tick.
        repeat(10) { NeoForge.EVENT_BUS.post(ServerTickEvent.Post(server)) }
        for (y in 69 downTo 62) {
            // Each row lists (-1,-1), (-1,0), (0,-1), (0,0). A block missing from names prints as
            // null.
            val row = (-1..0).flatMap { x -> (-1..0).map { z -> names[level.getBlockState(BlockPos(x, y, z)).block] } }
            println("y=$y ${row.joinToString(" ")}")
        }
    }

    for (hp in args.ifEmpty { arrayOf("100", "70", "45", "25", "10", "90", "30") }) {
        println("--- HP $hp/100")
        // An argument that is not an integer throws NumberFormatException here.
        pokemon.currentHealth = hp.toInt()
        scan()
        // The motion shown is the running sum of every push so far, because pushes add to
        // deltaMovement.
        println("motion ${entity.deltaMovement.joinToString(", ")}")
    }
    println("--- entity gone")
    // Removing the entity and scanning once more shows the stone the mod puts back.
    level.allEntities.remove(entity)
    scan()
}
