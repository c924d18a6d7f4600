/*
 * Turns a blood texel's weight and dryness into a colour. dried derives the base tone from an rgb
 * colour, browning red tones and darkening everything. factor picks a brightness multiplier from
 * the weight band, rim, glint and noise, then passes it through BloodStyle.shade. texel multiplies
 * tone by factor, blends thin blood with the skin colour by share, and packs the result as ABGR.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.client.gore.BloodStyle;

/**
 * Colour of blood texels painted on skin: shading by thickness, drying toward brown, and blending
 * thin blood with the skin underneath.
 */
public final class SkinShade {

    private SkinShade() {
    }

    // Thickness bands, by the weight a texel holds.

    /** Weight at or above which blood is a clot. */
    public static final float CLOT = 1.6f;

    /** Shade factor of a clot. */
    public static final float CLOT_SHADE = 0.76f;

    /**
     * Weights from THICK up to CLOT are shaded by THICK_SHADE, and weights below THIN are thin
     * blood.
     */
    public static final float THICK = 1.15f;
    public static final float THICK_SHADE = 0.88f;
    public static final float THIN = 0.75f;

    /** Darkening of a rim texel. */
    public static final float RIM = 0.84f;

    /** Brightening of a glint texel. */
    public static final float GLINT = 1.16f;

    /** Brightening of thin blood. */
    public static final float THIN_LIFT = 1.1f;

    /** Blood's share of the colour at the thinnest weight; see {@link #share}. */
    public static final float THIN_MIN_SHARE = 0.55f;

    /** How far drying pulls red toward brown, and the brown's green and blue relative to red. */
    static final float BROWN = 0.45f, BROWN_G = 0.30f, BROWN_B = 0.17f;

    /** How much fully dried blood darkens. */
    public static final float DRY_DARKEN = 0.55f;

    public static final float GLINT_WET = 0.15f;

    /**
     * How red a colour is, 0..1: how far red leads the larger of green and blue, relative to red.
     */
    public static float redness(int rgb) {
        // For example, rgb (200,50,40) has lead 150 / 200 = 0.75, which maps to (0.75 - 0.25) /
        // 0.5 = 1. With green at 150 the lead is 0.25, which maps to 0.
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        // Zero red returns early, which avoids dividing by zero.
        if (r <= 0) return 0f;
        float lead = (r - Math.max(g, b)) / (float) r;
        return Math.max(0f, Math.min(1f, (lead - 0.25f) / 0.5f));
    }

    /**
     * The colour {@code rgb} dried by {@code dry} 0..1, written to {@code rgbOut} as 0..1 channels:
     * red tones pull toward brown, and everything darkens.
     */
    public static void dried(int rgb, float dry, float[] rgbOut) {
        // A NaN dryness is treated as fresh, and out-of-range values are clamped.
        float d = Math.max(0f, Math.min(1f, Float.isNaN(dry) ? 0f : dry));
        float red = (rgb >> 16 & 0xff) / 255f;
        float green = (rgb >> 8 & 0xff) / 255f;
        float blue = (rgb & 0xff) / 255f;
        float pull = BROWN * d * redness(rgb);
        rgbOut[0] = red;
        // Green and blue move toward fixed fractions of red while red stays. Fully dry pure red
        // gives pull 0.45, green 0.135 and blue 0.077; then k = 0.45 makes the result about (0.45,
        // 0.061, 0.034).
        rgbOut[1] = green + (red * BROWN_G - green) * pull;
        rgbOut[2] = blue + (red * BROWN_B - blue) * pull;
        // k runs from 1 when wet down to 0.45 when fully dry.
        float k = 1f - DRY_DARKEN * d;
        rgbOut[0] *= k;
        rgbOut[1] = Math.max(0f, rgbOut[1] * k);
        rgbOut[2] = Math.max(0f, rgbOut[2] * k);
    }

    /**
     * The shade factor for one texel by its weight, darkened at a rim, brightened at a glint, and
     * varied slightly by {@code noise}.
     */
    public static float factor(float weight, boolean rim, boolean glint, float noise, boolean drag) {
        float k;
        // The bands are tested from the top, so a weight of 1.2 is thick and gets 0.88; adding a
        // rim makes it 0.88 * 0.84 ≈ 0.74.
        if (weight >= CLOT) {
            k = CLOT_SHADE;
        } else if (weight >= THICK) {
            k = THICK_SHADE;
        } else if (weight < THIN) {
            k = THIN_LIFT;
        } else {
            k = 1.0f;
        }
        // Rim and glint act only on blood at THIN or heavier, and a rim texel never also glints.
        if (rim && weight >= THIN) k *= RIM;
        if (glint && weight >= THIN && !rim) k *= GLINT;
        // +-3% grain around 0.97
        k *= 0.94f + 0.06f * noise;
        return BloodStyle.shade(drag, k);
    }

    /** Blood's share of a texel's colour: full from {@link #THIN} up, fading to
     *  {@link #THIN_MIN_SHARE} at weight 0.42 and below. */
    public static float share(float weight) {
        if (weight >= THIN) return 1f;
        // For example, a weight of 0.585 gives t = 0.5 and a share of 0.55 + 0.225 = 0.775.
        float t = (weight - 0.42f) / 0.33f;
        return THIN_MIN_SHARE + 0.45f * Math.max(0f, Math.min(1f, t));
    }

    /**
     * One texel's colour in ABGR: the tone times the factor, blended for thin blood with a tint of
     * the skin colour {@code skinRgb} (negative when unknown).
     */
    public static int texel(float[] tone, float factor, float weight, int skinRgb) {
        float r = tone[0] * factor, g = tone[1] * factor, b = tone[2] * factor;
        float s = share(weight);
        if (skinRgb >= 0 && s < 1f) {
            float vr = (skinRgb >> 16 & 0xff) / 255f, vg = (skinRgb >> 8 & 0xff) / 255f, vb = (skinRgb & 0xff) / 255f;
            // The skin is tinted by the blood's own brightness times 1.6, capped at 1 per channel,
            // so the mix never brightens the skin.
            float mr = vr * Math.min(1f, r * 1.6f), mg = vg * Math.min(1f, g * 1.6f), mb = vb * Math.min(1f, b * 1.6f);
            r = r * s + mr * (1f - s);
            g = g * s + mg * (1f - s);
            b = b * s + mb * (1f - s);
        }
        // Blue goes in the high byte and red in the low, under opaque alpha.
        return 0xff000000 | channel(b) << 16 | channel(g) << 8 | channel(r);
    }

    private static int channel(float v) {
        // NaN becomes 0, and values are clamped into one byte.
        return Float.isNaN(v) ? 0 : Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
