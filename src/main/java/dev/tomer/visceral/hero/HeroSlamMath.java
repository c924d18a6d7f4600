/*
 * Pure arithmetic for a held body slammed into a wall, the ground or another body: how hard a
 * wall takes the blow, how far and fast the shock knocks what is near, how the slammed body
 * bounces and bends, and how long the hit-stop, the punch and the softened grip last. Forces run
 * from 0 to 1, except a wall blow, which grows past 1 for a big hero.
 */
package dev.tomer.visceral.hero;

/**
 * The slam's numbers.
 */
public final class HeroSlamMath {

    /** A hit more glancing than this, the cosine of the angle to the wall, does not count. */
    public static final double GLANCING = 0.3;
    /** How much softer the grip's pin is right after a slam. */
    public static final double SLACK_MOST = 40.0;

    private HeroSlamMath() {
    }

    /**
     * How hard a wall takes a blow: none below {@code from} or when glancing, then 0.2 rising to
     * 1 at {@code top}, times how square the hit is and the square root of a size above 1.
     */
    public static double wallForce(double speed, double inward, double from, double top, double size) {
        if (!(speed >= from) || inward < GLANCING) return 0.0;
        double share = Math.min(1.0, (speed - from) / Math.max(1.0, top - from));
        return (0.2 + 0.8 * share) * inward * Math.sqrt(Math.max(1.0, size));
    }

    /** How far a wall shock knocks what is near. */
    public static double knockRadius(double force, double size) {
        return (2.0 + 4.0 * force) * HeroTitan.reach(size);
    }

    /** The top speed a wall shock throws with. */
    public static double knockSpeed(double force) {
        return 6.0 + 14.0 * force;
    }

    /** The damage at a wall shock's centre. */
    public static double knockHurts(double force) {
        return 0.3 + 0.7 * force;
    }

    /** The visible ring of a slam. */
    public static double ringRadius(double force, double size) {
        return (2.0 + 6.0 * force) * HeroTitan.reach(size);
    }

    /** The share of a slam a held body takes, by its mass in zombies: all from one zombie up. */
    public static double massShare(double mass) {
        return Math.max(0.2, Math.min(1.0, mass));
    }

    /** How fast the slammed body's far end flings on along the swing, blocks a second. */
    public static double fling(double force) {
        return 2.0 + 6.0 * force;
    }

    /** How fast the slammed body bounces off the surface. */
    public static double bounce(double force) {
        return 1.5 + 4.0 * force;
    }

    /** How fast the slammed body bends about the swing, radians a second. */
    public static double bend(double force) {
        return 4.0 + 8.0 * force;
    }

    /** How far back the fist is kicked, blocks a second. */
    public static double kickBack(double force) {
        return 0.5 + 2.0 * force;
    }

    /** The slamming hero's hit-stop, seconds. */
    public static double stopSeconds(double force) {
        return 0.04 + 0.1 * force;
    }

    /** The camera punch, degrees. */
    public static double punchDegrees(double force) {
        return 2.0 + 6.0 * force;
    }

    /** Seconds the grip stays soft after a slam. */
    public static double slackSeconds(double force) {
        return 0.15 + 0.35 * force;
    }

    /** The grip's softness {@code since} seconds into a slack of {@code length}: SLACK_MOST times easing back to 1. */
    public static double slack(double since, double length) {
        if (!(length > 0.0) || since >= length || since < 0.0) return 1.0;
        return 1.0 + (SLACK_MOST - 1.0) * (1.0 - since / length);
    }
}
