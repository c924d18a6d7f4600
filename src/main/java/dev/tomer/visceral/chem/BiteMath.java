/*
 * Turns one strike against a body made of oriented boxes into a wound verdict and its effects on
 * the eater. sample voxelises each box into a grid in its local frame and tests every cell centre
 * against the caller's Inside predicate. It then labels the surviving cells into connected groups
 * to decide whether the box split and, for limbs, how much length stays attached at the joint end.
 * judge folds the resulting Part list into one Verdict, and heal, food and damage map its volume
 * or share onto gameplay numbers. neck is a separate probe over the core of the head face turned
 * towards a body point. Everything is static, with no shared mutable state.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.LimbCut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The <b>pure</b> maths for taking bites out of a model built from oriented boxes. It uses no engine
 * types: callers hand it the boxes and an {@link Inside} predicate for what the strike takes.
 *
 * <p>Three steps turn a strike into a bite:
 * <ol>
 *   <li><b>Voxelise</b>: each box is filled, in its own local frame, by a grid of ~{@link #CELL}-metre
 *       cells; a cell is "taken" if its centre tests inside, and the volume lost is
 *       (taken cells × cell volume).</li>
 *   <li><b>Split</b>: when the taken cells cut the box's remainder into two or more connected groups
 *       large enough to count, the box is "split".</li>
 *   <li><b>Verdict</b>: the parts of one strike are folded into volume, share, lethality, the limbs
 *       taken and where the bite landed.</li>
 * </ol>
 */
public final class BiteMath {

    private BiteMath() {}

    // ---------------------------------------------------------------------------------------------
    // Pins — one source of truth
    // ---------------------------------------------------------------------------------------------

    /** Most cells per axis of a part grid. */
    public static final int MOST_CELLS = 20;

    /** Grid cell size, metres. */
    public static final double CELL = 0.06;

    /** A surviving group of cells counts as its own piece when it holds at least this share of the grid. */
    public static final double PIECE_SHARE = 0.05;

    /** A torso that loses at least this share of its cells is a lethal wound; so is one that splits. */
    public static final double TRUNK_DEATH = 0.5;

    /** A head that loses at least this share of its cells is a lethal wound; so is one that splits. */
    public static final double HEAD_DEATH = 0.5;

    /** Health healed per cubic block of volume eaten. */
    public static final double HEAL_PER_CUBIC_BLOCK = 60.0;

    /** Extra heal when the bite took everything it touched. */
    public static final double WHOLE_BONUS = 4.0;

    /** Upper bound on a single bite's heal. */
    public static final double MOST_HEAL = 60.0;

    /** Damage per share of a part taken, scaled by the target's max health. */
    public static final double DAMAGE_PER_SHARE = 2.5;

    /** Fraction of each half-extent (on the face's two other axes) that makes up the neck's core. */
    public static final double NECK_CORE = 0.5;

    // ---------------------------------------------------------------------------------------------
    // The voxel fill — the whole physical basis of the wound
    // ---------------------------------------------------------------------------------------------

    /** An oriented box: the grid spans {@code ±half} on each axis about {@code center}, oriented by
     *  {@code rot}; {@code joint} is the world-space pivot of a limb, or {@code null} if there is none. */
    public record Box(BodyRegion region, Vector3d center, Vector3d half, Quaterniond rot,
                      @Nullable Vector3d joint) {
        /**
         * The full extents are twice the half-extents, hence 8 × the product; half (0.25, 0.5,
         * 0.125) gives 0.125.
         */
        public double volume() {
            return 8.0 * half.x * half.y * half.z;
        }
    }

    /** Is this world-space point inside what the strike takes? */
    @FunctionalInterface
    public interface Inside {
        boolean test(double x, double y, double z);
    }

    /**
     * What one strike did to one box. {@link #inside} cells of the {@link #total} were taken;
     * {@link #split} is whether that cut the remainder into two or more pieces. {@link #remaining} is
     * the fraction of a limb's length still attached at its joint end (1 for a non-limb).
     * {@link #taken} is the world-space centroid of the taken cells, or {@code null} if none were taken.
     */
    public record Part(Box box, int inside, int total, double cellVolume, boolean split, double remaining,
                       @Nullable Vector3d taken) {
        /** The share of this box that was taken, 0–1. */
        public double share() {
            // The zero guard keeps an empty grid from dividing by zero; sample itself never builds
            // one, since cells returns at least 1 per axis.
            return total == 0 ? 0 : (double) inside / total;
        }

        /** The volume taken from this box. */
        public double volume() {
            return inside * cellVolume;
        }

        public boolean whole() {
            // Requiring total > 0 means an empty part is never whole.
            return total > 0 && inside >= total;
        }

        public boolean gone() {
            // Uses a tolerance rather than == 0 because remaining can come from a division in
            // limbLeft.
            return remaining <= 1e-9;
        }
    }

    /** Voxelise one strike against one box. */
    public static Part sample(Box box, Inside inside) {
        // Example: half 0.25 gives ceil(0.5 / 0.06) = 9 cells, so sx = 0.5 / 9 ≈ 0.056; cells
        // shrink slightly below CELL so the grid fits the box exactly.
        int nx = cells(box.half.x);
        int ny = cells(box.half.y);
        int nz = cells(box.half.z);
        int n = nx * ny * nz;
        double sx = 2.0 * box.half.x / nx;
        double sy = 2.0 * box.half.y / ny;
        double sz = 2.0 * box.half.z / nz;

        // Cells are flattened as (i * ny + j) * nz + k, the same layout label decodes and limbLeft
        // indexes, so all three must change together.
        boolean[] in = new boolean[n];
        int count = 0;
        // Where the strike bit, to return a world-space "taken" point (centroid below). Reused across
        // cells so the loop allocates nothing.
        Vector3d local = new Vector3d();
        Vector3d world = new Vector3d();
        double tx = 0, ty = 0, tz = 0;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    local.set(
                            -box.half.x + (i + 0.5) * sx,
                            -box.half.y + (j + 0.5) * sy,
                            -box.half.z + (k + 0.5) * sz);
                    // Cell centre in world space, then the taken test.
                    box.rot.transform(local, world).add(box.center);
                    if (inside.test(world.x, world.y, world.z)) {
                        // The running world sums feed the centroid of the taken cells.
                        in[(i * ny + j) * nz + k] = true;
                        count++;
                        tx += world.x;
                        ty += world.y;
                        tz += world.z;
                    }
                }
            }
        }
        Vector3d taken = count == 0 ? null : new Vector3d(tx / count, ty / count, tz / count);
        // Derived from the real step sizes, so n × cellVolume equals the box volume and a fully
        // taken box reports exactly its volume.
        double cellVolume = sx * sy * sz;
        if (count == 0) {
            // Nothing taken: the box keeps its whole length and labelling is skipped.
            return new Part(box, 0, n, cellVolume, false, 1, null);
        }
        // Returns before labelling; remaining is 0 here for every region, not only limbs.
        if (count == n) {
            // Wholly taken: nothing left.
            return new Part(box, n, n, cellVolume, false, 0, taken);
        }

        // Split: do the taken cells cut what's left in two? Label the connected groups of surviving
        // cells (6-connectivity); a group clearing PIECE_SHARE of the part counts as its own piece,
        // and two pieces split it.
        int[] comp = new int[n];
        List<Integer> sizes = label(in, nx, ny, nz, comp);
        // Example: a 9 × 18 × 5 grid has 810 cells, 810 × 0.05 = 40.5, so a group needs 41 cells;
        // the floor of 1 lets single cells count on tiny grids.
        int min = Math.max(1, (int) Math.ceil(n * PIECE_SHARE));
        int pieces = 0;
        for (int s : sizes) {
            if (s >= min) {
                pieces++;
            }
        }
        // One surviving group, however large, is not a split, and crumbs below min are ignored
        // whatever their number.
        boolean split = pieces >= 2;

        // Only limbs track how much of their length is left.
        double remaining = 1;
        if (box.region.isLimb()) {
            remaining = limbLeft(box, in, comp, sizes, nx, ny, nz, sx, sy, sz, split, min);
        }
        return new Part(box, count, n, cellVolume, split, remaining, taken);
    }

    /**
     * The fraction of a limb's length still attached: take the largest surviving group touching the
     * joint-end layer of the long axis, and measure how far its deepest cell reaches from that end,
     * over the full length.
     */
    private static double limbLeft(Box box, boolean[] in, int[] comp, List<Integer> sizes,
                                   int nx, int ny, int nz, double sx, double sy, double sz, boolean split, int min) {
        // The limb's length runs along the box's longest axis.
        int axis = box.half.x >= box.half.y && box.half.x >= box.half.z ? 0 : (box.half.y >= box.half.z ? 1 : 2);
        // Arrays let the loops below pick the long axis by index; on equal half-extents x wins
        // over y, and y over z.
        int[] dims = {nx, ny, nz};
        double[] step = {sx, sy, sz};
        double halfLen = axis == 0 ? box.half.x : axis == 1 ? box.half.y : box.half.z;
        // Which end of that axis is the joint: the sign of the joint's local offset from the centre.
        // Without a joint, the low end is used.
        int sign = -1;
        if (box.joint != null) {
            // The joint offset is rotated by the conjugate of rot into the box's local frame; rot
            // is copied first because JOML's conjugate changes the quaternion in place.
            Vector3d l = new Vector3d(box.joint).sub(box.center);
            new Quaterniond(box.rot).conjugate().transform(l);
            double along = axis == 0 ? l.x : axis == 1 ? l.y : l.z;
            // A joint lying exactly at the centre along the axis counts as the high end.
            sign = along >= 0 ? 1 : -1;
        }
        int jointLayer = sign < 0 ? 0 : dims[axis] - 1;
        // The kept group is the largest one touching the joint layer, so a small leftover sliver
        // can't take the joint role.
        int keepComp = -1;
        int keepSize = -1;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    // Packing the indices lets c[axis] read the long-axis coordinate whatever the
                    // axis is.
                    int[] c = {i, j, k};
                    if (c[axis] != jointLayer) {
                        continue;
                    }
                    int idx = (i * ny + j) * nz + k;
                    // Only surviving cells carry a label here; the strict > keeps the first group
                    // found in scan order when sizes tie.
                    if (!in[idx] && sizes.get(comp[idx]) > keepSize) {
                        keepSize = sizes.get(comp[idx]);
                        keepComp = comp[idx];
                    }
                }
            }
        }
        // Every joint-layer cell was taken, so no length stays attached.
        if (keepComp < 0) {
            return 0;   // nothing survives at the joint end
        }
        // How far the kept group reaches from the joint end: its deepest cell.
        double far = 0;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    int idx = (i * ny + j) * nz + k;
                    if (in[idx] || comp[idx] != keepComp) {
                        continue;
                    }
                    int[] c = {i, j, k};
                    // Distance from the joint end to the far face of the cell; e.g. 10 cells of
                    // 0.06 with the joint low and deepest kept index 3 gives 4 × 0.06 = 0.24 of
                    // 0.6, so 0.4 remains.
                    far = Math.max(far, (sign < 0 ? c[axis] + 1
                            : dims[axis] - c[axis]) * step[axis]);
                }
            }
        }
        // The tolerance absorbs rounding when far reaches the full length through summed steps.
        if (far >= 2.0 * halfLen - 1e-9) {
            return 1;   // reaches the far end: the whole length still stands
        }
        // Reach is measured by the deepest kept cell, so a hole that the group wraps around does
        // not shorten the limb.
        return Math.max(0, Math.min(1, far / (2.0 * halfLen)));
    }

    /**
     * The share of the head's neck face that is taken. The neck face is the head box face pointing
     * towards {@code body}; only its core (within {@link #NECK_CORE} of each half-extent on the other
     * two axes) is tested.
     */
    public static double neck(Box head, Vector3d body, Inside inside) {
        // The body point is brought into the head's local frame the same way limbLeft handles the
        // joint, copying rot before conjugating.
        Vector3d l = new Vector3d(body).sub(head.center);
        new Quaterniond(head.rot).conjugate().transform(l);
        // The face axis is the one along which the body point lies furthest out, relative to the box.
        double ax = Math.abs(l.x) / Math.max(1e-9, head.half.x);
        double ay = Math.abs(l.y) / Math.max(1e-9, head.half.y);
        double az = Math.abs(l.z) / Math.max(1e-9, head.half.z);
        int axis = ax >= ay && ax >= az ? 0 : (ay >= az ? 1 : 2);
        double along = axis == 0 ? l.x : axis == 1 ? l.y : l.z;
        // The same cell counts as sample, so the tested face cells coincide with the outer layer
        // of sample's grid.
        int[] n = {cells(head.half.x), cells(head.half.y), cells(head.half.z)};
        double[] half = {head.half.x, head.half.y, head.half.z};
        int layer = along >= 0 ? n[axis] - 1 : 0;
        int in = 0;
        int all = 0;
        Vector3d local = new Vector3d();
        Vector3d world = new Vector3d();
        double[] c = new double[3];
        for (int i = 0; i < n[0]; i++) {
            for (int j = 0; j < n[1]; j++) {
                for (int k = 0; k < n[2]; k++) {
                    int[] idx = {i, j, k};
                    if (idx[axis] != layer) {
                        continue;
                    }
                    // Only cells in the face's core count.
                    boolean core = true;
                    for (int a = 0; a < 3; a++) {
                        // Same centre formula as sample; with NECK_CORE 0.5 a cell counts only if
                        // its centre lies within half of each other half-extent, plus a small
                        // tolerance.
                        c[a] = -half[a] + (idx[a] + 0.5) * 2.0 * half[a] / n[a];
                        if (a != axis && Math.abs(c[a]) > NECK_CORE * half[a] + 1e-9) {
                            core = false;
                        }
                    }
                    if (!core) {
                        continue;
                    }
                    all++;
                    local.set(c[0], c[1], c[2]);
                    head.rot.transform(local, world).add(head.center);
                    if (inside.test(world.x, world.y, world.z)) {
                        in++;
                    }
                }
            }
        }
        // The guard returns 0 rather than dividing when no cell counted as core.
        return all == 0 ? 0 : (double) in / all;
    }

    /** The cell count for one axis: a cell stays ~{@link #CELL} metres, up to the cap. */
    static int cells(double half) {
        // A negative half is treated as 0 and still yields one cell; the cap makes large boxes use
        // coarser cells, e.g. half 1.0 would want 34 cells but gets 20 of 0.1 m.
        return Math.max(1, Math.min(MOST_CELLS, (int) Math.ceil(2.0 * Math.max(0, half) / CELL)));
    }

    /** Label 6-connected groups of open (not {@code in}) cells; returns each group's size, index = label. */
    static List<Integer> label(boolean[] in, int nx, int ny, int nz, int[] comp) {
        // −1 marks unlabelled; taken cells keep it, since the loop skips them.
        Arrays.fill(comp, -1);
        List<Integer> sizes = new ArrayList<>();
        // A single queue of all cells suffices because a cell is labelled as it is enqueued, so it
        // is queued at most once overall.
        int[] queue = new int[in.length];
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int start = 0; start < in.length; start++) {
            if (in[start] || comp[start] >= 0) {
                continue;
            }
            // Labels run 0, 1, 2… in discovery order, so a label is also its index in sizes.
            int label = sizes.size();
            int head = 0, tail = 0;
            queue[tail++] = start;
            comp[start] = label;
            while (head < tail) {
                int idx = queue[head++];
                // Inverse of the flattening in sample.
                int i = idx / (ny * nz), j = (idx / nz) % ny, k = idx % nz;
                for (int[] s : steps) {
                    int a = i + s[0], b = j + s[1], c = k + s[2];
                    if (a < 0 || b < 0 || c < 0 || a >= nx || b >= ny || c >= nz) {
                        continue;
                    }
                    int n = (a * ny + b) * nz + c;
                    if (!in[n] && comp[n] < 0) {
                        comp[n] = label;
                        queue[tail++] = n;
                    }
                }
            }
            // The queue restarts at 0 for each group, so tail is the number of cells in it.
            sizes.add(tail);
        }
        return sizes;
    }

    // ---------------------------------------------------------------------------------------------
    // The verdict — from the parts one strike took
    // ---------------------------------------------------------------------------------------------

    /** A limb a strike took: which one, and its quantised level of what is left. */
    public record LimbTaken(BodyRegion region, int level) {}

    /**
     * What one strike did, read off its parts. {@link #fatal} is set when a torso or head splits or
     * loses at least half its cells, or when every cell touched was taken; {@link #halved} when a torso
     * split. {@link #at} is the volume-weighted centroid of the bite and {@link #mostly} the region
     * that lost the most volume.
     */
    public record Verdict(double volume, double share, boolean whole, boolean fatal, boolean halved,
                          List<LimbTaken> limbs, @Nullable Vector3d at, @Nullable BodyRegion mostly) {
        public boolean hit() {
            return volume > 0;
        }
    }

    /** Fold one strike's per-box parts into its verdict. */
    public static Verdict judge(List<Part> parts) {
        double volume = 0;
        double all = 0;
        int in = 0;
        int cells = 0;
        boolean fatal = false;
        boolean halved = false;
        List<LimbTaken> limbs = new ArrayList<>();
        // World centroid of all taken volume, volume-weighted, and the region that lost the most.
        double tx = 0, ty = 0, tz = 0, tw = 0;
        BodyRegion mostly = null;
        double most = 0;
        for (var p : parts) {
            volume += p.volume();
            // all sums the full volume of every touched box, taken or not, so share is volume over
            // everything the strike reached.
            all += p.total * p.cellVolume;
            in += p.inside;
            cells += p.total;
            // Parts with nothing taken carry no centroid and add no weight.
            if (p.taken != null) {
                double w = p.volume();
                tx += p.taken.x * w;
                ty += p.taken.y * w;
                tz += p.taken.z * w;
                tw += w;
                // The strict > keeps the earlier region when two lose equal volume.
                if (w > most) {
                    most = w;
                    mostly = p.box.region;
                }
            }
            BodyRegion r = p.box.region;
            if (r == BodyRegion.TORSO) {
                if (p.split || p.share() >= TRUNK_DEATH) {
                    fatal = true;
                    // halved marks only a torso split; a torso killed by share alone is fatal but
                    // not halved.
                    halved |= p.split;
                }
            } else if (r == BodyRegion.HEAD) {
                // Same rule as the torso.
                if (p.split || p.share() >= TRUNK_DEATH) {
                    fatal = true;
                }
            } else if (r.isLimb() && p.inside > 0 && p.remaining < 0.999
                    && LimbCut.quantise(p.remaining) < 16) {
                limbs.add(new LimbTaken(r, LimbCut.quantise(p.remaining)));
            }
        }
        // whole needs every cell of every touched part; an empty list leaves cells at 0, so it is
        // false.
        boolean whole = cells > 0 && in >= cells;
        // Taking every cell of everything touched is always fatal.
        if (whole) {
            fatal = true;
        }
        Vector3d at = tw > 0 ? new Vector3d(tx / tw, ty / tw, tz / tw) : null;
        // The same limb appearing in several parts is merged before it reaches the verdict.
        return new Verdict(volume, all > 0 ? volume / all : 0, whole, fatal, halved, merge(limbs), at, mostly);
    }

    /**
     * Collapse repeats to ONE entry per limb, keeping the lowest level (the least left).
     */
    private static List<LimbTaken> merge(List<LimbTaken> limbs) {
        // Quadratic, but keeps first-seen order and is fed one entry per limb part of a strike.
        List<LimbTaken> out = new ArrayList<>();
        for (LimbTaken l : limbs) {
            boolean seen = false;
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).region() == l.region()) {
                    seen = true;
                    if (l.level() < out.get(i).level()) {
                        out.set(i, l);   // same limb again: the deeper mark stands
                    }
                }
            }
            if (!seen) {
                out.add(l);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // What a bite does to the one that ate it
    // ---------------------------------------------------------------------------------------------

    /** Health healed by a bite of {@code volume}: at least 0.5 for any bite, plus {@link #WHOLE_BONUS}
     *  when the bite was whole, capped at {@link #MOST_HEAL}. */
    public static float heal(double volume, boolean whole) {
        // The negated test also returns 0 for NaN, not just zero or negative volume.
        if (!(volume > 0)) {
            return 0;
        }
        double h = volume * HEAL_PER_CUBIC_BLOCK + (whole ? WHOLE_BONUS : 0);
        // Example: volume 0.01 gives 0.6, or 4.6 when whole; 0.001 gives 0.06 and is raised to
        // 0.5.
        return (float) Math.min(MOST_HEAL, Math.max(0.5, h));
    }

    /** Food points for a bite of {@code volume}: between 1 and 20 for any bite. */
    public static int food(double volume) {
        // Example: volume 0.1 rounds to 3 points; 0.01 rounds to 0 and is raised to 1; the negated
        // test turns NaN into 0.
        return !(volume > 0) ? 0 : (int) Math.max(1, Math.min(20, Math.round(volume * 30)));
    }

    /** Damage for a bite: {@code share} × {@link #DAMAGE_PER_SHARE} × {@code maxHealth}, floored at 1. */
    public static float damage(double share, float maxHealth) {
        if (!(share > 0)) {
            return 0;
        }
        // maxHealth is floored at 1; share 0.2 at maxHealth 20 gives 10, while share 0.01 gives
        // 0.5 and is raised to 1.
        return (float) Math.max(1, share * DAMAGE_PER_SHARE * Math.max(1f, maxHealth));
    }
}
