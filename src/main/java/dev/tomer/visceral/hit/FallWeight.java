/*
 * Pure arithmetic for how hard one body hurts another by landing on it or being thrown into it,
 * and how much a ragdolled fall hurts. Closing or fall speed is split between the two bodies in
 * proportion to their sizes, which are assumed to be positive. That speed share is then turned
 * into capped damage through a power curve. landingNeeds sets a size-aware speed threshold for
 * landingCrushSpeed. selfScale feeds the ragdoll fall formulas. No state is kept, so the methods
 * can be called in any order.
 */
package dev.tomer.visceral.hit;

/** Crush and impact damage from falling or thrown bodies. Speeds are split
 *  between the two bodies by size; a body under a quarter of the other's
 *  size does no harm. selfScale is the cube root of the size, clamped, and
 *  every damage is capped. */
public final class FallWeight {

    /**
     * Fall speed below which crushSpeed never hurts. landingNeeds starts from this value for an
     * even match.
     */
    public static final double MIN_SPEED = 14.0;
    /**
     * A body smaller than this share of the other does no harm. For example, a faller of size 0.2
     * against a victim of size 1 is under 0.25 and returns zero.
     */
    public static final double MIN_RATIO = 0.25;
    /**
     * Cap applied by crushDamage. hitDamage caps its result again, lower.
     */
    public static final float MAX_CRUSH = 30.0F;

    /**
     * Speed share that crushDamage subtracts before its power curve, so any share at or below 4
     * deals nothing.
     */
    static final double CRUSH_SLACK = 4.0;
    /**
     * Floor and ceiling for selfScale. They keep tiny or huge bodies within 0.6 to 2 times the
     * base fall damage.
     */
    static final double MIN_SELF = 0.6;
    static final double MAX_SELF = 2.0;

    /** Least closing speed for a thrown body to hurt what it hits. */
    public static final double MIN_HIT_SPEED = 6.0;
    /**
     * Cap on hitDamage, lower than MAX_CRUSH, so a thrown body never hurts more than 8 points.
     */
    public static final float MAX_HIT = 8.0F;

    /** Damage cap for a ragdolled fall. */
    public static final float MAX_RAGDOLL_FALL = 40.0F;

    /** Damage cap for a ragdolled fall scaled by a fall curve. */
    public static final float MAX_CURVED_FALL = 200.0F;

    private FallWeight() {}

    /** Cube root of the size, clamped to MIN_SELF..MAX_SELF; neutral when the
     *  size is missing or not finite. */
    public static double selfScale(double size) {
        // The negated comparison also catches NaN. Zero, negative, NaN and infinite sizes all fall
        // back to a neutral 1.0. For example, size 8 gives a cube root of 2, and size 0.1 gives
        // about 0.46, clamped up to 0.6.
        if (!(size > 0.0) || !Double.isFinite(size)) return 1.0;
        return Math.max(MIN_SELF, Math.min(MAX_SELF, Math.cbrt(size)));
    }

    /** The share of the fall speed the victim takes, split by size. Zero
     *  below MIN_SPEED or when the faller is under a quarter of the victim. */
    public static double crushSpeed(double fallerSize, double victimSize, double speed) {
        // Written as negated comparisons so a NaN size or speed also returns zero.
        if (!(fallerSize > 0.0) || !(victimSize > 0.0) || !(speed >= MIN_SPEED)) return 0.0;
        if (fallerSize < victimSize * MIN_RATIO) return 0.0;
        // The faller's share of the speed. For example, a faller of size 2 on a victim of size 1
        // at speed 18 gives 18·2/3 = 12.
        return speed * fallerSize / (fallerSize + victimSize);
    }

    public static float crushDamage(double crushSpeed) {
        // Zero at or below CRUSH_SLACK, and NaN also lands here.
        if (!(crushSpeed > CRUSH_SLACK)) return 0.0F;
        // Worked example: a share of 12 gives 0.6·(12−4)^1.25 = 0.6·8^1.25 ≈ 8.07, well under the
        // 30 cap.
        return (float) Math.min(MAX_CRUSH, 0.6 * Math.pow(crushSpeed - CRUSH_SLACK, 1.25));
    }

    /** The share of the closing speed a thrown body delivers to the victim,
     *  split by size as crushSpeed does. Zero below MIN_HIT_SPEED or when the
     *  flier is under a quarter of the victim. */
    public static double hitSpeed(double flierSize, double victimSize, double closing) {
        if (!(flierSize > 0.0) || !(victimSize > 0.0) || !(closing >= MIN_HIT_SPEED)) return 0.0;
        if (flierSize < victimSize * MIN_RATIO) return 0.0;
        // The same split as crushSpeed, but gated by the lower MIN_HIT_SPEED.
        return closing * flierSize / (flierSize + victimSize);
    }

    /** The speed the hit costs the flier: the other side of the same split,
     *  weighted by the victim's size. */
    public static double hitLoss(double flierSize, double victimSize, double closing) {
        if (!(flierSize > 0.0) || !(victimSize > 0.0) || !(closing >= MIN_HIT_SPEED)) return 0.0;
        // The victim's share of the split, so hitSpeed plus hitLoss equals the closing speed.
        // There is no MIN_RATIO check here, so a small flier still loses speed even when hitSpeed
        // returns zero for it.
        return closing * victimSize / (flierSize + victimSize);
    }

    public static float hitDamage(double hitSpeed) {
        // Uses crushDamage's curve, so a hit share of 4 or less does nothing, and the result is
        // capped at MAX_HIT.
        return Math.min(MAX_HIT, crushDamage(hitSpeed));
    }

    /** Least fall speed for a landing to crush the victim: MIN_SPEED for an
     *  even match, lowered by the square root of the size ratio for a heavier
     *  faller, never below MIN_HIT_SPEED. Infinite when a size is missing. */
    public static double landingNeeds(double fallerSize, double victimSize) {
        // An infinite threshold makes landingCrushSpeed's speed test fail for any finite speed.
        if (!(fallerSize > 0.0) || !(victimSize > 0.0)) return Double.POSITIVE_INFINITY;
        // A faller no larger than the victim clamps the ratio to 1 and needs 14. A faller 4 times
        // the size needs 14/2 = 7. A faller 9 times the size would need about 4.67, which is
        // raised to MIN_HIT_SPEED, 6.
        return Math.max(MIN_HIT_SPEED,
                MIN_SPEED / Math.sqrt(Math.max(1.0, fallerSize / victimSize)));
    }

    /** As crushSpeed, but with the threshold from landingNeeds. */
    public static double landingCrushSpeed(double fallerSize, double victimSize, double speed) {
        // This test also rejects NaN speeds and missing sizes, because landingNeeds returns
        // infinity for those.
        if (!(speed >= landingNeeds(fallerSize, victimSize))) return 0.0;
        if (fallerSize < victimSize * MIN_RATIO) return 0.0;
        return speed * fallerSize / (fallerSize + victimSize);
    }

    /** Fall damage for a ragdolled body: one point per block past three,
     *  scaled by body size and capped. */
    public static float ragdollFall(double height, double size) {
        // Rejects falls of 3 blocks or less, NaN, and infinite heights.
        if (!(height > 3.0) || !Double.isFinite(height)) return 0.0F;
        // For example, 13 blocks at size 1 gives 10 points. The same fall at size 8 scales by 2 to
        // 20 points.
        return (float) Math.min(MAX_RAGDOLL_FALL, (height - 3.0) * selfScale(size));
    }

    /** As {@link #ragdollFall(double, double)}, further scaled by
     *  FallCurve.factor for the height and curve, under a higher cap. */
    public static float ragdollFall(double height, double size, double curve) {
        // Same height gate as the two-argument overload.
        if (!(height > 3.0) || !Double.isFinite(height)) return 0.0F;
        return (float) Math.min(MAX_CURVED_FALL,
                (height - 3.0) * selfScale(size) * FallCurve.factor(height, curve));
    }

    /** Ground-slam bonus: size times the speed over MIN_SPEED, an eighth of
     *  it, capped at three hearts. */
    public static double groundBlow(double size, double speed) {
        // Only speed above MIN_SPEED counts. For example, size 2 at speed 22 gives 2·8/8 = 2, and
        // the result is capped at 6.
        if (!(size > 0.0) || !(speed > MIN_SPEED)) return 0.0;
        return Math.min(6.0, size * (speed - MIN_SPEED) / 8.0);
    }
}
