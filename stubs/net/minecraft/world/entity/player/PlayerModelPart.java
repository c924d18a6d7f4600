/*
 * Stand-in for the host's net.minecraft.world.entity.player.PlayerModelPart: only the members the mod calls.
 */
package net.minecraft.world.entity.player;

public class PlayerModelPart {
}
