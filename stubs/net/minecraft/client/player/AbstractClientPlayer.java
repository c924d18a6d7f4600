/*
 * Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer: only the members the mod calls.
 */
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
