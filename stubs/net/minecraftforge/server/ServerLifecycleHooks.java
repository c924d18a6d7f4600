/*
 * Stand-in for the host's net.minecraftforge.server.ServerLifecycleHooks: only the members the mod
 * calls. The running server is set by whoever starts it, and cleared when it stops.
 */
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
