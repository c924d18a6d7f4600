/*
 * Keeps per-region crack grids for one body of a fixed MaterialForm, together with the ordered
 * list of impacts that changed them. strike is the single entry point: it builds a grid Strike
 * from an Impact and applies it with the form's hardness, and only then records the impact and
 * adds to the lost and dented tallies. Callers read limbLevel or newCuts, act on a cut in the
 * world, then report it back through applied so the same cut is not offered again. save packs the
 * impacts and applied levels into ints, and load rebuilds everything by replaying those impacts
 * through strike.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.LimbCut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The record a hardened body keeps of the blows it has taken: enough to
 * rebuild every wound by replaying the impacts in order after a reload.
 *
 * <p>One crack grid per body region (head 8x8x8, torso 8x12x4, the arms and
 * legs 4x12x4). It feeds a limb's cut level (see {@link CrackGrid#reach}), the
 * head coming off ({@link #headOff}), and the totals of what was lost, dented
 * and cracked.
 *
 * <p>Only forms with a hardness (see {@link CrackGrid#of}) take grid impacts.
 */
public final class HardBody {
    /** Grid extents, indexed by {@link BodyRegion} ordinal. */
    static final int[][] SIZES = {{8, 8, 8}, {8, 12, 4}, {4, 12, 4}, {4, 12, 4}, {4, 12, 4}, {4, 12, 4}};

    /** The ceiling on remembered impacts per body. */
    public static final int MAX_IMPACTS = 96;

    /** Save format version, written first. */
    static final int VERSION = 1;

    /**
     * Filled lazily by grid, so a null entry means the region was never struck. cracked, goneShare
     * and limbLevel treat a null entry as undamaged.
     */
    private final CrackGrid[] grids = new CrackGrid[6];
    private final List<Impact> impacts = new ArrayList<>();
    /**
     * Holds the cut level last applied in the world for each region, where 16 means whole. It
     * starts full and only decreases, through applied or load.
     */
    private final int[] applied = {16, 16, 16, 16, 16, 16};
    /**
     * Running sums of each Outcome's lost and dented counts. They are not saved; load rebuilds
     * them by replaying the impacts.
     */
    private final int[] lost = new int[6];
    private final int[] dented = new int[6];

    public final MaterialForm form;

    public HardBody(MaterialForm form) {
        this.form = form;
    }

    /** One recorded blow: where, which face, how hard, its seed and its kind. */
    public record Impact(BodyRegion region, int face, int u, int v, int w, float energy, int seed, int kind) {
        /**
         * Clamping keeps each field inside the bit width pack gives it (face 3 bits, kind 2, each
         * position 8), so packing never spills into a neighbouring field. An out-of-range kind
         * becomes 0 rather than being clamped.
         */
        public Impact {
            face = Math.max(0, Math.min(5, face));
            u = Math.max(0, Math.min(255, u));
            v = Math.max(0, Math.min(255, v));
            w = Math.max(0, Math.min(255, w));
            kind = (kind < 0 || kind > 3) ? 0 : kind;
        }

        /** An impact of kind 0. */
        public Impact(BodyRegion region, int face, int u, int v, int w, float energy, int seed) {
            this(region, face, u, v, w, energy, seed, 0);
        }

        /** A point inside the body (0-255 per axis) scaled onto a grid axis of {@code n} cells. */
        public static int cell(int at, int n) {
            // Example: 200 on a 12-cell axis gives 2400 / 256 = 9, and 255 on a 4-cell axis gives
            // 3. The outer clamp keeps any point outside 0-255 inside the grid.
            return Math.max(0, Math.min(n - 1, at * n / 256));
        }

        /** Packed for saving: region, face, kind and position; energy bits; seed. */
        public int[] pack() {
            // The first int holds the region in bits 0-2, face in 3-5, kind in 6-7, u in 8-15, v
            // in 16-23 and w in 24-31. Energy is stored as raw float bits, so it round-trips
            // exactly.
            return new int[]{region.ordinal() | face << 3 | kind << 6 | u << 8 | v << 16 | w << 24,
                    Float.floatToIntBits(energy), seed};
        }

        @Nullable
        public static Impact unpack(int packed, int energyBits, int seed) {
            // Rejects a region ordinal outside BodyRegion and any NaN or infinite energy. A face
            // of 6 or 7 read from the 3-bit field is brought back to 5 by the compact constructor.
            int r = packed & 7;
            float energy = Float.intBitsToFloat(energyBits);
            if (r >= BodyRegion.values().length || !Float.isFinite(energy)) return null;
            return new Impact(BodyRegion.values()[r], (packed >>> 3) & 7, (packed >>> 8) & 255,
                    (packed >>> 16) & 255, (packed >>> 24) & 255, energy, seed, (packed >>> 6) & 3);
        }
    }

    /** The grid for a region, created whole on first use. */
    public CrackGrid grid(BodyRegion r) {
        int o = r.ordinal();
        if (grids[o] == null) grids[o] = new CrackGrid(SIZES[o][0], SIZES[o][1], SIZES[o][2]);
        return grids[o];
    }

    /** Where each region's blows answer from: a limb hangs from its top, anything else keeps its largest piece. */
    public static CrackGrid.Anchor anchor(BodyRegion r) {
        return r.isLimb() ? CrackGrid.Anchor.TOP : CrackGrid.Anchor.LARGEST;
    }

    /** One recorded impact as a {@link CrackGrid.Strike} on a grid of the given size; only limbs may be cut. */
    public static CrackGrid.Strike strikeOf(Impact imp, int nx, int ny, int nz, boolean mayCut) {
        // Each 0-255 coordinate is scaled onto the target grid's own extents. Cutting needs both
        // the caller's permission and a limb, and the following flag is set exactly for non-limb
        // regions.
        return new CrackGrid.Strike(Impact.cell(imp.u(), nx), Impact.cell(imp.v(), ny), Impact.cell(imp.w(), nz),
                imp.face(), imp.energy(), imp.seed(), anchor(imp.region()),
                mayCut && imp.region().isLimb(), !imp.region().isLimb(), imp.kind());
    }

    /**
     * Remember an impact and find out what it did. Null when the form takes
     * no grid impacts or the record is full.
     */
    @Nullable
    public CrackGrid.Outcome strike(Impact imp) {
        // The hardness is looked up from the form on every call. A null hardness means nothing is
        // struck or recorded.
        CrackGrid.Hardness hard = CrackGrid.of(form);
        if (hard == null || impacts.size() >= MAX_IMPACTS) return null;
        CrackGrid g = grid(imp.region());
        CrackGrid.Outcome out = g.strike(strikeOf(imp, g.nx, g.ny, g.nz, true), hard);
        if (!out.any()) return out; // an impact that changed nothing is not recorded
        // Because unchanged strikes are dropped, MAX_IMPACTS counts only impacts that did
        // something. The list order is the replay order that load relies on.
        impacts.add(imp);
        lost[imp.region().ordinal()] += out.lost();
        dented[imp.region().ordinal()] += out.dented.size();
        return out;
    }

    public List<Impact> impacts() {
        return Collections.unmodifiableList(impacts);
    }

    public int lost(BodyRegion r) {
        return lost[r.ordinal()];
    }

    public int totalLost() {
        int n = 0;
        for (int l : lost) n += l;
        return n;
    }

    public int dented(BodyRegion r) {
        return dented[r.ordinal()];
    }

    public int cracked(BodyRegion r) {
        CrackGrid g = grids[r.ordinal()];
        return g == null ? 0 : g.crackedCount();
    }

    public int totalCracked() {
        int n = 0;
        for (BodyRegion r : BodyRegion.values()) n += cracked(r);
        return n;
    }

    /** The level a region's cut should be at, by its record - full when never damaged or not a limb. */
    public int limbLevel(BodyRegion r) {
        CrackGrid g = grids[r.ordinal()];
        if (!r.isLimb() || g == null) return 16;
        // a denting form loses the whole limb once enough of it is gone
        if (CrackGrid.of(form) != null && CrackGrid.of(form).dents()
                && g.goneShare() >= LIMB_OFF) return 0;
        // Otherwise the grid's reach is quantised into a cut level, which newCuts compares against
        // the applied level.
        return LimbCut.quantise(g.reach());
    }

    /** Share of the head grid gone at which a denting form loses its head. */
    public static final double HEAD_OFF = 0.40;

    /** Share of a limb grid gone at which a denting form loses the whole limb. */
    public static final double LIMB_OFF = 0.35;

    public boolean headOff() {
        CrackGrid g = grids[BodyRegion.HEAD.ordinal()];
        CrackGrid.Hardness hard = CrackGrid.of(form);
        // A head comes off only for a denting form, and only once at least 40% of the head grid is
        // gone. A non-denting form never loses its head this way.
        return g != null && hard != null && hard.dents()
                && g.goneShare() >= HEAD_OFF;
    }

    /** How much of a region's grid has gone. */
    public double goneShare(BodyRegion r) {
        CrackGrid g = grids[r.ordinal()];
        return g == null ? 0 : g.goneShare();
    }

    /** Limbs whose cut level is below the one applied so far - the ones to act on. */
    public List<BodyRegion> newCuts() {
        List<BodyRegion> out = new ArrayList<>();
        for (BodyRegion r : BodyRegion.values()) {
            // A limb stays listed until applied is called with a level at or below its current
            // limbLevel. A caller that acts on a cut without reporting it back will be offered the
            // same cut again.
            if (r.isLimb() && limbLevel(r) < applied[r.ordinal()]) out.add(r);
        }
        return out;
    }

    /** Records a cut applied in the world; the applied level only goes down. */
    public void applied(BodyRegion r, int level) {
        // Math.min makes a report of a higher level than the stored one change nothing.
        applied[r.ordinal()] = Math.min(applied[r.ordinal()], level);
    }

    public int appliedLevel(BodyRegion r) {
        return applied[r.ordinal()];
    }

    // ---- persistence --------------------------------------------------------

    /** [version, form, count, (packed, energyBits, seed) * count, applied * 6]. */
    public int[] save() {
        // Example: two impacts give 3 + 6 + 6 = 15 ints, with the applied levels in the final six.
        int[] out = new int[3 + impacts.size() * 3 + 6];
        out[0] = VERSION;
        out[1] = form.ordinal();
        out[2] = impacts.size();
        int at = 3;
        for (Impact imp : impacts) {
            int[] p = imp.pack();
            System.arraycopy(p, 0, out, at, 3);
            at += 3;
        }
        System.arraycopy(applied, 0, out, at, 6);
        return out;
    }

    @Nullable
    public static HardBody load(int[] saved, MaterialForm form) {
        // A save from another version or another form is refused outright with null, not loaded
        // partially.
        if (saved == null || saved.length < 3 || saved[0] != VERSION || saved[1] != form.ordinal()) return null;
        HardBody b = new HardBody(form);
        // The stored count is clamped to 0..MAX_IMPACTS. The loop also stops when fewer than three
        // ints remain, so a truncated array loads whatever complete impacts it holds.
        int count = Math.max(0, Math.min(MAX_IMPACTS, saved[2]));
        int at = 3;
        for (int n = 0; n < count && at + 2 < saved.length; n++, at += 3) {
            Impact imp = Impact.unpack(saved[at], saved[at + 1], saved[at + 2]);
            // Replaying through strike rebuilds the grids, tallies and impact list in the saved
            // order. An unreadable impact is skipped, and one that now changes nothing is left out
            // of the record.
            if (imp != null) b.strike(imp);
        }
        // Applied levels are restored after the replay, since strike never touches them, and each
        // is clamped to 0..16. Entries missing from the end of the array stay at 16.
        for (int i = 0; i < 6 && at + i < saved.length; i++) {
            b.applied[i] = Math.max(0, Math.min(16, saved[at + i]));
        }
        return b;
    }
}
