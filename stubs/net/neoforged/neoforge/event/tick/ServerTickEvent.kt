// Stand-in for NeoForge's server tick event; the server posts Post after every tick.
package net.neoforged.neoforge.event.tick

import net.minecraft.server.MinecraftServer
import net.neoforged.bus.api.Event

abstract class ServerTickEvent(val server: MinecraftServer) : Event() {
    class Post(server: MinecraftServer) : ServerTickEvent(server)
}
