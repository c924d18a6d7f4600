/*
 * Pure numeric model behind crushes: it turns masses, fall speed, victim height and health into a
 * mass ratio, a squeeze fraction, a pressure-based stress and a Tier. squeeze combines press, the
 * fall depth relative to the victim's height and a health-based toughness, landingSqueeze may
 * raise it from a fall-damage estimate, and tier classifies squeeze and stress together. The
 * remaining functions map squeeze to damage, knockdown length, downward pin speed and burst speed.
 * Every input is guarded against non-finite or non-positive values, so callers get zero or a
 * neutral value instead of NaN.
 */
package dev.tomer.visceral.size;

public final class CrushMath {
    /**
     * deal compares ordinals against FLOOR and sends them in packets, so the constants must stay
     * in rising order of severity.
     */
    public enum Tier {
        NONE, PRESS, FLOOR, SQUASH, BURST;

        public static Tier of(int ordinal) {
            Tier[] all = values();
            // An out-of-range ordinal decodes to NONE instead of throwing.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
        }
    }

    public static final double MIN_RATIO = 2.0;
    public static final double STEP_RATIO = 400.0;
    static final double STEP_LIFT = 0.5;

    public static final double OBLITERATE_STRESS = 3500.0;

    public static final double STOMP_DRIVE = 4.5;

    static final double ZOMBIE_TOP = 0.36;

    public static final double FLOOR_SQUEEZE = 0.12;
    static final double PRESS_BASE = 0.104;
    static final double PRESS_LOW = 0.29;
    static final double PRESS_HIGH = 0.72;
    static final double KNEE = 32.0;

    public static final double GRAVITY = 32.0;

    static final double ZOMBIE_KG = 170.0;
    static final double ZOMBIE_HEALTH = 20.0;

    static final double MIN_HEIGHT = 0.05;
    static final double SAFE_FALL = 3.0;

    private CrushMath() {
    }

    /**
     * Non-positive or non-finite masses give a ratio of 0, which is below every crush threshold.
     */
    public static double ratio(double fallerKg, double victimKg) {
        if (fallerKg <= 0 || victimKg <= 0 || !Double.isFinite(fallerKg) || !Double.isFinite(victimKg)) {
            return 0;
        }
        return fallerKg / victimKg;
    }

    public static double sizeGap(double ratio) {
        // Cube root turns a mass ratio into a size ratio; a mass ratio of 27 gives 3.
        return Math.cbrt(Math.max(0, ratio));
    }

    public static double drop(double speed) {
        // Drop height from speed with GRAVITY 32: speed 8 gives 64 / 64 = 1 block.
        return Double.isFinite(speed) ? speed * speed / (2 * GRAVITY) : 0;
    }

    public static double press(double ratio) {
        if (ratio < MIN_RATIO || !Double.isFinite(ratio)) {
            return 0;
        }
        // Below KNEE the press grows gently with the ratio, and above it a steeper power takes
        // over: ratio 2 gives about 0.127, ratio 32 about 0.284, and ratio 128 gives 0.284 *
        // 4^0.72, about 0.77.
        double low = PRESS_BASE * Math.pow(Math.min(ratio, KNEE), PRESS_LOW);
        return ratio <= KNEE ? low : low * Math.pow(ratio / KNEE, PRESS_HIGH);
    }

    public static double toughness(double maxHealth, double kg) {
        if (!(maxHealth > 0) || !(kg > 0)) {
            return 1.0;
        }
        // Expected health grows with mass to the two-thirds power from 20 at 170 kg, so 1360 kg
        // expects 80; the health over expected is clamped to the range 0.5 to 2.
        double expected = ZOMBIE_HEALTH * Math.pow(kg / ZOMBIE_KG, 2.0 / 3.0);
        return Math.max(0.5, Math.min(2.0, maxHealth / expected));
    }

    public static double squeeze(double ratio, double drop, double victimHeight, double toughness) {
        double p = press(ratio);
        if (p <= 0) {
            return 0;
        }
        double fall = Math.max(0, Double.isFinite(drop) ? drop : 0) / Math.max(MIN_HEIGHT, victimHeight);
        // The fall adds one press per victim height dropped: ratio 32, drop 4 and height 2 give
        // 0.284 * 3, about 0.85, at toughness 1.
        return p * (fall + 1.0) / Math.max(0.5, Math.min(2.0, toughness));
    }

    public static double stepSqueeze(double ratio, double victimHeight, double toughness) {
        if (!(ratio >= STEP_RATIO)) {
            return 0;
        }
        // Treading adds half a height, a factor of 1.5; at ratio 400 the press is about 1.75,
        // giving a squeeze near 2.6, which is already SQUASH or BURST.
        return squeeze(ratio, Math.max(MIN_HEIGHT, victimHeight) * STEP_LIFT, victimHeight, toughness);
    }

    public static double stress(double fallerKg, double drop, double victimHeight, double victimTop,
                                double contactArea, double toughness) {
        if (fallerKg <= 0 || !Double.isFinite(fallerKg) || !(victimTop > 0)) {
            return 0;
        }
        double fall = Math.max(0, Double.isFinite(drop) ? drop : 0) / Math.max(MIN_HEIGHT, victimHeight);
        // A contact area is used only when it is positive and smaller than the victim's top, so
        // infinity or zero falls back to the top area.
        double area = Math.max(1e-4, (contactArea > 0 && contactArea < victimTop) ? contactArea : victimTop);
        double pressure = fallerKg * (fall + 1.0) / area;
        // Pressure relative to a zombie's weight resting on its own top area.
        return pressure / 472.22222222222223
                / Math.max(0.5, Math.min(2.0, Double.isFinite(toughness) ? toughness : 1.0));
    }

    public static double victimShare(double ratio) {
        double g = sizeGap(ratio);
        // Victim's share of the impact from the size gap: ratio 8 gives 2 / 3.
        return g / (g + 1.0);
    }

    public static double feltFall(double ratio, double drop) {
        if (ratio <= 0 || drop <= 0 || !Double.isFinite(ratio) || !Double.isFinite(drop)) {
            return 0;
        }
        // Ratio 8 and drop 4 give a felt fall of 8 * 4 * 2 / 3, about 21.3 blocks.
        return ratio * drop * victimShare(ratio);
    }

    public static double fallBlow(double ratio, double drop, double victimScale) {
        double felt = feltFall(ratio, drop);
        double s = Double.isFinite(victimScale) && victimScale > 0 ? victimScale : 1.0;
        // The first SAFE_FALL blocks of the scaled fall cause no damage; the remainder is weighted
        // by the victim's scale.
        return Math.max(0, SizeMath.hurtingFall((float) felt, s) - SAFE_FALL)
                * SizeMath.fallDamageShare(s);
    }

    public static double landingSqueeze(double squeeze, double ratio, double drop, double victimScale,
                                        double maxHealth) {
        if (!(squeeze > 0) || !(maxHealth > 0)) {
            return squeeze;
        }
        // The squeeze is raised to the fall damage's fraction of max health, but only when a crush
        // already exists.
        return Math.max(squeeze, fallBlow(ratio, drop, victimScale) / maxHealth);
    }

    public static Tier tier(double squeeze, double ratio, double stress) {
        if (!(squeeze > 0) || !(ratio >= MIN_RATIO)) {
            return Tier.NONE;
        }
        // Squeeze of 1 or more kills outright in damage, and high enough stress turns it into a
        // burst.
        if (squeeze >= 1.0) {
            return stress >= OBLITERATE_STRESS ? Tier.BURST : Tier.SQUASH;
        }
        return squeeze >= FLOOR_SQUEEZE ? Tier.FLOOR : Tier.PRESS;
    }

    public static boolean obliterates(Tier tier, boolean killing, boolean gibsAllowed) {
        return tier == Tier.BURST && killing && gibsAllowed;
    }

    public static double burstSpeed(double squeeze, double size) {
        double s = Double.isFinite(squeeze) ? Math.max(0, squeeze) : 0;
        return Math.min(14.0, 5.0 + 1.5 * (Math.log(1.0 + s) / Math.log(2.0)))
                * Math.sqrt(Math.max(0.1, Math.min(3.0, size)));
    }

    public static float damage(double squeeze, double maxHealth, float before) {
        if (!(squeeze > 0) || !(maxHealth > 0)) {
            return Math.max(0, before);
        }
        // Below 1, damage is that fraction of max health (squeeze 0.5 on 20 health gives 10); at 1
        // or above it overshoots, giving 20 * 3 + 4 = 64, capped at one million.
        double d = squeeze >= 1.0 ? maxHealth * (2.0 + squeeze) + 4.0 : squeeze * maxHealth;
        return (float) Math.max(Math.max(0, before), Math.min(1_000_000.0, d));
    }

    public static int downTicks(double squeeze) {
        double s = Math.max(0.0, Math.min(1.0, Double.isFinite(squeeze) ? squeeze : 0));
        // Squeeze is clamped to 0 to 1, so knockdowns last 40 to 120 ticks; squeeze 0.12 gives 40
        // + round(9.6) = 50.
        return 40 + (int) Math.round(80 * s);
    }

    public static double pinSpeed(double squeeze) {
        // Squeeze 0 gives 3 and squeeze 3 or more reaches the cap of 12; Crush scales this down to
        // blocks per tick.
        return Math.max(0.0, Math.min(12.0, 3.0 + 3.0 * (Double.isFinite(squeeze) ? squeeze : 0)));
    }
}
