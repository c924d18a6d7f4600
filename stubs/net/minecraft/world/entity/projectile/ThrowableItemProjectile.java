/*
 * Stand-in for the host's net.minecraft.world.entity.projectile.ThrowableItemProjectile: only the members the mod calls.
 */
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile {
}
