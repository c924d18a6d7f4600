/*
 * Stand-in for the host's net.minecraft.client.resources.PlayerSkin: only the members the mod calls.
 */
package net.minecraft.client.resources;

public class PlayerSkin {
}
