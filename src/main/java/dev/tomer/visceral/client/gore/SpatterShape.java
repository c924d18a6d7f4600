/*
 * Turns an impact velocity, split into in-plane and normal parts, into a directed spatter shape
 * with a stretch, a tail count and a spine count. It falls back to one shared round shape when
 * motion is tiny or nearly head-on.
 */
package dev.tomer.visceral.client.gore;

/**
 * Shape of a spatter from its impact velocity: a grazing hit stretches the
 * mark along its in-plane direction and adds tails and spines, a head-on hit
 * stays round.
 */
public final class SpatterShape {

    /** Stretch cap. */
    static final double MAX_STRETCH = 1.6;

    private SpatterShape() {}

    /**
     * The computed shape. ({@code cos, sin}) is the unit in-plane motion
     * direction the body is stretched along.
     */
    public record Shape(double stretch, double cos, double sin,
                        int tail, int spines) {
        /** A round blob with no direction. */
        static final Shape ROUND = new Shape(1.0, 1.0, 0.0, 0, 0);
    }

    /**
     * Builds the shape from the in-plane velocity {@code (vu, vv)} and the
     * velocity along the surface normal {@code vn}. Near-zero motion, or motion
     * purely along the normal, gives a round blob.
     */
    public static Shape of(double vu, double vv, double vn) {
        double V = Math.sqrt(vu * vu + vv * vv);                // in-plane speed
        double v = Math.sqrt(V * V + vn * vn);
        if (v < 1.0e-6 || V < 1.0e-6) return Shape.ROUND;       // still, or straight along the normal

        double lean = Math.abs(vn) / v;                         // 0 = grazing .. 1 = head-on
        // Stretch is the inverse of lean, capped at MAX_STRETCH; the 0.001 floor keeps a purely
        // grazing hit from dividing by zero. E.g. vu=1, vv=0, vn=1 gives v≈1.414, lean≈0.707 and
        // stretch≈1.414, which yields tail 2 and, since v>1, spines 2.
        double stretch = Math.min(MAX_STRETCH, 1.0D / Math.max(lean, 0.001D));
        if (stretch < 1.1) return Shape.ROUND;                  // nearly head-on: round is fine

        int tail = stretch >= 1.4 ? 2 : 1;
        int spines = v > 0.6 ? (v > 1.0 ? 2 : 1) : 0;
        return new Shape(stretch, vu / V, vv / V, tail, spines);
    }
}
