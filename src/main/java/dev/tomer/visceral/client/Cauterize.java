/*
 * Spawns a short client-side burst of smoke, flame and a sizzle sound at one point, and does
 * nothing when no client level is loaded.
 */
package dev.tomer.visceral.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Client-side sizzle effect for burned flesh. */
final class Cauterize {
	/** Charred tint. */
	static final int CHARRED = 0x3B2216;

	private Cauterize() {}

	/** One sizzle puff at a point: a few smoke particles, a small flame and a sizzle sound. */
	static void sizzle(Vec3 p) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		for (int i = 0; i < 6; i++) {
			level.addParticle(ParticleTypes.SMOKE, p.x, p.y, p.z, level.random.nextGaussian() * 0.02, 0.05, level.random.nextGaussian() * 0.02);
		}
		level.addParticle(ParticleTypes.SMALL_FLAME, p.x, p.y, p.z, 0, 0.02, 0);
		// The pitch is randomized between 1.5 and 1.8 at a fixed volume of 0.25.
		Sounds.play(new Vector3d(p.x, p.y, p.z), "body.sizzle", 0.25f, 1.5f + level.random.nextFloat() * 0.3f);
	}
}
