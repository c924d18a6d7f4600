/*
 * Stand-in for the host's net.minecraft.world.entity.projectile.ThrownTrident: only the members the mod calls.
 */
package net.minecraft.world.entity.projectile;

public class ThrownTrident {
}
