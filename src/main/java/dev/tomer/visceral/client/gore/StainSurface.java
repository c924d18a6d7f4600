/*
 * Holds per-surface multipliers for a stain's radius, wobble, holes, satellites, drips and pool,
 * and recolors a stain's base color for the surface it lands on.
 */
package dev.tomer.visceral.client.gore;

/** Kind of surface a stain lands on; scales the stain's shape and tints its color. */
public enum StainSurface {
    //               radius wobble holes satellites drips pool
    SMOOTH(1.1F,     0.25F, 0.00F,     1.6F,  1.25F, 1.3F),
    NORMAL(1.0F,     0.45F, 0.00F,     1.0F,  1.0F,  1.0F),
    POROUS(0.8F,     0.90F, 0.15F,     0.35F, 0.4F,  0.6F),
    SNOW(0.9F,       0.70F, 0.10F,     0.30F, 0.3F,  0.7F);

    public final float radius, wobble, holes, satellites, drips, pool;

    /**
     * Parameters map positionally to the fields, in the column order shown above the constants.
     */
    StainSurface(float r, float dribble, float h, float sat, float d, float p) {
        radius = r; wobble = dribble; holes = h; satellites = sat; drips = d; pool = p;
    }

    /** Stain color on this surface, with darkening. */
    public int tint(int base) { return tint(base, true); }

    /** Stain color on this surface; {@code darkens} off skips the porous
     *  darkening. Alpha is kept. */
    public int tint(int base, boolean darkens) {
        int r = (base >> 16) & 0xFF, g = (base >> 8) & 0xFF, b = base & 0xFF;
        switch (this) {
            case SMOOTH -> {                                  // slight brightening
                r = Math.min(255, (int) (r * 1.08f));
                g = Math.min(255, (int) (g * 1.05f));
                b = Math.min(255, (int) (b * 1.05f));
            }
            case POROUS -> { if (darkens) { r = (int) (r * 0.78f); g = (int) (g * 0.78f); b = (int) (b * 0.78f); } }
            case SNOW -> {                                    // washed out toward pink
                // Snow pulls each channel toward a raised floor. E.g. a base of (180, 20, 20)
                // becomes (214, 82, 92).
                r = Math.min(255, (int) (r * 0.80f + 70));
                g = Math.min(255, (int) (g * 0.60f + 70));
                b = Math.min(255, (int) (b * 0.60f + 80));
            }
            default -> { }
        }
        // Only the RGB bits are rebuilt. Every case keeps channels within 0..255, so they cannot
        // spill into the alpha byte taken from base.
        return base & 0xFF000000 | r << 16 | g << 8 | b;
    }
}
