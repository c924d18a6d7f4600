/*
 * Places rope bands on a body and tests hits against them. The pixel helpers (heightPx, topPx,
 * axis, box) size a stripe on a model-space box. around applies the same sizing to an oriented
 * world box, measuring from the end nearest an anchor, and bands picks the limbs and the anchor
 * before calling it. posedArm re-poses an arm box before banding. distance and crosses give the
 * point and segment tests that lands combines, and join fuses two band ends into one oriented box.
 */
package dev.tomer.visceral.tie;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitShapes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The rope's shape worn around a body: a stripe around a limb's box, placed along the limb's
 * long axis and inflated on its other two.
 */
public final class RopeBand {
	/** Height of one stripe, in model px. */
	public static final int STRIPE_PX = 1;
	public static final float INFLATE_PX = 0.5f;
	public static final float OVER_ARMOUR_PX = 1.05f;

	public static final int END_GAP_PX = 1;
	/** Gap, beyond the bands' own thickness, across which two bands join into one. */
	public static final double JOIN_GAP_PX = 3;
	public static final double REACH_PX = 1.5;
	public static final double FAST_REACH_PX = 3;
	public static final double RAY_REACH_PX = 1;
	public static final double FAST_RAY_REACH_PX = 2;
	public static final float FAST_SPEED = 100f;
	public static final double GUESS_PX = 4;

	private RopeBand() {}

	/** Number of stripes a band on a limb of this length is drawn with. */
	public static int stripes(double lengthPx) {
		// Because STRIPE_PX is 1, this equals heightPx. For example, a 10 px limb gets 4 stripes,
		// and even a sub-pixel limb gets 1.
		return Math.max(1, heightPx(lengthPx) / STRIPE_PX);
	}

	/** Band height for a limb of this length: 4px from 8px up, 3px from 4px up, else the whole length. */
	public static int heightPx(double lengthPx) {
		// Worked values: length 10 gives 4, length 5 gives 3, length 2.7 floors to 2, and length
		// 0.4 is raised to 1.
		if (lengthPx >= 8 * STRIPE_PX) return 4 * STRIPE_PX;
		if (lengthPx >= 4 * STRIPE_PX) return 3 * STRIPE_PX;
		return Math.max(1, (int) Math.floor(lengthPx));
	}

	/** Where the band starts along the limb: centred when {@code strut}, otherwise at the far end, one px in on long limbs. */
	public static int topPx(double lengthPx, boolean strut) {
		// Spare is the room left beside the band. At length 10 the spare is 6: a strut gives 3,
		// and a non-strut gives 6 - 1 = 5. At length 5 the spare is 2 with no inset, and at length
		// 3 it is 0.
		int spare = (int) Math.floor(lengthPx) - heightPx(lengthPx);
		if (spare <= 0) return 0;
		if (strut) return spare / 2;
		return Math.max(0, spare - (lengthPx >= 8 * STRIPE_PX ? STRIPE_PX : 0));
	}

	/** The long axis of a box (0 x, 1 y, 2 z); y wins near-ties. */
	public static int axis(double sx, double sy, double sz) {
		// To win, x or z must beat y by more than 1e-3, and z must also strictly beat x. So
		// (4,4,12) gives 2, (6,6,2) gives 1, and (4,12,4) gives 1.
		return sx > sy + 1e-3 && sx >= sz ? 0 : sz > sy + 1e-3 && sz > sx ? 2 : 1;
	}

	/** The band's box ({@code min xyz, max xyz}) around the host's: a stripe along {@code axis}, inflated on the others. */
	public static float[] box(float[] min, float[] max, int axis, boolean strut, float inflate) {
		float[] out = new float[6];
		// Offsets run from the min end, so a non-strut band sits toward the max end. For a y span
		// of 0..12, top is 7 and height is 4, so the band covers y 7..11.
		float len = max[axis] - min[axis];
		int top = topPx(len, strut);
		int h = heightPx(len);
		for (int i = 0; i < 3; i++) {
			if (i == axis) {
				out[i] = min[i] + top;
				out[i + 3] = min[i] + top + h;
			} else {
				out[i] = min[i] - inflate;
				out[i + 3] = max[i] + inflate;
			}
		}
		return out;
	}

	/** Two bands fused into one oriented box. */
	public record Joined(Vector3d centre, Vector3d across, Vector3d along, Vector3d through,
		double halfAcross, double halfAlong, double halfThrough) {}

	/**
	 * Two bands' ends joined into one opening, or {@code null} when they are too far apart to
	 * fuse. {@code along1}/{@code along2} are the arms' pointing directions from their centres.
	 */
	@Nullable
	public static Joined join(Vector3d c1, Vector3d along1, Vector3d c2, Vector3d along2,
							  double halfThick, double halfH) {
		Vector3d sep = new Vector3d(c2).sub(c1);
		// The negated comparison also rejects a NaN length. With halfThick 1, centres up to 5
		// apart still join.
		if (!(sep.length() <= 2 * halfThick + JOIN_GAP_PX)) return null;
		// Along is the bisector of both directions; across is the separation with its along part removed.
		Vector3d y = new Vector3d(along1).normalize();
		Vector3d other = new Vector3d(along2).normalize();
		// Flipping the second direction into the same half-space as the first keeps two
		// opposite-pointing arms from cancelling when the directions are summed.
		if (y.dot(other) < 0) other.negate();
		y.add(other);
		if (y.lengthSquared() < 1e-8) y.set(along1);
		y.normalize();
		// This is the separation minus its projection on the bisector, leaving only the sideways
		// offset between the centres.
		Vector3d x = new Vector3d(sep).fma(-sep.dot(y), y);
		double across = x.length();
		if (across < 1e-4) {
			// The centres lie on the bisector: any perpendicular will do.
			x.set(Math.abs(y.x) < 0.9 ? 1 : 0, Math.abs(y.x) < 0.9 ? 0 : 1, 0).fma(-x.dot(y), y).normalize();
			across = 0;
		} else x.div(across);
		Vector3d z = new Vector3d(x).cross(y);
		Vector3d centre = new Vector3d(c1).add(c2).mul(0.5);
		// The across half-extent covers half the sideways separation plus one band thickness. For
		// example, centres 2 apart with halfThick 0.5 give 1.5.
		return new Joined(centre, x, y, z, across / 2 + halfThick, halfH, halfThick);
	}

	/**
	 * The band around one limb's box: a stripe across its long axis, centred when {@code strut},
	 * otherwise near the end away from {@code anchor}, and inflated by {@code inflatePx} on the
	 * other axes.
	 */
	public static HitShapes.WorldBox around(HitShapes.WorldBox limb, Vector3d anchor,
											double px, double inflatePx, boolean strut) {
		double[] h = {limb.half().x, limb.half().y, limb.half().z};
		int k = axis(h[0], h[1], h[2]);
		Vector3d dir = limb.rot().transform(new Vector3d(k == 0 ? 1 : 0, k == 1 ? 1 : 0, k == 2 ? 1 : 0));
		// Orient the axis so offsets are measured from the end facing the anchor.
		double sign = new Vector3d(limb.center()).sub(anchor).dot(dir) >= 0 ? 1 : -1;
		// The length is in model px. For example, a half-extent of 0.375 with px of 1/16 gives 12.
		double len = 2 * h[k] / px;
		int top = topPx(len, strut);
		int tall = heightPx(len);
		// This is the band centre's offset from the limb centre. For 12 px non-strut, top is 7 and
		// tall is 4, so the offset is -6 + 9 = 3 px, away from the anchor.
		double off = -h[k] + (top + tall * 0.5) * px;
		Vector3d centre = new Vector3d(dir).mul(sign * off).add(limb.center());
		double[] half = new double[3];
		for (int i = 0; i < 3; i++) {
			// Along the long axis the half-extent is half the band height but never more than the
			// limb's own half-extent. The other axes grow by inflatePx model px.
			half[i] = i == k ? Math.min(h[k], tall * 0.5 * px) : h[i] + inflatePx * px;
		}
		return new HitShapes.WorldBox(limb.region(), centre, new Vector3d(half[0], half[1], half[2]),
			new Quaterniond(limb.rot()));
	}

	/** Bands worn around {@code parts}' arms ({@code hands}) or legs; a lone arm gets a centred band. */
	public static List<HitShapes.WorldBox> bands(List<HitShapes.WorldBox> parts, boolean hands,
												 double px, double inflatePx) {
		Vector3d head = null, torso = null;
		Vector3d mid = new Vector3d();
		int limbs = 0;
		for (HitShapes.WorldBox part : parts) {
			mid.add(part.center());
			// Only the first HEAD and the first TORSO part found are used as anchors.
			if (part.region() == BodyRegion.HEAD && head == null) head = part.center();
			else if (part.region() == BodyRegion.TORSO && torso == null) torso = part.center();
			if (hands ? part.region().isArm() : part.region().isLeg()) limbs++;
		}
		// The guard avoids a division by zero; an empty list returns an empty list.
		if (!parts.isEmpty()) mid.div(parts.size());
		// Arms are measured from the head, legs from the torso, falling back to the parts' mean.
		Vector3d anchor = hands
			? head != null ? head : torso != null ? torso : mid
			: torso != null ? torso : mid;
		List<HitShapes.WorldBox> out = new ArrayList<>(limbs);
		for (HitShapes.WorldBox part : parts) {
			if (hands ? !part.region().isArm() : !part.region().isLeg()) continue;
			// A centred band is used only for hands when exactly one arm part was counted.
			out.add(around(part, anchor, px, inflatePx, hands && limbs == 1));
		}
		return out;
	}

	/**
	 * The arm's box turned by the model angles (x, y, z) about a pivot near its top, with the
	 * turn taken in the model's frame for a body of the given yaw.
	 */
	public static HitShapes.WorldBox posedArm(HitShapes.WorldBox arm, double yaw, float[] angles, double px) {
		Quaterniond turn = new Quaterniond().rotationY(-yaw);
		Quaterniond flip = new Quaterniond().rotationX(Math.PI);
		Quaterniond model = new Quaterniond().rotationZYX(angles[2], angles[1], angles[0]);
		// This composes turn, flip, model angles, inverse flip and inverse turn. The model-frame
		// turn is thus expressed in world space for a body of this yaw.
		Quaterniond q = new Quaterniond(turn).mul(flip).mul(model).mul(new Quaterniond(flip).conjugate())
			.mul(new Quaterniond(turn).conjugate());
		// The pivot sits two model px below the box's top end.
		Vector3d up = arm.rot().transform(new Vector3d(0, 1, 0));
		Vector3d pivot = new Vector3d(up).mul(arm.half().y - 2 * px).add(arm.center());
		// The box centre is rotated about the pivot, while its half-extents stay as they were and
		// its rotation gains q.
		Vector3d c = q.transform(new Vector3d(arm.center()).sub(pivot)).add(pivot);
		return new HitShapes.WorldBox(arm.region(), c, new Vector3d(arm.half()),
			new Quaterniond(q).mul(arm.rot()));
	}

	/** Distance from {@code p} to the box (0 inside), each axis measured in the box's own frame. */
	public static double distance(HitShapes.WorldBox b, Vec3 p) {
		// The point is moved into the box's local frame by the conjugate, which is the inverse for
		// a unit rotation.
		Vector3d l = new Quaterniond(b.rot()).conjugate().transform(
			new Vector3d(p.x, p.y, p.z).sub(b.center()));
		double dx = Math.max(0, Math.abs(l.x) - b.half().x);
		double dy = Math.max(0, Math.abs(l.y) - b.half().y);
		double dz = Math.max(0, Math.abs(l.z) - b.half().z);
		// Worked example: with half-extents (1,1,1) and local point (3, 0.5, 0), only x lies
		// outside, giving a distance of 2.
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Whether the segment {@code from -> to} crosses the box inflated by {@code grow} (slab method). */
	public static boolean crosses(HitShapes.WorldBox b, Vec3 from, Vec3 to, double grow) {
		Quaterniond inv = new Quaterniond(b.rot()).conjugate();
		Vector3d o = inv.transform(new Vector3d(from.x, from.y, from.z).sub(b.center()));
		Vector3d e = inv.transform(new Vector3d(to.x, to.y, to.z).sub(b.center()));
		Vector3d d = new Vector3d(e).sub(o);
		// t0 and t1 bound the segment's parameter inside every slab checked so far, starting from
		// the whole segment 0..1.
		double t0 = 0, t1 = 1;
		for (int i = 0; i < 3; i++) {
			double h = b.half().get(i) + grow;
			double oa = o.get(i), da = d.get(i);
			if (Math.abs(da) < 1e-12) {
				// A segment parallel to this slab misses unless it already lies within it.
				if (oa < -h || oa > h) return false;
			} else {
				double ta = (-h - oa) / da, tb = (h - oa) / da;
				t0 = Math.max(t0, Math.min(ta, tb));
				t1 = Math.min(t1, Math.max(ta, tb));
				// An empty overlap of entry and exit times means the segment leaves one slab
				// before entering another.
				if (t0 > t1) return false;
			}
		}
		return true;
	}

	/** Whether {@code point} is within {@code reach} of any band, or the segment to it from {@code from} crosses one. */
	public static boolean lands(List<HitShapes.WorldBox> bands, Vec3 point,
								@Nullable Vec3 from, double reach, double rayReach) {
		for (HitShapes.WorldBox band : bands) {
			if (distance(band, point) <= reach) return true;
			// The segment test runs only when a starting point is given, and it grows each box by
			// rayReach rather than reach.
			if (from != null && crosses(band, from, point, rayReach)) return true;
		}
		return false;
	}

	/** Whether armour covers where the bands go: the chest for hands, the legs or feet otherwise. */
	public static boolean armoured(LivingEntity e, boolean hands) {
		return hands
			? e.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ArmorItem
			: e.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof ArmorItem
				|| e.getItemBySlot(EquipmentSlot.LEGS).getItem() instanceof ArmorItem;
	}
}
