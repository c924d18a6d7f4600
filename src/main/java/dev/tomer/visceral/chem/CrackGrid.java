/*
 * Models a form as a flat array of nx × ny × nz cells and works out what a strike does to it,
 * keeping per-cell flags for solid, cracked, dented, lost and pressed, plus a running wear total.
 * strike turns the strike's energy into a ratio against a Hardness and finds the first solid cell
 * on the struck face. Denting materials go to iron; the others walk random crack lines, then dig
 * holes, knock out chunks, chip surface cells or break the whole form. Each path ends in chunks,
 * which splits the uncracked cells into connected parts and removes every part but the anchor. All
 * five cell arrays share the index from index(); take, setSolid and mend keep them in step, and
 * every change is reported in the returned Outcome.
 */
package dev.tomer.visceral.chem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

/**
 * A grid of cells standing for one form, deciding where a strike cracks,
 * chips, dents or breaks pieces off.
 *
 * The caller maps the form onto {@code nx × ny × nz} cells and reads the
 * results back. Strikes come in four kinds: {@link #BLOW}, {@link #PIERCE},
 * {@link #FALL} and {@link #BLAST}.
 */
public final class CrackGrid {

    /** Strength ratio at which a strike starts to crack the grid. */
    public static final float CRACK_AT = 1.0f;
    /** Default ratio at which fresh cracks chip off at once. */
    public static final float CHIP_NOW = 2.5f;
    /** Branch count grows with the ratio via this divisor. */
    public static final float PRESS_AT = 1.5f;
    /** Deepest layer, counted from the struck face, that a dent can press through. */
    public static final int MAX_DENT_DEPTH = 2;
    /** Largest share of the grid a vital strike may break off as one piece. */
    public static final double VITAL_CHUNK_SHARE = 0.25;

    /**
     * How one material takes strikes, as plain numbers.
     *
     * @param toughness   the ratio denominator
     * @param dents       the material dents instead of cracking
     * @param tearAt      wear above this tears cells off
     * @param tearRate    share of cells torn per unit of wear past {@code tearAt}
     * @param chunkAt     ratio that knocks out a chunk
     * @param snapAt      ratio at which a blow breaks the form
     * @param shatterAt   ratio at which a fall breaks the form
     * @param spread      how much of the ratio past 1 feeds the crack size
     * @param chipAt      ratio at which fresh cracks chip off at once
     */
    public record Hardness(float toughness, boolean dents, float tearAt, float tearRate,
                           float chunkAt, float snapAt, float shatterAt,
                           float spread, float chipAt) {
        /** Hardness with {@code chunkAt} 4 that never snaps or shatters. */
        public Hardness(float toughness, boolean dents, float tearAt, float tearRate) {
            // chunkAt is 4 and spread is 1, so shape returns the ratio unchanged; with infinite
            // snapAt and shatterAt, a finite ratio never passes the ratio >= snapAt checks, so
            // such a material never snaps or shatters.
            this(toughness, dents, tearAt, tearRate, 4f,
                    Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 1f, CHIP_NOW);
        }

        /** Scales the ratio past 1 by {@code spread}; unchanged at or below 1. */
        public float shape(float ratio) {
            // The shaped ratio feeds crack length, depth, branches, knock and chips, while the raw
            // ratio still decides thresholds. For STONE (spread 0.5), a raw ratio of 5 shapes to 1
            // + 4 × 0.5 = 3.
            return ratio <= CRACK_AT ? ratio : CRACK_AT + (ratio - CRACK_AT) * spread;
        }
    }

    /** Brittle: cracks branch, chips early, snaps and shatters. */
    public static final Hardness STONE = new Hardness(1f, false, 0f, 0f, 4f,
            6f, 11f, 0.5f, 1f);
    /** Very tough and brittle. */
    public static final Hardness DIAMOND = new Hardness(12f, false, 0f, 0f);
    /** Dents under blows and tears through once worn. */
    public static final Hardness IRON = new Hardness(3f, true, 2f, 0.05f);

    public static final float KNOCK_AT = 4f;

    /** Strike kinds. */
    public static final int BLOW = 0, PIERCE = 1, FALL = 2, BLAST = 3;

    /** How a form is held: from its top row, or by its largest piece. */
    public enum Anchor {
        /**
         * Row j = 0 is the top: heldFromTop seeds from it, and anchorOf keeps the part whose
         * smallest j is lowest. When cutting is not allowed, knock and chunks undo any removal
         * that would lower reach().
         */
        TOP,
        LARGEST
    }

    /**
     * One strike: the cell and face hit, its energy and random seed, how the
     * form is held, whether pieces may be cut off, whether it is vital, and
     * its kind ({@link #BLOW}, {@link #PIERCE}, {@link #FALL} or
     * {@link #BLAST}). Unknown kinds read as {@link #BLOW}.
     */
    public record Strike(int i, int j, int k, int face, float energy, int seed,
                         Anchor anchor, boolean mayCut, boolean vital, int kind) {
        public Strike {
            // Any out-of-range kind is folded to BLOW here, so a kind of 7 behaves exactly like a
            // blow in breaksLimb and strike.
            kind = kind >= BLOW && kind <= BLAST ? kind : BLOW;
        }

        public Strike(int i, int j, int k, int face, float energy, int seed,
                      Anchor anchor, boolean mayCut, boolean vital) {
            // Shorthand that always builds a BLOW strike.
            this(i, j, k, face, energy, seed, anchor, mayCut, vital, BLOW);
        }
    }

    /** What a strike did to the grid. */
    public static final class Outcome {
        /** Cells newly cracked by this strike. */
        public final List<Integer> cracked = new ArrayList<>();
        /** Cells pressed in by a dent. */
        public final List<Integer> dented = new ArrayList<>();
        /** Solid cells shaded by a dent. */
        public final List<Integer> darkened = new ArrayList<>();
        /** Single cells knocked loose. */
        public final List<Integer> chips = new ArrayList<>();
        /** Connected pieces broken off. */
        public final List<List<Integer>> chunks = new ArrayList<>();
        /** Worn iron tore through on this strike. */
        public boolean tore;

        /**
         * tore is not checked separately, because a tear always puts at least one cell into chips
         * or chunks.
         */
        public boolean any() {
            return !cracked.isEmpty() || !dented.isEmpty() || !darkened.isEmpty()
                    || !chips.isEmpty() || !chunks.isEmpty();
        }

        /**
         * Counts only chips and chunk cells; cells pressed in by a dent are marked lost in the
         * grid but are not counted here.
         */
        public int lost() {
            int n = chips.size();
            for (List<Integer> c : chunks) n += c.size();
            return n;
        }
    }

    /**
     * Each dimension is at least 1 (the constructor clamps it), so size() is never zero.
     */
    public final int nx, ny, nz;
    /**
     * Whether each cell is still present; every other flag is read alongside it.
     */
    private final boolean[] solid;
    /**
     * Crack flag; cracked() and crackedCount ignore it once the cell is no longer solid.
     */
    private final boolean[] crack;
    /**
     * Accumulated dent per cell. It grows across strikes and is cleared only by setSolid on a
     * re-solidified cell or by mend.
     */
    private final float[] dent;
    /**
     * Set for every cell a strike removed, including cells pressed in by a dent.
     */
    private final boolean[] lost;
    /**
     * Marks, among lost cells, those pressed in by a dent rather than torn or broken off;
     * goneCount leaves them out.
     */
    private final boolean[] pressed;
    /**
     * Sum of the raw ratios of every strike on a denting material; tornFor turns it into a number
     * of cells. Only mend resets it.
     */
    private float wear;

    /** The hardness for a material form; {@code null} when the form doesn't crack. */
    @Nullable
    public static Hardness of(@Nullable MaterialForm form) {
        // A null form has no hardness.
        if (form == null) return null;
        // Only these three forms map to a hardness; every other form falls to null.
        return switch (form) {
            case STONE -> STONE;
            case DIAMOND -> DIAMOND;
            case IRON -> IRON;
            default -> null;
        };
    }

    /**
     * A zero or negative size is raised to 1, so a 0×5×5 request gives a 1×5×5 grid. Every cell
     * starts solid, uncracked and undented.
     */
    public CrackGrid(int nx, int ny, int nz) {
        this.nx = Math.max(1, nx);
        this.ny = Math.max(1, ny);
        this.nz = Math.max(1, nz);
        int n = this.nx * this.ny * this.nz;
        solid = new boolean[n];
        crack = new boolean[n];
        dent = new float[n];
        lost = new boolean[n];
        pressed = new boolean[n];
        Arrays.fill(solid, true);
    }

    /**
     * k varies fastest, then j, then i. For nx=2, ny=3, nz=4, cell (1,2,3) maps to (1×3+2)×4+3 =
     * 23. There is no bounds check, so callers must pass in-range coordinates.
     */
    public int index(int i, int j, int k) {
        return (i * ny + j) * nz + k;
    }

    /**
     * Inverse of index: with ny=3, nz=4, index 23 gives 23/12 = 1.
     */
    public int iOf(int idx) {
        return idx / (ny * nz);
    }

    public int jOf(int idx) {
        // Index 23 gives (23/4) % 3 = 2.
        return (idx / nz) % ny;
    }

    public int kOf(int idx) {
        // Index 23 gives 23 % 4 = 3.
        return idx % nz;
    }

    public int size() {
        return solid.length;
    }

    public boolean in(int i, int j, int k) {
        return i >= 0 && j >= 0 && k >= 0 && i < nx && j < ny && k < nz;
    }

    public boolean solid(int i, int j, int k) {
        // Out-of-range coordinates read as not solid, so the outside of the grid counts as open in
        // showing, walk, mark and corners.
        return in(i, j, k) && solid[index(i, j, k)];
    }

    public boolean solidAt(int idx) {
        // Unchecked: idx must lie in [0, size()).
        return solid[idx];
    }

    public boolean cracked(int idx) {
        // A crack counts only while the cell is still solid.
        return solid[idx] && crack[idx];
    }

    public boolean lostAt(int idx) {
        return lost[idx];
    }

    public float dentAt(int idx) {
        return dent[idx];
    }

    /**
     * Sets a cell solid or not; a cell made solid again starts clean — no
     * loss record, no crack, no dent.
     */
    public void setSolid(int idx, boolean on) {
        // The reset happens only when a missing cell comes back; re-setting a solid cell keeps its
        // crack and dent. Setting a cell to not solid does not mark it lost, so lostCount and
        // goneCount never see such a cell.
        if (on && !solid[idx]) {
            lost[idx] = false;
            pressed[idx] = false;
            crack[idx] = false;
            dent[idx] = 0f;
        }
        solid[idx] = on;
    }

    /** Mark one cell cracked from outside. Solid only. */
    void crack(int idx) {
        // A crack set here is not reported in any Outcome, yet later strikes treat the cell as
        // cracked: chunks uses it as a separator, and chips may take it as an old crack.
        if (solid[idx]) crack[idx] = true;
    }

    public int solidCount() {
        int n = 0;
        for (boolean s : solid) n += s ? 1 : 0;
        return n;
    }

    public int crackedCount() {
        int n = 0;
        // Only cracks on cells that are still solid are counted.
        for (int i = 0; i < solid.length; i++) n += (solid[i] && crack[i]) ? 1 : 0;
        return n;
    }

    public int lostCount() {
        int n = 0;
        // Includes cells pressed in by a dent; goneCount leaves those out.
        for (boolean l : lost) n += l ? 1 : 0;
        return n;
    }

    /** Cells truly gone; a dented cell was pressed, not lost. */
    public int goneCount() {
        int n = 0;
        // The pressed flag is set only by denting, and take clears it, so a pressed cell that is
        // later taken counts as gone again.
        for (int i = 0; i < lost.length; i++) n += (lost[i] && !pressed[i]) ? 1 : 0;
        return n;
    }

    /** The share of the grid truly gone. */
    public double goneShare() {
        // With 64 cells of which 8 are gone, this gives 0.125. size() is at least 1, so there is
        // no division by zero.
        return (double) goneCount() / size();
    }

    public float wear() {
        return wear;
    }

    /**
     * True when this cell is solid and has a side not covered by a solid
     * neighbour (the outside of the grid counts as open).
     */
    public boolean showing(int i, int j, int k) {
        if (!solid(i, j, k)) return false;
        // Any of the six face neighbours being empty or off the grid makes the cell showing;
        // diagonal neighbours are not checked.
        for (int[] d : SIX) if (!solid(i + d[0], j + d[1], k + d[2])) return true;
        return false;
    }

    /**
     * How far down, as a share of the height, solid cells stay connected to
     * the top row.
     */
    public double reach() {
        // For ny = 10, if the lowest held cell is on row 6, this returns 7/10 = 0.7. If the top
        // row is empty, most stays -1 and the result is 0.
        boolean[] held = heldFromTop();
        int most = -1;
        for (int idx = 0; idx < held.length; idx++) {
            if (held[idx]) most = Math.max(most, jOf(idx));
        }
        return (most + 1) / (double) ny;
    }

    /**
     * Seeds every solid top-row cell, then floods through solid face neighbours. Cracked cells
     * still hold, because the predicate checks only solid.
     */
    private boolean[] heldFromTop() {
        boolean[] seen = new boolean[solid.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < nx; i++) {
            for (int k = 0; k < nz; k++) {
                int idx = index(i, 0, k);
                if (solid[idx]) {
                    seen[idx] = true;
                    queue.add(idx);
                }
            }
        }
        flood(queue, seen, idx -> solid[idx]);
        return seen;
    }

    // --- faces & depth laws -------------------------------------------------------

    static final int[][] SIX = {
            {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    /**
     * Face numbering: 0 is the i = 0 side and points +i, 1 is the far i side and points -i, and
     * 2/3 and 4/5 do the same for j and k. face / 2 gives the axis. Any value above 4 is treated
     * as face 5.
     */
    static int[] inward(int face) {
        return switch (face) {
            case 0 -> new int[]{1, 0, 0};
            case 1 -> new int[]{-1, 0, 0};
            case 2 -> new int[]{0, 1, 0};
            case 3 -> new int[]{0, -1, 0};
            case 4 -> new int[]{0, 0, 1};
            default -> new int[]{0, 0, -1};
        };
    }

    /** Crack length in cells: 2 at the threshold, capped at 24. */
    public static int length(float ratio) {
        // Ratio 1 gives 2 cells and ratio 3 gives 2 + round(5) = 7. Ratio 10 gives 2 + round(22.5)
        // = 25, which is capped to 24.
        return ratio < CRACK_AT ? 0 : Math.min(24, 2 + Math.round(2.5f * (ratio - CRACK_AT)));
    }

    /** Extra branches: one per {@link #PRESS_AT} of ratio past 1, at most 3. */
    public static int branches(float ratio) {
        // Ratio 2.5 gives 1 branch and ratio 4 gives 2; from 5.5 up the count stays at 3.
        return ratio < CRACK_AT ? 0 : Math.max(0, Math.min(3,
                (int) ((ratio - CRACK_AT) / PRESS_AT)));
    }

    /** How many cells deep a crack runs: 1 to 3. */
    public static int depth(float ratio) {
        // Ratio 1 gives 1, ratio 3 gives 2, and ratio 5 or more gives 3.
        return ratio < CRACK_AT ? 0 : Math.max(1, Math.min(3,
                1 + (int) ((ratio - CRACK_AT) / 2f)));
    }

    /** Most cells one strike chips off. */
    public static int mostChips(float ratio, boolean tore) {
        // Ratio 2 gives 1 + 3 = 4 chips, or 6 when tore is set. Callers in this class pass the
        // shaped ratio.
        return ratio < CRACK_AT ? 0 : 1 + (int) (ratio * 1.5f) + (tore ? 2 : 0);
    }

    /** Applies a strike to the grid and reports what it did. */
    public Outcome strike(Strike s, Hardness hard) {
        Outcome out = new Outcome();
        // The toughness floor of 0.001 keeps a zero toughness from dividing by zero. For example,
        // energy 6 on IRON (toughness 3) gives ratio 2.
        float ratio = s.energy() / Math.max(0.001f, hard.toughness());
        // A weak strike or a NaN/infinite ratio returns an empty Outcome and leaves the grid
        // untouched.
        if (ratio < CRACK_AT || !Float.isFinite(ratio)) return out;
        // -1 means no solid cell is left anywhere.
        int start = start(s.i(), s.j(), s.k(), s.face());
        if (start < 0) return out;
        // Denting materials never crack through this method; iron handles the whole strike,
        // including wear and tearing.
        if (hard.dents()) return iron(s, start, ratio, hard, out);
        boolean tore = false;
        // The strike's seed fixes the whole random sequence, so the same strike on the same grid
        // always gives the same cracks, branches and cuts.
        Random rnd = new Random(s.seed() * -7046029254386353131L + 7146057691288625177L);
        // Snapshot of the cracks that existed before this strike. Below chipAt, chips may take
        // only these older cracks, so fresh cracks wait for a later strike.
        boolean[] before = crack.clone();
        float shape = hard.shape(ratio);
        // Keeps a very strong strike from walking more than twice the grid's longest side.
        int len = Math.min(length(shape), 2 * Math.max(nx, Math.max(ny, nz)));
        int deep = depth(shape);
        List<Integer> path = walk(start, s.face(), len, rnd, deep, out);
        int branches = branches(shape);
        // Each branch starts at a random cell of the main line, with half the length (at least 2)
        // and one less depth (at least 1).
        for (int b = 0; b < branches && !path.isEmpty(); b++) {
            int from = path.get(rnd.nextInt(path.size()));
            walk(from, s.face(), Math.max(2, len / 2), rnd, Math.max(1, deep - 1), out);
        }
        // A pierce removes a hole along the raw ratio. It never knocks or chips through the code
        // below, unless it reaches twice chunkAt.
        if (s.kind() == PIERCE) {
            hole(start, s.face(), ratio, out);
            if (s.anchor() == Anchor.TOP && breaksEnd(s.kind(), ratio, hard)) {
                // The break starts at the struck row or a third of the way down, whichever is
                // lower. For ny = 9 and a strike on row 1, rows 3 to 8 go. The pierce then returns
                // without knocking.
                breakEnd(Math.max(jOf(start), ny / 3), s.mayCut(), out);
                chunks(s, out);
                return out;
            }
        }
        // Only top-held forms can break whole; a LARGEST-held form never reaches breakAll.
        boolean breaks = s.anchor() == Anchor.TOP && breaksLimb(s.kind(), ratio, hard);
        boolean knocked = false;
        if (s.kind() != PIERCE) {
            // Knocking is skipped when the whole form is about to break, because breakAll takes
            // everything anyway.
            if (!breaks && ratio >= hard.chunkAt()) {
                knock(start, shape, s, out);
                knocked = true;
            }
            // STONE has chipAt 1, so its fresh cracks chip at once; DIAMOND (chipAt 2.5) chips
            // fresh cracks only from ratio 2.5.
            chips(start, shape, tore || ratio >= hard.chipAt(), before, tore, out);
        }
        if (breaks) {
            // A blow breaks the form as one piece, and a fall or blast breaks it in bands. If
            // cutting is not allowed, nothing is cut here, but chunks still runs.
            if (s.mayCut()) breakAll(s.kind() != BLOW, rnd, out);
            chunks(s, out);
            return out;
        }
        // A pierce at twice chunkAt (8 for STONE) still knocks out a chunk here, since it skipped
        // the first knock.
        if (knocked || s.kind() == PIERCE && ratio >= hard.chunkAt() * 2f) {
            if (!knocked) knock(start, shape, s, out);
            int more = s.kind() == BLAST ? blastPieces(ratio, hard) : 0;
            for (int n = 0; n < more; n++) {
                // Random coordinates pass through start, which moves them to the struck face and
                // inward, so every extra blast piece begins on the face that was hit.
                int other = start(rnd.nextInt(nx), rnd.nextInt(ny), rnd.nextInt(nz), s.face());
                if (other >= 0) {
                    walk(other, s.face(), len, rnd, deep, out);
                    knock(other, shape, s, out);
                }
            }
        }
        // Runs last so that any part cut loose by the cracks and removals above breaks away in
        // this same strike.
        chunks(s, out);
        return out;
    }

    /**
     * Whether a strike of this kind breaks the whole form: a blow at
     * {@code snapAt}, a fall at {@code shatterAt}, a blast at twice
     * {@code snapAt}; a pierce never.
     */
    public static boolean breaksLimb(int kind, float ratio, Hardness hard) {
        // The raw ratio is used. For STONE (snapAt 6, shatterAt 11), a blow breaks at 6, a fall at
        // 11 and a blast at 12.
        return switch (kind) {
            case BLOW -> ratio >= hard.snapAt();
            case FALL -> ratio >= hard.shatterAt();
            case BLAST -> ratio >= 2f * hard.snapAt();
            default -> false;
        };
    }

    /** Whether a pierce breaks off the end it hit. */
    public static boolean breaksEnd(int kind, float ratio, Hardness hard) {
        // Uses snapAt rather than shatterAt, so a STONE pierce breaks its end at ratio 6.
        return kind == PIERCE && ratio >= hard.snapAt();
    }

    /** Extra pieces a blast knocks out: one per twice {@code chunkAt} of ratio, at most 3. */
    public static int blastPieces(float ratio, Hardness hard) {
        // For STONE (chunkAt 4), ratio 8 gives 1 piece, 16 gives 2, 24 or more gives 3, and
        // anything under 8 gives 0.
        if (ratio < 2f * hard.chunkAt() || !Float.isFinite(ratio)) return 0;
        return Math.min(3, (int) (ratio / (2f * hard.chunkAt())));
    }

    /** Breaks off every solid cell from {@code row} down as one piece, if cutting is allowed. */
    private void breakEnd(int row, boolean mayCut, Outcome out) {
        // With cutting disallowed the grid is left as it is; chunks may still remove loose parts
        // afterwards.
        if (!mayCut) return;
        List<Integer> piece = new ArrayList<>();
        for (int idx = 0; idx < solid.length; idx++) {
            // Takes cracked and uncracked cells alike, on every row from row down to the bottom.
            if (solid[idx] && jOf(idx) >= row) piece.add(idx);
        }
        if (piece.isEmpty()) return;
        for (int idx : piece) take(idx);
        out.chunks.add(piece);
    }

    /** How deep a pierce digs: one cell, plus one per {@link #CHIP_NOW} of ratio. */
    public static int holeDepth(float ratio) {
        // Ratio 1 digs 1 cell, 2.5 digs 2, 5 digs 3 and 7.5 digs 4. The fixed CHIP_NOW is used,
        // not the material's chipAt.
        return ratio < CRACK_AT ? 0 : 1 + (int) (ratio / CHIP_NOW);
    }

    /**
     * Digs a hole from the struck face along the inward axis; at ratio 8 and
     * above the first two layers also take their side neighbours.
     */
    private void hole(int start, int face, float ratio, Outcome out) {
        // The dig starts at the first solid cell inward, so depth counts from the surface that is
        // still there, not from the grid edge.
        int[] in = inward(face);
        int deep = holeDepth(ratio);
        boolean wide = ratio >= 8f;
        int axis = face / 2;
        int si = iOf(start), sj = jOf(start), sk = kOf(start);
        for (int n = 0; n < deep; n++) {
            int i = si + in[0] * n, j = sj + in[1] * n, k = sk + in[2] * n;
            // The dig stops at the far side of the grid. Empty cells along the way add nothing but
            // still count toward the depth.
            if (!in(i, j, k)) break;
            punch(i, j, k, out);
            if (wide && n < 2) {
                for (int[] d : SIX) {
                    // d[axis] == 0 keeps only the four neighbours in the plane of the face, so a
                    // wide hole is a plus shape, three cells across, on its first two layers.
                    if (d[axis] == 0) punch(i + d[0], j + d[1], k + d[2], out);
                }
            }
        }
    }

    /** Removes one solid cell as a chip. */
    private void punch(int i, int j, int k, Outcome out) {
        // Empty or off-grid cells are skipped, so each removed cell is reported once.
        if (solid(i, j, k)) {
            int idx = index(i, j, k);
            take(idx);
            out.chips.add(idx);
        }
    }

    /**
     * Breaks the whole form: as one piece, or in {@code pieces} mode as bands
     * of 2–4 rows, each split in two at a random cut.
     */
    private void breakAll(boolean pieces, Random rnd, Outcome out) {
        // In one-piece mode every solid cell, cracked or not, goes into a single chunk.
        if (!pieces) {
            List<Integer> all = new ArrayList<>();
            for (int idx = 0; idx < solid.length; idx++) if (solid[idx]) all.add(idx);
            for (int idx : all) take(idx);
            if (!all.isEmpty()) out.chunks.add(all);
            return;
        }
        boolean acrossX = nx >= nz; // cut across the wider horizontal axis
        int width = acrossX ? nx : nz;
        for (int j0 = 0; j0 < ny;) {
            // Each band is 2 to 4 rows tall. The last band may run past ny, and the row check
            // simply finds fewer rows.
            int h = 2 + rnd.nextInt(3);
            // The cut lies in 1..width-1, so both halves get at least one column; width 5 gives a
            // cut of 1 to 4. For width 1 the cut is 1 and every cell goes to a.
            int cut = width <= 1 ? width : 1 + rnd.nextInt(width - 1);
            List<Integer> a = new ArrayList<>(), b = new ArrayList<>();
            for (int idx = 0; idx < solid.length; idx++) {
                int j = jOf(idx);
                if (solid[idx] && j >= j0 && j < j0 + h) {
                    ((acrossX ? iOf(idx) : kOf(idx)) < cut ? a : b).add(idx);
                }
            }
            // Empty halves are skipped, so each band adds at most two chunks.
            for (List<Integer> piece : List.of(a, b)) {
                if (!piece.isEmpty()) {
                    for (int idx : piece) take(idx);
                    out.chunks.add(piece);
                }
            }
            j0 += h;
        }
    }

    /**
     * Knocks out the cracked cells nearest the start as one chunk, unless a
     * top-held form that may not be cut would lose reach by it.
     */
    private void knock(int start, float ratio, Strike s, Outcome out) {
        // The radius is at least 2 and grows with the shaped ratio: ratio 6 gives 3. Only cracked
        // solid cells inside it qualify.
        double reach = Math.max(2.0, 1.0 + ratio / 3.0);
        int si = iOf(start), sj = jOf(start), sk = kOf(start);
        List<int[]> near = new ArrayList<>();
        for (int idx = 0; idx < solid.length; idx++) {
            if (solid[idx] && crack[idx]) {
                int i = iOf(idx), j = jOf(idx), k = kOf(idx);
                int d2 = (i - si) * (i - si) + (j - sj) * (j - sj) + (k - sk) * (k - sk);
                if (d2 <= reach * reach) near.add(new int[]{d2, idx});
            }
        }
        // Nearest first, with ties broken by index, so the chosen cells are deterministic.
        near.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0])
                : Integer.compare(a[1], b[1]));
        // For a 100-cell grid at shaped ratio 3, a non-vital strike takes at most min(50, 10) = 10
        // cells. A vital strike on a 3-cell grid allows 0, so nothing is knocked.
        int most = Math.min((int) (size() * (s.vital() ? VITAL_CHUNK_SHARE : 0.5)),
                4 + (int) (ratio * 2f));
        // Reach is measured only when it can veto the chunk: a top-held form that may not be cut.
        double reachBefore = s.mayCut() || s.anchor() != Anchor.TOP ? 0.0 : reach();
        List<Integer> piece = new ArrayList<>();
        for (int n = 0; n < near.size() && piece.size() < most; n++) piece.add(near.get(n)[1]);
        // A single cracked cell is never knocked out as a chunk.
        if (piece.size() < 2) return;
        // The removal is tentative so reach() can be measured without the piece; it is undone if
        // the form would hang shorter. The 1e-9 absorbs floating-point noise.
        for (int idx : piece) solid[idx] = false;
        if (!s.mayCut() && s.anchor() == Anchor.TOP && reach() < reachBefore - 1e-9) {
            for (int idx : piece) solid[idx] = true;
            return;
        }
        // Only a committed chunk is marked lost.
        for (int idx : piece) lost[idx] = true;
        piece.sort(Integer::compare);
        out.chunks.add(piece);
    }

    /** How many cells a denting material has torn off at {@code wear}. */
    public static int tornFor(float wear, Hardness hard, int size) {
        // Non-denting materials, and wear at or below tearAt, tear nothing.
        if (!hard.dents() || wear <= hard.tearAt()) return 0;
        // For IRON (tearAt 2, rate 0.05), wear 6 gives a share of 0.2, so a 100-cell grid has 20
        // cells torn. From wear 22 the share is capped at 1, which means the whole grid.
        double share = Math.min(1.0, (wear - hard.tearAt()) * hard.tearRate());
        // The 1e-9 lets a product landing a hair under a whole number still count that cell.
        return (int) Math.floor(share * size + 1e-9);
    }

    /**
     * A strike on a denting material: dents the face, adds wear, and tears
     * off the solid cells nearest the strike once the wear calls for more.
     */
    private Outcome iron(Strike s, int start, float ratio, Hardness hard, Outcome out) {
        // The dent is applied before wear is added, so even a strike that tears nothing leaves its
        // dent.
        denting(start, s.face(), ratio, out);
        // goneCount leaves out pressed cells, so dents don't use up the tear budget; torn is how
        // many more cells the new wear calls for.
        int goneBefore = goneCount();
        wear += ratio;
        int torn = tornFor(wear, hard, size()) - goneBefore;
        if (torn <= 0) return out;
        // The start cell may just have been pressed in by denting, so the first solid cell along
        // the same line is looked up again.
        int from = solid[start] ? start : start(s.i(), s.j(), s.k(), s.face());
        if (from < 0) return out;
        int si = iOf(from), sj = jOf(from), sk = kOf(from);
        List<int[]> near = new ArrayList<>();
        for (int idx = 0; idx < solid.length; idx++) {
            if (solid[idx]) {
                int i = iOf(idx), j = jOf(idx), k = kOf(idx);
                near.add(new int[]{(i - si) * (i - si) + (j - sj) * (j - sj)
                        + (k - sk) * (k - sk), idx});
            }
        }
        // Tearing eats outward from the strike, nearest cell first, with ties broken by index.
        near.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0])
                : Integer.compare(a[1], b[1]));
        List<Integer> piece = new ArrayList<>();
        for (int n = 0; n < near.size() && piece.size() < torn; n++) {
            int idx = near.get(n)[1];
            take(idx);
            piece.add(idx);
        }
        if (piece.isEmpty()) return out;
        out.tore = true;
        // Darkened cells that were just torn off are dropped from the report.
        out.darkened.removeIf(idx -> !solid[idx]);
        // Four or more torn cells form one chunk; fewer are reported as single chips.
        if (piece.size() >= 4) {
            piece.sort(Integer::compare);
            out.chunks.add(piece);
        } else {
            out.chips.addAll(piece);
        }
        chunks(s, out); // tearing may leave parts unattached
        return out;
    }

    /**
     * The first solid cell met walking inward from the face at the given
     * point, else the solid cell nearest to it; -1 when none is left.
     */
    int start(int i, int j, int k, int face) {
        // An off-grid strike point snaps to the nearest edge cell on each axis.
        i = clamp(i, nx);
        j = clamp(j, ny);
        k = clamp(k, nz);
        // The struck face's axis is moved to that face's edge, and the other two coordinates are
        // kept.
        switch (face) {
            case 0 -> i = 0;
            case 1 -> i = nx - 1;
            case 2 -> j = 0;
            case 3 -> j = ny - 1;
            case 4 -> k = 0;
            default -> k = nz - 1;
        }
        int[] in = inward(face);
        int a = i, b = j, c = k;
        while (in(a, b, c)) {
            if (solid[index(a, b, c)]) return index(a, b, c);
            a += in[0];
            b += in[1];
            c += in[2];
        }
        // The whole axis is gone: the nearest solid to the cursor stands in.
        int best = -1, bestD = Integer.MAX_VALUE;
        // Distance is measured from the face cell. On ties the lowest index wins, because the
        // comparison is strict.
        for (int idx = 0; idx < solid.length; idx++) {
            if (solid[idx]) {
                int di = iOf(idx) - i, dj = jOf(idx) - j, dk = kOf(idx) - k;
                int d = di * di + dj * dj + dk * dk;
                if (d < bestD) {
                    bestD = d;
                    best = idx;
                }
            }
        }
        return best;
    }

    private static int clamp(int v, int n) {
        // n is at least 1, so the range is never empty.
        return Math.max(0, Math.min(n - 1, v));
    }

    /**
     * Dents the patch around the start: the centre takes the full ratio, the
     * ring 0.6 of it. A cell dented to 1.5 within {@link #MAX_DENT_DEPTH} of
     * the face is pressed in and hands its dent to the solid cell behind it.
     * Returns the centre's dent.
     */
    private float denting(int start, int face, float ratio, Outcome out) {
        // Ratio 4 or more dents a 5×5 patch, 1.5 or more a 3×3 patch, and below that only the
        // start cell.
        int radius = ratio >= 4f ? 2 : ratio >= PRESS_AT ? 1 : 0;
        int[] in = inward(face);
        float spot = 0f;
        for (int idx : patch(start, face, radius)) {
            boolean centre = idx == start;
            // At ratio 2 the centre gains 2 and each ring cell 1.2; dents add up over repeated
            // strikes.
            dent[idx] += ratio * (centre ? 1f : 0.6f);
            if (centre) spot = dent[idx];
            int i = iOf(idx) + in[0], j = jOf(idx) + in[1], k = kOf(idx) + in[2];
            // A cell is pressed once its dent reaches 1.5 on layer 0 or 1 and a solid cell lies
            // behind it. At ratio 2 the centre is pressed on the first strike, while a ring cell
            // (1.2) needs a second (2.4). The whole dent passes on, so repeated strikes push
            // deeper until the depth limit stops them.
            if (dent[idx] >= 1.5f && inFrom(idx, face) < MAX_DENT_DEPTH
                    && solid(i, j, k)) {
                int behind = index(i, j, k);
                dent[behind] += dent[idx];
                solid[idx] = false;
                lost[idx] = true;
                pressed[idx] = true; // pressed in, not gone
                crack[idx] = false;
                out.dented.add(idx);
                // The cell behind is the one shaded; duplicates are avoided because neighbouring
                // patch cells can share nothing but the same behind cell across repeated passes.
                if (!out.darkened.contains(behind)) out.darkened.add(behind);
            } else if (!out.darkened.contains(idx)) {
                out.darkened.add(idx);
            }
        }
        // Removes any darkened cell that was pressed in later in the same loop.
        out.darkened.removeIf(idx -> !solid[idx]);
        return spot;
    }

    /** A cell's depth from the struck face: 0 on the face itself. */
    private int inFrom(int idx, int face) {
        // Matches inward's face numbering: 0 on the struck face, and growing inward.
        return switch (face) {
            case 0 -> iOf(idx);
            case 1 -> nx - 1 - iOf(idx);
            case 2 -> jOf(idx);
            case 3 -> ny - 1 - jOf(idx);
            case 4 -> kOf(idx);
            default -> nz - 1 - kOf(idx);
        };
    }

    /**
     * The first solid cell inward from each point of the square of the given
     * radius around {@code start} on the face's plane.
     */
    private List<Integer> patch(int start, int face, int radius) {
        List<Integer> out = new ArrayList<>();
        // The two coordinates in the face's plane are offset by a and b; the face axis is reset to
        // the face edge, and each column is marched inward past empty cells.
        int axis = face / 2;
        int[] in = inward(face);
        int si = iOf(start), sj = jOf(start), sk = kOf(start);
        for (int a = -radius; a <= radius; a++) {
            for (int b = -radius; b <= radius; b++) {
                int i = si, j = sj, k = sk;
                if (axis == 0) { j += a; k += b; i = face == 0 ? 0 : nx - 1; }
                else if (axis == 1) { i += a; k += b; j = face == 2 ? 0 : ny - 1; }
                else { i += a; j += b; k = face == 4 ? 0 : nz - 1; }
                while (in(i, j, k) && !solid[index(i, j, k)]) {
                    i += in[0];
                    j += in[1];
                    k += in[2];
                }
                // Columns that leave the grid or hold no solid cell add nothing, and each column
                // yields at most one cell, so there are no duplicates.
                if (in(i, j, k)) out.add(index(i, j, k));
            }
        }
        // The strike point always counts while it is solid.
        if (!out.contains(start) && solid[start]) out.add(0, start);
        // When start came from the nearest-solid fallback in start, it is not in its own column,
        // so it is added at the front.
        return out;
    }

    /** One crack line over the surface from a cell, steering with some randomness. */
    private List<Integer> walk(int from, int face, int length, Random rnd, int deep, Outcome out) {
        List<Integer> path = new ArrayList<>();
        // Returns an empty path for a missing or empty start, which also stops branching in
        // strike.
        if (from < 0 || !solid[from]) return path;
        int axis = face / 2;
        // The initial heading lies in the plane of the struck face: t1 and t2 are the two axes
        // other than face / 2 (for axis 0 they are j and k).
        double angle = rnd.nextDouble() * Math.PI * 2;
        double[] way = new double[3];
        int t1 = axis == 0 ? 1 : 0, t2 = axis == 2 ? 1 : 2;
        way[t1] = Math.cos(angle);
        way[t2] = Math.sin(angle);
        int at = from;
        mark(at, deep, out);
        path.add(at);
        Set<Integer> visited = new HashSet<>();
        visited.add(at);
        // length counts cells including the first, so length 2 takes one step.
        for (int step = 1; step < length; step++) {
            int ci = iOf(at), cj = jOf(at), ck = kOf(at);
            int best = -1;
            double bestScore = -1e9;
            int[] bestD = null;
            for (int di = -1; di <= 1; di++) {
                for (int dj = -1; dj <= 1; dj++) {
                    for (int dk = -1; dk <= 1; dk++) {
                        if (di == 0 && dj == 0 && dk == 0) continue;
                        int i = ci + di, j = cj + dj, k = ck + dk;
                        // Only showing cells qualify, so the crack stays on the surface, including
                        // inner surfaces opened by holes.
                        if (!showing(i, j, k)) continue;
                        int idx = index(i, j, k);
                        if (visited.contains(idx)) continue;
                        double len = Math.sqrt(di * di + dj * dj + dk * dk);
                        // The score is the cosine between the step and the heading, plus noise in
                        // ±0.55, minus 0.1 for an edge diagonal (length about 1.41) or 0.25 for a
                        // corner diagonal (about 1.73), so straight steps along the heading are
                        // favoured.
                        double score = (di * way[0] + dj * way[1] + dk * way[2]) / len
                                + (rnd.nextDouble() - 0.5) * 1.1
                                - (len > 1.5 ? 0.25 : len > 1.1 ? 0.1 : 0.0);
                        if (score > bestScore) {
                            bestScore = score;
                            best = idx;
                            bestD = new int[]{di, dj, dk};
                        }
                    }
                }
            }
            if (best < 0) break; // no unvisited surface cell nearby
            int[] d = bestD;
            // A diagonal step also cracks the solid cells between, so the line stays connected.
            if (Math.abs(d[0]) + Math.abs(d[1]) + Math.abs(d[2]) > 1) {
                corners(ci, cj, ck, d, deep, out);
            }
            at = best;
            visited.add(at);
            mark(at, deep, out);
            path.add(at);
            double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
            // The heading is blended 65% old and 35% step direction, then renormalised, so the
            // line bends gradually. A step with a component along the face axis can tilt the
            // heading out of the face plane.
            double nxx = way[0] * 0.65 + d[0] / len * 0.35;
            double ny_ = way[1] * 0.65 + d[1] / len * 0.35;
            double nzz = way[2] * 0.65 + d[2] / len * 0.35;
            double norm = Math.sqrt(nxx * nxx + ny_ * ny_ + nzz * nzz);
            if (norm > 1e-6) {
                way[0] = nxx / norm;
                way[1] = ny_ / norm;
                way[2] = nzz / norm;
            }
        }
        return path;
    }

    /**
     * Cracks the cells a diagonal step passes through, using the first axis
     * order whose in-between cells are all solid.
     */
    private void corners(int ci, int cj, int ck, int[] d, int deep, Outcome out) {
        // Tries stepping i, then j, then k; if an in-between cell is missing, it tries k, j, i.
        // From (2,2,2) with d = (1,1,0), the first order passes (3,2,2) and the second (2,3,2). If
        // both orders hit a gap, only the endpoints are cracked.
        int[][] orders = {{0, 1, 2}, {2, 1, 0}};
        for (int[] order : orders) {
            int[] p = {ci, cj, ck};
            boolean whole = true;
            List<Integer> on = new ArrayList<>(2);
            for (int n = 0; n < 2; n++) {
                int ax = order[n];
                // Zero components are skipped and at most two axes are walked; the step into the
                // last nonzero axis lands on the target.
                if (d[ax] == 0) continue;
                p[ax] += d[ax];
                boolean last = p[0] == ci + d[0] && p[1] == cj + d[1] && p[2] == ck + d[2];
                if (last) break; // the target cell is marked by the walk itself
                if (!solid(p[0], p[1], p[2])) {
                    whole = false;
                    break;
                }
                on.add(index(p[0], p[1], p[2]));
            }
            if (whole) {
                for (int idx : on) mark(idx, deep, out);
                return;
            }
        }
    }

    /**
     * Cracks a cell and up to {@code deep - 1} cells behind it, heading away
     * from its open sides.
     */
    private void mark(int idx, int deep, Outcome out) {
        // Sums the opposite of every open side to get a direction pointing away from the open
        // sides.
        crackOne(idx, out);
        int i = iOf(idx), j = jOf(idx), k = kOf(idx);
        int[] in = new int[3];
        for (int[] d : SIX) {
            if (!solid(i + d[0], j + d[1], k + d[2])) {
                in[0] -= d[0];
                in[1] -= d[1];
                in[2] -= d[2];
            }
        }
        // The dominant axis is taken, with ties going to i, then j.
        int ax = Math.abs(in[0]) >= Math.abs(in[1]) && Math.abs(in[0]) >= Math.abs(in[2])
                ? 0 : (Math.abs(in[1]) >= Math.abs(in[2]) ? 1 : 2);
        // Open sides that cancel, such as open on both ±i and nowhere else, leave no direction, so
        // only the cell itself cracks.
        if (in[ax] == 0) return;
        int step = Integer.signum(in[ax]);
        // A cell on face i = 0 whose only open side is -i, at depth 3, also cracks (1, j, k) and
        // (2, j, k), stopping early at the first empty cell.
        for (int n = 1; n < deep; n++) {
            int a = i + (ax == 0 ? step * n : 0);
            int b = j + (ax == 1 ? step * n : 0);
            int c = k + (ax == 2 ? step * n : 0);
            if (!solid(a, b, c)) break;
            crackOne(index(a, b, c), out);
        }
    }

    private void crackOne(int idx, Outcome out) {
        // Each cell is reported in cracked only the first time it cracks; cells already cracked
        // before are not reported again.
        if (solid[idx] && !crack[idx]) {
            crack[idx] = true;
            out.cracked.add(idx);
        }
    }

    /** Chips off the cracked surface cells nearest the start. */
    private void chips(int start, float ratio, boolean now, boolean[] before, boolean tore, Outcome out) {
        // Shaped ratio 3 gives a radius of 2.5, so cells with squared distance up to 6.25 qualify,
        // but only cracked showing cells.
        double reach = 1.0 + ratio / 2.0;
        int si = iOf(start), sj = jOf(start), sk = kOf(start);
        List<int[]> near = new ArrayList<>();
        for (int idx = 0; idx < solid.length; idx++) {
            // Fresh cracks qualify only when now is set; otherwise only cracks in the before
            // snapshot do.
            if (solid[idx] && crack[idx] && (now || before[idx])) {
                int i = iOf(idx), j = jOf(idx), k = kOf(idx);
                int d2 = (i - si) * (i - si) + (j - sj) * (j - sj) + (k - sk) * (k - sk);
                if (d2 <= reach * reach && showing(i, j, k)) {
                    near.add(new int[]{d2, idx});
                }
            }
        }
        near.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0])
                : Integer.compare(a[1], b[1]));
        int most = mostChips(ratio, tore);
        // The cap counts chips already in the Outcome as well.
        for (int n = 0; n < near.size() && out.chips.size() < most; n++) {
            int idx = near.get(n)[1];
            take(idx);
            out.chips.add(idx);
        }
    }

    /** Removes a cell as lost. */
    private void take(int idx) {
        // The cell is counted as gone by goneCount; its crack and dent are left in place and
        // cleared only when the cell is made solid again.
        solid[idx] = false;
        lost[idx] = true;
        pressed[idx] = false;
    }

    /**
     * Splits the uncracked solid cells into connected parts; every part but
     * the anchor breaks off together with the cracked cells around it that
     * the anchor doesn't hold.
     */
    private void chunks(Strike s, Outcome out) {
        // Cracked cells act as separators: only uncracked solid cells are grouped, by
        // breadth-first search over face neighbours.
        int n = solid.length;
        int[] comp = new int[n];
        Arrays.fill(comp, -1);
        List<List<Integer>> comps = new ArrayList<>();
        for (int idx = 0; idx < n; idx++) {
            if (solid[idx] && !crack[idx] && comp[idx] < 0) {
                List<Integer> members = new ArrayList<>();
                int id = comps.size();
                ArrayDeque<Integer> queue = new ArrayDeque<>();
                queue.add(idx);
                comp[idx] = id;
                while (!queue.isEmpty()) {
                    int c = queue.poll();
                    members.add(c);
                    int i = iOf(c), j = jOf(c), k = kOf(c);
                    for (int[] d : SIX) {
                        int a = i + d[0], b = j + d[1], e = k + d[2];
                        if (!in(a, b, e)) continue;
                        int m = index(a, b, e);
                        if (solid[m] && !crack[m] && comp[m] < 0) {
                            comp[m] = id;
                            queue.add(m);
                        }
                    }
                }
                comps.add(members);
            }
        }
        // With one part or none, nothing can break off.
        if (comps.size() <= 1) return;
        int anchor = anchorOf(comps, s.anchor());
        // Cracked cells connected to the anchor stay with it.
        boolean[] held = new boolean[n];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int idx = 0; idx < n; idx++) {
            // Seeds every cracked cell that touches the anchor, then spreads through cracked cells
            // so whole crack lines attached to the anchor stay.
            if (solid[idx] && crack[idx] && touches(idx, comp, anchor)) {
                held[idx] = true;
                queue.add(idx);
            }
        }
        flood(queue, held, idx -> solid[idx] && crack[idx]);
        // Reach is measured only when it can veto a piece: a top-held form that may not be cut.
        double reachBefore = s.mayCut() || s.anchor() != Anchor.TOP ? 0.0 : reach();
        int total = nx * ny * nz;
        for (int c = 0; c < comps.size(); c++) {
            if (c == anchor) continue;
            List<Integer> piece = new ArrayList<>(comps.get(c));
            for (int idx = 0; idx < n; idx++) {
                // A part takes along the cracked cells around it that the anchor doesn't hold.
                if (solid[idx] && crack[idx] && !held[idx] && touches(idx, comp, c)) {
                    piece.add(idx);
                }
            }
            // A vital strike leaves large parts attached: on a 200-cell grid, any piece over 50
            // cells stays.
            if (s.vital() && piece.size() > total * VITAL_CHUNK_SHARE) continue;
            // The removal is tentative; if it shortens reach() on a top-held form that may not be
            // cut, the piece is restored and stays.
            for (int idx : piece) solid[idx] = false;
            if (!s.mayCut() && s.anchor() == Anchor.TOP && reach() < reachBefore - 1e-9) {
                for (int idx : piece) solid[idx] = true;
                continue;
            }
            // Only now is the piece committed as lost. pressed is cleared so these cells count as
            // gone.
            for (int idx : piece) {
                lost[idx] = true;
                pressed[idx] = false;
            }
            piece.sort(Integer::compare);
            out.chunks.add(piece);
        }
    }

    /**
     * The part that stays: top-held, the one reaching highest (ties to the
     * larger); otherwise the largest.
     */
    private int anchorOf(List<List<Integer>> comps, Anchor anchor) {
        // TOP keeps the part with the smallest top row, with ties going to the larger part;
        // LARGEST keeps the largest. Remaining ties keep the earlier part, which is the one
        // containing the lower index.
        int best = 0;
        for (int c = 1; c < comps.size(); c++) {
            List<Integer> a = comps.get(c), b = comps.get(best);
            if (anchor == Anchor.TOP) {
                int ta = topOf(a), tb = topOf(b);
                if (ta < tb || ta == tb && a.size() > b.size()) best = c;
            } else if (a.size() > b.size()) {
                best = c;
            }
        }
        return best;
    }

    private int topOf(List<Integer> members) {
        int top = Integer.MAX_VALUE;
        // The smallest j is the highest row, since row 0 is the top.
        for (int idx : members) top = Math.min(top, jOf(idx));
        return top;
    }

    /**
     * Only the six face neighbours are checked; off-grid ones are skipped.
     */
    private boolean touches(int idx, int[] comp, int c) {
        int i = iOf(idx), j = jOf(idx), k = kOf(idx);
        for (int[] d : SIX) {
            int a = i + d[0], b = j + d[1], e = k + d[2];
            if (in(a, b, e) && comp[index(a, b, e)] == c) return true;
        }
        return false;
    }

    /**
     * Breadth-first fill: callers mark their seeds in seen before queuing them, and passes decides
     * which neighbours join. seen is filled in place and is the result.
     */
    private void flood(ArrayDeque<Integer> queue, boolean[] seen, IntPredicate passes) {
        while (!queue.isEmpty()) {
            int c = queue.poll();
            int i = iOf(c), j = jOf(c), k = kOf(c);
            for (int[] d : SIX) {
                int a = i + d[0], b = j + d[1], e = k + d[2];
                if (!in(a, b, e)) continue;
                int m = index(a, b, e);
                if (!seen[m] && passes.test(m)) {
                    seen[m] = true;
                    queue.add(m);
                }
            }
        }
    }

    /** Makes every cell whole again and clears the wear. */
    public void mend() {
        // Resets every cell and the wear; the grid dimensions are kept.
        Arrays.fill(solid, true);
        Arrays.fill(crack, false);
        Arrays.fill(dent, 0f);
        Arrays.fill(lost, false);
        Arrays.fill(pressed, false);
        wear = 0f;
    }
}
