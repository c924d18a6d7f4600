/*
 * Stateless numeric helpers for hit reactions. scale combines the setting, a damage share and a
 * mass share into a reaction strength; torqueAxis and followBody choose and then track the axis a
 * body turns about. The flinch, comeBack and fade helpers shape timing curves, and stanceLean and
 * flatStance turn stance bit flags into lean amounts. Vectors are double[3] arrays in x, y, z
 * order, and keepOutOfBody and flatAxis change the array they are given.
 */
package dev.tomer.visceral.client;

import javax.annotation.Nullable;

/**
 * Pure math behind hit reactions: how strongly a body answers a blow,
 * which way it turns, and the leans of hurt stances.
 */
public final class HitReactionMath {

    private HitReactionMath() {
    }

    /**
     * The default hit-reaction strength setting.
     */
    public static final double DEFAULT_STRENGTH = 0.6;

    /**
     * below this much damage a hit only nudges
     */
    static final double NUDGE_DAMAGE = 2.0;
    /**
     * damage at which the damage share tops out
     */
    static final double FULL_DAMAGE = 10.0;
    /**
     * Caps scale even when setting, damage share and size share multiply past it.
     */
    static final double MAX_SCALE = 1.2;
    /**
     * limb length counted as one lever step
     */
    static final double ZOMBIE_LIMB = 0.75;
    /**
     * Upper bound on lever's ratio of limb length to ZOMBIE_LIMB.
     */
    static final double MAX_LEVER = 8.0;

    /**
     * The strength of a hit reaction, from the setting, the blow's damage
     * (or the impact speed when there is no damage) and the body's mass,
     * capped at {@link #MAX_SCALE}.
     */
    public static double scale(double setting, double damage, double deltaV, double mass) {
        // For example, setting 0.6, damage 6 and mass 1: damageShare(6) has x = 0.5, giving 0.33 +
        // 0.67 * 0.75 = 0.8325; sizeShare(1) is 1; the result is 0.6 * 0.8325 ≈ 0.50. A negative
        // setting gives 0.
        double d = damageOf(damage, deltaV);
        return Math.max(0.0, Math.min(MAX_SCALE,
                Math.max(0.0, setting) * damageShare(d) * sizeShare(mass)));
    }

    /**
     * Is this hit too slight for more than a nudge?
     */
    public static boolean nudgeOnly(double damage, double deltaV) {
        return damageOf(damage, deltaV) < NUDGE_DAMAGE;
    }

    /**
     * The damage the reaction answers: the damage dealt, or, when there is
     * none, an estimate from the impact speed.
     */
    static double damageOf(double damage, double deltaV) {
        // For example, no damage and deltaV 3 gives 2, which is exactly NUDGE_DAMAGE.
        return damage > 0.0 ? damage : Math.max(0.0, deltaV) / 1.5;
    }

    /**
     * The share of a full reaction a blow of this size gets: rising
     * linearly below the nudge, then easing out up to full damage.
     */
    static double damageShare(double damage) {
        double d = Math.max(0.0, damage);
        if (d < NUDGE_DAMAGE) {
            // Runs from 0.15 at zero damage to 0.33 at the nudge boundary; damage 1 gives 0.24,
            // and the two pieces meet with no jump.
            return 0.15 + (0.33 - 0.15) * d / NUDGE_DAMAGE;
        }
        double x = Math.min(1.0, (d - NUDGE_DAMAGE) / (FULL_DAMAGE - NUDGE_DAMAGE));
        // The easing term x(2 - x) rises quickly at first and flattens near full damage; damage 10
        // or more gives exactly 1.
        return 0.33 + (1.0 - 0.33) * x * (2.0 - x);
    }

    /**
     * Heavier bodies move less: one over the square root of the mass, clamped.
     */
    static double sizeShare(double mass) {
        // Bad or non-positive mass counts as 1. Mass 4 gives 0.5; mass 0.25 gives 2, clamped to
        // 1.6; mass 100 gives 0.1, raised to 0.25.
        double m = Double.isFinite(mass) && mass > 0.0 ? mass : 1.0;
        return Math.max(0.25, Math.min(1.6, 1.0 / Math.sqrt(m)));
    }

    static double lever(double length) {
        // Length 1.5 gives 2. Limbs shorter than ZOMBIE_LIMB and non-finite lengths give 1.
        return Double.isFinite(length) ? Math.max(1.0, Math.min(MAX_LEVER, length / ZOMBIE_LIMB)) : 1.0;
    }

    /**
     * Removes the part of a direction that points back into the body,
     * given the limb's horizontal offset from it.
     */
    static void keepOutOfBody(double[] dir, double lx, double lz) {
        double len = Math.sqrt(lx * lx + lz * lz);
        if (len < 1e-06) {
            return;
        }
        double nx = lx / len;
        double nz = lz / len;
        double in = dir[0] * nx + dir[2] * nz;
        // Only an inward horizontal part is removed, and y is untouched. For example, offset (1,
        // 0) and dir (-0.5, 0.2, 0.3) give in = -0.5, which makes dir x 0; outward directions pass
        // unchanged.
        if (in < 0.0) {
            dir[0] -= in * nx;
            dir[2] -= in * nz;
        }
    }

    static boolean hangsAtSide(double lateral, double torsoHalfWidth) {
        // The threshold never drops below 0.12, however narrow the torso is.
        return Math.abs(lateral) >= Math.max(0.12, 0.6 * torsoHalfWidth);
    }

    static final double MAX_FLINCH_ROCK = Math.toRadians(40.0);
    private static final double FLINCH_ROCK_PER_KICK = 0.11;
    static final double COME_BACK = 0.12;
    /**
     * stance flags
     */
    static final int HUNCH = 1;
    static final int DAZED = 2;
    static final int LIMP_LEFT = 4;
    static final int LIMP_RIGHT = 8;
    /**
     * clearCross rejects vectors whose sine of angle is below this, about 14.5 degrees from
     * parallel.
     */
    static final double MIN_LEVER_SINE = 0.25;

    static double flinchRock(double kick) {
        // Kick 2 gives 0.22 radians; the 40-degree cap is reached near kick 6.35.
        return Math.min(MAX_FLINCH_ROCK, Math.max(0.0, kick) * FLINCH_ROCK_PER_KICK);
    }

    static double flinchStiffness(double seconds) {
        // Returns the squared frequency w, with w = 3.5 / seconds. For example, 0.5 seconds gives
        // w = 7 and stiffness 49; durations under 0.1 count as 0.1.
        double w = 3.5 / Math.max(0.1, seconds);
        return w * w;
    }

    static double spinFor(double angle, double stiffness) {
        // Multiplies the angle by sqrt(stiffness), the frequency w back from flinchStiffness, and
        // then by e.
        return angle * Math.sqrt(stiffness) * Math.E;
    }

    /**
     * Smoothly eases from {@code from} back to 1 over {@link #COME_BACK} seconds.
     */
    static double comeBack(double from, double t) {
        if (t <= 0.0) {
            return from;
        }
        double x = Math.min(1.0, t / COME_BACK);
        // Smoothstep easing: at t = 0.06, x is 0.5 and the value is halfway from from to 1; from
        // 0.12 on it is exactly 1.
        return from + (1.0 - from) * x * x * (3.0 - 2.0 * x);
    }

    /**
     * Takes most (or, when lying, all) of the side component out of the
     * axis and normalizes it in place; returns the length before normalizing.
     */
    static double flatAxis(double[] axis, double[] side, boolean lying) {
        double along = axis[0] * side[0] + axis[1] * side[1] + axis[2] * side[2];
        // Upright bodies keep 20 percent of the side component.
        double out = lying ? 1.0 : 0.8;
        for (int i = 0; i < 3; i++) {
            axis[i] -= out * along * side[i];
        }
        double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        // When almost nothing is left, returns 0 and leaves the axis unnormalized, so callers must
        // check the result.
        if (len < 1e-06) {
            return 0.0;
        }
        for (int i = 0; i < 3; i++) {
            axis[i] /= len;
        }
        return len;
    }

    /**
     * Is the longest of the three axes mostly vertical?
     */
    public static boolean uprightAxes(double[] x, double[] y, double[] z) {
        double[] w = x;
        // Only a strictly longer axis replaces the current pick, so ties keep the earlier one in
        // x, y, z order.
        for (double[] s : new double[][]{y, z}) {
            if (s[0] * s[0] + s[1] * s[1] + s[2] * s[2] > w[0] * w[0] + w[1] * w[1] + w[2] * w[2]) w = s;
        }
        double m = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
        // A ratio of 0.7 accepts axes within about 46 degrees of vertical; zero-length axes count
        // as not upright.
        return m > 1.0e-9 && Math.abs(w[1]) / m >= 0.7;
    }

    /**
     * Pitch and roll an upright body leans by for its stance flags.
     */
    public static double[] stanceLean(int stance, boolean upright, double now, double phase, double walk) {
        double pitch = 0.0;
        double roll = 0.0;
        // With both limp flags set, side is 0, so the limp adds pitch but no roll.
        int limp = stance & (LIMP_LEFT | LIMP_RIGHT);
        double side = limp == LIMP_RIGHT ? 1.0 : limp == LIMP_LEFT ? -1.0 : 0.0;
        // Rises and falls with the walk cycle; the absolute value keeps the limp roll on one side.
        double dip = Math.abs(Math.sin(walk * 0.6662));
        // Bodies that are not upright get no lean at all.
        if (upright) {
            if ((stance & HUNCH) != 0) {
                pitch += 0.5 + 0.04 * Math.sin(now * 1.3 + phase);
            }
            if ((stance & DAZED) != 0) {
                pitch += 0.1 + 0.07 * Math.sin(now * 0.9 + phase);
                roll += 0.22 * Math.sin(now * 1.7 + phase) + 0.08 * Math.sin(now * 3.1);
            }
            if (limp != 0) {
                roll += 0.16 * dip * side;
                pitch += 0.08;
            }
        }
        return new double[]{pitch, roll};
    }

    /**
     * Droop, sway and lift for a stance on a body that isn't upright.
     */
    public static double[] flatStance(int stance, double now, double phase, double walk) {
        double droop = 0.0;
        double sway = 0.0;
        double lift = 0.0;
        if ((stance & HUNCH) != 0) {
            droop += 0.28 + 0.04 * Math.sin(now * 1.3 + phase);
        }
        if ((stance & DAZED) != 0) {
            droop += 0.14;
            sway = 0.2 * Math.sin(now * 1.7 + phase) + 0.06 * Math.sin(now * 3.1);
        }
        if ((stance & (LIMP_LEFT | LIMP_RIGHT)) != 0) {
            droop += 0.08;
            lift = 0.5 + 0.15 * Math.sin(walk * 0.6662);
        }
        // Droop is capped at 0.5 so combined stances don't fold the body further. Sway comes only
        // from the dazed flag and replaces rather than adds.
        return new double[]{Math.min(0.5, droop), sway, lift};
    }

    static double fade(double t, double fade) {
        if (t <= 0.0) {
            return 1.0;
        }
        // Goes from 1 at t = 0 down to 0 at t = fade, easing at both ends. t = fade/2 gives 0.5,
        // and a zero fade is floored to avoid dividing by zero.
        double x = Math.min(1.0, t / Math.max(1e-06, fade));
        double w = 1.0 - x;
        return w * w * (3.0 - 2.0 * w);
    }

    /**
     * The axis a blow along {@code dir} turns the body around: from the
     * lever, else from the centre, else a horizontal axis across the blow.
     */
    public static double[] torqueAxis(double[] lever, @Nullable double[] centre, double[] dir) {
        // The lever is tried first, then the centre, each only if it is clearly non-parallel to
        // the blow.
        double[] a = clearCross(lever, dir);
        if (a == null && centre != null) {
            a = clearCross(centre, dir);
        }
        if (a != null) {
            return a;
        }
        // The fallback is the horizontal perpendicular (dir.z, 0, -dir.x). A straight vertical
        // blow leaves nothing to normalize and falls back to the x axis.
        double x = dir[2];
        double z = -dir[0];
        double len = Math.sqrt(x * x + z * z);
        return len < 1e-06 ? new double[]{1.0, 0.0, 0.0} : new double[]{x / len, 0.0, z / len};
    }

    /**
     * The normalized cross product, or null when the two vectors are too
     * short or too close to parallel.
     */
    @Nullable
    private static double[] clearCross(double[] l, double[] d) {
        double cx = l[1] * d[2] - l[2] * d[1];
        double cy = l[2] * d[0] - l[0] * d[2];
        double cz = l[0] * d[1] - l[1] * d[0];
        double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double ll = Math.sqrt(l[0] * l[0] + l[1] * l[1] + l[2] * l[2]);
        double dl = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        if (ll < 1e-06 || dl < 1e-06 || cl < MIN_LEVER_SINE * ll * dl) {
            return null;
        }
        return new double[]{cx / cl, cy / cl, cz / cl};
    }

    /**
     * Turns an axis about the vertical by how far the body has turned since the hit.
     */
    public static double[] followBody(double[] axis, double yawAtHit, double yawNow) {
        // Rotates about y by the wrapped yaw change, so a turn from 10 to 350 counts as -20
        // degrees, not 340.
        double turn = -Math.toRadians(wrapDegrees(yawNow - yawAtHit));
        double c = Math.cos(turn);
        double s = Math.sin(turn);
        return new double[]{axis[0] * c + axis[2] * s, axis[1], -axis[0] * s + axis[2] * c};
    }

    static double wrapDegrees(double deg) {
        // Java's % keeps the sign, so -190 stays -190 and becomes 170, while 190 becomes -170;
        // results lie in [-180, 180).
        double d = deg % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

    static double[] facing(double yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 faces +z as (0, 0, 1), and yaw 90 faces (-1, 0, 0).
        return new double[]{-Math.sin(r), 0.0, Math.cos(r)};
    }
}
