/*
 * Stand-in for the host's net.minecraftforge.event.server.ServerStoppingEvent: only the members the mod calls.
 */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
