/*
 * Decides what one hit does to a body and merges that with damage the body already has. `of` turns
 * a hit's kind, landing region and force into a plan, with every force threshold multiplied by
 * `scale(maxHealth)`. It then raises the result for earlier halving or beheading, and any head
 * damage opens the torso and takes every limb. `over` ORs the limb mask and keeps the larger head
 * level from the body's earlier state, so damage only ever accumulates.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitKind;

import javax.annotation.Nullable;

/** What one strike does to a body: whether it goes down, which limbs come off, what
 * happens to the head and whether the torso is opened. Built by {@link #of} and merged
 * with earlier damage by {@link #over}.
 *
 * <p>{@code head} is 0 for intact, 1 for a head left on an opened torso and 2 for a head
 * that is gone. {@code limbs} is a mask of {@link BodyRegion#bit()} values.
 */
public record WreckPlan(boolean down, int limbs, byte head, boolean torso, boolean left) {

	public static final WreckPlan HELD = new WreckPlan(false, 0, (byte) 0, false, false);
	public static final WreckPlan DOWN = new WreckPlan(true, 0, (byte) 0, false, false);

	static final int ALL_LIMBS = 0b1111;
	static final int LEGS = BodyRegion.LEFT_LEG.bit() | BodyRegion.RIGHT_LEG.bit();

	// Force thresholds at 20 max health; they scale up with larger bodies (see scale).
	static final float BLAST_HEAD_GONE = 35.0F;
	static final float BLAST_TORSO = 20.0F;
	static final float BLAST_LIMBS = 10.0F;
	static final float BLAST_LEGS = 6.0F;
	static final float FALL_LEGS = 20.0F;
	static final float LIMB_BLOW = 16.0F;
	static final float HEAD_BLOW = 30.0F;
	/** A hit with at least this much force sends the body down. */
	static final float DOWN_BLOW = 10.0F;

	/** True when no limb, head or torso damage is planned. */
	public boolean takesNothing() {
		return limbs == 0 && head == 0 && !torso;
	}

	/**
	 * Thresholds are set for 20 max health, and bodies below that are never given lower
	 * thresholds. For example, 40 health gives 2, so `DOWN_BLOW` needs 20 force; 10 health still
	 * gives 1.
	 */
	static float scale(float maxHealth) {
		return Math.max(1.0F, maxHealth / 20.0F);
	}

	/** Works out the damage of one hit. Without {@code gore} only the knock-down is decided. */
	public static WreckPlan of(@Nullable HitKind kind, @Nullable BodyRegion region, float force, float maxHealth,
			boolean halved, boolean beheaded, boolean gore) {
		if (kind == null || kind == HitKind.OTHER) {
			return HELD;
		}
		float k = scale(maxHealth);
		// The knock-down test is worked out before the gore check, so it decides the result even
		// when wounds are switched off.
		boolean big = force >= DOWN_BLOW * k;
		if (!gore) {
			// No wounds: it only goes down, or stays up.
			return big ? DOWN : HELD;
		}
		int limbs = 0;
		byte head = 0;
		boolean torso = false;
		switch (kind) {
			case EXPLOSION -> {
				// The smaller the force, the fewer limbs a blast takes: at least 10·k takes all of
				// them, at least 6·k only the legs, and anything less takes none.
				limbs = force >= BLAST_LIMBS * k ? ALL_LIMBS
						: force >= BLAST_LEGS * k ? LEGS : 0;
				if (force >= BLAST_HEAD_GONE * k)
					head = 2;
				else if (force >= BLAST_TORSO * k)
					head = 1;
				torso = head != 0;
			}
			case FALL, CRUSH -> {
				limbs = force >= FALL_LEGS * k ? LEGS : 0;
			}
			case PUSH -> {
				// A push only knocks down.
			}
			default -> {
				// The wound is where the hit lands: a struck limb, or the head.
				if (region != null && region.isLimb() && force >= LIMB_BLOW * k)
					limbs = region.bit();
				else if (region == BodyRegion.HEAD && force >= HEAD_BLOW * k)
					head = 2;
			}
		}
		// An earlier beheading marks the head at least as left on an opened torso.
		if (beheaded && head == 0)
			head = 1;
		// A halved body has lost its legs.
		if (halved)
			limbs |= LEGS;
		// Any head damage opens the torso and takes all the limbs.
		boolean left = false;
		if (head != 0) {
			// An explosion of force 25 at k = 1 sets head 1 and torso, so `left` stays false. A
			// head blow of 30 sets head 2 with no torso yet, so `left` becomes true.
			left = !torso; // set when the torso was not already opened by this hit
			torso = true;
			limbs = ALL_LIMBS;
		}
		// Any wound at all also sends the body down, even when the force alone is below
		// `DOWN_BLOW`.
		boolean down = big || limbs != 0 || head != 0 || torso;
		return new WreckPlan(down, limbs, head, torso, left);
	}

	/** Merges this plan with the damage the body already has. */
	public WreckPlan over(byte headBefore, boolean torsoBefore, int limbsBefore) {
		// Only damage is merged: `down` and `left` come from this hit alone.
		return new WreckPlan(down,
				limbs | limbsBefore,
				(byte) Math.max(head, headBefore),
				torso || torsoBefore,
				left);
	}
}
