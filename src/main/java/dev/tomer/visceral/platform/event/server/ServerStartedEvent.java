package dev.tomer.visceral.platform.event.server;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.server.MinecraftServer;

/** A step of the server's start or stop; carries the server. */
public class ServerStartedEvent extends Event
{
    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server)
    {
        this.server = server;
    }

    public MinecraftServer getServer()
    {
        return server;
    }
}
