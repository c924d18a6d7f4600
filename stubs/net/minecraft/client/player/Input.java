/*
 * Stand-in for the host's net.minecraft.client.player.Input: only the members the mod calls.
 */
package net.minecraft.client.player;

public class Input {
}
