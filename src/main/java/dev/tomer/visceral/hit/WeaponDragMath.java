/*
 * Turns a hit's weapon type, heaviness and swing speed dv into a drag timer and a seed speed for
 * the blade, and computes a capped pull vector toward it. Every method is stateless and clamps its
 * result, so callers can pass raw values each step.
 */
package dev.tomer.visceral.hit;

/**
 * The pure numbers behind the weapon that follows the strike out of the blow: how long the drag
 * lasts, how fast the blade is seeded, and the capped spring that pulls toward the blade.
 *
 * <p>Strength {@code s} scales spring, damping and the acceleration cap together, so a stronger pull
 * is both stiffer and allowed to accelerate harder.
 */
public final class WeaponDragMath {
    private WeaponDragMath() {
    }

    public static final double MIN_SECONDS = 0.15;
    public static final double MAX_SECONDS = 0.35;

    /** Spring stiffness and damping at strength 1. */
    public static final double SPRING = 180.0;
    public static final double DAMPING = 18.0;

    /** Acceleration cap at strength 1. */
    public static final double MAX_ACCEL = 90.0;

    /** Timer length for a weapon: longer for heavier types, heavy hits and harder swings, clamped to the bounds. */
    public static double dragSeconds(WeaponType weapon, boolean heavy, double dv) {
        double base = switch (weapon) {
            case CHOP, BLUNT -> 0.22;
            case BLADE -> 0.18;
            default -> MIN_SECONDS;
        };
        double s = base + (heavy ? 0.06 : 0.0);
        // A NaN or infinite dv adds nothing. Example: BLADE, heavy, dv 6 gives 0.18 + 0.06 + 0.02
        // * 2 = 0.28 s, while CHOP, heavy, dv 10 gives 0.40, which is clamped to 0.35.
        double excess = Double.isFinite(dv) ? dv : 0.0;
        s += 0.02 * Math.max(0.0, excess - 4.0);
        return Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, s));
    }

    /** Seed speed scales with how hard the blade was swinging. */
    public static double bladeSpeed(double dv) {
        // A non-finite dv counts as zero so the result stays finite.
        double speed = 4.0 + 1.5 * (Double.isFinite(dv) ? dv : 0.0);
        // Example: dv 2 gives 7, dv 0 gives 4 and is raised to 6, and dv 10 gives 19 and is cut to
        // 16.
        return Math.max(6.0, Math.min(16.0, speed));
    }

    /** Spring acceleration toward the blade, capped in proportion to strength. */
    public static double[] pull(double[] toBlade, double[] relVel, double strength) {
        // Negative strength counts as zero, which makes both the force and the cap zero.
        double s = Math.max(0.0, strength);
        double ax = (SPRING * toBlade[0] + DAMPING * relVel[0]) * s;
        double ay = (SPRING * toBlade[1] + DAMPING * relVel[1]) * s;
        double az = (SPRING * toBlade[2] + DAMPING * relVel[2]) * s;
        double cap = MAX_ACCEL * s;
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        // Scaling keeps the direction and shortens the length to the cap. Example: toBlade
        // (1,0,0), zero relVel and strength 1 give 180, which is scaled down to 90.
        if (len > cap && len > 0.0) {
            double f = cap / len;
            ax *= f;
            ay *= f;
            az *= f;
        }
        return new double[]{ax, ay, az};
    }
}
