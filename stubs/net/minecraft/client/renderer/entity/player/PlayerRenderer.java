/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.player.PlayerRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}
