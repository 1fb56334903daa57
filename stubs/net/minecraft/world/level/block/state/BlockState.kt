// Stand-in for the game's BlockState: the state a block stands in.
package net.minecraft.world.level.block.state

import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks

class BlockState(val block: Block) {
    val isAir get() = block == Blocks.AIR
}
