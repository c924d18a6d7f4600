/*
 * Chooses cells around holes to tint. Present non-hole cells touching a hole form the near rim,
 * and each is kept when its noise is below NEAR_ODDS, with a strong amount. Other present cells
 * touching a kept near cell join with FAR_ODDS and a weaker amount. Each cell also gets a tone of
 * −1, 0 or 1, and mix and toned turn amount and tone into RGB colours. The same seed always yields
 * the same rim.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public final class SandRim {

    static final double NEAR_ODDS = 0.72;
    static final double FAR_ODDS = 0.30;
    static final float NEAR_MIN = 0.45f, NEAR_MAX = 0.95f;
    static final float FAR_MIN = 0.20f, FAR_MAX = 0.50f;

    private SandRim() {
    }

    /**
     * amount is the blend weight for mix and tone selects darkening or brightening in toned.
     */
    public record Cell(int idx, float amount, int tone) {
    }

    public static List<Cell> rim(BodyRegion r, BitSet holes, BitSet present, int seed) {
        List<Cell> out = new ArrayList<>();
        // null or empty holes give an empty list; otherwise present must not be null.
        if (holes == null || holes.isEmpty()) return out;
        int p = r.ordinal();
        int count = SandBody.voxels(p);

        BitSet near = new BitSet(count);
        for (int idx = present.nextSetBit(0); idx >= 0 && idx < count; idx = present.nextSetBit(idx + 1))
            if (!holes.get(idx) && SandPatch.touches(r, idx, holes)) near.set(idx);

        BitSet chosen = new BitSet(count);
        for (int idx = near.nextSetBit(0); idx >= 0; idx = near.nextSetBit(idx + 1)) {
            // Each decision XORs the seed with its own constant so the noise draws for one cell
            // differ.
            double n = SandBody.noise(p, idx, seed ^ 0x51A9);
            if (n >= NEAR_ODDS) continue;
            chosen.set(idx);
            out.add(new Cell(idx, lerp(NEAR_MIN, NEAR_MAX, SandBody.noise(p, idx, seed ^ 0x2C3)), tone(p, idx, seed)));
        }
        for (int idx = present.nextSetBit(0); idx >= 0 && idx < count; idx = present.nextSetBit(idx + 1)) {
            if (holes.get(idx) || near.get(idx)) continue;
            // Far cells need a chosen near neighbour; near cells rejected by the noise do not
            // extend the rim.
            if (!SandPatch.touches(r, idx, chosen)) continue;
            if (SandBody.noise(p, idx, seed ^ 0x7E11) >= FAR_ODDS) continue;
            out.add(new Cell(idx, lerp(FAR_MIN, FAR_MAX, SandBody.noise(p, idx, seed ^ 0x2C3)), tone(p, idx, seed)));
        }
        return out;
    }

    private static int tone(int p, int idx, int seed) {
        double t = SandBody.noise(p, idx, seed ^ 0x6D2B);
        // Noise below 0.22 darkens, above 0.82 brightens, and anything between keeps the grain
        // colour.
        return t < 0.22 ? -1 : t > 0.82 ? 1 : 0;
    }

    private static float lerp(float a, float b, double t) {
        return (float) (a + (b - a) * t);
    }

    /**
     * Per-channel linear blend that drops any alpha byte; 0x000000 with 0xFFFFFF at 0.5 gives
     * 127.5, rounded to 0x808080.
     */
    public static int mix(int own, int grain, float amount) {
        float t = Math.max(0, Math.min(1, amount));
        int r = Math.round(((own >> 16) & 0xFF) * (1 - t) + ((grain >> 16) & 0xFF) * t);
        int g = Math.round(((own >> 8) & 0xFF) * (1 - t) + ((grain >> 8) & 0xFF) * t);
        int b = Math.round((own & 0xFF) * (1 - t) + (grain & 0xFF) * t);
        return r << 16 | g << 8 | b;
    }

    /**
     * Scales each channel by 0.78 or 1.12, capped at 255, with alpha dropped, so a channel of 200
     * becomes 156 or 224.
     */
    public static int toned(int grain, int tone) {
        if (tone == 0) return grain & 0xFFFFFF;
        float f = tone < 0 ? 0.78f : 1.12f;
        int r = Math.min(255, Math.round(((grain >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((grain >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((grain & 0xFF) * f));
        return r << 16 | g << 8 | b;
    }
}
