/*
 * Defines what Visceral asks of Create: who dealt a blow, which entities bodies skip, belt
 * surfaces, fan air currents and moving boxes. Callers pass in holders (a Vector3d, or a list and
 * a map) for the implementation to fill. A boolean or null return says whether anything was found.
 * NONE answers every question with null, false or nothing, so callers can go through it without
 * checking first.
 */
package dev.tomer.visceral.compat.create;

import dev.tomer.visceral.hit.HitInfo;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Everything Visceral reads out of Create, reached through {@link CreateCompat}. {@link #NONE} does nothing
 * and stands in while Create support is not loaded.
 */
public interface CreateBridge {

	/** The bridge while Create support is absent, or before init has run. */
	CreateBridge NONE = new CreateBridge() {
		// Every NONE answer means no Create involvement: no blow, no fan, no belt surface, and out
		// parameters left exactly as the caller passed them.
		@Override
		public HitInfo resolve(LivingEntity target, DamageSource source, float damage) {
			return null;
		}

		@Override
		public boolean ignoredByBodies(Entity entity) {
			return false;
		}

		@Override
		public boolean beltSurface(Level level, BlockPos pos, Vector3d out) {
			return false;
		}

		// Adds nothing, so the caller's box list and speed map stay as they were.
		@Override
		public void movingBoxes(Level level, double[] region, List<double[]> boxes, Map<double[], Vector3d> speeds) {
		}

		@Override
		public String fanAt(Level level, Vec3 pos, Vector3d out) {
			return null;
		}

		@Override
		public HitInfo lastHit(Entity entity) {
			return null;
		}
	};

	/** The blow dealt to {@code target} by one of Create's damage sources, or null for any other. */
	@Nullable
	HitInfo resolve(LivingEntity target, DamageSource source, float damage);

	/** Whether bodies should ignore {@code entity}. */
	boolean ignoredByBodies(Entity entity);

	/** Whether there is a belt surface at {@code pos}, writing its details into {@code out}. */
	boolean beltSurface(Level level, BlockPos pos, Vector3d out);

	/** The processing type of a fan's air current at {@code pos}, writing its push into {@code outXyz}, or null. */
	@Nullable
	String fanAt(Level level, Vec3 pos, Vector3d outXyz);

	/** Moving boxes near {@code region}, and the velocity of each. */
	void movingBoxes(Level level, double[] region, List<double[]> outBoxes, Map<double[], Vector3d> speedByBox);

	/** The blow Create last dealt this entity, or null. */
	@Nullable
	HitInfo lastHit(Entity entity);
}
