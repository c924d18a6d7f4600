/*
 * Answers whether the crimson drag blood look or the classic look is active, and converts classic
 * shading values, colours and soak factors into the active look. Each converter has a form that
 * reads the look itself through drag() and a form that takes the look as a boolean, so a caller
 * can read the setting once and pass it along. shade() linearly remaps a classic multiplier, and
 * colour() scales a packed RGB through scale() by the drag shade of 1.0. hue() reports a colour's
 * hue, giving -1 for grays. The only shared state is the static test override, which wins over the
 * config whenever it is set.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.config.VisceralConfig;

import org.jetbrains.annotations.Nullable;

/**
 * The client setting that picks between the two blood looks, exposed as a function so
 * every blood-colouring site asks the SAME question. Turning the option off must give back
 * exactly the classic values, not something close to them.
 *
 * <ul>
 *  <li><b>{@code CLASSIC}</b> — the desaturated-clot grading ({@code 0.62} /
 *      {@code 1.15}).</li>
 *  <li><b>{@code DRAG}</b> — the whole ramp lifted onto the crimson, starting from
 *      {@code 0.7128}.</li>
 * </ul>
 */
public final class BloodStyle {
    /** CLASSIC: the clotted grade's floor — 38% off. */
    public static final float CLASSIC_DARK = 0.620F;

    /** CLASSIC: the clotted grade's crown. */
    public static final float CLASSIC_LIGHT = 1.150F;

    /** DRAG: the whole ramp's floor. */
    public static final float DRAG_DARK = 0.7128001F;

    /** DRAG: the whole ramp's crown. */
    public static final float DRAG_LIGHT = 1.026f;

    /** CLASSIC: the receiver soak multiplier. */
    public static final float SOAK = 0.92F;

    /**
     * Test override for {@link #drag} — {@code null} in the game, where the answer is the
     * config option and nothing else.
     */
    @Nullable
    static Boolean forTests;

    private BloodStyle() {
    }

    /**
     * Whether the crimson look is on. A config that cannot be read (not loaded yet, or
     * its classes unavailable) counts as the default: classic.
     */
    public static boolean drag() {
        // The override is read once into a local, so the null test and the returned value see the
        // same field value.
        final Boolean t = forTests;
        if (t != null) return t;
        try {
            return VisceralConfig.look(VisceralConfig.CLIENT.bloodStyle)
                    == VisceralConfig.BloodStyle.DRAG;
        } catch (final RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Pin {@link #drag()} for a test ({@code null} restores the config read). */
    public static void forTests(@Nullable final Boolean drag) {
        forTests = drag;
    }

    /**
     * Re-grade a classic multiplier into the current look, keeping its place on the scale:
     * the classic range {@link #CLASSIC_DARK}..{@link #CLASSIC_LIGHT} maps onto
     * {@link #DRAG_DARK}..{@link #DRAG_LIGHT}. Classic hands it straight back.
     *
     * <p>NaN passes straight through unchanged.
     */
    public static float shade(final float classic) {
        return shade(drag(), classic);
    }

    /** {@link #shade} for an already-known look (no config read) — for the off-thread paths. */
    public static float shade(final boolean drag, final float classic) {
        // In the classic look every input is returned bit for bit, including one outside the
        // classic range. NaN is returned here before the clamp, so it never reaches the
        // arithmetic.
        if (!drag || Float.isNaN(classic)) return classic;
        // Clamp the input, then map the classic range linearly onto the drag range.
        final float c = Math.max(0.3f, Math.min(1.4f, classic));
        // Worked: the fresh multiplier 1.0 gives 0.7128 + 0.38 × 0.3132 / 0.53 ≈ 0.9374. The
        // classic ends 0.62 and 1.15 map onto 0.7128 and 1.026.
        return DRAG_DARK + (c - CLASSIC_DARK) * (DRAG_LIGHT - DRAG_DARK) / (CLASSIC_LIGHT - CLASSIC_DARK);
    }

    /**
     * The receiver soak multiplier: drag uses 1.0, classic keeps {@link #SOAK} exactly.
     */
    public static float soak(final boolean drag) {
        return drag ? 1.0f : SOAK;
    }

    /** Whether the ground darkens under blood: only in the classic look. */
    public static boolean groundDarkens(final boolean drag) {
        return !drag;
    }

    /**
     * A blood colour in the current look: classic returns it unchanged, drag scales it by
     * the drag shade of the fresh (1.0) multiplier.
     */
    public static int colour(final int rgb) {
        return colour(drag(), rgb);
    }

    /** {@link #colour} for an already-known look — the off-thread path. */
    public static int colour(final boolean drag, final int rgb) {
        // The drag factor is shade(true, 1.0), about 0.937, so a drag colour comes out slightly
        // darker than its classic value. This form never reads the config.
        return drag ? scale(rgb, shade(true, 1.0f)) : rgb;
    }

    /**
     * {@code rgb} scaled by {@code k}, floored at black (a negative or NaN {@code k} counts as
     * zero). Alpha is kept as it is.
     */
    public static int scale(final int rgb, final float k) {
        final int r = (rgb >> 16) & 0xFF;
        final int g = (rgb >> 8) & 0xFF;
        final int b = rgb & 0xFF;
        // Clamp on the BRIGHTEST channel so the channel ratios survive the scale.
        final int mx = Math.max(r, Math.max(g, b));
        final float kk = k >= 0f ? k : 0f;
        // Example: for 0xFF8000 with k = 1.2, 255 × 1.2 = 306 > 255, so cap becomes 1.0 and the
        // colour is unchanged, with red still about twice green. For black, mx = 0, so the test is
        // false and no division happens.
        final float cap = mx * kk > 255f ? 255f / mx : kk;
        // The mask keeps the high byte, so alpha passes through. Each rounded channel stays within
        // 255 because the brightest channel was capped.
        return (rgb & 0xFF000000)
                | (Math.round(r * cap) << 16)
                | (Math.round(g * cap) << 8)
                | Math.round(b * cap);
    }

    /**
     * The HUE of a colour in degrees ({@code 0..360}), or {@code -1} for a NEUTRAL one — so
     * every grayscale colour collapses to a single verdict instead of carrying the arbitrary
     * hue its channels happen to describe.
     */
    public static float hue(final int rgb) {
        final float r = ((rgb >> 16) & 0xFF) / 255f;
        final float g = ((rgb >> 8) & 0xFF) / 255f;
        final float b = (rgb & 0xFF) / 255f;
        final float mx = Math.max(r, Math.max(g, b));
        final float mn = Math.min(r, Math.min(g, b));
        final float d = mx - mn;
        // Grayscale first: without a saturation floor, rounding noise would read as a hue.
        if (d < 1e-6f) return -1f;
        final float h;
        // Java's % keeps the sign, so h is negative when blue exceeds green. For 0xFF00FF, h = -1
        // gives -60 degrees, which the final step turns into 300.
        if (mx == r) h = (g - b) / d % 6f;
        else if (mx == g) h = (b - r) / d + 2f;
        else h = (r - g) / d + 4f;
        final float deg = h * 60f;
        return deg < 0f ? deg + 360f : deg;
    }
}
