/*
 * Computes which of a body part's 16×16 cells, on each of its six faces, are covered by a worn
 * model made of boxes. mask builds every ray in the part's frame, starting outside a face and
 * pointing inward, then carries it into each box's frame through the inverted toPart transform.
 * meets then runs a slab test there and asks Texels whether the entry face, or failing that the
 * exit face, is opaque at the hit point. The first box that answers yes sets the cell's bit.
 */
package dev.tomer.visceral.combat.armour;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.List;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Works out armour coverage from the worn model itself.
 *
 * The model is a set of boxes, each placed on a body part. Rays are cast inward at every cell of every face of the body
 * part's box; a cell is covered when a ray meets an opaque texel of one of the boxes.
 */
public final class ArmourShape {
	private ArmourShape() {}

	/** Extra ray length past the body part's face. */
	static final float SKIN = 0.02F;

	/** How far outside the body part's face each ray starts. */
	static final float REACH = 1.0F;

	/** One box of the worn model: its extent, and the transform onto the part it stands on. */
	public record Box(Vector3f min, Vector3f max, Matrix4f toPart) {}

	/** Access to the model's texels. */
	public interface Texels {
		/** Whether the texel at the given point on the given face (axis and side) of that box is opaque. */
		boolean opaque(int box, int axis, int side, Vector3f point);
	}

	/** The cells of the body part covered by the model's boxes. Null where there are no boxes. */
	@Nullable
	public static long[] mask(BodyRegion region, List<Box> boxes, Texels texels) {
		if (boxes.isEmpty()) return null;
		Matrix4f[] toBox = new Matrix4f[boxes.size()];
		// Each inverse is computed once per mask call and reused for all 1536 rays; inverting a
		// copy leaves the record's own matrix as it was.
		for (int i = 0; i < toBox.length; i++) toBox[i] = new Matrix4f(boxes.get(i).toPart()).invert();

		var b = ArmourCells.bodyBox(region);
		// b holds the minimum x, y, z and then the maximum x, y, z, so these are the centre and
		// half-extents of the part's box.
		float[] mid = {(float) (b[0] + b[3]) / 2, (float) (b[1] + b[4]) / 2, (float) (b[2] + b[5]) / 2};
		float[] half = {(float) (b[3] - b[0]) / 2, (float) (b[4] - b[1]) / 2, (float) (b[5] - b[2]) / 2};
		// 24 longs give 1536 bits, one for each cell of the 6 faces of 16×16 cells.
		long[] bits = new long[24];

		Vector3f origin = new Vector3f(), dir = new Vector3f(), o = new Vector3f(), d = new Vector3f();
		for (int face = 0; face < 6; face++) {
			// Faces pair up by axis, with the even face on the negative side: face 3 gives axis 1
			// (y) and sign +1.
			int axis = face / 2, sign = face % 2 == 0 ? -1 : 1;
			// ua and va are the two remaining axes in ascending order: axis 0 gives (1, 2), axis 1
			// gives (0, 2) and axis 2 gives (0, 1).
			int ua = axis == 0 ? 1 : 0, va = axis == 2 ? 1 : 2;
			for (int v = 0; v < 16; v++) for (int u = 0; u < 16; u++) {
				// Cell centre, mapped onto -1..1 across the face.
				float fu = (u + 0.5F) / 16 * 2 - 1;
				// u = 0 maps to -0.9375 and u = 15 to 0.9375, so every ray passes through a cell's
				// centre and never along an edge.
				float fv = (v + 0.5F) / 16 * 2 - 1;
				origin.setComponent(axis, mid[axis] + sign * (half[axis] + REACH));
				origin.setComponent(ua, mid[ua] + fu * half[ua]);
				origin.setComponent(va, mid[va] + fv * half[va]);
				// dir is reused between cells, so it is zeroed before its single inward component
				// is set.
				dir.zero().setComponent(axis, -sign);

				for (int i = 0; i < toBox.length; i++) {
					toBox[i].transformPosition(origin, o);
					toBox[i].transformDirection(dir, d);
					// The length lets a ray reach from REACH outside the face to SKIN inside it,
					// so a box lying wholly deeper inside the part is never hit. Because the
					// transform is affine, t means the same in the box's frame, and since dir is a
					// unit vector in the part's frame, t is a distance in part units.
					if (meets(boxes.get(i), i, o, d, REACH + SKIN, texels)) {
						ArmourCoverage.set(bits, ArmourCoverage.bit(face, fu, fv));
						break; // One box covering the cell is enough.
					}
				}
			}
		}
		return bits;
	}

	/**
	 * Whether the ray, within the given length, meets an opaque texel of the box: first where it enters the box, then where
	 * it leaves it.
	 */
	static boolean meets(Box box, int index, Vector3f o, Vector3f d, float length, Texels texels) {
		// These are the ray's entry and exit parameters; inAxis and outAxis record which slab set
		// each one, and so which face of the box is hit.
		float tIn = -Float.MAX_VALUE, tOut = Float.MAX_VALUE;
		int inAxis = -1, outAxis = -1;
		for (int a = 0; a < 3; a++) {
			float oa = o.get(a), da = d.get(a), lo = box.min().get(a), hi = box.max().get(a);
			// A ray parallel to this slab can only hit the box if its origin already lies within
			// the slab, allowing 1e-5 of slack.
			if (Math.abs(da) < 1e-7F) {
				if (oa < lo - 1e-5F || oa > hi + 1e-5F) return false;
				continue;
			}
			float t1 = (lo - oa) / da, t2 = (hi - oa) / da;
			float near = Math.min(t1, t2), far = Math.max(t1, t2);
			if (near > tIn) { tIn = near; inAxis = a; }
			if (far < tOut) { tOut = far; outAxis = a; }
			// Once the slab intervals stop overlapping, the ray misses the box.
			if (tIn > tOut + 1e-6F) return false;
		}
		// A ray moving in +a enters through the min face (side -1). A negative tIn means the
		// origin is inside the box, and only the exit is tested.
		if (inAxis >= 0 && tIn >= 0 && tIn <= length && texels.opaque(index, inAxis, d.get(inAxis) > 0 ? -1 : 1, new Vector3f(d).mul(tIn).add(o))) return true;
		// The exit is tested only when it differs from the entry, so a paper-thin box doesn't
		// sample the same point twice.
		return outAxis >= 0 && tOut >= 0 && tOut <= length && tOut > tIn + 1e-6F && texels.opaque(index, outAxis, d.get(outAxis) > 0 ? 1 : -1, new Vector3f(d).mul(tOut).add(o));
	}
}
