// Stand-in for the game's BlockEntity: what a container or other special block holds.
package net.minecraft.world.level.block.entity

class BlockEntity
