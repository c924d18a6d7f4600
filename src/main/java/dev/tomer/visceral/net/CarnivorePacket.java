/*
 * Carries carnivory sync from server to client in one record with two kinds, STATE and BITE, told
 * apart by the kind byte. Static factories pack the values, ids and flags arrays in the layout
 * described on the record. The instance getters read those arrays back, clamping numbers and
 * turning non-finite or out-of-range data into defaults or null. encode writes a fixed header and
 * then the three length-prefixed arrays. decode reads them in the same order, capping every length
 * at MOST, and handle queues the packet for the client hooks.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

import org.joml.Vector3d;

/**
 * Carnivory sync to the client: a STATE with mode, hold and aim, or a BITE
 * describing one jaw.
 *
 *   state values: {since, lean, stored, big, most}, then three floats per
 *                 carried entry starting at CARRY_AT
 *         ids[0] = aimed id, -1 = none, followed by the carried ids
 *         flags[0] = aimed region
 *   bite  values 0..2 right, 3..5 up, 6..8 forward, 9 angle, 10 radius,
 *         11 halfWidth, 12..14 travel, 15 swept, then anchor points
 *         x, y, z = hinge
 */
public record CarnivorePacket(byte kind, int player, byte mode, int held, float angle,
                              double x, double y, double z, float[] values, int[] ids, byte[] flags) {
	/**
	 * STATE fills the since/lean/stored/big/most prefix and the aim; BITE fills the jaw floats,
	 * anchors, ids and flags.
	 */
	public static final byte STATE = 0;
	public static final byte BITE = 1;

	/** Flag bits. */
	public static final byte ALIVE = 1;
	/**
	 * Each flag is a distinct power of two, so several can share one flags byte and be tested with
	 * a bitwise and.
	 */
	public static final byte FATAL = 2;
	public static final byte WHOLE = 4;
	public static final byte HALVED = 8;
	public static final byte LIMB = 16;
	/** Floats describing the jaw, before the anchor points. */
	public static final int JAW_FLOATS = 16;

	/** Upper bound on decoded array lengths. */
	static final int MOST = 1 << 12;
	/** Index of the first carried entry in a state's values. */
	static final int CARRY_AT = 5;
	/** The hold start is clamped no lower than -EARLIEST. */
	static final int EARLIEST = 16;

	/** Mode and angle only. */
	public static CarnivorePacket state(int player, JawMath.Mode mode, int held, double angle) {
		// The arrays are empty, so on receipt since, lean and stored read 0, big reads false, most
		// reads 3 and aimId reads -1.
		return new CarnivorePacket(STATE, player, (byte) mode.ordinal(), held, (float) angle,
				0, 0, 0, new float[0], new int[0], new byte[0]);
	}

	public static CarnivorePacket state(int player, JawMath.Mode mode, int held, double angle,
			int aimId, int region, @Nullable Vector3d point) {
		// Each shorter overload forwards with a default for the next parameter: since 0, then lean
		// 0, then stored 0 with big false, then most 3, which is also what most() returns when the
		// value is absent.
		return state(player, mode, held, angle, aimId, region, point, 0);
	}

	public static CarnivorePacket state(int player, JawMath.Mode mode, int held, double angle,
			int aimId, int region, @Nullable Vector3d point, long since) {
		return state(player, mode, held, angle, aimId, region, point, since, 0);
	}

	public static CarnivorePacket state(int player, JawMath.Mode mode, int held, double angle,
			int aimId, int region, @Nullable Vector3d point, long since, double lean) {
		return state(player, mode, held, angle, aimId, region, point, since, lean, 0, false);
	}

	public static CarnivorePacket state(int player, JawMath.Mode mode, int held, double angle,
			int aimId, int region, @Nullable Vector3d point, long since, double lean, double stored,
			boolean big) {
		return state(player, mode, held, angle, aimId, region, point, since, lean, stored, big, 3);
	}

	/** The aim is only sent when there is an id and a finite point. */
	public static CarnivorePacket state(int player, JawMath.Mode mode, int held, double angle,
			int aimId, int region, @Nullable Vector3d point, long since, double lean, double stored,
			boolean big, double most) {
		// since is clamped to -16..2^20 before it becomes a float; 2^20 is below float's
		// exact-integer limit of 2^24, so it survives the round trip exactly. For example,
		// 5,000,000 is sent as 1,048,576. stored and most are clamped to 0..31.
		float[] v = {
				Math.max(-EARLIEST, Math.min(1 << 20, since)),
				(float) CarnivoreLean.clamp(lean),
				(float) Math.max(0, Math.min(31, stored)),
				big ? 1f : 0f,
				(float) Math.max(0, Math.min(31, most))
		};
		// With no aim id, a null point or a NaN or infinite coordinate, ids and flags stay empty
		// and the position is zero, so the receiver's aimId() gives -1.
		return aimId >= 0 && point != null && point.isFinite()
				? new CarnivorePacket(STATE, player, (byte) mode.ordinal(), held,
				(float) angle, point.x, point.y, point.z, v, new int[] {aimId}, new byte[] {(byte) region})
				: new CarnivorePacket(STATE, player, (byte) mode.ordinal(), held,
				(float) angle, 0, 0, 0, v, new int[0], new byte[0]);
	}

	public static CarnivorePacket state(int player, JawMath.Mode mode, int held, double angle,
			int aimId, int region, @Nullable Vector3d point, long since, double lean, double stored,
			boolean big, int[] carryIds, float[] carry) {
		return state(player, mode, held, angle, aimId, region, point, since, lean, stored, big, 3,
				carryIds, carry);
	}

	/** Appends the carried entries: their ids after ids[0], three floats each after the state prefix. */
	public static CarnivorePacket state(int player, JawMath.Mode mode, int held, double angle,
			int aimId, int region, @Nullable Vector3d point, long since, double lean, double stored,
			boolean big, double most,
			int[] carryIds, float[] carry) {
		CarnivorePacket base = state(player, mode, held, angle, aimId, region, point, since, lean,
				stored, big, most);
		// The shorter input decides the count: 3 ids with 7 floats gives min(3, 7/3 = 2) = 2
		// entries, and the trailing float is dropped.
		int n = Math.min(carryIds.length, carry.length / 3);
		// Without complete carried entries, the plain state is returned as it is.
		if (n <= 0) {
			return base;
		}
		// ids[0] and flags[0] keep the aim slot, -1 when nothing is aimed at
		int[] ids2 = new int[1 + n];
		// Index 0 is always reserved for the aim, so carried ids start at index 1 even when
		// nothing is aimed at.
		ids2[0] = base.ids.length > 0 ? base.ids[0] : -1;
		System.arraycopy(carryIds, 0, ids2, 1, n);
		// The -1 fill is a negative region byte, which aimRegion() rejects.
		byte[] flags2 = base.flags.length > 0 ? base.flags : new byte[] {-1};

		float[] v2 = new float[CARRY_AT + 3 * n];
		// base.values always holds the five prefix floats, so the whole prefix is copied before
		// the carried triples.
		System.arraycopy(base.values, 0, v2, 0, Math.min(CARRY_AT, base.values.length));
		System.arraycopy(carry, 0, v2, CARRY_AT, 3 * n);
		return new CarnivorePacket(STATE, player, base.mode, held, base.angle,
				base.x, base.y, base.z, v2, ids2, flags2);
	}

	/** How many carried entries a state holds; 0 for any other kind. */
	public int carried() {
		// At least one id must follow the aim slot.
		if (kind != STATE || values == null || ids == null || ids.length < 2) {
			return 0;
		}
		// The smaller of the two arrays wins. For example, ids of length 3 and values of length 11
		// give min(2, (11-5)/3 = 2) = 2.
		return Math.max(0, Math.min(ids.length - 1, (values.length - CARRY_AT) / 3));
	}

	public int carriedId(int i) {
		// i must be in 0..carried()-1; there is no bounds check here.
		return ids[1 + i];
	}

	/** null unless every coordinate is finite and within 64. */
	@Nullable
	public double[] carriedAt(int i) {
		// The same range applies. Entry i = 1 reads values 8, 9 and 10, and any coordinate that is
		// NaN, infinite or beyond ±64 returns null.
		int at = CARRY_AT + 3 * i;
		double[] out = {values[at], values[at + 1], values[at + 2]};
		for (double c : out) {
			if (!Double.isFinite(c) || Math.abs(c) > 64) {
				return null;
			}
		}
		return out;
	}

	/** Clamped to 0..31; 0 when absent. */
	public double stored() {
		// values[2] is the stored slot; a NaN there falls back to 0.
		return kind == STATE && values != null && values.length >= 3 && Float.isFinite(values[2])
				? Math.max(0, Math.min(31, values[2])) : 0;
	}

	/** Clamped to 0..31; 3 when absent. */
	public double most() {
		return kind == STATE && values != null && values.length >= 5 && Float.isFinite(values[4])
				? Math.max(0, Math.min(31, values[4])) : 3;
	}

	public boolean big() {
		// big is sent as 1f or 0f; the .5 threshold makes NaN or a missing value read false.
		return kind == STATE && values != null && values.length >= 4 && values[3] > .5f;
	}

	public double lean() {
		return kind == STATE && values != null && values.length >= 2 && Float.isFinite(values[1])
				? CarnivoreLean.clamp(values[1]) : 0;
	}

	/** Hold start, clamped to -16..2^20; 0 when absent. */
	public long since() {
		return kind == STATE && values != null && values.length >= 1 && Float.isFinite(values[0])
				? (long) Math.max((float) -EARLIEST, Math.min(1 << 20, values[0])) : 0;
	}

	/** -1 when nothing is aimed at. */
	public int aimId() {
		// A BITE always gives -1 here, even though its ids array is filled.
		return kind == STATE && ids != null && ids.length > 0 ? ids[0] : -1;
	}

	/** null without an aim or when the region byte is out of range. */
	@Nullable
	public BodyRegion aimRegion() {
		BodyRegion[] all = BodyRegion.values();
		// The region byte is a BodyRegion ordinal, so reordering that enum changes what sent bytes
		// mean.
		return aimId() >= 0 && flags != null && flags.length > 0
				&& flags[0] >= 0 && flags[0] < all.length ? all[flags[0]] : null;
	}

	// bite

	public static CarnivorePacket bite(int player, JawMath.Jaw jaw, int[] ids, byte[] flags,
	                                   float[] anchors) {
		// Anchors are copied raw after the 16 jaw floats; anchor() reads them as xyz triples.
		float[] v = new float[JAW_FLOATS + anchors.length];
		Vector3d[] axes = {jaw.right(), jaw.up(), jaw.forward()};
		for (int i = 0; i < 3; i++) {
			v[i * 3] = (float) axes[i].x;
			v[i * 3 + 1] = (float) axes[i].y;
			v[i * 3 + 2] = (float) axes[i].z;
		}
		v[9] = (float) jaw.angle();
		v[10] = (float) jaw.radius();
		v[11] = (float) jaw.halfWidth();
		// A null travel is written as zero, and the swept float at index 15 decides whether jaw()
		// restores it.
		Vector3d travel = jaw.travel() == null ? new Vector3d() : jaw.travel();
		v[12] = (float) travel.x;
		v[13] = (float) travel.y;
		v[14] = (float) travel.z;
		v[15] = jaw.swept() ? 1 : 0;
		System.arraycopy(anchors, 0, v, JAW_FLOATS, anchors.length);
		// Bites always send mode 0 and held -1; the hinge goes in x, y, z.
		return new CarnivorePacket(BITE, player, (byte) 0, -1, (float) jaw.angle(),
				jaw.hinge().x, jaw.hinge().y, jaw.hinge().z, v, ids, flags);
	}

	/** null unless this is a bite whose floats and hinge are finite and whose
	 * basis vectors are not near zero; radius, width, angle and travel are clamped. */
	@Nullable
	public JawMath.Jaw jaw() {
		if (kind != BITE || values == null || values.length < JAW_FLOATS) {
			return null;
		}
		for (int i = 0; i < JAW_FLOATS; i++) {
			if (!Float.isFinite(values[i])) {
				return null;
			}
		}
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return null;
		}
		Vector3d right = new Vector3d(values[0], values[1], values[2]);
		Vector3d up = new Vector3d(values[3], values[4], values[5]);
		Vector3d forward = new Vector3d(values[6], values[7], values[8]);
		// A squared length under .5 (a length under about 0.707) is rejected; longer vectors are
		// normalized below.
		if (right.lengthSquared() < .5 || up.lengthSquared() < .5 || forward.lengthSquared() < .5) {
			return null;
		}
		double radius = Math.max(0, Math.min(64, values[10]));
		double halfWidth = Math.max(0, Math.min(32, values[11]));
		Vector3d travel = new Vector3d(values[12], values[13], values[14]);
		// Travel keeps its direction but its length is capped at 64, so a travel of length 100
		// becomes length 64.
		if (travel.length() > 64) {
			travel.normalize(64);
		}
		// The angle is clamped to 0..π, and travel is passed only when the swept float is above
		// .5; otherwise it is null.
		return new JawMath.Jaw(new Vector3d(x, y, z),
				right.normalize(), up.normalize(), forward.normalize(),
				Math.max(0, Math.min(Math.PI, values[9])), radius, halfWidth,
				values[15] > .5f ? travel : null);
	}

	@Nullable
	public Vector3d anchor(int i) {
		// Anchor i = 2 starts at 22 and needs values of length 25 or more; otherwise, or for a
		// non-finite point, the result is null.
		int at = JAW_FLOATS + i * 3;
		if (values == null || i < 0 || at + 2 >= values.length) {
			return null;
		}
		Vector3d v = new Vector3d(values[at], values[at + 1], values[at + 2]);
		return v.isFinite() ? v : null;
	}

	public byte flag(int i) {
		// An out-of-range index gives 0, meaning no bits are set.
		return flags == null || i < 0 || i >= flags.length ? 0 : flags[i];
	}

	public JawMath.Mode jawMode() {
		JawMath.Mode[] all = JawMath.Mode.values();
		// An unknown ordinal falls back to IDLE instead of throwing.
		return mode < 0 || mode >= all.length ? JawMath.Mode.IDLE : all[mode];
	}

	// ── codec ──────────────────────────────────────────────────────────────

	public static void encode(CarnivorePacket p, FriendlyByteBuf buf) {
		// The field order here must match decode exactly.
		buf.writeByte(p.kind);
		buf.writeVarInt(p.player);
		buf.writeByte(p.mode);
		buf.writeInt(p.held);
		buf.writeFloat(p.angle);
		buf.writeDouble(p.x);
		buf.writeDouble(p.y);
		buf.writeDouble(p.z);
		// Null arrays are written as empty ones, so decode never produces null arrays.
		float[] v = p.values == null ? new float[0] : p.values;
		buf.writeVarInt(v.length);
		for (float f : v) {
			buf.writeFloat(f);
		}
		buf.writeVarIntArray(p.ids == null ? new int[0] : p.ids);
		buf.writeByteArray(p.flags == null ? new byte[0] : p.flags);
	}

	public static CarnivorePacket decode(FriendlyByteBuf buf) {
		byte kind = buf.readByte();
		int player = buf.readVarInt();
		byte mode = buf.readByte();
		int held = buf.readInt();
		float angle = buf.readFloat();
		double x = buf.readDouble();
		double y = buf.readDouble();
		double z = buf.readDouble();
		int n = buf.readVarInt();
		// A negative length or one above 4096 is rejected before allocating, so a bad length
		// cannot force a huge array.
		if (n < 0 || n > MOST) {
			throw new IllegalArgumentException("too many values: " + n);
		}
		float[] v = new float[n];
		for (int i = 0; i < n; i++) {
			v[i] = buf.readFloat();
		}
		// Java evaluates arguments left to right, so ids are read before flags, after values, in
		// the same order encode wrote them.
		return new CarnivorePacket(kind, player, mode, held, angle,
				x, y, z, v,
				buf.readVarIntArray(MOST),
				buf.readByteArray(MOST));
	}

	public static void handle(CarnivorePacket p, Supplier<NetworkEvent.Context> ctx) {
		// enqueueWork defers the hook to the main thread; the packet is marked handled right away.
		ctx.get().enqueueWork(() -> VisceralHooks.client().onCarnivore(p));
		ctx.get().setPacketHandled(true);
	}
}
