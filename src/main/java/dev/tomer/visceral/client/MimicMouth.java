/*
 * Turns a head box in model pixels, where 16 make a block, into a Fit: a scale, a hinge and a
 * mouth frame. MimicClient.draw then uses it to move the lower jaw back by a lunge and rotate the
 * upper jaw about the hinge.
 */
package dev.tomer.visceral.client;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Fits the carnivore mouth to a mimic's head box: a scale from the box's footprint, a hinge on
 * the box's bottom at its far Z face, and the frames of the lower and upper jaw.
 */
public final class MimicMouth {

	/** A player's head box, used when no usable box is given. */
	static final float[] PLAYER_HEAD = { -4f, -8f, -4f, 4f, 0f, 4f };
	/** How far below the head box's bottom the mouth frame sits, in pixels. */
	static final float OUT = 0.15f;

	/** Bounds on the mouth's scale. */
	static final float LEAST = 0.1f, MOST = 8f;

	private MimicMouth () {}

	/** The cut for one head: its scale, the upper jaw's hinge in pixels, and the mouth frame. */
	public record Fit (float scale, Vector3f hinge, Matrix4f mouth) {}

	/**
	 * The cut for a head box in model pixels; a missing, short, non-finite or empty box falls
	 * back to a player's head.
	 */
	public static Fit fit (@Nullable final float[] head) {
		// Only X and Z need positive extent; the Y extent is not checked.
		final float[] b = head != null && head.length >= 6 && finite (head) &&
				head[3] > head[0] && head[5] > head[2] ? head : PLAYER_HEAD;
		final float w = b[3] - b[0], d = b[5] - b[2];
		// scaled by the smaller footprint side, eight pixels being a player's.
		final float s = Math.max (LEAST, Math.min (MOST, Math.min (w, d) / 8f));
		// the box's middle across X.
		final float cx = (b[0] + b[3]) * 0.5f;
		final float front = (float) (4.0 * s);
		// For the player's head: s = 1, so the mouth frame is at (0, 0.15/16, 0) blocks, then
		// lifted 3/16 block.
		final Matrix4f mouth = new Matrix4f ()
				.translation (cx / 16f, (b[4] + OUT) / 16f, (b[2] + front) / 16f)
				.scale (s).translate (0f, 3f / 16f, 0f);
		// The hinge is in pixels at the box's middle X, its bottom (max Y) and its max Z.
		return new Fit (s, new Vector3f (cx, b[4], b[5]), mouth);
	}

	/** The lower jaw: the head's frame pushed back along Z by the lunge's share. */
	public static Matrix4f lower (final Matrix4f head, final Fit fit, final double lunge, final Matrix4f dest) {
		// With scale 1 and a full share the frame moves -4/16 = -0.25 block along Z.
		return dest.set (head).translate (0f, 0f, (float) (-4.0 * fit.scale () * JawPose.shareOf (lunge) / 16.0));
	}

	/** The upper jaw: the lower jaw's frame rotated about the hinge by the open angle. */
	public static Matrix4f upper (final Matrix4f lower, final Fit fit, final double angle, final Matrix4f dest) {
		final Vector3f h = new Vector3f (fit.hinge ()).div (16f);
		// The angle is used as given in radians, rotating about X through the hinge, which is
		// converted to blocks.
		return dest.set (lower).translate (h).rotateX ((float) -angle).translate (-h.x, -h.y, -h.z);
	}

	/** The box of largest volume, or {@code null} when there are none. */
	@Nullable public static float[] largest (final Iterable<float[]> boxes) {
		float[] best = null; float most = -1f;
		for (final float[] b : boxes) {
			// Ties keep the earlier box; a flat box (volume 0) still beats having none.
			final float v = (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]);
			if (v > most) { most = v; best = b; }
		}
		return best;
	}

	private static boolean finite (final float[] b) {
		// Only the first six values are checked; fit checks the length first.
		for (int i = 0; i < 6; i++) if (!Float.isFinite (b[i])) return false;
		return true;
	}
}
