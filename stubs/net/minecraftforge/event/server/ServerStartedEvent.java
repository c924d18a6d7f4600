/*
 * Stand-in for the host's net.minecraftforge.event.server.ServerStartedEvent: only the members the mod calls.
 */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStartedEvent extends Event {
    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
