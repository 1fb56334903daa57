/*
 * Watches every loaded level for mega Hydreigon entities, reached through reflection. When one
 * drops below 80% HP, it turns up to four terrain or liquid blocks in a 2x2 patch beneath it into
 * glass, going deeper as HP falls. onTick limits scans to one every ten ticks, scanWorld hands
 * each matching entity to handlePokemonEntity, and that method restores the old patch and places a
 * new one whenever the HP level or block position changes. Four UUID-keyed maps share state:
 * activePokemon and lastHpLevel record the last placement, while originalBlocks and glassLevels
 * hold what restoreBlocks needs to put terrain back.
 */
package com.brilezo.lerneanblocks

import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import org.slf4j.LoggerFactory

object LerneanBlocksLogic {
    private val LOGGER = LoggerFactory.getLogger("lerneanblocks")
    
    // Species
    private const val SPECIES_ID = "cobblemon:hydreigon"
    
    // Track active Pokemon and their HP level
    private val activePokemon = mutableMapOf<UUID, BlockPos>()
    /**
     * Holds only levels 1 to 4; reaching level 0 removes the entry.
     */
    private val lastHpLevel = mutableMapOf<UUID, Int>()
    
    // Track original blocks for cleanup, and the level they were replaced in
    private val originalBlocks = mutableMapOf<UUID, MutableList<Pair<BlockPos, BlockState>>>()
    /**
     * Set together with originalBlocks only when at least one block was replaced, and removed with
     * it in restoreBlocks, so blocks go back into the level they came from.
     */
    private val glassLevels = mutableMapOf<UUID, ServerLevel>()
    
    // Update interval (every 10 ticks = 0.5 seconds)
    private const val UPDATE_INTERVAL_TICKS = 10
    /**
     * Shared across all levels; counts server ticks since the last scan.
     */
    private var tickCounter = 0
    
    // Protected blocks - never replace
    private val PROTECTED_BLOCKS = setOf(
        Blocks.BEDROCK, Blocks.CHEST, Blocks.TRAPPED_CHEST, Blocks.ENDER_CHEST,
        Blocks.BARREL, Blocks.FURNACE, Blocks.BLAST_FURNACE, Blocks.SMOKER,
        Blocks.HOPPER, Blocks.DROPPER, Blocks.DISPENSER, Blocks.SHULKER_BOX,
        Blocks.BEACON, Blocks.CONDUIT, Blocks.ENCHANTING_TABLE,
        Blocks.ANVIL, Blocks.BREWING_STAND,
        Blocks.COMMAND_BLOCK, Blocks.CHAIN_COMMAND_BLOCK, Blocks.REPEATING_COMMAND_BLOCK,
        Blocks.STRUCTURE_BLOCK, Blocks.JIGSAW, Blocks.SPAWNER,
        Blocks.END_PORTAL, Blocks.END_PORTAL_FRAME, Blocks.END_GATEWAY,
        Blocks.NETHER_PORTAL, Blocks.BARRIER,
        Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN, Blocks.REINFORCED_DEEPSLATE
    )
    
    // Terrain blocks we can replace
    private val SAFE_TO_REPLACE = setOf(
        Blocks.STONE, Blocks.DEEPSLATE, Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE,
        Blocks.TUFF, Blocks.CALCITE, Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.PODZOL,
        Blocks.MYCELIUM, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT, Blocks.MUD,
        Blocks.SAND, Blocks.RED_SAND, Blocks.GRAVEL, Blocks.CLAY,
        Blocks.SANDSTONE, Blocks.RED_SANDSTONE,
        Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.COBBLED_DEEPSLATE,
        Blocks.NETHERRACK, Blocks.END_STONE, Blocks.TERRACOTTA,
        Blocks.SNOW_BLOCK, Blocks.ICE, Blocks.PACKED_ICE,
        Blocks.MOSS_BLOCK, Blocks.GLASS
    )
    
    // Liquids we can also replace
    private val LIQUIDS_TO_REPLACE = setOf(Blocks.WATER, Blocks.LAVA)
    
    /**
     * Stays null when the class can't be loaded, which turns onTick into a no-op.
     */
    private var pokemonEntityClass: Class<*>? = null
    
    fun init() {
        LOGGER.info("[lerneanblocks] Initializing HP Detection...")
        
        try {
            // Looked up by name; every later access to the entity goes through reflection on its
            // methods.
            pokemonEntityClass = Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonEntity")
        } catch (e: Exception) {
            LOGGER.warn("[lerneanblocks] Cobblemon not found")
            pokemonEntityClass = null
        }
        
        LOGGER.info("[lerneanblocks] HP Detection initialized!")
    }
    
    fun onTick(server: MinecraftServer) {
        if (pokemonEntityClass == null) return
        
        // The tenth call resets the counter to 0 and scans, so scans run on ticks 10, 20, 30 and
        // so on, every 0.5 s at 20 ticks per second.
        tickCounter++
        if (tickCounter < UPDATE_INTERVAL_TICKS) return
        tickCounter = 0
        
        // Filled by handlePokemonEntity with each entity that currently needs glass; any tracked
        // entity not added during this scan is cleaned up below.
        val currentActive = mutableSetOf<UUID>()
        
        // Scan all worlds
        for (level in server.allLevels) {
            scanWorld(level, currentActive)
        }
        
        // Remove blocks for Pokemon that left
        val toRemove = activePokemon.keys.filter { it !in currentActive }
        // filter builds a new list, so activePokemon can be changed inside this loop.
        for (uuid in toRemove) {
            restoreBlocks(uuid, server)
            activePokemon.remove(uuid)
            lastHpLevel.remove(uuid)
        }
    }
    
    /**
     * Puts the original blocks back before the levels are saved, and forgets every tracked entity
     * so the next world loaded starts clean.
     */
    fun onServerStopping(server: MinecraftServer) {
        // The keys are copied first because restoreBlocks removes entries from originalBlocks
        // while this loop runs.
        for (uuid in originalBlocks.keys.toList()) {
            restoreBlocks(uuid, server)
        }
        activePokemon.clear()
        lastHpLevel.clear()
    }
    
    private fun scanWorld(level: ServerLevel, currentActive: MutableSet<UUID>) {
        for (entity in level.allEntities) {
            // Comparing with == true makes a null class count as no match.
            if (pokemonEntityClass?.isInstance(entity) == true) {
                handlePokemonEntity(entity, level, currentActive)
            }
        }
    }
    
    private fun handlePokemonEntity(mcEntity: Entity, level: ServerLevel, currentActive: MutableSet<UUID>) {
        val entityId = mcEntity.uuid
        
        // Exceptions not caught by the inner blocks land in the outer catch before
        // currentActive.add, so a tracked entity gets its glass restored by onTick.
        try {
            val getPokemonMethod = mcEntity.javaClass.getMethod("getPokemon")
            val pokemon = getPokemonMethod.invoke(mcEntity) ?: return
            
            // Compares the string form of the species resource identifier; any failure skips the
            // entity.
            val speciesId = try {
                val getSpeciesMethod = pokemon.javaClass.getMethod("getSpecies")
                val species = getSpeciesMethod.invoke(pokemon)
                val getResourceIdentifierMethod = species.javaClass.getMethod("getResourceIdentifier")
                val resourceId = getResourceIdentifierMethod.invoke(species)
                resourceId.toString()
            } catch (e: Throwable) { return }
            
            if (speciesId != SPECIES_ID) return
            
            // Counts as mega if any aspect's text contains "mega" in any letter case; a result
            // that is not a Set means not mega.
            val isMega = try {
                val getAspectsMethod = pokemon.javaClass.getMethod("getAspects")
                val aspects = getAspectsMethod.invoke(pokemon) as? Set<*>
                aspects?.any { it.toString().lowercase().contains("mega") } ?: false
            } catch (e: Throwable) { false }
            
            if (!isMega) return
            
            // Both health values are read through Number, so any numeric return type works; a
            // failure skips the entity.
            val maxHp = try {
                val m = pokemon.javaClass.getMethod("getMaxHealth")
                (m.invoke(pokemon) as Number).toFloat()
            } catch (e: Throwable) { return }
            
            val curHp = try {
                val m = pokemon.javaClass.getMethod("getCurrentHealth")
                (m.invoke(pokemon) as Number).toFloat()
            } catch (e: Throwable) { return }
            
            // Calculate HP percentage and level
            val hpPct = (curHp / maxHp) * 100f
            
            // Example: 45 of 120 HP gives 37.5%, level 3, and depth 7 from HP_DEPTHS. With 0 of 0
            // HP the percentage is NaN, which fails every comparison and falls through to level 4.
            val hpLevel = when {
                hpPct >= 80f -> 0  // no glass
                hpPct >= 60f -> 1  // 60-79% -> 5 blocks below
                hpPct >= 40f -> 2  // 40-59% -> 6 blocks below
                hpPct >= 20f -> 3  // 20-39% -> 7 blocks below
                else -> 4          // <20% -> 8 blocks below
            }
            
            // Logs on every scan for each matching entity, not only when something changes.
            LOGGER.info("[lerneanblocks] Mega Hydreigon HP: $curHp/$maxHp (${hpPct.toInt()}%) -> Level $hpLevel")
            
            // At 80% or more the entity is not added to currentActive, so its glass is removed
            // here rather than by onTick.
            if (hpLevel == 0) {
                if (activePokemon.containsKey(entityId)) {
                    restoreBlocks(entityId, level.server)
                    activePokemon.remove(entityId)
                    lastHpLevel.remove(entityId)
                    LOGGER.info("[lerneanblocks] HP recovered, removed glass")
                }
                return
            }
            
            currentActive.add(entityId)
            
            val currentPos = mcEntity.blockPosition()
            val lastLevel = lastHpLevel[entityId]
            val lastPos = activePokemon[entityId]
            
            // Place/update glass if HP level or position changed
            val needsUpdate = lastLevel == null || hpLevel != lastLevel || currentPos != lastPos
            
            // The old patch is restored before the new one is saved; otherwise glass left at an
            // overlapping spot would be recorded as the original block.
            if (needsUpdate) {
                restoreBlocks(entityId, level.server)
                
                // Get depth based on HP level
                val depth = LerneanBlocks.HP_DEPTHS[hpLevel] ?: return
                // Example: an entity at Y=64 with level 2 targets Y=58.
                val targetPos = currentPos.below(depth)
                
                // Place glass 2x2 - ONLY on valid blocks
                val placed = placeGlassArea(entityId, level, targetPos)
                
                // Even when nothing was placed, the level and position are recorded below, so the
                // same spot is not tried again until the level or position changes.
                if (placed > 0) {
                    LOGGER.info("[lerneanblocks] >>> PLACED $placed GLASS at depth $depth (Y=${targetPos.y}) <<<")
                    
                    // Pushes only when the level changed from an earlier one, not on the first
                    // placement or after plain movement. Yaw 0 gives a push of (0, 0.3) along +Z;
                    // yaw 90 gives (-0.3, 0).
                    if (lastLevel != null && lastLevel != hpLevel) {
                        val yawRad = Math.toRadians(mcEntity.yRot.toDouble())
                        val pushX = -kotlin.math.sin(yawRad) * 0.3
                        val pushZ = kotlin.math.cos(yawRad) * 0.3
                        mcEntity.push(pushX, 0.0, pushZ)
                        LOGGER.info("[lerneanblocks] Pushed pokemon forward (level $lastLevel -> $hpLevel)")
                    }
                } else {
                    LOGGER.info("[lerneanblocks] No valid blocks at depth $depth - skipping")
                }
                
                lastHpLevel[entityId] = hpLevel
                activePokemon[entityId] = currentPos
            }
            
        } catch (e: Exception) {
            // Only the message is logged, and the entity stays out of currentActive for this scan.
            LOGGER.error("[lerneanblocks] Error: ${e.message}")
        }
    }
    
    /**
     * Returns at once when no blocks were saved for this uuid.
     */
    private fun restoreBlocks(uuid: UUID, server: MinecraftServer) {
        val blocks = originalBlocks.remove(uuid) ?: return
        val glassLevel = glassLevels.remove(uuid)
        
        // Writes only into the level recorded at placement; if that level is not among allLevels,
        // nothing is written.
        for (level in server.allLevels.filter { it == glassLevel }) {
            for ((pos, state) in blocks) {
                val current = level.getBlockState(pos)
                // Only positions that still hold glass are reverted, so a block changed afterwards
                // is kept. Flag 2 sends the change to clients without neighbour updates.
                if (current.block == Blocks.GLASS) {
                    level.setBlock(pos, state, 2)
                }
            }
        }
        
        // Counts saved entries, not how many were actually written back.
        LOGGER.info("[lerneanblocks] Restored ${blocks.size} blocks")
    }
    
    /**
     * Returns how many blocks became glass, from 0 to 4. The caller must restore any earlier patch
     * first, because a non-empty result replaces the entity's saved list.
     */
    private fun placeGlassArea(entityId: UUID, level: ServerLevel, center: BlockPos): Int {
        val savedBlocks = mutableListOf<Pair<BlockPos, BlockState>>()
        
        // 2x2 area: x: -1 to 0, z: -1 to 0
        for (x in -1..0) {
            for (z in -1..0) {
                // Offsets of -1 and 0 on x and z: a center of (10, 58, 20) covers x 9 to 10 and z
                // 19 to 20.
                val pos = center.offset(x, 0, z)
                val currentState = level.getBlockState(pos)
                val block = currentState.block
                
                // Skip air, blocks with a block entity, and protected blocks
                if (currentState.isAir) continue
                // Any block with a block entity is skipped, whatever its type.
                if (level.getBlockEntity(pos) != null) continue
                if (block in PROTECTED_BLOCKS) continue
                
                // Only liquids and known terrain blocks are replaced
                val isLiquid = block in LIQUIDS_TO_REPLACE
                val isSafeBlock = block in SAFE_TO_REPLACE
                
                // Every block outside these two sets is left alone. Glass is in the terrain set,
                // so glass at the target is saved as glass and restored as glass.
                if (isLiquid || isSafeBlock) {
                    savedBlocks.add(pos to currentState)
                    level.setBlock(pos, Blocks.GLASS.defaultBlockState(), 2)
                }
            }
        }
        
        // Saved only when something changed, which keeps originalBlocks and glassLevels in step;
        // an empty patch leaves no entry because the caller has already restored the earlier one.
        if (savedBlocks.isNotEmpty()) {
            originalBlocks[entityId] = savedBlocks
            glassLevels[entityId] = level
        }
        
        return savedBlocks.size
    }
}
