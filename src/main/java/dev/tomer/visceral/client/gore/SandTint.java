/*
 * Pure colour arithmetic for surface state on 24-bit RGB. wet ramps wetness up or down per tick
 * and fade runs the other effects linearly to zero. colour applies mud, bruise darkening, char and
 * glaze in that fixed order, so a later effect mixes over the result of earlier ones. alpha and
 * glazes decide how translucent glazed surfaces are and which keys glaze at all.
 */
package dev.tomer.visceral.client.gore;

/**
 * What getting wet, bruising, scorching and glazing do to a colour, as
 * pure arithmetic.
 */
public final class SandTint {
    /** Dry to wet in 0.6 seconds. */
    public static final double SOAK_SECONDS = 0.6;
    /** Wet to dry in nine. */
    public static final double DRY_SECONDS = 9.0;
    /** Bruise fade time. */
    public static final double BRUISE_SECONDS = 10.0;
    /** Scorch fade time. */
    public static final double SCORCH_SECONDS = 25.0;
    /** Glaze fade time. */
    public static final double GLAZE_SECONDS = 45.0;
    /** Wet mud colour. */
    public static final int MUD_RGB = 0x5C4630;
    /** Charred colour. */
    public static final int SCORCH_RGB = 0x3A3029;
    /** Glaze colour. */
    public static final int GLAZE_RGB = 0xCFE6E8;

    /** Alpha of a fully glazed surface. */
    public static final int GLAZE_ALPHA = 165;
    /** Share of keys that glaze. */
    public static final double GLAZE_SHARE = 0.35;

    private SandTint() {}

    /** Move wetness one tick towards 1 (in water) or 0 (out of it). */
    public static float wet(float wet, boolean inWater, double dt) {
        // With dt=0.05 a tick in water adds 0.05/0.6, about 0.083, so full wetness takes 12 ticks;
        // drying takes 0.05/9 per tick, 180 ticks.
        double w = inWater ? wet + dt / SOAK_SECONDS : wet - dt / DRY_SECONDS;
        // Clamped to 0..1, so a wetness already outside that range is pulled back in.
        return (float) Math.max(0, Math.min(1, w));
    }

    /** Fade a value one tick, over {@code seconds}. */
    public static float fade(float v, double seconds, double dt) {
        // Linear and only floored at 0: a value of 1 fading over 10 seconds reaches 0 after 10
        // seconds of summed dt.
        return (float) Math.max(0, v - dt / seconds);
    }

    /**
     * Whether a key falls in the glazing share, by a fixed hash of it.
     */
    public static boolean glazes(int key) {
        // Multiply and xor-shift steps spread the key's bits, so the same key always gets the same
        // answer.
        int h = key * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 13;
        // Sixteen bits of the mixed hash become a fraction from 0 to 1; keys whose fraction is
        // below GLAZE_SHARE glaze.
        return ((h >>> 8) & 0xffff) / 65535.0 < GLAZE_SHARE;
    }

    /**
     * The wetness a face is drawn at: the square root of the clamped
     * wetness.
     */
    public static double wetLook(float wet) {
        double w = Math.max(0, Math.min(1, wet));
        // The root makes low wetness show strongly: 0.25 is drawn as 0.5.
        return Math.sqrt(w);
    }

    /**
     * The colour of a surface: mixed toward mud when wet, darkened when
     * bruised, mixed toward char when scorched and toward glaze when
     * glazed.
     */
    public static int colour(int base, float wet, float bruise, float scorch, float glaze) {
        int c = base & 0xffffff;
        // Full wetness moves each channel 70% of the way to mud.
        if (wet > 0) c = mix(c, MUD_RGB, 0.7 * wetLook(wet));
        // A full bruise scales every channel to 0.68 of its value.
        if (bruise > 0) c = scale(c, 1.0 - 0.32 * Math.min(1, bruise));
        if (scorch > 0) c = mix(c, SCORCH_RGB, 0.75 * Math.min(1, scorch));
        if (glaze > 0) c = mix(c, GLAZE_RGB, 0.85 * Math.min(1, glaze));
        return c;
    }

    /** The alpha of a surface: opaque when unglazed, down to
     * {@link #GLAZE_ALPHA} when fully glazed. */
    public static int alpha(float glaze) {
        // Glaze 0.5 gives 255 - 90 * 0.5 = 210.
        return Math.round(255F - (255F - GLAZE_ALPHA) * Math.max(0, Math.min(1, glaze)));
    }

    /** Luma of {@code rgb}, 0 (black) to 1 (white). */
    public static double lightness(int rgb) {
        // Weighted channel sum: white gives 1.0, pure green 0.587.
        return ((rgb >> 16 & 0xff) * 0.299 + (rgb >> 8 & 0xff) * 0.587 + (rgb & 0xff) * 0.114) / 255.0;
    }

    /**
     * Per channel blend with t clamped to 0..1; mixing black and white at 0.5 gives 127.5, rounded
     * to 128.
     */
    static int mix(int a, int b, double t) {
        double u = Math.max(0, Math.min(1, t));
        int r = (int) Math.round((a >> 16 & 0xff) * (1 - u) + (b >> 16 & 0xff) * u);
        int g = (int) Math.round((a >> 8 & 0xff) * (1 - u) + (b >> 8 & 0xff) * u);
        int bl = (int) Math.round((a & 0xff) * (1 - u) + (b & 0xff) * u);
        return r << 16 | g << 8 | bl;
    }

    static int scale(int a, double f) {
        int r = (int) Math.round((a >> 16 & 0xff) * f);
        int g = (int) Math.round((a >> 8 & 0xff) * f);
        int b = (int) Math.round((a & 0xff) * f);
        // Each channel is capped at 255 in case f is above 1.
        return Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }
}
