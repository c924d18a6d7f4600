/*
 * Places the detached camera for players scaled above normal size. Three placement paths share one
 * pattern: zoom, backView and tpsPlace each pick a pivot and a backward direction. pullIn sweeps a
 * box of rays through the blocks to find the free distance, and follow eases the stored distance
 * toward it. If the camera lands inside the player's own box, the entity id is recorded so hidden
 * can skip drawing it. beginFrame must run first each frame: it stores the partial tick, clears
 * the per-frame flags and decides when the eased values reset. tickBob and bobView separately slow
 * the walking bob for giants.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.size.BodySize;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

public final class GiantCamera {

	private GiantCamera() {
	}

	public static final double VANILLA_PROBE = 0.1;

	/**
	 * Normal-size entities keep the vanilla ray half-size; above scale 1 it is multiplied by
	 * SizeClient.nearFor for that scale.
	 */
	public static double probe(double s) {
		return s <= 1.0 ? VANILLA_PROBE : VANILLA_PROBE * SizeClient.nearFor(1.0F, (float) s);
	}

    public static final double OUT_RATE = 3.0;

    public static final double PIVOT_RATE = 6.0;

    public static final double DOWN_LIFT = 0.5;

    /**
     * A gap longer than this between two placement calls makes the next call start over instead of
     * easing from an old value.
     */
    static final double STALE_SECONDS = 0.25;

    /**
     * Adds tilt scaled by how far pitch is from straight up or down, so tilt has no effect at ±90.
     * Example: pitch 45 and tilt 10 give 45 + 10 × 0.5 = 50; the result is clamped again.
     */
    public static float pitch(float pitch, float tilt) {
		float p = Math.max(-90.0F, Math.min(90.0F, pitch));
		return Math.max(-90.0F, Math.min(90.0F, p + tilt * (1.0F - Math.abs(p) / 90.0F)));
	}

	/**
	 * Unit look vector for a yaw and pitch: yaw 0 points along +z, yaw 90 along −x, and positive
	 * pitch points down.
	 */
	public static double[] forwards(float yaw, float pitch) {
		double y = Math.toRadians(yaw);
		double p = Math.toRadians(pitch);
		return new double[] {-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)};
	}

	/**
	 * Implementations return the hit point as {x, y, z}, or null when the segment is clear.
	 */
	public interface Clip {
		@Nullable double[] hit(double x0, double y0, double z0, double x1, double y1, double z1);
	}

	// Casts one ray backwards from each corner of a cube of half-size r and returns the nearest hit distance.
	public static double sweep(double px, double py, double pz, double[] f, double want, double r, Clip clip) {
		// The result can only shrink from want, so with no hits the full wanted distance comes
		// back.
		double best = want;
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i pick the sign on x, y and z. For example, i = 0 is corner (−r,
			// −r, −r) and i = 5 is (+r, −r, +r).
			double ox = (((i) & 1) * 2 - 1) * r;
			double oy = (((i >> 1) & 1) * 2 - 1) * r;
			double oz = (((i >> 2) & 1) * 2 - 1) * r;
			double[] h = clip.hit(px + ox, py + oy, pz + oz, px - f[0] * want + ox, py - f[1] * want + oy, pz - f[2] * want + oz);
			if (h != null) {
				// Measured from the centre rather than the corner, so the distance stays
				// comparable across all eight rays.
				double d = Math.sqrt((h[0] - px) * (h[0] - px) + (h[1] - py) * (h[1] - py) + (h[2] - pz) * (h[2] - pz));
				best = Math.min(best, d);
			}
		}
		return best;
	}

	// When the first sweep stops inside the body, tries again from where the ray leaves the body.
	public static double pullIn(double px, double py, double pz, double[] f, double want, double r, double body, Clip clip) {
		double first = sweep(px, py, pz, f, want, r, clip);
		// The second try runs only when the first sweep stopped short of the body exit, and only
		// when that exit lies inside the wanted range.
		if (first >= body || body <= 0.0 || body >= want) return first;
		double sx = px - f[0] * body;
		double sy = py - f[1] * body;
		double sz = pz - f[2] * body;
		double beyond = sweep(sx, sy, sz, f, want - body, r, clip);
		// The retry is kept only if it clears more than one box width. Example: want 8, body 3,
		// first 1, beyond 5 gives 8; a beyond of 0.1 with r = 0.1 keeps 1.
		return beyond > 2.0 * r ? body + beyond : first;
	}

	// Distance along the backwards ray until it leaves the entity's box, or 0 if it starts outside.
	public static double bodyExit(double px, double py, double pz, double[] f, double x, double y, double z, double w, double h) {
		double half = w / 2.0;
		// The start is tested with strict bounds, matching inBox, so a start on a face counts as
		// outside.
		if (Math.abs(px - x) >= half || Math.abs(pz - z) >= half || py <= y || py >= y + h) {
			return 0.0;
		}
		double t = Double.MAX_VALUE;
		double[] lo = {x - half, y, z - half};
		double[] hi = {x + half, y + h, z + half};
		double[] p = {px, py, pz};
		for (int a = 0; a < 3; a++) {
			// Each axis moving backwards exits through the face it heads toward. The nearest such
			// face wins, and near-zero components are ignored so a ray parallel to a face does not
			// divide by about zero.
			double d = -f[a];
			if (d > 1.0e-9) t = Math.min(t, (hi[a] - p[a]) / d);
			else if (d < -1.0e-9) t = Math.min(t, (lo[a] - p[a]) / d);
		}
		// A direction with every component near zero has no exit, and 0 turns off the body retry
		// in pullIn.
		return t == Double.MAX_VALUE ? 0.0 : t;
	}

	// Snaps in at once, eases back out.
	public static double follow(double current, double target, double dt) {
		// A negative current marks a reset, so a reset camera starts at the pivot and eases
		// outward.
		if (current < 0.0) return 0.0;
		if (target <= current) return target;
		// At 60 fps, dt is about 0.0167 and OUT_RATE is 3, so each frame closes 1 − e^−0.05, about
		// 4.9% of the remaining gap. A negative dt moves nothing.
		return current + (target - current) * (1.0 - Math.exp(-Math.max(0.0, dt) * OUT_RATE));
	}

	public static double ease(double current, double target, double rate, double dt) {
		// Frame-rate independent exponential approach; a dt of 0 leaves current unchanged.
		return current + (target - current) * (1.0 - Math.exp(-Math.max(0.0, dt) * rate));
	}

	public static final double HEAD_TOP = 0.26;

	public static final double HEAD_CLEAR_DEGREES = 8.0;

	/**
	 * Extra height for the back view. It is zero at scale 1 and fades in linearly until scale 2.
	 * Example: s 1.5 and want 10 give (0.39 + 10 × tan 8°) × 0.5 ≈ 0.90.
	 */
	public static double lift(double s, double want) {
		if (s <= 1.0) return 0.0;
		double full = HEAD_TOP * s + want * Math.tan(Math.toRadians(HEAD_CLEAR_DEGREES));
		return full * Math.min(1.0, s - 1.0);
	}

	public static double aimDistance(double hit, double lift, double want) {
		// The aim point is never closer than 1 or than three times the lift. A missing or
		// non-positive hit falls back to twice the wanted distance.
		double least = Math.max(1.0, 3.0 * lift);
		return Math.max(least, Double.isFinite(hit) && hit > 0.0 ? hit : 2.0 * want);
	}

	/**
	 * Pitch from the lifted pivot to the point aim along the look direction. Example: look 0, lift
	 * 1 and aim 10 give atan2(1, 10) ≈ 5.7° down.
	 */
	public static float backPitch(float look, double lift, double aim) {
		double p = Math.toRadians(Math.max(-90.0F, Math.min(90.0F, look)));
		return (float) Math.toDegrees(Math.atan2(aim * Math.sin(p) + lift, aim * Math.cos(p)));
	}

	public static final double AIM_RATE = 6.0;

	// Eases in log space so near and far aim distances change at the same relative speed.
	public static double easeAim(double current, double target, double dt) {
		// aimNow starts at −1, and a NaN or non-positive value cannot go through log, so these
		// cases jump straight to the target.
		if (!(current > 0.0 && target > 0.0)) return target;
		return Math.exp(ease(Math.log(current), Math.log(target), AIM_RATE, dt));
	}

	/**
	 * Camera spot want back from eyes raised by lift, along the pitch that keeps the aim point in
	 * line.
	 */
	public static double[] backSpot(double ex, double ey, double ez, float yaw, float look, double lift, double aim, double want) {
		double[] c = forwards(yaw, backPitch(look, lift, aim));
		return new double[] {ex - c[0] * want, ey + lift - c[1] * want, ez - c[2] * want};
	}

	public static float pitchTo(double[] cam, double[] target, float yaw) {
		double y = Math.toRadians(yaw);
		double dx = target[0] - cam[0];
		double dy = target[1] - cam[1];
		double dz = target[2] - cam[2];
		// Only the horizontal component along the yaw counts. It is clamped at zero, so a target
		// behind or directly below gives a pitch of ±90.
		double ahead = -Math.sin(y) * dx + Math.cos(y) * dz;
		return (float) Math.toDegrees(Math.atan2(-dy, Math.max(0.0, ahead)));
	}

	/**
	 * Strict interior test for an entity box centred on x, z with feet at y.
	 */
	public static boolean inBox(double cx, double cy, double cz, double x, double y, double z, double w, double h) {
		double half = w / 2.0;
		return Math.abs(cx - x) < half && Math.abs(cz - z) < half && cy > y && cy < y + h;
	}

	/**
	 * fresh forces the next zoom or backView to restart its distance. giant is the result of the
	 * last beginFrame, and partial is the frame's partial tick used by every lerp here.
	 */
	private static boolean fresh = true;
	private static boolean giant;
	private static float partial;
	private static boolean mirrorWas;
	private static int entityWas = Integer.MIN_VALUE;

	public static void beginFrame(@Nullable Entity entity, boolean detached, boolean mirror, float partialTick) {
		partial = partialTick;
		hiddenId = Integer.MIN_VALUE;
		backPlaced = false;
		// A null entity gives scale 1, so giant is false. That short-circuits the next test before
		// entity.getId() could be called on null.
		double s = entity != null && BodySize.anyone(true) ? BodySize.clientScale(entity.getId(), partialTick) : 1.0;
		giant = detached && s > 1.0001;
        // Easing is also restarted when the viewed entity or the mirror flag changes, so the
        // camera does not glide from another view.
        if (!giant || entity.getId() != entityWas || mirror != mirrorWas) {
			fresh = true;
			tpsFresh = true;
		}
		entityWas = entity == null ? Integer.MIN_VALUE : entity.getId();
		mirrorWas = mirror;
	}

	/**
	 * Drops this frame's hiding and back-view flags and makes every eased distance restart.
	 */
	public static void overridden() {
		hiddenId = Integer.MIN_VALUE;
		backPlaced = false;
		fresh = true;
		tpsFresh = true;
	}

	public static boolean active() {
		return giant;
	}

	private static int hiddenId = Integer.MIN_VALUE;

	/**
	 * True only for the entity the camera ended inside during this frame, and only while
	 * SizeClient.inGui is zero.
	 */
	public static boolean hidden(Entity e) {
		return hiddenId != Integer.MIN_VALUE && e.getId() == hiddenId && SizeClient.inGui == 0;
	}

	/**
	 * Shared by zoom and backView together with lastNanos and fresh; −1 means not yet placed.
	 */
	private static double distance = -1.0;
	private static long lastNanos;

	public static double zoom(BlockGetter level, Entity entity, Vec3 pos, Vector3f fwd, double want) {
		double s = BodySize.clientScale(entity.getId(), partial);
		double[] f = {fwd.x(), fwd.y(), fwd.z()};
		double x = Mth.lerp(partial, entity.xo, entity.getX());
		double y = Mth.lerp(partial, entity.yo, entity.getY());
		double z = Mth.lerp(partial, entity.zo, entity.getZ());
		// zoom reads the pivot shift left by the last pivotShift call. While the pivot is moved,
		// the body exit and hiding are skipped, since the pivot is no longer the eye.
		boolean shifted = shiftX * shiftX + shiftY * shiftY + shiftZ * shiftZ > 1.0e-6;
		double body = shifted ? 0.0 : bodyExit(pos.x, pos.y, pos.z, f, x, y, z, entity.getBbWidth(), entity.getBbHeight());
		double target = pullIn(pos.x, pos.y, pos.z, f, want, probe(s), body, (x0, y0, z0, x1, y1, z1) -> {
			BlockHitResult h = level.clip(new ClipContext(new Vec3(x0, y0, z0), new Vec3(x1, y1, z1), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
			return h.getType() == HitResult.Type.MISS
				? null
				: new double[] {h.getLocation().x, h.getLocation().y, h.getLocation().z};
		});
		long now = System.nanoTime();
		// dt is zero on the first call, so follow then only applies the reset.
		double dt = lastNanos == 0L ? 0.0 : (now - lastNanos) * 1.0e-9;
		lastNanos = now;
		if (dt > STALE_SECONDS) fresh = true;
		distance = follow(fresh ? -1.0 : distance, target, dt);
		fresh = false;
		// The body test uses the eased distance, not the target, because the camera is drawn where
		// it actually is.
		if (!shifted && inBox(pos.x - f[0] * distance, pos.y - f[1] * distance, pos.z - f[2] * distance, x, y, z, entity.getBbWidth(), entity.getBbHeight())) {
			hiddenId = entity.getId();
		}
		return distance;
	}

	/**
	 * aimNow is the eased aim distance (−1 until first set). downWeight goes from 0 to 1 as the
	 * knocked-down pivot takes over, and is written only by pivotShift.
	 */
	private static double aimNow = -1.0;
	private static double downWeight;

	private static boolean backPlaced;

	public static boolean backPlaced() {
		return backPlaced;
	}

	public static double[] backView(BlockGetter level, Entity entity, Vec3 eyes, float yaw, float look, double want) {
		// Lets callers know this frame's camera came from backView; beginFrame clears it.
		backPlaced = true;
		double s = BodySize.clientScale(entity.getId(), partial);
		long now = System.nanoTime();
		double dt = lastNanos == 0L ? 0.0 : (now - lastNanos) * 1.0e-9;
		lastNanos = now;
		if (dt > STALE_SECONDS) fresh = true;
		// The lift fades out as downWeight rises, so a downed giant's view is not raised above the
		// body.
		double lift = lift(s, want) * (1.0 - downWeight);
		Minecraft mc = Minecraft.getInstance();
		double hit = Double.NaN;
		// The crosshair hit is used only when this entity is the camera entity; otherwise the aim
		// falls back to twice want.
		if (mc.hitResult != null && mc.getCameraEntity() == entity) {
			hit = mc.hitResult.getLocation().distanceTo(entity.getEyePosition(partial));
		}
		double aimTarget = aimDistance(hit, lift, want);
		aimNow = fresh ? aimTarget : easeAim(aimNow, aimTarget, dt);
		// The eased aim is floored again, because a lift rising faster than aimNow eases could
		// otherwise pass it.
		double aim = Math.max(aimNow, 3.0 * lift);
		double[] spot = backSpot(eyes.x, eyes.y, eyes.z, yaw, look, lift, aim, want);
		double ux = spot[0] - eyes.x;
		double uy = spot[1] - eyes.y;
		double uz = spot[2] - eyes.z;
		double way = Math.sqrt(ux * ux + uy * uy + uz * uz);
		ux /= way;
		uy /= way;
		uz /= way;
		// pullIn casts toward −f, so negating the unit direction makes the sweep run from the eyes
		// toward the spot.
		double[] f = {-ux, -uy, -uz};
		double x = Mth.lerp(partial, entity.xo, entity.getX());
		double y = Mth.lerp(partial, entity.yo, entity.getY());
		double z = Mth.lerp(partial, entity.zo, entity.getZ());
		boolean down = downWeight > 0.01;
		double body = down ? 0.0 : bodyExit(eyes.x, eyes.y, eyes.z, f, x, y, z, entity.getBbWidth(), entity.getBbHeight());
		double free = pullIn(eyes.x, eyes.y, eyes.z, f, way, probe(s), body, (x0, y0, z0, x1, y1, z1) -> {
			BlockHitResult h = level.clip(new ClipContext(new Vec3(x0, y0, z0), new Vec3(x1, y1, z1), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
			return h.getType() == HitResult.Type.MISS
				? null
				: new double[] {h.getLocation().x, h.getLocation().y, h.getLocation().z};
		});
		distance = follow(fresh ? -1.0 : distance, free, dt);
		fresh = false;
		double[] cam = {eyes.x + ux * distance, eyes.y + uy * distance, eyes.z + uz * distance};
		if (!down && inBox(cam[0], cam[1], cam[2], x, y, z, entity.getBbWidth(), entity.getBbHeight())) {
			hiddenId = entity.getId();
		}
		// The returned pitch looks from the final camera spot at the point aim ahead along the
		// real look. This keeps that point centred even after the distance is pulled in. The
		// result is {x, y, z, pitch}.
		double[] a = forwards(yaw, look);
		double[] target = {eyes.x + a[0] * aim, eyes.y + a[1] * aim, eyes.z + a[2] * aim};
		return new double[] {cam[0], cam[1], cam[2], pitchTo(cam, target, yaw)};
	}

	/**
	 * tpsPlace has its own eased distance and clock, so it never disturbs the zoom and backView
	 * state.
	 */
	private static double tpsDistance = -1.0;
	private static long tpsNanos;
	private static boolean tpsFresh = true;

	public static double[] tpsOffset(float yaw, float pitch, double side, double up, double back) {
		double y = Math.toRadians(yaw);
		double[] f = forwards(yaw, pitch);
		// Side moves along the horizontal right vector (cos yaw, sin yaw), which is perpendicular
		// to the forward vector. up is added to y without rotation, and back goes opposite the
		// look.
		return new double[] {side * Math.cos(y) - f[0] * back, up - f[1] * back, side * Math.sin(y) - f[2] * back};
	}

	public static Vec3 tpsPlace(BlockGetter level, Entity entity, Vec3 eyes, double[] v, double scale) {
		double s = BodySize.clientScale(entity.getId(), partial);
		double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// A near-zero or NaN offset length returns the eyes unchanged instead of dividing by it.
		if (!(len > 1.0e-6)) return eyes;
		// Calling pivotShift here also advances its easing, so the shift moves on every tpsPlace
		// call.
		Vec3 shift = pivotShift(entity, eyes);
		Vec3 pivot = shift == null ? eyes : eyes.add(shift);
		double ux = v[0] / len;
		double uy = v[1] / len;
		double uz = v[2] / len;
		double[] f = {-ux, -uy, -uz};
		double x = Mth.lerp(partial, entity.xo, entity.getX());
		double y = Mth.lerp(partial, entity.yo, entity.getY());
		double z = Mth.lerp(partial, entity.zo, entity.getZ());
		boolean down = shift != null;
		double body = down ? 0.0 : bodyExit(pivot.x, pivot.y, pivot.z, f, x, y, z, entity.getBbWidth(), entity.getBbHeight());
		double free = pullIn(pivot.x, pivot.y, pivot.z, f, len * scale, probe(s), body, blocks(level, entity));
		long now = System.nanoTime();
		// Each call measures time since the last tpsPlace, which gives follow a real frame gap.
		double dt = tpsNanos == 0L ? 0.0 : (now - tpsNanos) * 1.0e-9;
		tpsNanos = now;
		if (dt > STALE_SECONDS) tpsFresh = true;
		tpsDistance = follow(tpsFresh ? -1.0 : tpsDistance, free, dt);
		tpsFresh = false;
		double cx = pivot.x + ux * tpsDistance;
		double cy = pivot.y + uy * tpsDistance;
		double cz = pivot.z + uz * tpsDistance;
		if (!down && inBox(cx, cy, cz, x, y, z, entity.getBbWidth(), entity.getBbHeight())) {
			hiddenId = entity.getId();
		}
		return new Vec3(cx, cy, cz);
	}

	/**
	 * Block-only clip with visual shapes and no fluids, reduced to a hit point or null.
	 */
	private static Clip blocks(BlockGetter level, Entity entity) {
		return (x0, y0, z0, x1, y1, z1) -> {
			BlockHitResult h = level.clip(new ClipContext(new Vec3(x0, y0, z0), new Vec3(x1, y1, z1), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
			return h.getType() == HitResult.Type.MISS
				? null
				: new double[] {h.getLocation().x, h.getLocation().y, h.getLocation().z};
		};
	}

	/**
	 * Eased pivot offset from the eyes, with its own clock. It is read by zoom and written only by
	 * pivotShift.
	 */
	private static double shiftX;
	private static double shiftY;
	private static double shiftZ;
	private static long shiftNanos;

	// Moves the camera pivot toward a knocked-down giant's ragdoll body; null while there is no shift.
	@Nullable
	public static Vec3 pivotShift(Entity entity, Vec3 eyes) {
		long now = System.nanoTime();
		// The step is capped at STALE_SECONDS, so after a long pause one call moves at most 1 −
		// e^−1.5, about 78%, toward the target.
		double dt = shiftNanos == 0L ? 0.0 : Math.min(STALE_SECONDS, (now - shiftNanos) * 1.0e-9);
		shiftNanos = now;
		double tx = 0.0;
		double ty = 0.0;
		double tz = 0.0;
		boolean down = false;
		double s = BodySize.anyone(true)
			? BodySize.clientScale(entity.getId(), partial)
			: 1.0;
		if (s > 1.0001) {
			Corpse c = RagdollManager.get().corpseOf(entity);
			// Only a valid corpse marked knockdown moves the pivot; in every other case the shift
			// eases back to zero.
			if (c != null && !c.invalid && c.knockdown) {
				Vector3d m = c.mainBody().renderPos(RagdollManager.get().alpha, new Vector3d());
				if (m.isFinite()) {
					down = true;
					double[] t = downedPivot(m.x, m.y, m.z, s);
					tx = t[0] - eyes.x;
					ty = t[1] - eyes.y;
					tz = t[2] - eyes.z;
					double len = Math.sqrt(tx * tx + ty * ty + tz * tz);
					// The offset is capped at 2.5 × scale. Example: at scale 2, a body 8 away is
					// pulled in to 5 along the same direction.
					double most = 2.5 * s;
					if (len > most) {
						tx *= most / len;
						ty *= most / len;
						tz *= most / len;
					}
				}
			}
		}
		shiftX = ease(shiftX, tx, PIVOT_RATE, dt);
		shiftY = ease(shiftY, ty, PIVOT_RATE, dt);
		shiftZ = ease(shiftZ, tz, PIVOT_RATE, dt);
		downWeight = ease(downWeight, down ? 1.0 : 0.0, PIVOT_RATE, dt);
		if (downWeight < 0.001) downWeight = 0.0;
		// Tiny remaining shifts are zeroed, and null tells callers to use the eyes unchanged.
		if (Math.abs(shiftX) + Math.abs(shiftY) + Math.abs(shiftZ) < 0.001) {
			shiftX = shiftY = shiftZ = 0.0;
			return null;
		}
		return new Vec3(shiftX, shiftY, shiftZ);
	}

	public static double[] downedPivot(double x, double y, double z, double s) {
		// Raises the pivot above the ragdoll centre in proportion to size; scale 2 adds 1.0.
		return new double[] {x, y + DOWN_LIFT * s, z};
	}

	public static double bobStep(double bobWalk, double walked, double s) {
		// Giants advance the bob phase slower. At scale 4, walking 1 block adds 0.25.
		return bobWalk + walked / Math.max(1.0, s);
	}

	public static double bobReach(double s, boolean firstPerson) {
		// Bob amplitude multiplier: 1 at normal size, the scale itself in first person, and
		// SizeClient.zoom of the scale otherwise.
		return s <= 1.0 ? 1.0 : (firstPerson ? s : SizeClient.zoom(s));
	}

	/**
	 * bobWalk and bobWalkO are the stride phase now and one tick earlier. bobOwn says whether this
	 * class drives the bob instead of vanilla.
	 */
	private static double bobWalk;
	private static double bobWalkO;
	private static boolean bobOwn;

	static void tickBob() {
		Minecraft mc = Minecraft.getInstance();
		Entity cam = mc.getCameraEntity();
        if (!(cam instanceof Player p)) {
            bobOwn = false;
            return;
        }
        double s = BodySize.anyone(true) ? BodySize.scale(p) : 1.0;
		if (!bobOwn) {
			// Takes over only once the player is scaled up, and seeds the phase from walkDistO so
			// the bob does not jump.
			if (s <= 1.0001) return;
			bobOwn = true;
			bobWalk = p.walkDistO;
		}
		bobWalkO = bobWalk;
		bobWalk = bobStep(bobWalk, p.walkDist - p.walkDistO, s);
		// Releases control only after the player is back to normal size and the bob has died down,
		// so no sway is cut off mid-step.
		if (s <= 1.0001 && p.bob < 0.001F && p.oBob < 0.001F) bobOwn = false;
	}

	public static double strideWalk(float partialTick) {
		// NaN means this class is not driving the bob, and callers fall back to their own.
		return bobOwn ? bobWalk + (bobWalk - bobWalkO) * partialTick : Double.NaN;
	}

	public static boolean bobView(PoseStack ps, float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		Entity cam = mc.getCameraEntity();
		if (!bobOwn || !(cam instanceof Player p)) return false;
		double s = BodySize.anyone(true) ? BodySize.clientScale(p.getId(), partialTick) : 1.0;
		float walk = (float) -(bobWalk + (bobWalk - bobWalkO) * partialTick);
		float amount = Mth.lerp(partialTick, p.oBob, p.bob);
		float reach = (float) bobReach(s, mc.options.getCameraType().isFirstPerson());
		float pi = (float) Math.PI;
		// The same shape as vanilla view bobbing, with the phase negated. Only the translation is
		// scaled by reach; the rotations keep vanilla size.
		ps.translate(Mth.sin(walk * pi) * amount * 0.5F * reach, -Math.abs(Mth.cos(walk * pi) * amount) * reach, 0.0F);
		ps.mulPose(Axis.ZP.rotationDegrees(Mth.sin(walk * pi) * amount * 3.0F));
		ps.mulPose(Axis.XP.rotationDegrees(Math.abs(Mth.cos(walk * pi - 0.2F) * amount) * 5.0F));
		return true;
	}

	/**
	 * Restores every camera, pivot, aim and bob value to its first-use state, so the next call
	 * starts fresh.
	 */
	static void clear() {
		fresh = true;
		distance = -1.0;
		hiddenId = Integer.MIN_VALUE;
		shiftX = shiftY = shiftZ = 0.0;
		bobOwn = false;
		shiftNanos = 0L;
		lastNanos = 0L;
		aimNow = -1.0;
		downWeight = 0.0;
		tpsDistance = -1.0;
		tpsNanos = 0L;
		tpsFresh = true;
	}
}
