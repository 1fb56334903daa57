// Stand-in for the game's ServerLevel: block states, block entities and entities of one world.
package net.minecraft.server.level

import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class ServerLevel(val server: MinecraftServer) {
    val allEntities = mutableListOf<Entity>()
    val blockEntities = mutableMapOf<BlockPos, BlockEntity>()
    private val states = mutableMapOf<BlockPos, BlockState>()

    init {
        server.allLevels.add(this)
    }

    fun getBlockState(pos: BlockPos) = states[pos] ?: Blocks.AIR.defaultBlockState()

    /**
     * Ignores flags and always returns true, unlike the game, which can return false.
     */
    fun setBlock(pos: BlockPos, state: BlockState, flags: Int): Boolean {
        states[pos] = state
        return true
    }

    fun getBlockEntity(pos: BlockPos) = blockEntities[pos]
}
