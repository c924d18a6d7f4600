/*
 * Stand-in for the host's net.minecraft.world.damagesource.DamageSource: only the members the mod calls.
 */
package net.minecraft.world.damagesource;

public class DamageSource {
}
