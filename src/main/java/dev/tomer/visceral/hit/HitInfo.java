/*
 * Carries everything known about one blow as an immutable record and moves it over the network as
 * a fixed sequence of fields. The compact constructor normalises calibre and wound size. Each
 * shorter constructor fills in one default and hands off to the next longer one. The `with…`
 * methods copy the record with one field changed. `write` and `read` must keep the same field
 * order: two packed bytes hold four small values, and the optional ray origin and cut are each
 * preceded by a presence flag.
 */
package dev.tomer.visceral.hit;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Everything Visceral knows about one blow — where it landed, which way it travelled, how hard, and any sharp-edge cut.
 *
 * <p>{@link #rayOrigin} is sent on the wire only when present.
 *
 * @param point           world hit point
 * @param direction       shot direction
 * @param rayOrigin       where the shot came from, or null
 * @param kind            physical category
 * @param hint            coarse body-part guess
 * @param damage          damage dealt
 * @param knockback       knockback magnitude
 * @param projectileSpeed projectile speed
 * @param weapon          weapon family
 * @param burning         whether the hit burns
 * @param cut             a sharp-edge cut descriptor, or null
 * @param calibre         round class; null becomes {@link Calibre#NONE}
 * @param woundSize       wound-size scalar, quantised the way it is sent
 */
public record HitInfo(
		Vec3 point,
		Vec3 direction,
		@Nullable Vec3 rayOrigin,
		HitKind kind,
		PartHint hint,
		float damage,
		float knockback,
		float projectileSpeed,
		WeaponType weapon,
		boolean burning,
		@Nullable BladeCut cut,
		Calibre calibre,
		float woundSize) {

	/**
	 * Every constructor and `with…` copy ends here, so no instance ever holds a null calibre or a
	 * wound size that the wire encoding could not reproduce.
	 */
	public HitInfo {
		if (calibre == null) calibre = Calibre.NONE;
		// Round-trip through the wire encoding so a local copy matches what the other side reads.
		woundSize = GunWoundSize.decode(GunWoundSize.encode(woundSize));
	}

	/** For callers that don't supply a wound size. */
	public HitInfo(
			Vec3 point,
			Vec3 direction,
			@Nullable Vec3 rayOrigin,
			HitKind kind,
			PartHint hint,
			float damage,
			float knockback,
			float projectileSpeed,
			WeaponType weapon,
			boolean burning,
			@Nullable BladeCut cut,
			Calibre calibre) {
		// The default wound size of 1.0 still goes through the compact constructor's quantisation.
		this(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, weapon, burning, cut, calibre, 1.0f);
	}

	/** For callers that don't supply calibre/wound size. */
	public HitInfo(
			Vec3 point,
			Vec3 direction,
			@Nullable Vec3 rayOrigin,
			HitKind kind,
			PartHint hint,
			float damage,
			float knockback,
			float projectileSpeed,
			WeaponType weapon,
			boolean burning,
			@Nullable BladeCut cut) {
		this(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, weapon, burning, cut, Calibre.NONE);
	}

	/** For callers that don't supply a cut or calibre. */
	public HitInfo(
			Vec3 point,
			Vec3 direction,
			@Nullable Vec3 rayOrigin,
			HitKind kind,
			PartHint hint,
			float damage,
			float knockback,
			float projectileSpeed,
			WeaponType weapon,
			boolean burning) {
		this(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, weapon, burning, null);
	}

	/** For callers that don't supply a burning flag. */
	public HitInfo(
			Vec3 point,
			Vec3 direction,
			@Nullable Vec3 rayOrigin,
			HitKind kind,
			PartHint hint,
			float damage,
			float knockback,
			float projectileSpeed,
			WeaponType weapon) {
		this(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, weapon, false);
	}

	/** For callers that don't know the weapon family. */
	public HitInfo(
			Vec3 point,
			Vec3 direction,
			@Nullable Vec3 rayOrigin,
			HitKind kind,
			PartHint hint,
			float damage,
			float knockback,
			float projectileSpeed) {
		this(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, WeaponType.NONE);
	}

	/**
	 * The record is immutable, so changing any field means building a new instance with all
	 * thirteen components passed through.
	 */
	public HitInfo withHint(PartHint newHint) {
		return new HitInfo(point, direction, rayOrigin, kind, newHint, damage, knockback, projectileSpeed, weapon, burning, cut, calibre, woundSize);
	}

	public HitInfo withBurning(boolean on) {
		return new HitInfo(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, weapon, on, cut, calibre, woundSize);
	}

	public HitInfo withDamage(float newDamage) {
		return new HitInfo(point, direction, rayOrigin, kind, hint, newDamage, knockback, projectileSpeed, weapon, burning, cut, calibre, woundSize);
	}

	public HitInfo withCut(@Nullable BladeCut newCut) {
		return new HitInfo(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, weapon, burning, newCut, calibre, woundSize);
	}

	public HitInfo withCalibre(Calibre c) {
		return new HitInfo(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, weapon, burning, cut, c, woundSize);
	}

	public HitInfo withWoundSize(float size) {
		return new HitInfo(point, direction, rayOrigin, kind, hint, damage, knockback, projectileSpeed, weapon, burning, cut, calibre, size);
	}

	/** Weapon in the low nibble, calibre in the high nibble. */
	static int packWeapon(final WeaponType weapon, final Calibre calibre) {
		// Only the low four bits of each ordinal are kept, so each enum fits in one nibble.
		// Example: weapon ordinal 3 and calibre ordinal 9 pack to 3 | 144 = 147.
		return (weapon.ordinal() & 0xF) | ((calibre.ordinal() & 0xF) << 4);
	}

	/** Burning in bit 0, the encoded wound size above it. */
	static int packBurning(final boolean burning, final float woundSize) {
		// `writeByte` keeps only the low eight bits, so seven bits remain for the encoded wound
		// size above the burning flag.
		return (burning ? 1 : 0) | (GunWoundSize.encode(woundSize) << 1);
	}

	/**
	 * `read` consumes fields in exactly this order, so any change here must be mirrored there.
	 */
	public void write(final FriendlyByteBuf buf) {
		writeVec(buf, point);
		writeVec(buf, direction);
		// A presence flag comes first because `read` needs it to know whether three doubles
		// follow.
		buf.writeBoolean(rayOrigin != null);
		if (rayOrigin != null) writeVec(buf, rayOrigin);
		buf.writeByte(kind.ordinal());
		buf.writeByte(hint.ordinal());
		buf.writeFloat(damage);
		buf.writeFloat(knockback);
		buf.writeFloat(projectileSpeed);
		buf.writeByte(packWeapon(weapon, calibre));
		buf.writeByte(packBurning(burning, woundSize));
		buf.writeBoolean(cut != null);
		// The cut is written relative to `point`, and `read` passes the already-read point back to
		// `BladeCut.read`.
		if (cut != null) cut.write(buf, point);
	}

	public static HitInfo read(final FriendlyByteBuf buf) {
		final Vec3 point = readVec(buf);
		final Vec3 dir = readVec(buf);
		final Vec3 origin = buf.readBoolean() ? readVec(buf) : null;
		final HitKind kind = HitKind.byId(buf.readByte());
		final PartHint hint = PartHint.byId(buf.readByte());
		final float damage = buf.readFloat();
		final float knockback = buf.readFloat();
		final float speed = buf.readFloat();
		// `readByte` sign-extends, so masking with 0xFF restores 0..255 before the nibbles are
		// split. Example: 147 is read back as -109, masks to 147, and splits into weapon 3 and
		// calibre 9.
		final int packed = buf.readByte() & 0xFF;
		final WeaponType weapon = WeaponType.byId(packed & 0xF);
		final Calibre calibre = Calibre.byId(packed >>> 4);
		final int fire = buf.readByte() & 0xFF;
		final boolean burning = (fire & 1) != 0;
		// Shifting right by one drops the burning bit and leaves the encoded wound size that
		// `packBurning` stored.
		final float woundSize = GunWoundSize.decode(fire >>> 1);
		final BladeCut cut = buf.readBoolean() ? BladeCut.read(buf, point) : null;
		return new HitInfo(point, dir, origin, kind, hint, damage, knockback, speed, weapon, burning, cut, calibre, woundSize);
	}

	private static void writeVec(final FriendlyByteBuf buf, final Vec3 v) {
		buf.writeDouble(v.x);
		buf.writeDouble(v.y);
		buf.writeDouble(v.z);
	}

	private static Vec3 readVec(final FriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}
}
