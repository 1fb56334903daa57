// Stand-in for the game's server: it holds its levels.
package net.minecraft.server

import net.minecraft.server.level.ServerLevel

class MinecraftServer {
    val allLevels = mutableListOf<ServerLevel>()
}
