/*
 * Stand-in for the host's net.minecraft.world.damagesource.DamageType: only the members the mod calls.
 */
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
