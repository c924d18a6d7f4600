/*
 * Enlarges a jaw about its centroid for corpse bites, and tracks how much of each corpse block has
 * been eaten. bite walks parallel per-block arrays, ignores grazes, and rounds a block up to fully
 * gone once it passes GONE. It writes the new fractions back into eaten and reports the volume
 * taken.
 */
package dev.tomer.visceral.chem;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/**
 * Works out how much of each block of a corpse a bite eats.
 */
public final class CorpseBite {
    private CorpseBite() {}

    /** Once this much of a block is eaten, the rest of it goes too. */
    public static final double GONE = 0.9;

    /** A share this small counts as a graze: nothing is eaten from the block. */
    public static final double GRAZE = 0.02;

    /** Default factor by which {@link #soften(JawMath.Jaw)} grows the jaw's volume. */
    public static final double DEAD_SOFT = 1.75;


    /** What a bite took: the volume eaten, the blocks now gone, and whether nothing is left to eat. */
    public record Result(double eaten, List<Integer> gone, boolean consumed) {}

    /**
     * Grows the jaw's volume by DEAD_SOFT (1.75).
     */
    public static JawMath.Jaw soften(JawMath.Jaw jaw) {
        return soften(jaw, DEAD_SOFT);
    }

    /** Scales the jaw about its centroid so that its volume grows by {@code soft}. */
    public static JawMath.Jaw soften(JawMath.Jaw jaw, double soft) {
        // The linear factor is the cube root, so the volume grows by soft: 1.75 gives about 1.205.
        // Flooring at 1e-6 keeps the factor positive.
        double k = Math.cbrt(Math.max(1e-6, soft));
        Vector3d mid = jaw.centroid();
        // Only the hinge moves, relative to the centroid. The axes and angle are kept, while
        // radius, halfWidth and a non-null travel scale by k.
        Vector3d hinge = new Vector3d(jaw.hinge()).sub(mid).mul(k).add(mid);
        return new JawMath.Jaw(hinge, jaw.right(), jaw.up(), jaw.forward(), jaw.angle(), jaw.radius() * k, jaw.halfWidth() * k,
                jaw.travel() == null ? null : new Vector3d(jaw.travel()).mul(k));
    }

    /**
     * One bite. {@code shares} is how much of each block the jaw reaches (0..1), {@code volumes} a
     * block's volume, {@code left} which blocks are still there, {@code eaten} what was gone of each
     * before the bite (and, written, what is gone after), and {@code whole} whether the bite takes
     * every remaining block entirely.
     */
    public static Result bite(double[] shares, double[] volumes, boolean[] left, double[] eaten, boolean whole) {
        double took = 0;
        List<Integer> gone = new ArrayList<>();
        boolean any = false;
        // left, volumes and eaten must be at least as long as shares, which sets the number of
        // blocks.
        for (int i = 0; i < shares.length; i++) {
            if (!left[i]) continue;
            double was = Math.max(0, Math.min(1, eaten[i]));
            // With whole, every remaining block takes a share of 1 and is eaten completely.
            double share = whole ? 1 : Math.max(0, Math.min(1, shares[i]));
            if (share <= GRAZE) {
                // A graze eats nothing and leaves the block standing.
                any = true;
                continue;
            }
            // For example, was 0.5 with share 0.45 gives 0.95, which reaches GONE and becomes 1.
            // Was 0.3 with share 0.4 gives 0.7, and the block stays.
            double now = Math.min(1, was + share);
            if (now >= GONE) {
                now = 1;
                gone.add(i);
            } else {
                any = true;
            }
            // A negative volume counts as 0. A block rounded up to 1 is credited with its whole
            // remainder: from 0.5, half its volume.
            took += Math.max(0, volumes[i]) * (now - was);
            eaten[i] = now;
        }
        // consumed is true only if no remaining block was left partly eaten or grazed, including
        // when no blocks remain or shares is empty.
        return new Result(took, gone, !any);
    }
}
