/*
 * Stand-in for the host's net.minecraft.client.player.RemotePlayer: only the members the mod calls.
 */
package net.minecraft.client.player;

public class RemotePlayer {
}
