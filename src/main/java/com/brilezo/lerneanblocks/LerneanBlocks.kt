/*
 * Mod entry point that logs a startup banner, sets up the block logic once, and then passes each
 * post-tick and server-stopping event from the NeoForge event bus on to LerneanBlocksLogic.
 * HP_DEPTHS maps the HP level computed there (1 to 4) to how many blocks below the entity the
 * glass goes.
 */
package com.brilezo.lerneanblocks

import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.Mod
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.server.ServerStoppingEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent
import org.slf4j.LoggerFactory

@Mod("lerneanblocks")
class LerneanBlocks {
    
    companion object {
        private val LOGGER = LoggerFactory.getLogger("lerneanblocks")
        
        // Depth by HP level: how many blocks below Pokemon to place glass
        val HP_DEPTHS = mapOf(
            1 to 5,  // 60-79% HP -> 5 blocks below
            2 to 6,  // 40-59% HP -> 6 blocks below
            3 to 7,  // 20-39% HP -> 7 blocks below
            4 to 8   // <20% HP -> 8 blocks below
        )
    }
    
    init {
        LOGGER.info("[lerneanblocks] ========================================")
        LOGGER.info("[lerneanblocks] Lernean Blocks v1.1.0 (NeoForge)")
        LOGGER.info("[lerneanblocks] Glass depths: 5/6/7/8 blocks below")
        LOGGER.info("[lerneanblocks] Only spawns on solid ground!")
        LOGGER.info("[lerneanblocks] ========================================")
        
        // Looks up the entity class once; if that fails, every later onTick returns at once.
        LerneanBlocksLogic.init()
        
        // Registers this instance so its @SubscribeEvent methods receive server events.
        NeoForge.EVENT_BUS.register(this)
        
        LOGGER.info("[lerneanblocks] Initialized!")
    }
    
    @SubscribeEvent
    fun onServerTick(event: ServerTickEvent.Post) {
        // Only the Post phase is handled, so each server tick calls onTick once.
        LerneanBlocksLogic.onTick(event.server)
    }
    
    @SubscribeEvent
    fun onServerStopping(event: ServerStoppingEvent) {
        LerneanBlocksLogic.onServerStopping(event.server)
    }
}
