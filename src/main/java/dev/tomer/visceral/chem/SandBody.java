/*
 * Keeps a sand player's body as one bitset of glass voxels per part, six parts indexed by
 * BodyRegion ordinal. vitrify turns sand into glass near an aim point, mend turns glass back into
 * sand, and pickByLeft picks a part by how much sand it has left. Glass share drives fatal, and
 * the sand still joined to a limb's first layer drives limbLevel. The applied array records the
 * cut levels already acted on, so newCuts reports only new ones; regrown resets a part. save, bits
 * and load handle storage, with migrate rebuilding glass from the older grain-only record.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.LimbCut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A sand player's body, kept as glass volume per body part.
 *
 * Each of the six parts is a small voxel box ({@link #DIMS}), and a voxel is either sand or glass.
 * Glass share decides death ({@link #fatal}), and the glass layers of a limb decide how far it is
 * cut ({@link #limbLevel}). {@link #save} keeps the v1 grain reading plus the applied levels;
 * {@link #bits} keeps the glass itself, and {@link #load} migrates a v1 record through
 * {@link #migrate} when no bits are present.
 */
public final class SandBody {
    /** Voxel grid per part, in {@link BodyRegion#ordinal()} order: HEAD, TORSO, then the four limbs. */
    static final int[][] DIMS = {{8, 8, 8}, {8, 12, 4}, {4, 12, 4}, {4, 12, 4}, {4, 12, 4}, {4, 12, 4}};

    /**
     * Each part's box as {minX, minY, minZ, maxX, maxY, maxZ}, in model units. {@link #onPart} maps a
     * hit point through it.
     */
    static final float[][] BOXES = {
            {-4, -8, -4, 4, 0, 4},   // HEAD
            {-4,  0, -2, 4, 12, 2},  // TORSO
            {4, -2, -2, 8, 10, 2},   // arm
            {-8, -2, -2, -4, 10, 2}, // arm
            {-0.1f, 12, -2, 3.9f, 24, 2},  // leg
            {-3.9f, 12, -2, 0.1f, 24, 2}   // leg
    };
    /** Total voxels over all parts, 64 * 26. */
    public static final int TOTAL = DIMS[0][0] * DIMS[0][1] * DIMS[0][2]
            + DIMS[1][0] * DIMS[1][1] * DIMS[1][2] + 4 * DIMS[2][0] * DIMS[2][1] * DIMS[2][2];

    /** The v1 capacity: each part's old hour-glass grain count, summing to 60. */
    static final int[] OLD_GRAINS = {10, 16, 8, 8, 9, 9};
    /**
     * Always 60; the divisor scale for the grain counts save writes.
     */
    public static final int OLD_TOTAL = 10 + 16 + 8 + 8 + 9 + 9;
    /** Glass shares at which the body dies: over the whole body, or in the head or the torso. */
    public static final double DEATH_SHARE = 0.5, CORE_DEATH_SHARE = 0.6;

    /** Longs per part (ceil(voxels/64)), and the total length the flat {@code bits} arrays must have. */
    static final int[] LONGS = new int[6];
    public static final int ALL_LONGS;

    static {
        // Each part's bitset takes whole longs at a fixed offset in the flat array: head 512
        // voxels gives 8 longs, torso 384 gives 6, and each limb 192 gives 3, so ALL_LONGS is 26.
        int n = 0;
        for (int r = 0; r < 6; r++) {
            LONGS[r] = (voxels(r) + 63) / 64;
            n += LONGS[r];
        }
        ALL_LONGS = n;
    }

    /** Per part, 1 bit = glass at that voxel. */
    private final BitSet[] glass = new BitSet[6];
    /** Applied LEVELS per part (16 = intact). Below this the limb is cut; see {@link #newCuts}. */
    private final int[] applied = {16, 16, 16, 16, 16, 16};

    /**
     * Aim points (fractions of the part's grid) and per-axis weights for {@link #vitrify}: from
     * below along a limb's length, and evenly.
     */
    public static final float[] FROM_BELOW = {0.5f, 1, 0.5f};
    public static final float[] BELOW_WEIGHTS = {0.08f, 1, 0.08f};
    public static final float[] EVENLY = {1, 1, 1};

    /** The part the most recent {@link #vitrify} call worked on. Transient; never persisted. */
    @Nullable
    private BodyRegion lastPart;

    /**
     * Every part starts as all sand, with the bitset sized to that part's voxel count.
     */
    public SandBody() {
        for (int r = 0; r < 6; r++) glass[r] = new BitSet(voxels(r));
    }

    public static int voxels(final int region) {
        return DIMS[region][0] * DIMS[region][1] * DIMS[region][2];
    }

    public static int voxels(final BodyRegion region) {
        return voxels(region.ordinal());
    }

    public static int[] dims(final BodyRegion region) {
        return DIMS[region.ordinal()].clone();
    }

    /**
     * Flattens a cell row-major, with k varying fastest; for the torso (8,12,4), cell (1,2,3)
     * gives (1*12+2)*4+3 = 59.
     */
    public static int index(final BodyRegion region, final int i, final int j, final int k) {
        final int[] d = DIMS[region.ordinal()];
        return (i * d[1] + j) * d[2] + k;
    }

    /**
     * ci, cj and ck invert index; 59 in the torso gives 59/48 = 1, (59/4)%12 = 2 and 59%4 = 3.
     */
    static int ci(final int region, final int index) {
        return index / (DIMS[region][1] * DIMS[region][2]);
    }

    static int cj(final int region, final int index) {
        return (index / DIMS[region][2]) % DIMS[region][1];
    }

    static int ck(final int region, final int index) {
        return index % DIMS[region][2];
    }

    /**
     * Out-of-range indices read as sand instead of reaching into the bitset.
     */
    public boolean isGlass(final BodyRegion region, final int index) {
        return index >= 0 && index < voxels(region) && glass[region.ordinal()].get(index);
    }

    public int glass(final BodyRegion region) {
        return glass[region.ordinal()].cardinality();
    }

    public int sand(final BodyRegion region) {
        return voxels(region) - glass(region);
    }

    public int totalGlass() {
        int n = 0;
        for (final BitSet b : glass) n += b.cardinality();
        return n;
    }

    /** Sand voxels left out of TOTAL. */
    public int grains() {
        return TOTAL - totalGlass();
    }

    public double share(final BodyRegion region) {
        return glass(region) / (double) voxels(region);
    }

    public double totalShare() {
        return totalGlass() / (double) TOTAL;
    }

    // ----------------------------------------------------------------------------------- geometry

    /**
     * The (x, y, z) of a hit point as fractions across the part's {@link #BOXES box}, each clamped
     * to [0,1].
     */
    public static float[] onPart(final BodyRegion region, final double x, final double y, final double z) {
        final float[] b = BOXES[region.ordinal()];
        return new float[]{share(x, b[0], b[3]), share(y, b[1], b[4]), share(z, b[2], b[5])};
    }

    private static float share(final double v, final float lo, final float hi) {
        // Maps v linearly so lo gives 0 and hi gives 1; points outside the box clamp to the
        // nearest face.
        return (float) Math.max(0, Math.min(1, (v - lo) / (hi - lo)));
    }

    /**
     * Turns up to {@code amount} sand voxels nearest {@code at} (fractions of the part's grid) into
     * glass, using the torso instead when the part has no sand left. {@link #lastPart} tells which
     * part was used. Returns the vitrified voxel indices, ascending.
     */
    public int[] vitrify(final BodyRegion where, final int amount, final float[] at, final float[] weights, final int seed) {
        // Set before the early return, so even a zero-amount call records the asked part.
        lastPart = where;
        if (amount <= 0) return new int[0];
        // If the asked part is full, the overflow goes to the torso.
        final BodyRegion part = sand(where) > 0 ? where : BodyRegion.TORSO;
        lastPart = part;
        final int p = part.ordinal();
        final int[] d = DIMS[p];
        final BitSet g = glass[p];
        final int count = voxels(p);
        // If the torso fallback is also full, left is 0 and the call returns an empty array.
        final int left = count - g.cardinality();
        final int take = Math.min(amount, left);
        if (take <= 0) return new int[0];

        // Order the sand cells by weighted distance to (at * dims), plus some per-voxel noise.
        final long[] order = new long[left];
        int m = 0;
        // The aim point in cell units: for a limb with FROM_BELOW this is (2, 12, 2), at the j =
        // 12 end, and the 0.08 x/z weights make distance mostly a matter of j, so glass fills
        // whole layers from that end inward.
        final double ax = at[0] * d[0], ay = at[1] * d[1], az = at[2] * d[2];
        for (int idx = g.nextClearBit(0); idx < count; idx = g.nextClearBit(idx + 1)) {
            final double dx = (ci(p, idx) + 0.5 - ax) * weights[0];
            final double dy = (cj(p, idx) + 0.5 - ay) * weights[1];
            final double dz = (ck(p, idx) + 0.5 - az) * weights[2];
            // Noise adds up to 0.35 so equal-distance cells are ordered by a fixed hash of part,
            // index and seed, not by scan order.
            final double key = Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.35 * noise(p, idx, seed);
            order[m++] = ((long) Float.floatToIntBits((float) Math.max(0, key)) << 32) | idx; // non-negative floats sort as ints
        }
        // The idx in the low word also breaks exact key ties by ascending index, so the same seed
        // and state always pick the same cells.
        Arrays.sort(order, 0, m);
        final int[] out = new int[take];
        for (int a = 0; a < take; a++) {
            final int idx = (int) order[a];
            g.set(idx);
            out[a] = idx;
        }
        // Cells are picked nearest-first, then re-sorted so callers receive ascending indices.
        Arrays.sort(out);
        return out;
    }

    /** The part the most recent {@link #vitrify} call actually worked on. */
    @Nullable
    public BodyRegion lastPart() {
        return lastPart;
    }

    /** Deterministic per-voxel hash noise in [0, 1]. */
    static double noise(final int part, final int index, final int seed) {
        // Mixes index, part and seed by multiply, xor and shift; 16 bits of the result divided by
        // 65535 give a value from 0 to 1 inclusive.
        int h = index * 0x27D4EB2D ^ part * 0x165667B1 ^ seed * 0x61C88647;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
        return ((h >>> 8) & 0xFFFF) / 65535.0;
    }

    // ------------------------------------------------------------------------- dissolution & cuts

    /** The part a roll {@code u} in [0,1) lands on, weighted by the sand each part has left. */
    @Nullable
    public BodyRegion pickByLeft(final double u) {
        // Rolls over sand, not voxels, so a part that is all glass can never be picked.
        int left = grains();
        if (left <= 0) return null;
        // Capping u just under 1 keeps at below left; with a body of all sand, u = 0.4 gives
        // 665.6, which passes the head's 512 and lands in the torso.
        double at = Math.max(0, Math.min(0.999999, u)) * left;
        for (final BodyRegion r : BodyRegion.values()) {
            at -= sand(r);
            if (at < 0) return r;
        }
        // Reached only if floating-point rounding leaves at non-negative after the last part.
        return BodyRegion.TORSO;
    }

    /**
     * The cut level a limb's glass amounts to: 16 when uncut, else the quantised share of layers
     * still joined through sand to the first layer, at most 15.
     */
    public int limbLevel(final BodyRegion region) {
        // A limb with no glass skips the flood fill and counts as intact.
        if (!region.isLimb() || glass(region) == 0) return 16;
        final int joined = joinedLayers(region.ordinal(), glass[region.ordinal()]);
        final int ny = DIMS[region.ordinal()][1];
        // Every layer still reachable means no break, so the limb stays at 16 however much glass
        // it holds.
        if (joined >= ny) return 16;
        // For a 12-layer limb whose layers j = 6 to 11 are solid glass, joined is 6 and the share
        // passed to quantise is 0.5; the cap keeps any cut level under intact.
        return Math.min(15, LimbCut.quantise(joined / (double) ny));
    }

    /** How many layers along j are reached through sand from the sand cells of layer j = 0. */
    static int joinedLayers(final int region, final BitSet glass) {
        final int[] d = DIMS[region];
        final int count = voxels(region);
        final boolean[] seen = new boolean[count];
        final int[] queue = new int[count];
        int head = 0, tail = 0;
        // Seeds the breadth-first search with every sand cell of layer j = 0; if that whole layer
        // is glass, nothing is queued and the result is 0.
        for (int i = 0; i < d[0]; i++) {
            for (int k = 0; k < d[2]; k++) {
                final int idx = i * d[1] * d[2] + k;
                if (!glass.get(idx)) { seen[idx] = true; queue[tail++] = idx; }
            }
        }
        // Each cell is queued at most once through seen, so the queue never exceeds the part's
        // voxel count.
        int deepest = -1;
        while (head < tail) {
            final int idx = queue[head++];
            final int i = ci(region, idx), j = cj(region, idx), k = ck(region, idx);
            deepest = Math.max(deepest, j);
            for (final int[] s : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                final int ni = i + s[0], nj = j + s[1], nk = k + s[2];
                if (ni < 0 || nj < 0 || nk < 0 || ni >= d[0] || nj >= d[1] || nk >= d[2]) continue;
                final int n = (ni * d[1] + nj) * d[2] + nk;
                if (seen[n] || glass.get(n)) continue;
                seen[n] = true;
                queue[tail++] = n;
            }
        }
        // Deepest reached j plus one is the count of layers joined from the start, even if sand
        // lies beyond a gap.
        return deepest + 1;
    }

    /** The limbs whose cut level is now below their applied level. */
    public List<BodyRegion> newCuts() {
        final List<BodyRegion> out = new ArrayList<>();
        for (final BodyRegion r : BodyRegion.values())
            if (r.isLimb() && limbLevel(r) < applied[r.ordinal()]) out.add(r);
        return out;
    }

    public void applied(final BodyRegion region, final int level) {
        // Keeps the lowest level ever applied, so a cut can only deepen until regrown resets it to
        // 16.
        applied[region.ordinal()] = Math.min(applied[region.ordinal()], level);
    }

    public int appliedLevel(final BodyRegion region) {
        return applied[region.ordinal()];
    }

    /** The part re-forms whole: no glass, no applied cut. */
    public void regrown(final BodyRegion region) {
        glass[region.ordinal()].clear();
        applied[region.ordinal()] = 16;
    }

    /**
     * Turns up to {@code amount} glass voxels back into sand, part by part, in the order given by
     * {@link SandPatch#layers}. Parts with a cut applied are skipped. Returns how many were mended.
     */
    public int mend(final int amount) {
        int spent = 0;
        for (int r = 0; r < 6 && spent < amount; r++) {
            final BodyRegion region = BodyRegion.values()[r];
            // Parts with no glass have nothing to mend, and parts already cut stay as glass until
            // regrown.
            if (glass[r].isEmpty() || applied[r] < 16) continue;
            final BitSet sand = new BitSet(voxels(r));
            sand.set(0, voxels(r));
            sand.andNot(glass[r]);
            final int[] layers = SandPatch.layers(region, glass[r], sand);
            final int[] mine = glass[r].stream().toArray();
            final Integer[] heapOutward = new Integer[mine.length];
            for (int a = 0; a < mine.length; a++) heapOutward[a] = mine[a];
            // Orders glass cells by ascending value in layers; the object sort is stable, so ties
            // keep ascending index order from the stream.
            Arrays.sort(heapOutward, (x, y) -> Integer.compare(layers[x], layers[y]));
            for (int a = 0; a < heapOutward.length && spent < amount; a++, spent++)
                glass[r].clear(heapOutward[a]);
        }
        return spent;
    }

    /** Replaces a part's glass with a copy of {@code bits}. */
    void setGlass(final BodyRegion region, final BitSet bits) {
        // The clone keeps later changes to the caller's bitset out of this body.
        glass[region.ordinal()] = (BitSet) bits.clone();
    }

    // -------------------------------------------------------------------------------- lethality

    public boolean fatal() {
        // Thresholds in voxels: 832 of 1664 over the body, 308 of 512 in the head, or 231 of 384
        // in the torso.
        return totalShare() >= DEATH_SHARE
                || share(BodyRegion.HEAD) >= CORE_DEATH_SHARE
                || share(BodyRegion.TORSO) >= CORE_DEATH_SHARE;
    }

    // -------------------------------------------------------------------------------- persistence

    /** The per-part glass percentage. */
    public byte[] glassBytes() {
        final byte[] out = new byte[6];
        // Rounded to whole percent, so 96 glass voxels of a limb's 192 give 50.
        for (int r = 0; r < 6; r++) out[r] = (byte) Math.round(100.0 * glass[r].cardinality() / voxels(r));
        return out;
    }

    /** The flat persistence array, LONGS[r] longs per part. */
    public long[] bits() {
        final long[] out = new long[ALL_LONGS];
        int at = 0;
        for (int r = 0; r < 6; r++) {
            // toLongArray drops trailing zero words, so a short copy leaves the rest of the part's
            // slots at zero and later parts keep their offsets.
            final long[] b = glass[r].toLongArray();
            System.arraycopy(b, 0, out, at, Math.min(b.length, LONGS[r]));
            at += LONGS[r];
        }
        return out;
    }

    /** Extracts one part's bitset from the flat array; empty when the array is missing or too short. */
    public static BitSet partBits(final long[] all, final BodyRegion region) {
        int at = 0;
        for (int r = 0; r < region.ordinal(); r++) at += LONGS[r];
        // A missing or short array yields all sand for the part, not a partial read.
        if (all == null || all.length < at + LONGS[region.ordinal()]) return new BitSet();
        final BitSet b = BitSet.valueOf(Arrays.copyOfRange(all, at, at + LONGS[region.ordinal()]));
        // Clamp to the part's true capacity.
        if (b.length() > voxels(region)) b.clear(voxels(region), b.length());
        return b;
    }

    /** One voxel of a flat bitset; false when the array or index is out of range. */
    public static boolean bit(final long[] all, final BodyRegion region, final int index) {
        if (all == null || index < 0 || index >= voxels(region)) return false;
        int at = 0;
        for (int r = 0; r < region.ordinal(); r++) at += LONGS[r];
        // The word is the part's offset plus index / 64, and the bit is index % 64; limb index 70
        // reads bit 6 of the part's second long.
        final int w = at + (index >> 6);
        return w < all.length && w < at + LONGS[region.ordinal()] && (all[w] & (1L << (index & 63))) != 0;
    }

    /**
     * {@code {grains x6, applied x6}}: each part's glass share in v1 grains, then the applied
     * levels. {@link #load} reads back only {@code applied} when {@code bits} are present.
     */
    public int[] save() {
        final int[] out = new int[12];
        for (int r = 0; r < 6; r++) {
            out[r] = (int) Math.round(OLD_GRAINS[r] * share(BodyRegion.values()[r]));
            // With 1 glass voxel of the head's 512, 10 * 0.002 rounds to 0, so it is raised to 1.
            if (out[r] == 0 && glass[r].cardinality() > 0) out[r] = 1; // never rounded away to nothing
        }
        System.arraycopy(applied, 0, out, 6, 6);
        return out;
    }

    /** Loads the bitsets when {@code bits} is complete, else migrates the v1 grains in
     *  {@code saved}. {@code applied} is honoured when present. */
    public static SandBody load(@Nullable final int[] saved, @Nullable final long[] bits) {
        // A bits array shorter than 26 longs is ignored as a whole, and the grains in saved are
        // used instead.
        final SandBody b = bits != null && bits.length >= ALL_LONGS ? fromBits(bits) : migrate(saved);
        // Applied levels are read from saved[6..11] and clamped to 0..16, and only as far as saved
        // reaches; without saved they stay 16.
        for (int i = 0; i < 6 && saved != null && i + 6 < saved.length; i++)
            b.applied[i] = Math.max(0, Math.min(16, saved[i + 6]));
        return b;
    }

    private static SandBody fromBits(final long[] bits) {
        final SandBody b = new SandBody();
        for (final BodyRegion r : BodyRegion.values()) b.glass[r.ordinal()] = partBits(bits, r);
        return b;
    }

    /**
     * Rebuilds glass from v1 grain counts through {@link #vitrify}: limbs from below, head and torso
     * evenly across.
     */
    public static SandBody migrate(@Nullable final int[] saved) {
        final SandBody b = new SandBody();
        if (saved == null) return b;
        for (int r = 0; r < 6 && r < saved.length; r++) {
            // Grains are clamped to the part's old capacity before scaling.
            final int grains = Math.max(0, Math.min(OLD_GRAINS[r], saved[r]));
            if (grains == 0) continue;
            final BodyRegion region = BodyRegion.values()[r];
            // Scales old grains to voxels: 4 of a left limb's 8 grains give round(192 * 4 / 8) =
            // 96 glass voxels.
            final int n = (int) Math.round(voxels(r) * (double) grains / OLD_GRAINS[r]);
            // The fixed seed makes the same v1 record always migrate to the same glass. Head and
            // torso aim at the middle of layer j = 0 with even weights.
            if (region.isLimb()) b.vitrify(region, n, FROM_BELOW, BELOW_WEIGHTS, 0x22);
            else b.vitrify(region, n, new float[]{0.5f, 0, 0.5f}, EVENLY, 0x22);
        }
        return b;
    }
}
