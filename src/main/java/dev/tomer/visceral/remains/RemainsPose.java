/*
 * Packs a list of bones into a compact byte array and reads it back. The layout is one count byte,
 * then one fixed 15-byte record per bone: three fixed-point position shorts, four quaternion
 * shorts and a flag byte, all big-endian. encode clamps and normalises its input so the bytes it
 * writes are always well formed. decode checks the count and the exact length and renormalises
 * each quaternion, returning null rather than partial output.
 */
package dev.tomer.visceral.remains;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What a {@link Remains} looks like — its pose — packed as a byte array: positions as
 * short fixed-point values, rotations as unit quaternions. The decoder validates its
 * input and rejects anything that isn't a whole pose.
 */
public final class RemainsPose {

	/** Most bones a pose can hold. */
	public static final int MAX_BONES = 32;

	/** 1/4096 block resolution — sub-millimetre, and ±8 blocks of range per axis. */
	private static final double POS_SCALE = 4096.0;
	/**
	 * 3 position shorts (6 bytes) + 4 quaternion shorts (8 bytes) + 1 flag byte = 15.
	 */
	private static final int BYTES_PER_BONE = 3 * 2 + 4 * 2 + 1;
	/**
	 * 1 + 32 × 15 = 481 bytes.
	 */
	public static final int MAX_BYTES = 1 + MAX_BONES * BYTES_PER_BONE;

	/** Bone flag: the bone is gone. */
	public static final int GONE = 1;
	/** Bone flag: the bone hangs loose. */
	public static final int LOOSE = 2;

	/**
	 * One bone: position, orientation quaternion, and
	 * `flags` per {@code GONE} / {@code LOOSE}.
	 */
	public record Bone(double x, double y, double z, double qx, double qy, double qz, double qw, int flags) {}

	private RemainsPose() {}

	/** Packs bones as {@code byte count} followed by records. Throws past the {@link #MAX_BONES} cap. */
	public static byte[] encode(List<Bone> bones) {
		// The cap keeps the count within the single header byte.
		if (bones.size() > MAX_BONES) throw new IllegalArgumentException("too many bones: " + bones.size());
		// An empty list encodes as a lone zero byte, which decode returns as null because n == 0.
		var out = new byte[1 + bones.size() * BYTES_PER_BONE];
		out[0] = (byte) bones.size();
		int at = 1;
		for (var b : bones) {
			at = putShort(out, at, pos(b.x));
			at = putShort(out, at, pos(b.y));
			at = putShort(out, at, pos(b.z));
			// Normalise defensively and fold w to ≥ 0 (q and −q are the same rotation);
			// an unusable quaternion becomes the identity.
			double len = Math.sqrt(b.qx * b.qx + b.qy * b.qy + b.qz * b.qz + b.qw * b.qw);
			// The identity is kept when the length is zero, NaN or infinite.
			double qx = 0, qy = 0, qz = 0, qw = 1;
			if (Double.isFinite(len) && len > 1e-9) {
				// A negative qw gives a negative s, flipping all four components together.
				double s = (b.qw < 0 ? -1 : 1) / len;
				qx = b.qx * s;
				qy = b.qy * s;
				qz = b.qz * s;
				qw = b.qw * s;
			}
			at = putShort(out, at, unit(qx));
			at = putShort(out, at, unit(qy));
			at = putShort(out, at, unit(qz));
			at = putShort(out, at, unit(qw));
			// Only the low 8 bits of flags are stored.
			out[at++] = (byte) b.flags;
		}
		return out;
	}

	/** Unpacks {@link #encode} output. {@code null} for anything that isn't a whole pose. */
	public static @Nullable List<Bone> decode(@Nullable byte[] data) {
		if (data == null || data.length < 1) return null;
		// The mask reads the count as unsigned (0–255).
		int n = data[0] & 0xff;
		// The length must match exactly: n = 2 needs 1 + 2 × 15 = 31 bytes.
		if (n == 0 || n > MAX_BONES || data.length != 1 + n * BYTES_PER_BONE) return null;
		var out = new ArrayList<Bone>(n);
		int at = 1;
		for (int i = 0; i < n; i++) {
			double x = getShort(data, at) / POS_SCALE;
			double y = getShort(data, at + 2) / POS_SCALE;
			double z = getShort(data, at + 4) / POS_SCALE;
			// Dividing by 32767 undoes unit's scaling, so each component lands in [-1, 1].
			double qx = getShort(data, at + 6) / (double) Short.MAX_VALUE;
			double qy = getShort(data, at + 8) / (double) Short.MAX_VALUE;
			double qz = getShort(data, at + 10) / (double) Short.MAX_VALUE;
			double qw = getShort(data, at + 12) / (double) Short.MAX_VALUE;
			int flags = data[at + 14] & 0xff;
			at += BYTES_PER_BONE;
			double len = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
			if (len < 0.5) return null; // not a unit quaternion — reject rather than render nan
			// Dividing by len restores unit length after the rounding to shorts.
			out.add(new Bone(x, y, z, qx / len, qy / len, qz / len, qw / len, flags));
		}
		return out;
	}

	private static short pos(double v) {
		// NaN or infinite positions are stored as 0.
		if (!Double.isFinite(v)) return 0;
		// Example: 1.5 becomes 6144. Clamping to ±32767 keeps -32768 out of the range.
		return (short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, Math.round(v * POS_SCALE)));
	}

	private static short unit(double v) {
		// Example: 0.5 becomes round(16383.5) = 16384.
		return (short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, Math.round(v * Short.MAX_VALUE)));
	}

	private static int putShort(byte[] b, int at, short v) {
		// High byte first.
		b[at] = (byte) (v >> 8);
		b[at + 1] = (byte) v;
		return at + 2;
	}

	private static short getShort(byte[] b, int at) {
		// The high byte sign-extends to give the sign; masking the low byte keeps it from adding
		// stray sign bits.
		return (short) ((b[at] << 8) | (b[at + 1] & 0xff));
	}
}
