// Stand-in for the game's Entity: position, facing and motion.
package net.minecraft.world.entity

import java.util.UUID
import net.minecraft.core.BlockPos

open class Entity(var position: BlockPos) {
    @get:JvmName("getUUID")
    val uuid: UUID = UUID.randomUUID()
    var yRot = 0f
    /**
     * A DoubleArray here, not the game's Vec3.
     */
    val deltaMovement = DoubleArray(3)

    fun blockPosition() = position

    fun push(x: Double, y: Double, z: Double) {
        deltaMovement[0] += x
        deltaMovement[1] += y
        deltaMovement[2] += z
    }
}
