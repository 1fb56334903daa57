// Stand-in for the game's BlockPos: a block position, equal by value.
package net.minecraft.core

data class BlockPos(val x: Int, val y: Int, val z: Int) {
    fun below(n: Int) = BlockPos(x, y - n, z)
    fun offset(dx: Int, dy: Int, dz: Int) = BlockPos(x + dx, y + dy, z + dz)
}
