/*
 * Stand-in for the host's net.minecraft.server.WorldLoader: only the members the mod calls.
 */
package net.minecraft.server;

public class WorldLoader {
}
