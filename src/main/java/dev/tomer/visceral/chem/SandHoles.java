/*
 * Tracks which voxels of each of six body regions are missing, indexed by BodyRegion ordinal, and
 * when each will return. `knock` and `blast` set bits in `lost` and hand the fresh voxels to
 * `schedule`, which writes a return tick into `regrowAt`. `regrow(now)` clears every voxel that is
 * due, while `fill` and `fillGrowing` force refills in soonest-first order. Long.MAX_VALUE marks a
 * permanent loss, which `regrow` skips for any now below it. `regrowAt` is only meaningful while
 * the matching lost bit is set, and every reader checks that bit first. Glass bitsets come from
 * callers and are never knocked out.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A sand body's holes, per body region, and when each one comes back.
 */
public final class SandHoles {

    /** Ticks before a knocked hole starts to regrow. */
    public static final int DELAY_TICKS = 30;
    /** The fewest voxels one blow knocks out. */
    public static final int MIN_KNOCK = 4;
    /** The most voxels one blow knocks out. */
    public static final int MAX_KNOCK = 64;

    /**
     * One bitset per region, where a set bit is a missing voxel. The fixed size of six matches the
     * p < 6 loops throughout.
     */
    private final BitSet[] lost = new BitSet[6];
    /** When each lost voxel comes back. {@link Long#MAX_VALUE} for one that never will. */
    private final long[][] regrowAt = new long[6][];

    /**
     * Each region's bitset and tick array are sized from SandBody.voxels for that region.
     */
    public SandHoles() {
        for (int r = 0; r < 6; r++) {
            lost[r] = new BitSet(SandBody.voxels(r));
            regrowAt[r] = new long[SandBody.voxels(r)];
        }
    }

    /**
     * Voxels a blow of this damage knocks out: four plus three per point of damage, clamped to
     * {@link #MIN_KNOCK} and {@link #MAX_KNOCK}.
     */
    public static int voxelsFor(float damage) {
        // For example, damage 5 knocks out 4 + 15 = 19 voxels, damage 20 or more is capped at 64,
        // and negative damage gives 4.
        return Math.max(MIN_KNOCK, Math.min(MAX_KNOCK, Math.round(
            (float) MIN_KNOCK + 3.0f * Math.max(0.0f, damage))));
    }

    /**
     * Knocks n voxels out of a region near {@code at}, skipping glass and what is already lost.
     * On a limb, whatever the cut leaves disconnected from the limb's root goes too. Returns every
     * voxel taken.
     */
    public int[] knock(BodyRegion r, float[] at, int n, BitSet glass, long now, int regrowTicks, int seed) {
        int p = r.ordinal();
        // Cloned so the caller's glass set is left unchanged. Glass plus already-lost voxels
        // together form what pick must avoid.
        BitSet taken = (BitSet) glass.clone();
        taken.or(lost[p]);
        int[] cells = SandPatch.pick(r, at, n, taken, 2.0, seed);
        for (int c : cells) lost[p].set(c);
        // On a limb the cut can sever more than it touched.
        if (r.isLimb() && cells.length > 0) {
            // `unjoined` also marks the severed voxels as lost itself, so they only need to be
            // appended here.
            int[] below = unjoined(p, glass);
            // The severed part belongs to the same wound and regrows with it.
            if (below.length > 0) {
                // The severed voxels follow the directly cut ones in the returned array and in
                // scheduling.
                int[] all = java.util.Arrays.copyOf(cells, cells.length + below.length);
                System.arraycopy(below, 0, all, cells.length, below.length);
                cells = all;
            }
        }
        // A knock always uses DELAY_TICKS; only the spread comes from the caller.
        schedule(r, cells, glass, now, DELAY_TICKS, regrowTicks, seed);
        return cells;
    }

    /**
     * Marks as lost, and returns, every present voxel of a part that can no longer be reached from
     * its root row.
     */
    private int[] unjoined(int p, BitSet glass) {
        // Gone means glass or lost, so glass acts as a wall that the flood cannot cross.
        BitSet gone = (BitSet) glass.clone();
        gone.or(lost[p]);
        BitSet reached = reach(p, gone);
        BitSet loose = new BitSet(SandBody.voxels(p));
        loose.set(0, SandBody.voxels(p));
        // Loose voxels are those neither gone nor reachable from the root row.
        loose.andNot(gone);
        loose.andNot(reached);
        int[] out = loose.stream().toArray();
        for (int c : out) lost[p].set(c);
        return out;
    }

    /** Flood fill from the part's j = 0 row through every voxel that is not gone. */
    static BitSet reach(int p, BitSet gone) {
        // Cells are laid out as index = (i·d[1] + j)·d[2] + k, with j running from the root row
        // toward the far end.
        int[] d = SandBody.DIMS[p];
        int vox = SandBody.voxels(p);
        BitSet seen = new BitSet(vox);
        // Each cell enters the queue at most once.
        int[] queue = new int[vox];
        int head = 0;
        int tail = 0;
        for (int i = 0; i < d[0]; i++) {
            for (int k = 0; k < d[2]; k++) {
                // The j = 0 case of the index formula: every i,k cell in the root row that is not
                // gone seeds the flood.
                int idx = (i * d[1]) * d[2] + k;
                if (!gone.get(idx)) {
                    seen.set(idx);
                    queue[tail++] = idx;
                }
            }
        }
        while (head < tail) {
            int idx = queue[head++];
            int i = SandBody.ci(p, idx);
            int j = SandBody.cj(p, idx);
            int k = SandBody.ck(p, idx);
            for (int[] s : SandPatch.STEPS) {
                int ni = i + s[0];
                int nj = j + s[1];
                int nk = k + s[2];
                // Each axis is bounds-checked separately, so a step past an edge is dropped
                // instead of wrapping into a neighbouring row.
                if (ni < 0 || nj < 0 || nk < 0 || ni >= d[0] || nj >= d[1] || nk >= d[2]) continue;
                int nb = (ni * d[1] + nj) * d[2] + nk;
                if (!seen.get(nb) && !gone.get(nb)) {
                    seen.set(nb);
                    queue[tail++] = nb;
                }
            }
        }
        return seen;
    }

    /**
     * Whether a limb's holes cut across it: what is still connected to its root stops more than a
     * row short of the far end.
     */
    public boolean cutThrough(BodyRegion r, BitSet glass) {
        if (!r.isLimb()) {
            return false;
        }
        int p = r.ordinal();
        // With no holes nothing can be cut, even if glass alone blocks the limb.
        if (lost[p].isEmpty()) {
            return false;
        }
        BitSet gone = (BitSet) glass.clone();
        gone.or(lost[p]);
        int ny = SandBody.DIMS[p][1];
        // Stays −1 if the whole root row is gone.
        int deepest = -1;
        BitSet reached = reach(p, gone);
        for (int c = reached.nextSetBit(0); c >= 0; c = reached.nextSetBit(c + 1)) {
            deepest = Math.max(deepest, SandBody.cj(p, c));
        }
        // For example, with ny = 12 a deepest row of 10 is not cut (11 < 11 fails), but 9 is. An
        // empty reach (−1) counts as cut whenever ny > 1.
        return deepest + 1 < ny - 1;
    }

    /**
     * Refills n of the voxels that are due to regrow, soonest first. Holes lost for good are
     * skipped.
     */
    public int fillGrowing(int n) {
        // Unlike `regrow`, this ignores the clock and refills by due order alone.
        if (n <= 0) {
            return 0;
        }
        // Each entry is {regrow tick, part, voxel}.
        List<long[]> all = new ArrayList<>();
        for (int p = 0; p < 6; p++) {
            for (int c = lost[p].nextSetBit(0); c >= 0; c = lost[p].nextSetBit(c + 1)) {
                if (regrowAt[p][c] != Long.MAX_VALUE) {
                    all.add(new long[]{regrowAt[p][c], p, c});
                }
            }
        }
        // List.sort is stable, so voxels with equal ticks keep their part-then-index order.
        all.sort((x, y) -> Long.compare(x[0], y[0]));
        int done = Math.min(n, all.size());
        for (int a = 0; a < done; a++) {
            lost[(int) all.get(a)[1]].clear((int) all.get(a)[2]);
        }
        return done;
    }

    /** How many lost voxels will regrow. */
    public int growing() {
        int n = 0;
        for (int p = 0; p < 6; p++) {
            for (int c = lost[p].nextSetBit(0); c >= 0; c = lost[p].nextSetBit(c + 1)) {
                if (regrowAt[p][c] != Long.MAX_VALUE) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Ticks before a blast's holes start to regrow. */
    public static final int BLAST_DELAY_TICKS = 50;
    /** Ticks over which a blast's holes regrow. */
    public static final int BLAST_REFILL_TICKS = 30;
    /** The fewest voxels a blast removes. */
    public static final int MIN_BLAST = 80;
    /** The most voxels a blast removes. */
    public static final int MAX_BLAST = 900;

    /** Voxels a blast of this strength removes: 150 per strength squared, clamped. */
    public static int blastVoxels(double strength) {
        // For example, strength 1 gives 150 voxels, strength 0.5 gives 38 which is raised to 80,
        // and strength 3 gives 1350 which is capped at 900.
        return (int) Math.max(MIN_BLAST, Math.min(MAX_BLAST, Math.round(strength * strength * 150.0)));
    }

    /** How much larger a blast is against a mob. */
    public static final double MOB_BLAST_SHARE = 1.5;

    /** Voxels a blast of this strength removes from a mob, capped at {@link #MOST_MOB_BLAST}. */
    public static int mobBlastVoxels(double strength) {
        // At strength 2 this gives 600·1.5 = 900. Once blastVoxels reaches 800, the mob cap of
        // 1200 takes over.
        return (int) Math.min((long) MOST_MOB_BLAST, Math.round(blastVoxels(strength) * MOB_BLAST_SHARE));
    }

    /** The most voxels a blast removes from a mob. */
    public static final int MOST_MOB_BLAST = 1200;
    /** Ticks before a mob's blast holes start to regrow. */
    public static final int MOB_BLAST_DELAY_TICKS = 100;
    /** Ticks over which a mob's blast holes regrow. */
    public static final int MOB_BLAST_REFILL_TICKS = 200;
    /** Share of a mob's blast holes that never come back. */
    public static final double MOB_LOST_SHARE = 0.4;
    /** The regrow time of a voxel that never comes back. */
    static final long FOR_GOOD = Long.MAX_VALUE;

    /**
     * A blast with the default regrow delay and spread, none of it lost for good.
     */
    public int blast(double bx, double by, double bz, int n, BitSet[] glass, boolean[] there,
                     long now, int seed) {
        // A lost share of 0 means every removed voxel is scheduled to regrow.
        return blast(bx, by, bz, n, glass, there, now, seed, BLAST_DELAY_TICKS, BLAST_REFILL_TICKS, 0.0);
    }

    /**
     * Removes up to n present voxels nearest the blast point, across every part that is there.
     * The nearest {@code lostShare} of them are lost for good; the rest regrow after
     * {@code delay}, spread over {@code refill} ticks. Returns how many were removed.
     */
    public int blast(double bx, double by, double bz, int n, BitSet[] glass, boolean[] there,
                     long now, int seed, int delay, int refill, double lostShare) {
        // Counts every voxel of the present parts, an upper bound on candidates; m later counts
        // the ones actually present.
        int total = 0;
        for (int p = 0; p < 6; p++) {
            if (there[p]) {
                total += SandBody.voxels(p);
            }
        }
        // Nearest taken first, carrying the part and voxel in the bits below the distance:
        // one long a voxel, one sort.
        long[] order = new long[total];
        int m = 0;
        for (int p = 0; p < 6; p++) {
            if (!there[p]) continue;
            float[] b = SandBody.BOXES[p];
            int[] d = SandBody.DIMS[p];
            // Judging by the arithmetic here, b holds the minimum corner in 0–2 and the maximum in
            // 3–5, so each step is the box extent divided by the cell count.
            double sx = (b[3] - b[0]) / d[0];
            double sy = (b[4] - b[1]) / d[1];
            double sz = (b[5] - b[2]) / d[2];
            for (int c = 0; c < SandBody.voxels(p); c++) {
                if (lost[p].get(c) || glass[p].get(c)) continue;
                double vx = b[0] + (SandBody.ci(p, c) + 0.5) * sx - bx;
                double vy = b[1] + (SandBody.cj(p, c) + 0.5) * sy - by;
                double vz = b[2] + (SandBody.ck(p, c) + 0.5) * sz - bz;
                // Distance to the voxel's centre, roughened by per-voxel noise.
                double key = Math.sqrt(vx * vx + vy * vy + vz * vz)
                    + 1.5 * SandBody.noise(p, c, seed);
                // The float bits take the top 32, the part sits in bits 12–15 and the voxel in
                // bits 0–11, so voxel indices must stay under 4096. For non-negative keys, the
                // float bit pattern sorts in the same order as the value.
                order[m++] = ((long) Float.floatToIntBits((float) key) << 32)
                    | ((long) p << 12) | c;
            }
        }
        Arrays.sort(order, 0, m);
        int take = Math.min(n, m);
        // The nearest share is lost for good; the rest is scheduled to regrow.
        int forGood = (int) Math.round(take * Math.max(0.0, Math.min(1.0, lostShare)));
        for (int a = 0; a < forGood; a++) {
            int p = (int) ((order[a] >> 12) & 0xF);
            int c = (int) (order[a] & 0xFFF);
            lost[p].set(c);
            regrowAt[p][c] = FOR_GOOD;
        }
        // Two passes over the sorted range: first count per part, then fill arrays of exactly that
        // size.
        int[][] byPart = new int[6][];
        int[] counts = new int[6];
        for (int a = forGood; a < take; a++) {
            counts[(int) ((order[a] >> 12) & 0xF)]++;
        }
        for (int p = 0; p < 6; p++) {
            byPart[p] = new int[counts[p]];
            // The counts are reset so they can serve as write cursors in the fill pass.
            counts[p] = 0;
        }
        for (int a = forGood; a < take; a++) {
            int p = (int) ((order[a] >> 12) & 0xF);
            int c = (int) (order[a] & 0xFFF);
            byPart[p][counts[p]++] = c;
            lost[p].set(c);
        }
        for (int p = 0; p < 6; p++) {
            // Parts with no regrowing voxels get empty arrays, and `schedule` returns at once for
            // those.
            schedule(BodyRegion.values()[p], byPart[p], glass[p], now, delay, refill, seed);
        }
        return take;
    }

    /** Whether a voxel is lost and never coming back. */
    public boolean forGood(BodyRegion r, int idx) {
        return isLost(r, idx) && regrowAt[r.ordinal()][idx] == FOR_GOOD;
    }

    /** How many voxels are lost for good. */
    public int forGoodTotal() {
        int n = 0;
        for (int p = 0; p < 6; p++) {
            for (int c = lost[p].nextSetBit(0); c >= 0; c = lost[p].nextSetBit(c + 1)) {
                if (regrowAt[p][c] == FOR_GOOD) n++;
            }
        }
        return n;
    }

    /** The voxels lost for good, packed in the same layout as {@link #bits}. */
    public long[] forGoodBits() {
        // Each region occupies a fixed LONGS[r] slot, so regions stay aligned whatever toLongArray
        // trims. Copying the smaller length keeps a region from spilling into the next slot.
        long[] out = new long[SandBody.ALL_LONGS];
        int at = 0;
        for (int r = 0; r < 6; r++) {
            BitSet b = new BitSet(SandBody.voxels(r));
            for (int c = lost[r].nextSetBit(0); c >= 0; c = lost[r].nextSetBit(c + 1)) {
                if (regrowAt[r][c] == FOR_GOOD) b.set(c);
            }
            long[] w = b.toLongArray();
            System.arraycopy(w, 0, out, at, Math.min(w.length, SandBody.LONGS[r]));
            at += SandBody.LONGS[r];
        }
        return out;
    }

    /** Marks the voxels in {@code bits} as lost for good. */
    public void restoreForGood(@Nullable long[] bits) {
        if (bits == null) {
            return;
        }
        for (BodyRegion r : BodyRegion.values()) {
            BitSet b = SandBody.partBits(bits, r);
            int p = r.ordinal();
            // Bits at or beyond the region's voxel count are ignored.
            for (int c = b.nextSetBit(0); c >= 0 && c < SandBody.voxels(p); c = b.nextSetBit(c + 1)) {
                lost[p].set(c);
                regrowAt[p][c] = FOR_GOOD;
            }
        }
    }

    /**
     * Sets when each fresh hole regrows: ordered by its layer from {@link SandPatch#layers}, ties
     * broken by noise, and spread evenly over {@code regrowTicks} after {@code delay}.
     */
    private void schedule(BodyRegion r, int[] fresh, BitSet glass, long now, int delay,
                          int regrowTicks, int seed) {
        if (fresh.length == 0) {
            return;
        }
        int p = r.ordinal();
        // What remains sound is what is neither lost nor glass.
        BitSet present = new BitSet(SandBody.voxels(p));
        present.set(0, SandBody.voxels(p));
        present.andNot(lost[p]);
        present.andNot(glass);
        int[] layer = SandPatch.layers(r, lost[p], present);
        long[] order = new long[fresh.length];
        for (int a = 0; a < fresh.length; a++) {
            int c = fresh[a];
            // Layer leads and noise breaks ties, twelve bits each, with the voxel in the low bits.
            long l = Math.min(layer[c], 0xFFF);
            long jitter = (long) (SandBody.noise(p, c, seed ^ 0x5A17) * 4095.0);
            order[a] = (l << 44) | (jitter << 32) | c;
        }
        Arrays.sort(order);
        // At least one tick, so a zero spread still produces valid times.
        int ticks = Math.max(1, regrowTicks);
        for (int a = 0; a < order.length; a++) {
            int c = (int) (order[a] & 0xFFFFFFFFL);
            // The last voxel always lands at now + delay + ticks. For example, 4 voxels with now
            // 100, delay 30 and ticks 30 come back at 138, 145, 153 and 160.
            regrowAt[p][c] = now + delay + Math.round((double) ((a + 1) * ticks) / order.length);
        }
    }

    /** Refills every voxel whose time has come; returns how many. */
    public int regrow(long now) {
        int n = 0;
        for (int p = 0; p < 6; p++) {
            BitSet b = lost[p];
            // Clearing bit c does not disturb the scan, since the next search starts at c + 1.
            for (int c = b.nextSetBit(0); c >= 0; c = b.nextSetBit(c + 1)) {
                if (regrowAt[p][c] <= now) {
                    b.clear(c);
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Refills the n lost voxels due soonest, regardless of time; those lost for good come last.
     */
    public int fill(int n) {
        // Permanent losses sort last because their tick is Long.MAX_VALUE, but they are refilled
        // if n reaches them.
        if (n <= 0) {
            return 0;
        }
        List<long[]> all = new ArrayList<>();
        for (int p = 0; p < 6; p++) {
            for (int c = lost[p].nextSetBit(0); c >= 0; c = lost[p].nextSetBit(c + 1)) {
                all.add(new long[]{regrowAt[p][c], p, c});
            }
        }
        all.sort((x, y) -> Long.compare(x[0], y[0]));
        int done = Math.min(n, all.size());
        for (int a = 0; a < done; a++) {
            lost[(int) all.get(a)[1]].clear((int) all.get(a)[2]);
        }
        return done;
    }

    /** When one voxel comes back, or -1 if it is not missing. */
    public long regrowsAt(BodyRegion r, int idx) {
        // Returns Long.MAX_VALUE for a voxel lost for good.
        return lost[r.ordinal()].get(idx) ? regrowAt[r.ordinal()][idx] : -1;
    }

    /** Whether a voxel is holed; false for an index outside the region. */
    public boolean isLost(BodyRegion r, int idx) {
        // The bounds test comes first, so an out-of-range index returns false without touching the
        // bitset.
        return idx >= 0 && idx < SandBody.voxels(r) && lost[r.ordinal()].get(idx);
    }

    /** How many voxels of one region are lost. */
    public int lost(BodyRegion r) {
        return lost[r.ordinal()].cardinality();
    }

    /**
     * Counts every missing voxel, permanent ones included.
     */
    public int total() {
        int n = 0;
        for (BitSet b : lost) {
            n += b.cardinality();
        }
        return n;
    }

    /** A copy of one region's lost voxels. */
    public BitSet lostBits(BodyRegion r) {
        // Cloned, so a caller's changes never reach this object's state.
        return (BitSet) lost[r.ordinal()].clone();
    }

    /** Puts one region back all at once. */
    public void clear(BodyRegion r) {
        // Also brings back voxels lost for good. Their stale ticks remain but are never read once
        // the lost bit is clear.
        lost[r.ordinal()].clear();
    }

    /**
     * Refills every region at once, permanent losses included.
     */
    public void clearAll() {
        for (BitSet b : lost) {
            b.clear();
        }
    }

    /** Every region's lost voxels, packed region by region in the {@link SandBody#partBits} layout. */
    public long[] bits() {
        // The same fixed per-region slots as `forGoodBits`, so `restoreForGood` and partBits can
        // read either.
        long[] out = new long[SandBody.ALL_LONGS];
        int at = 0;
        for (int r = 0; r < 6; r++) {
            long[] b = lost[r].toLongArray();
            System.arraycopy(b, 0, out, at, Math.min(b.length, SandBody.LONGS[r]));
            at += SandBody.LONGS[r];
        }
        return out;
    }
}
