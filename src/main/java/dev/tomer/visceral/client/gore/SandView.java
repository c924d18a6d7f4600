/*
 * Maps a viewing distance to opacity with a smoothstep ramp between two fixed distances, and tells
 * when an opacity is too faint to draw.
 */
package dev.tomer.visceral.client.gore;

/**
 * Opacity by distance: nothing within {@link #CLEAR}, full from
 * {@link #FADE}, eased between.
 */
public final class SandView {
    /** At or within this distance nothing is drawn. */
    public static final double CLEAR = 0.45;
    /** From this distance on the opacity is full. */
    public static final double FADE = 0.95;

    private SandView() {}

    /** The opacity at {@code distance}: 0 at and inside {@link #CLEAR},
     * 1 at {@link #FADE} and beyond, smoothstepped between. */
    public static float alpha(double distance) {
        // The negated test also sends NaN to 0.
        if (!(distance > CLEAR)) return 0F;
        if (distance >= FADE) return 1F;
        double t = (distance - CLEAR) / (FADE - CLEAR);
        // Smoothstep: distance 0.7 gives t=0.5 and opacity 0.5; distance 0.575 gives t=0.25 and
        // 0.15625.
        return (float) (t * t * (3F - 2F * t));
    }

    /** {@link #alpha(double)} for a distance given per axis. */
    public static float alpha(double dx, double dy, double dz) {
        // Same result as alpha(double) on the Euclidean length of the offset.
        return alpha(Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    /** Under two percent opacity: skip the draw. */
    public static boolean culled(float alpha) {
        return alpha < 0.02F;
    }
}
