/*
 * Stand-in for the host's net.minecraft.server.level.ServerPlayer: only the members the mod calls.
 */
package net.minecraft.server.level;

public class ServerPlayer {
}
