/*
 * Stand-in for the host's net.minecraft.client.particle.SpellParticle: only the members the mod calls.
 */
package net.minecraft.client.particle;

public class SpellParticle {
}
