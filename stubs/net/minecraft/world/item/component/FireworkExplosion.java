/*
 * Stand-in for the host's net.minecraft.world.item.component.FireworkExplosion: only the members the mod calls.
 */
package net.minecraft.world.item.component;

public class FireworkExplosion {
}
