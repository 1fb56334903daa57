// Stand-in for NeoForge's event that the server posts as it begins to stop, before it saves its levels.
package net.neoforged.neoforge.event.server

import net.minecraft.server.MinecraftServer
import net.neoforged.bus.api.Event

class ServerStoppingEvent(val server: MinecraftServer) : Event()
