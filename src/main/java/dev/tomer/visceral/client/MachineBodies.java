package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.physics.RigidBody;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Shared entry points for touching corpses: waking, pushing, heating,
 * washing and striking their bodies.
 */
public final class MachineBodies {
	/** Strike speed from which a blow also crushes the bone it hits. */
	public static final double CRUSH_SPEED = 9.0;

	private MachineBodies() {
	}

	/** Whether the corpse is a real body: not invalid, knocked down or a preview. */
	public static boolean dead(Corpse c) {
		// True only for a real body. Every other helper here bails out when this is false.
		return !c.invalid && !c.knockdown && !c.preview;
	}

	public static boolean movedHere(Corpse c) {
		return BodyStream.movesHere(c);
	}

	/** Wakes the ragdoll and clears the dormant flag. */
	public static void wake(Corpse c) {
		c.ragdoll.wake();
		c.dormant = false;
	}

	/** Eases the body's velocity toward {@code target} by {@code share} on the chosen axes. */
	public static void easeToward(Corpse c, RigidBody body, Vector3d target,
			double share, boolean x, boolean y, boolean z) {
		// Disabled, kinematic or frozen bodies are left alone, and in that case the corpse is not
		// woken.
		if (body.disabled || body.kinematic || body.frozen) return;
		// A share of 0 leaves the velocity unchanged and 1 sets it to the target. A velocity of 2
		// with target 0 and share 0.25 becomes 1.5.
		if (x) body.vel.x += (target.x - body.vel.x) * share;
		if (y) body.vel.y += (target.y - body.vel.y) * share;
		if (z) body.vel.z += (target.z - body.vel.z) * share;
		wake(c);
	}

	/** Adds {@code dv} to the body's velocity and wakes the corpse. */
	public static void push(Corpse c, RigidBody body, Vector3d dv) {
		if (body.disabled || body.kinematic || body.frozen) return;
		body.vel.add(dv);
		wake(c);
	}

	/** Whether a world position is hot. */
	public interface Hot {
		boolean at(double x, double y, double z);
	}

	/** Burns the corpse where it is heated and sometimes shows flame or smoke. */
	public static void heat(Corpse c, ClientLevel level, double seconds,
			boolean toBone, boolean soul, Predicate<RigidBody> inHeat,
			Hot hot, double now) {
		if (!dead(c) || c.frozen) return;
		// Corpses that burn in places take voxel burn damage and record the heat time. Others just
		// start burning, and burnStart keeps the moment the fire first started.
		if (c.burnsInPlaces()) {
			VoxelDamage.heatBurn(c, level, seconds, toBone, inHeat, hot::at);
			c.lastLava = now;
		} else if (!c.burning) {
			c.burning = true;
			c.burnStart = now;
		}
		// Heating to the bone also lights corpses that burn in places, which the branch above
		// leaves unlit.
		if (toBone && !c.burning) {
			c.burning = true;
			c.burnStart = now;
		}
		// A particle shows on roughly one call in three, from a random body, and only if that body
		// is in the heat.
		if (level.random.nextInt(3) != 0) return;
		RigidBody b = c.ragdoll.bodies.get(level.random.nextInt(c.ragdoll.bodies.size()));
		if (b.disabled || !inHeat.test(b)) return;
		// Soul heat gives soul flame or soul particles, heat to the bone gives flame or large
		// smoke, and other heat gives plain smoke.
		ParticleOptions p = soul ? (level.random.nextBoolean()
				? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SOUL)
				: toBone ? (level.random.nextBoolean() ? ParticleTypes.FLAME
						: ParticleTypes.LARGE_SMOKE) : ParticleTypes.SMOKE;
		level.addParticle(p, b.pos.x, b.pos.y + 0.15, b.pos.z, 0.0, 0.04, 0.0);
	}

	/** Puts out the fire, removes a share of the stains, and sometimes splashes. */
	public static void wash(Corpse c, ClientLevel level, double share) {
		if (!dead(c)) return;
		c.burning = false;
		if (!c.stains.isEmpty()) {
			// At least one stain goes whenever any exist, taken from the end of the list. Ten
			// stains with share 0.25 remove round(2.5) = 3.
			int n = Math.max(1, (int) Math.round(c.stains.size() * share));
			for (int i = 0; i < n && !c.stains.isEmpty(); i++) {
				c.stains.remove(c.stains.size() - 1);
			}
		}
		if (level.random.nextInt(4) == 0) {
			RigidBody b = c.mainBody();
			level.addParticle(ParticleTypes.SPLASH, b.pos.x + level.random.nextGaussian() * 0.2,
					b.pos.y + 0.2, b.pos.z + level.random.nextGaussian() * 0.2, 0.0, 0.1, 0.0);
		}
	}

	/**
	 * Swing at a corpse: an impulse along {@code dir}, and a blunt crush of the
	 * hit bone when fast enough and gore is allowed.
	 */
	public static void strike(Corpse c, RigidBody body, Vector3d at, Vector3d dir,
			double speed, double now) {
		if (!dead(c) || body.disabled) return;
		// The relative velocity is the swing velocity minus the body's current velocity. The blow
		// lands only if its component along dir exceeds 0.5. With dir (1,0,0) and speed 5, a body
		// moving at 4 gives 1 and is hit, while one moving at 4.6 gives 0.4 and is missed.
		Vector3d rel = new Vector3d(dir).mul(speed).sub(body.vel);
		if (rel.dot(dir) <= 0.5) return;
		// The impulse is 85% of the relative velocity times the body's mass.
		body.applyImpulse(at, rel.mul(0.85 * body.mass));
		wake(c);
		if (speed >= CRUSH_SPEED && c.rig != null
				&& RagdollManager.get().goreAllowed()) {
			var bone = c.rig.boneOf(body);
			if (bone != null) {
				// Crush strength is speed × 2.2, capped at 40: speed 9 gives 19.8 and speed 20
				// reaches the cap. The second direction is dir biased upward by 0.4.
				c.crush(bone, at, new Vector3d(dir), new Vector3d(dir).add(0, 0.4, 0),
						Math.min(40.0, speed * 2.2), VoxelCarver.Tool.BLUNT, now);
			}
		}
	}

	/** The position of the corpse's main body. */
	public static Vec3 at(Corpse c) {
		RigidBody b = c.mainBody();
		return new Vec3(b.pos.x, b.pos.y, b.pos.z);
	}

	/** The bone under a body, or null without a rig. */
	public static @Nullable Bone boneOf(Corpse c, RigidBody body) {
		return c.rig == null ? null : c.rig.boneOf(body);
	}
}
