/*
 * Stand-in for the host's net.minecraft.client.particle.Particle: only the members the mod calls.
 */
package net.minecraft.client.particle;

public class Particle {
}
