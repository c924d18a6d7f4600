/*
 * Maps a hit with no exact spot to an armour cell. It turns the hit direction into the body's
 * frame, picks the face the direction points against, and takes the slot's cell at that face's
 * middle, falling back to the slot's first cell on the part.
 */
package dev.tomer.visceral.combat.armour;

import dev.tomer.visceral.combat.BodyRegion;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Finds the armour cell a hit lands on from the direction it came from, for hits that have no exact spot on the body.
 */
public final class CoverSpot {
	private CoverSpot() {}

	/** Turns a world direction into the body's own frame for the given body yaw. */
	public static double[] toBody(double inRider, double up, double aside, double bodyYaw) {
		// With bodyYaw = 180 the angle is 0, so the result is {-inRider, -up, aside}.
		double side = Math.toRadians(bodyYaw - 180.0);
		double c = Math.cos(side), s = Math.sin(side);
		double x = inRider * c + aside * s;
		double z = -inRider * s + aside * c;
		return new double[]{-x, -up, z};
	}

	/** The face the direction points against; face 4 for a zero direction. */
	public static int faceAgainst(double[] from) {
		// A zero direction has no face, so face 4 is used.
		if (Math.abs(from[0]) + Math.abs(from[1]) + Math.abs(from[2]) < 1.0E-9) return 4;
		return ArmourCells.faceOf(-from[0], -from[1], -from[2]);
	}

	/** The unit normal of the face. */
	public static double[] middleOf(int face) {
		double[] n = new double[3];
		// The axis is clamped to 0..2, so any face number gives a unit normal: face 3 gives (0, 1,
		// 0).
		n[Math.max(0, Math.min(2, face / 2))] = face % 2 == 0 ? -1 : 1;
		return n;
	}

	/**
	 * The cell of the slot at the middle of the face, or else the first cell of the slot on that body part. Null if the slot
	 * has no cell on the part.
	 */
	@Nullable
	public static ArmourCells.Cell cellOn(EquipmentSlot slot, BodyRegion region, int face) {
		double[] n = middleOf(face);
		var cell = ArmourCells.cellOf(slot, region, n[0], n[1], n[2]);
		if (cell != null) return cell;
		// The fallback takes whichever cell cellsOf lists first for the part.
		for (var c : ArmourCells.cellsOf(slot)) if (c.region() == region) return c;
		return null;
	}
}
