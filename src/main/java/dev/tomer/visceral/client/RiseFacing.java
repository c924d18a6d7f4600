/*
 * Turns a horizontal direction into a facing yaw in degrees, and extracts the twist about the up
 * axis, in radians, from a quaternion's y and w components.
 */
package dev.tomer.visceral.client;

/**
 * How a rising body is turned: a yaw from a horizontal direction, and the twist about up of a
 * rotation.
 */
final class RiseFacing {
    private RiseFacing() {}

    // Smallest share of the full length that must lie flat for the direction to give a yaw.
    private static final double MIN_FLAT = 0.35;

    /** The yaw facing along (dx, dz), or NaN to hold the last good one when too short or too steep. */
    static float yaw(double dx, double dz, double length) {
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Example: dx 0.3, dz 0 and length 1 give flat 0.3, which is below 0.35 times 1, so the
        // result is NaN.
        if (length < 1e-6 || flat < MIN_FLAT * length) return Float.NaN;
        // The offset makes +z face yaw 0: (0, 1) gives atan2 90 minus 90, which is 0, and +x gives
        // -90.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
    }

    /**
     * The rotation about up of a quaternion's y and w components: twice atan2(qy, qw), or 0 when
     * both are zero.
     */
    static double twistAboutUp(double qy, double qw) {
        if (Math.abs(qy) < 1e-12 && Math.abs(qw) < 1e-12) return 0;
        // atan2 lies in [-π, π], so the twist lies in [-2π, 2π] radians.
        return 2 * Math.atan2(qy, qw);
    }
}
