package dev.tomer.visceral.platform.event.server;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.server.MinecraftServer;

/** A step of the server's start or stop; carries the server. */
public class ServerStoppedEvent extends Event
{
    private final MinecraftServer server;

    public ServerStoppedEvent(MinecraftServer server)
    {
        this.server = server;
    }

    public MinecraftServer getServer()
    {
        return server;
    }
}
