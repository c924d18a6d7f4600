/*
 * Stand-in for the host's net.minecraft.world.entity.projectile.ThrownPotion: only the members the mod calls.
 */
package net.minecraft.world.entity.projectile;

public class ThrownPotion {
}
