/*
 * Decides from a box's half-extents whether it is a thin plate, by comparing its smallest extent
 * with its middle one.
 */
package dev.tomer.visceral.client.skeleton;

/**
 * Geometry rules for skirt-like parts.
 */
final class SkirtMath {

    /**
     * The largest ratio of the smallest half-extent to the middle one at which a box still counts
     * as thin.
     */
    static final float PLATE_SHARE = 0.45f;

    private SkirtMath() {
    }

    /**
     * Whether the box with these half-extents is a thin plate: its smallest extent is at most
     * {@link #PLATE_SHARE} of its middle one.
     */
    static boolean thin(float hx, float hy, float hz) {
        float a = Math.min(hx, Math.min(hy, hz));
        float c = Math.max(hx, Math.max(hy, hz));
        // The middle extent is the sum minus the smallest and the largest. For (0.5, 2, 3), b = 2
        // and 0.5 <= 0.9 gives true; for (1, 2, 3), 1 <= 0.9 gives false.
        float b = hx + hy + hz - a - c;
        return a <= PLATE_SHARE * b;
    }
}
