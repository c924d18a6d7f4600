/*
 * Decides which voxel cells of a sand body region may be eaten, which cells have broken loose, and
 * when the losses are fatal. A cell index is (i * height + j) * depth + k, with DIMS giving the i,
 * j and k sizes. open and severed compute this directly, and SandBody's ci, cj and ck read it
 * back. admissible filters a claim through open, sweeping again so that a cell exposed by a bite
 * in the same claim can be taken too. severed flood-fills from the bottom layer, and cutThrough
 * and both fatal checks turn counts into outcomes. Budget limits how many voxels a body loses over
 * game time.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Gnawing cells out of a sand body's voxel grids: which claimed cells may be
 * eaten, what falls off once a limb is cut through, and the death lines
 * (50% of the head, 55% of the torso, 70% of the whole).
 */
public final class SandGnaw {

    private SandGnaw() {}

    /** Fraction of the head that's gone when the head is gone. */
    public static final double HEAD_DEATH = 0.50;
    /** Fraction of the torso that's gone when the torso is gone. */
    public static final double TORSO_DEATH = 0.55;
    /** Fraction of the whole body that's gone when the body is gone. */
    public static final double WHOLE_DEATH = 0.70;

    /** Voxels per second the budget refills. */
    public static final double RATE = 900D;
    /** The most voxels the budget banks. */
    public static final double BURST = 1500D;
    /** The sand's reach, in blocks. */
    public static final double REACH = 4.5D;

    // The most cells one claim can take.
    public static final int MOST_CELLS = 768;

    // Face-adjacency.
    private static final int[][] STEPS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
    };

    /**
     * The claimed cells that may actually be eaten. Every cell has to be in the
     * region's grid, not already taken, in a layer below {@code present}, and
     * open to the outside (directly, or through a cell eaten earlier in the same
     * claim). At most {@link #MOST_CELLS} are returned.
     */
    public static int[] admissible(BodyRegion r, int[] cells, BitSet taken, int present) {
        // The region's ordinal picks its grid in SandBody's per-region tables.
        int p = r.ordinal();
        int n = SandBody.voxels(p);

        // A clone, so cells eaten during this claim never change the caller's set; null means
        // nothing is taken yet.
        BitSet gone = taken == null ? new BitSet() : (BitSet) taken.clone();
        // The output is capped, so a claim of 1000 cells can return at most 768.
        int[] out = new int[Math.min(cells.length, MOST_CELLS)];
        int m = 0;

        // Repeated sweeps let a cell open up once a neighbour has been eaten,
        // for at most 8 sweeps.
        boolean[] done = new boolean[cells.length];
        // Within one sweep, cells are tried in array order. A claim listed from the outside in can
        // therefore clear all at once, while a claim listed from the inside out needs one sweep
        // per step of depth, up to 8.
        for (int round = 0; round < 8; round++) {
            boolean any = false;
            for (int a = 0; a < cells.length && m < out.length; a++) {
                int c = cells[a];
                // The layer test is strict, so with present = 3 only layers 0, 1 and 2 can be
                // eaten.
                if (done[a] || c < 0 || c >= n || gone.get(c) || SandBody.cj(p, c) >= present) {
                    // Already claimed, out of range, already gone, or above the
                    // present layers: there's no sand there to be eaten.
                    done[a] = true;
                    continue;
                }
                // Claimed this sweep if it reaches the outside or a cell already eaten.
                if (open(r, c, gone)) {
                    gone.set(c);
                    out[m++] = c;
                    done[a] = any = true;
                }
            }
            // A sweep that claimed nothing changed nothing, so no later sweep could open another
            // cell.
            if (!any) break;
        }
        return Arrays.copyOf(out, m);
    }

    /** Whether a cell borders the outside of its grid or a cell that's already gone. */
    public static boolean open(BodyRegion r, int c, BitSet gone) {
        // The cell's coordinates come from the same index layout used for neighbours below.
        int p = r.ordinal();
        int[] d = SandBody.DIMS[p];
        int i = SandBody.ci(p, c), j = SandBody.cj(p, c), k = SandBody.ck(p, c);
        for (int[] s : STEPS) {
            int ni = i + s[0], nj = j + s[1], nk = k + s[2];
            // A neighbour past either side edge (i or k) always makes the cell open.
            if (ni < 0 || nk < 0 || ni >= d[0] || nk >= d[2]) return true;
            if (nj < 0) {
                // Below the bottom layer: open only for the torso and the head.
                if (r == BodyRegion.TORSO || r == BodyRegion.HEAD) return true;
            } else if (nj >= d[1]) {
                // Above the top layer: open for everything but the head.
                if (r != BodyRegion.HEAD) return true;
            } else if (gone.get((ni * d[1] + nj) * d[2] + nk)) return true;
        }
        // Every face touches an uneaten cell or a closed edge of the grid, so the cell is buried.
        return false;
    }

    /** The joined layers of a region given its gone cells; {@code null} counts as none gone. */
    public static int joinedLayers(BodyRegion r, BitSet gone) {
        // Null becomes an empty set, so a region with no record counts as whole.
        return SandBody.joinedLayers(r.ordinal(), gone == null ? new BitSet() : gone);
    }

    /**
     * Whether a limb is cut through: fewer of its layers are still joined than
     * {@code min(present, height)}.
     */
    public static boolean cutThrough(BodyRegion r, BitSet gone, int present) {
        // For a limb 6 layers tall with present = 4, it is cut when fewer than 4 layers are
        // joined. A region that isn't a limb is never cut through.
        return r.isLimb()
                && joinedLayers(r, gone) < Math.min(present, SandBody.DIMS[r.ordinal()][1]);
    }

    /**
     * The cells that are neither gone nor connected, through cells that aren't
     * gone, to the bottom layer: what has fallen off.
     */
    public static BitSet severed(BodyRegion r, BitSet gone) {
        int p = r.ordinal();
        int[] d = SandBody.DIMS[p];
        int n = SandBody.voxels(p);

        BitSet attached = new BitSet(n);
        // The anchor: every uneaten cell of the bottom layer.
        int[] q = new int[n];
        int head = 0, tail = 0;
        for (int i = 0; i < d[0]; i++) for (int k = 0; k < d[2]; k++) {
            // This is the index with j = 0, the bottom layer.
            int at = (i * d[1]) * d[2] + k;
            if (!gone.get(at)) { attached.set(at); q[tail++] = at; }
        }
        while (head < tail) {
            int at = q[head++];
            int i = SandBody.ci(p, at), j = SandBody.cj(p, at), k = SandBody.ck(p, at);
            for (int[] s : STEPS) {
                int ni = i + s[0], nj = j + s[1], nk = k + s[2];
                // Unlike open, the edge of the grid connects nothing here; only cells inside the
                // grid pass attachment along.
                if (ni < 0 || nj < 0 || nk < 0 || ni >= d[0] || nj >= d[1] || nk >= d[2]) continue;
                int to = (ni * d[1] + nj) * d[2] + nk;
                if (!attached.get(to) && !gone.get(to)) { attached.set(to); q[tail++] = to; }
            }
        }
        // Present but unreachable from the anchor.
        BitSet off = new BitSet(n);
        // All cells, minus those still attached, minus those already gone. If the whole bottom
        // layer is gone, nothing is attached, and every remaining cell counts as severed.
        off.set(0, n);
        off.andNot(attached);
        off.andNot(gone);
        return off;
    }

    /** Whether the bites so far have crossed the head or torso death line. */
    public static boolean fatal(SandBite.Bitten b) {
        // Both lines are inclusive: a head of 100 voxels reaches its line at exactly 50 gone.
        return b.count(BodyRegion.HEAD) >= HEAD_DEATH * SandBody.voxels(BodyRegion.HEAD)
                || b.count(BodyRegion.TORSO) >= TORSO_DEATH * SandBody.voxels(BodyRegion.TORSO);
    }

    /**
     * gone is indexed by region ordinal and needs an entry for every BodyRegion. Besides the head
     * and torso lines, this overload also checks 70% of all voxels.
     */
    public static boolean fatal(int[] gone) {
        int all = 0, whole = 0;
        for (BodyRegion r : BodyRegion.values()) {
            all += gone[r.ordinal()];
            whole += SandBody.voxels(r);
        }
        return gone[BodyRegion.HEAD.ordinal()] >= HEAD_DEATH * SandBody.voxels(BodyRegion.HEAD)
                || gone[BodyRegion.TORSO.ordinal()] >= TORSO_DEATH * SandBody.voxels(BodyRegion.TORSO)
                || all >= WHOLE_DEATH * whole;
    }

    /** A per-body token bucket: {@link #RATE} a second, {@link #BURST} the most banked. */
    public static final class Budget {
        /**
         * A new budget starts full, so a fresh body can lose BURST voxels at once.
         */
        private double tokens = BURST;
        /**
         * The sentinel marks a budget that has never been used, so the first take gets no refill.
         */
        private long at = Long.MIN_VALUE;

        /** Takes up to {@code want} voxels as of game time {@code now}, returning how many it could. */
        public int take(long now, int want) {
            if (at != Long.MIN_VALUE) {
                // Game ticks are divided by 20 to give seconds: 10 ticks after the last take adds
                // 450 tokens, capped at 1500. A clock that goes backwards adds nothing.
                tokens = Math.min(BURST, tokens + (Math.max(0, now - at) / 20D) * RATE);
            }
            at = now;
            // floor leaves fractions banked for later takes, and a negative want takes 0.
            int got = (int) Math.max(0, Math.min(want, Math.floor(tokens)));
            tokens -= got;
            return got;
        }
    }
}
