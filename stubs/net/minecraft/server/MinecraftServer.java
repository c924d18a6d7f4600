/*
 * Stand-in for the host's net.minecraft.server.MinecraftServer: only the members the mod calls.
 */
package net.minecraft.server;

public class MinecraftServer {
}
