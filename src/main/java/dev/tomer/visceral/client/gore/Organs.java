/*
 * Builds and colours the organ layer drawn inside a carved body. kindOf picks the kind of insides
 * from the body's gore. torso(VoxelCarver, ...) then finds the torso's frame from the main grid's
 * axes under the rest transform. It gives every interior cell an organ code and a shade, and
 * stores the packed bytes and the kind on that grid. color, brain and headInside turn packed cells
 * or head coordinates into RGB from fixed four-tone ramps, while mouth and codeAt read back what a
 * wound removed. Stamping and reading both use the largest non-cloth grid, so they always work on
 * the same grid.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.remains.BonyBodies;

import java.util.List;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The anatomy painted inside a carved body: which kind of insides a body
 * shows, where each organ sits in the torso part's own frame, and the colour
 * ramps each organ paints with.
 */
public final class Organs {
    private Organs() {}

    // -- organ codes --------------------------------------------------------

    public static final int SPINE = 1;

    public static final int RIB = 2;

    public static final int LUNG = 3;

    public static final int HEART = 4;

    public static final int LIVER = 5;

    public static final int STOMACH = 6;

    public static final int GUT = 7;

    /** The inside of a severed head. */
    public static final int BRAIN = 8;

    // -- the creeper inside: a TNT block in powder -------------------------

    public static final int TNT = 9;

    public static final int TNT_BAND = 10;

    public static final int POWDER = 11;

    public static final int FUSE = 12;

    /** Number of organ codes, 0 through 12. */
    public static final int CODES = 13;


    // -- kinds of insides ----------------------------------------------------

    public static final int NONE = 0;

    public static final int FRESH = 1;

    public static final int ROTTEN = 2;

    /** A creeper: the inside is a TNT block and powder. */
    public static final int CREEPER = 3;

    /**
     * The insides a body shows.
     *
     * @return {@link #ROTTEN} for undead and {@link #FRESH} for other bony
     *         bodies with reddish blood gore; {@link #NONE} for arthropods,
     *         missing or non-blood gore, boneless bodies, non-red blood and
     *         {@code candy}, {@code pumpkin} or {@code fruit} gore.
     */
    public static int kindOf(@Nullable GoreMaterial gore, boolean undead, boolean arthropod) {
        // The checks run from cheapest to most specific: the gore kind and arthropod flag first,
        // then the bone lookup, then the excluded ids, and the colour test last.
        if (gore == null || gore.kind() != GoreMaterial.Kind.BLOOD || arthropod) return NONE;
        if (!BonyBodies.hasBones(gore.id(), true, false, false)) return NONE;
        if (gore.id().equals("candy")
                || gore.id().equals("pumpkin")
                || gore.id().equals("fruit"))
            return NONE;
        if (!reddish(gore.color())) return NONE;
        return undead ? ROTTEN : FRESH;
    }

    /** Red clearly dominant over green and blue. */
    static boolean reddish(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // The ratios are multiplied rather than divided, so zero green or blue needs no special
        // case. Example: r=100, g=70, b=80 gives 100 >= 94.5 and 100 >= 96, so the colour counts
        // as reddish; with g=80 the first test needs 108 and fails.
        return r >= 64 && r >= g * 1.35F && r >= b * 1.2F;
    }

    // -- the part frame -----------------------------------------------------

    /**
     * The torso's own axes: which grid axis runs along the spine, which is the
     * depth and which the side, whether each runs reversed, and whether the
     * body stands upright.
     */
    public record Frame(int spine, boolean spineFlip, int depth, boolean depthFlip, int side, boolean sideFlip,
            boolean upright) {}

    /**
     * The frame of a part, from where its axes point: the axis assignment that
     * lines up best with x, y and z is picked, and the longer of the y- and
     * z-aligned axes becomes the spine.
     *
     * @param dirs unit direction of each part axis
     * @param lengths the part's extent per axis in the same order
     */
    public static Frame frame(float[][] dirs, float[] lengths) {
        // All six ways of assigning the three part axes to world x, y and z; a permutation p means
        // axis p[0] is x-aligned, p[1] y-aligned and p[2] z-aligned.
        int[][] perms = {
                {0, 1, 2},
                {0, 2, 1},
                {1, 0, 2},
                {1, 2, 0},
                {2, 0, 1},
                {2, 1, 0}};
        int[] best = perms[0];
        float bestFit = -1;
        for (int[] p : perms) {
            // Fit is the sum of how strongly each chosen axis points along its world axis, so an
            // unrotated part scores 3 with the identity permutation. Because of the small
            // tolerance, a later permutation must beat an earlier one clearly, and ties go to the
            // first in list order.
            float fit = Math.abs(dirs[p[0]][0]) + Math.abs(dirs[p[1]][1]) + Math.abs(dirs[p[2]][2]);
            if (fit > bestFit + 1e-6F) {
                bestFit = fit;
                best = p;
            }
        }
        int ax = best[0], ay = best[1], az = best[2];
        boolean sideFlip = dirs[ax][0] < 0;
        // On equal lengths the body counts as upright. The side axis is always the x-aligned one,
        // whichever case is taken.
        if (lengths[ay] >= lengths[az]) {
            // upright: the spine runs along y
            return new Frame(ay, dirs[ay][1] < 0, az, dirs[az][2] > 0, ax, sideFlip, true);
        }
        // Laid body: the z-aligned axis is the spine and the y-aligned axis the depth. In the
        // upright case the depth flips when z points positive; here it flips when y points
        // negative.
        return new Frame(az, dirs[az][2] < 0, ay, dirs[ay][1] < 0, ax, sideFlip, false);
    }

    // -- the torso map -------------------------------------------------------

    /**
     * The organ map of a part grid, one byte per cell ({@code organ << 2 | tone}),
     * with the one-cell border left empty. Null when the grid is too small.
     *
     * @param fullDims the part grid's dimensions
     */
    @Nullable
    public static byte[] torso(int[] fullDims, Frame f) {
        return torso(fullDims, f, false);
    }

    /** As {@link #torso(int[], Frame)}, painting a creeper's inside when asked. */
    @Nullable
    public static byte[] torso(int[] fullDims, Frame f, boolean creeper) {
        // Interior extents along the frame's spine, depth and side, without the one-cell border on
        // each end. Example: dims {6,10,5} with spine=1, depth=2, side=0 give bigP=8, bigQ=3,
        // bigR=4.
        int bigP = fullDims[f.spine()] - 2;
        int bigQ = fullDims[f.depth()] - 2;
        int bigR = fullDims[f.side()] - 2;
        // The classifiers need at least two rows along the spine, one layer of depth and two
        // columns across, so smaller grids get no map.
        if (bigP < 2 || bigQ < 1 || bigR < 2) return null;
        // organ codes in the frame's own (spine, depth, side) order
        int[] code = new int[bigP * bigQ * bigR];
        for (int p = 0; p < bigP; p++)
            for (int q = 0; q < bigQ; q++)
                for (int r = 0; r < bigR; r++)
                    code[(p * bigQ + q) * bigR + r] = creeper ? creeperPart(p, q, r, bigP, bigQ, bigR)
                            : classify(p, q, r, bigP, bigQ, bigR, f.upright());
        // Border cells are never written, so they stay 0, which is organ 0 with tone 0. Organ
        // codes reach 12 and tones 3, so the packed value (at most 51) fits a byte without going
        // negative.
        byte[] out = new byte[fullDims[0] * fullDims[1] * fullDims[2]];
        int[] c = new int[3];
        for (int i = 1; i < fullDims[0] - 1; i++)
            for (int j = 1; j < fullDims[1] - 1; j++)
                for (int k = 1; k < fullDims[2] - 1; k++) {
                    c[0] = i;
                    c[1] = j;
                    c[2] = k;
                    // Grid coordinates are picked apart by frame axis and shifted past the border.
                    // The flips mirror them, so the code array stays in one fixed orientation
                    // whichever way the part's axes point.
                    int p = c[f.spine()] - 1;
                    int q = c[f.depth()] - 1;
                    int r = c[f.side()] - 1;
                    if (f.spineFlip()) p = bigP - 1 - p;
                    if (f.depthFlip()) q = bigQ - 1 - q;
                    if (f.sideFlip()) r = bigR - 1 - r;
                    int organ = code[(p * bigQ + q) * bigR + r];
                    // Tones are worked out in frame coordinates against the finished code array,
                    // so every organ code must be known before any shading starts.
                    int t = creeper ? creeperTone(organ, p, q, r, bigP, bigQ, bigR, code)
                            : tone(organ, p, q, r, bigP, bigQ, bigR, code);
                    out[(i * fullDims[1] + j) * fullDims[2] + k] = (byte) (organ << 2 | t);
                }
        return out;
    }

    /** Fraction of the spine the chest takes, for upright and laid bodies. */
    static final float CHEST_UPRIGHT = 0.52F;

    static final float CHEST_TRUNK = 0.45F;

    static int classify(int p, int q, int r, int bigP, int bigQ, int bigR, boolean upright) {
        // Fractions are taken at cell centres, so they lie strictly inside 0..1 and do not depend
        // on the grid's cell size.
        float a = (p + 0.5F) / bigP; // fraction along the spine
        float d = (q + 0.5F) / bigQ; // fraction along the depth
        float s = ((r + 0.5F) / bigR) * 2 - 1; // signed, -1..1 across the side
        // Example: bigQ=3 gives round(0.45)=0, raised to 1, so the spine always takes at least the
        // first depth layer.
        int spineDepth = Math.max(1, Math.round(bigQ * 0.15F));
        // the middle columns: the centre pair on an even width, one column otherwise
        boolean middle = bigR % 2 == 0 ? r == bigR / 2 - 1 || r == bigR / 2 : r == bigR / 2;
        // The spine is tested before the ribs and organs, so it wins wherever they overlap.
        if (q < spineDepth && middle) return SPINE;
        // ribs on every other row of the upper trunk, at the sides, the spine
        // side and, when deep enough, the far side
        float ribTop = upright ? 0.04F : 0.06F;
        float ribEnd = upright ? 0.56F : 0.50F;
        // The first rib row is the first cell whose centre is at or past ribTop, and the rows
        // alternate from it. Example, upright with bigP=8: ceil(-0.18)=0, so the rows are p=0 and
        // p=2. At p=4, a=0.5625 is past ribEnd 0.56.
        int firstRib = (int) Math.ceil(ribTop * bigP - 0.5F);
        if (a >= ribTop && a <= ribEnd && (p - firstRib) % 2 == 0
                && (r == 0 || r == bigR - 1 || q < spineDepth
                        || (bigQ >= 3 && q == bigQ - 1))) return RIB;
        float chest = upright ? CHEST_UPRIGHT : CHEST_TRUNK;
        if (a < chest) {
            // the heart in the front of the chest, lungs around it
            boolean heartRows = upright ? a >= 0.18F && a <= 0.46F : a >= 0.16F && a <= 0.42F;
            // With two or fewer depth layers the heart takes the back half; deeper trunks give it
            // more depth when upright (from 0.35) than when laid (from 0.45).
            boolean front = bigQ <= 2 ? d >= 0.5F : d >= (upright ? 0.35F : 0.45F);
            // The heart's side range is off-centre, from -0.15 to 0.60, so it leans to the
            // positive side. Example, upright with bigP=8: rows p=1..3 fall in the heart rows, and
            // the rest of the chest is lung.
            return heartRows && front && s >= -0.15F && s <= 0.60F ? HEART : LUNG;
        }
        // below the chest: liver on one side, stomach on the other, guts below
        if (a < (upright ? 0.70F : 0.62F) && s < 0.15F) return LIVER;
        if (a < (upright ? 0.68F : 0.66F) && s >= 0.15F) return STOMACH;
        return GUT;
    }

    /**
     * Out-of-range cells count as a different organ, so cells on the edge of the map read as organ
     * boundaries.
     */
    private static boolean is(int[] code, int p, int q, int r, int bigP, int bigQ, int bigR, int organ) {
        return p >= 0 && q >= 0 && r >= 0 && p < bigP && q < bigQ && r < bigR
                && code[(p * bigQ + q) * bigR + r] == organ;
    }

    /** Shade 0..3 of a cell within its organ. */
    static int tone(int organ, int p, int q, int r, int bigP, int bigQ, int bigR, int[] code) {
        // Top and bottom mean the neighbour one row along the spine (p-1, p+1) holds a different
        // organ, which includes the map's ends.
        boolean top = !is(code, p - 1, q, r, bigP, bigQ, bigR, organ);
        boolean bottom = !is(code, p + 1, q, r, bigP, bigQ, bigR, organ);
        return switch (organ) {
            case SPINE -> p % 2 == 0 ? 0 : 2;
            case RIB -> q == 0 ? 0 : 1;
            // A lung's lower edge darkens to tone 2, except where a rib lies directly below.
            // Elsewhere lung cells alternate tones 0 and 1 in a checkerboard.
            case LUNG -> bottom && !is(code, p + 1, q, r, bigP, bigQ, bigR, RIB) ? 2
                    : (p + q + r) % 2 == 0 ? 0 : 1;
            // The heart's bottom row is darkest (3) where its positive-side neighbour is not
            // heart, and tone 2 otherwise. Its top row is tone 0.
            case HEART -> bottom ? (!is(code, p, q, r + 1, bigP, bigQ, bigR, HEART) ? 3 : 2)
                    : top ? 0 : 1;
            case LIVER -> bottom ? 3 : top ? 0 : (p + q + r) % 3 == 0 ? 2 : 1;
            case STOMACH -> bottom ? 2 : p % 2 == 0 ? 0 : 1;
            // Odd rows get dark tone-3 flecks on every third diagonal; otherwise a four-step cycle
            // gives tones 0, 1, 2, 1.
            case GUT -> p % 2 == 1 && (r + q + p / 2) % 3 == 0 ? 3
                    : switch ((p + q + r) % 4) { case 0 -> 0; case 2 -> 2; default -> 1; };
            // Every branch yields 0..3, which the two-bit tone field in the packed byte depends
            // on.
            default -> 1;
        };
    }

    /**
     * The creeper inside: a TNT block across the middle of the spine with its
     * band across the centre rows, a fuse on the middle columns of the first
     * depth layer above it, and powder everywhere else.
     */
    static int creeperPart(int p, int q, int r, int bigP, int bigQ, int bigR) {
        float a = (p + 0.5F) / bigP;
        float s = ((r + 0.5F) / bigR) * 2 - 1;
        int top = tntTop(bigP);
        int bottom = tntBottom(bigP);
        // Only cells with |s| <= 0.75 are TNT, so a quarter of the width on each side stays
        // powder.
        if (p >= top && p <= bottom && Math.abs(s) <= 0.75F) {
            // the band takes 6 of every 16 TNT rows, centred
            int rows = bottom - top + 1;
            // Example: bigP=8 gives TNT rows 2..5, so rows=4 and band=round(1.5)=2. start is
            // 2+(4-2)/2=3, so rows 3 and 4 form the band.
            int band = Math.max(1, Math.round(rows * 6 / 16F));
            int start = top + (rows - band) / 2;
            return p >= start && p < start + band ? TNT_BAND : TNT;
        }
        boolean middle = bigR % 2 == 0 ? r == bigR / 2 - 1 || r == bigR / 2 : r == bigR / 2;
        // The TNT block starts near 0.30 of the spine, so the fuse runs over the rows before it on
        // the front depth layer. FUSE is tested after the TNT check, so it never overwrites the
        // block.
        if (q == 0 && middle && a < 0.30F) return FUSE;
        return POWDER;
    }

    // the TNT block's first and last rows, as fractions of the spine
    private static int tntTop(int bigP) {
        // First row whose centre is at or past 0.30 of the spine. Example: bigP=8 gives
        // ceil(1.9)=2.
        return (int) Math.ceil(0.30F * bigP - 0.5F);
    }

    private static int tntBottom(int bigP) {
        // Last row whose centre is at or before 0.75 of the spine, never above the top row, so the
        // block is at least one row. Example: bigP=8 gives floor(5.5)=5.
        return Math.max(tntTop(bigP), (int) Math.floor(0.75F * bigP - 0.5F));
    }

    /** Shade 0..3 of a creeper-inside cell, as {@link #tone} for the organs. */
    static int creeperTone(int organ, int p, int q, int r, int bigP, int bigQ, int bigR, int[] code) {
        // The stripe runs across side and depth only, so every row of the block carries the same
        // vertical stripes.
        int stripe = (r + q) % 4;
        return switch (organ) {
            case TNT -> p == tntTop(bigP) ? (stripe < 2 ? 0 : 2)
                    : p == tntBottom(bigP) ? (stripe == 3 ? 3 : 2)
                    : stripe < 2 ? 1 : stripe == 2 ? 2 : 3;
            // The band's bottom edge is a band cell with band above it but not below; it gets tone
            // 2. A one-row band has no band above, so it never takes this branch.
            case TNT_BAND -> !is(code, p + 1, q, r, bigP, bigQ, bigR, TNT_BAND)
                    && is(code, p - 1, q, r, bigP, bigQ, bigR, TNT_BAND) ? 2 // bottom edge of the band
                    : r % 3 == 1 ? 3
                    : (r + q) % 2 == 0 ? 0 : 1;
            case FUSE -> p % 2 == 0 ? 1 : 3;
            // The weighted sum scatters a speckle over the powder: residues 0, 3 and 5 out of 6
            // pick tones 0, 2 and 3, and the other residues pick tone 1.
            case POWDER -> (p * 7 + q * 3 + r * 5) % 6 == 0 ? 0
                    : (p * 7 + q * 3 + r * 5) % 6 == 3 ? 2
                    : (p * 7 + q * 3 + r * 5) % 6 == 5 ? 3 : 1;
            default -> 1;
        };
    }

    /** Shade of a brain cell: scattered veins over two alternating tones. */
    static int brainTone(int p, int q, int r) {
        // Veins fall where both conditions hold, on every third p+q diagonal and every other q+r
        // diagonal.
        if ((p + q) % 3 == 0 && (q + r) % 2 == 0) return 2;
        return (p + q + r) % 2 == 0 ? 0 : 1;
    }

    // -- colours, four tones per ramp ---------------------------------------

    private static final int[] HEART_FRESH = {0xE03E35, 0xAD1D17, 0x7B1713, 0x470A06};

    private static final int[] LUNG_FRESH = {0xFFADAD, 0xFF8C8C, 0xEF7070, 0x853E3E};

    private static final int[] LIVER_FRESH = {0x96211B, 0x7B1713, 0x622C10, 0x470A06};

    private static final int[] STOMACH_FRESH = {0xEFBCAC, 0xDFA996, 0xC19280, 0x865245};

    private static final int[] GUT_FRESH = {0xEF7070, 0xE2625A, 0xA75353, 0x853E3E};

    private static final int[] BRAIN_FRESH = {0xFFC6C6, 0xFFADAD, 0xEF7070, 0xA75353};

    private static final int[] BONE_TONES = {0xFCFBED, 0xE8E5D2, 0xCBC6A5, 0x7B7E6B};

    private static final int[] HEART_ROTTEN = {0x8B3418, 0x622C10, 0x522C10, 0x28140A};

    private static final int[] LUNG_ROTTEN = {0xC5815A, 0xB44420, 0x834418, 0x622C10};

    private static final int[] LIVER_ROTTEN = {0x622C10, 0x522C10, 0x28140A, 0x28140A};

    private static final int[] STOMACH_ROTTEN = {0xC5956A, 0xC5815A, 0x834418, 0x6A5D18};

    private static final int[] GUT_ROTTEN = {0xC56541, 0xB44420, 0x8B3418, 0x6A5D18};

    private static final int[] BRAIN_ROTTEN = {0xC5956A, 0xC5815A, 0x834418, 0x522C10};

    private static final int[] BONE_ROTTEN = {0xE8E5D2, 0xCBC6A5, 0xA9A386, 0x7B7E6B};
    private static final int[] TNT_TONES = {0xEA4318, 0xDB2F1A, 0xB11527, 0x912D11};
    private static final int[] BAND_TONES = {0xFFFFFF, 0xDDD9D9, 0xBEB2B3, 0x373656};
    private static final int[] POWDER_TONES = {0x8A8A8A, 0x727272, 0x545454, 0x2D2D2D};
    private static final int[] FUSE_TONES = {0x8E8E8E, 0x565656, 0x2D2D2D, 0x11111E};
    static final float TNT_TOP = 0.30F, TNT_BOTTOM = 0.75F, TNT_WIDE = 0.75F;

    // -- colour resolution ---------------------------------------------------

    /**
     * The colour of a packed organ cell; spine and ribs shade the given bone
     * colour when there is one, the static bone ramp otherwise.
     */
    public static int color(int packed, boolean rotten, int bone) {
        // Unpacks the byte written by torso: the organ code is in the high bits and the tone in
        // the low two bits.
        int org = packed >> 2, tone = packed & 3;
        return switch (org) {
            case SPINE, RIB -> boneTone(tone, rotten, bone);
            case LUNG -> (rotten ? LUNG_ROTTEN : LUNG_FRESH)[tone];
            case HEART -> (rotten ? HEART_ROTTEN : HEART_FRESH)[tone];
            case LIVER -> (rotten ? LIVER_ROTTEN : LIVER_FRESH)[tone];
            case STOMACH -> (rotten ? STOMACH_ROTTEN : STOMACH_FRESH)[tone];
            case GUT -> (rotten ? GUT_ROTTEN : GUT_FRESH)[tone];
            case TNT -> TNT_TONES[tone];
            case TNT_BAND -> BAND_TONES[tone];
            case POWDER -> POWDER_TONES[tone];
            case FUSE -> FUSE_TONES[tone];
            // Every other code, including BRAIN and code 0, uses the brain ramp.
            default -> (rotten ? BRAIN_ROTTEN : BRAIN_FRESH)[tone];
        };
    }

    /** A head's brain colour at a cell. */
    public static int brain(int p, int q, int r, boolean rotten) {
        return (rotten ? BRAIN_ROTTEN : BRAIN_FRESH)[brainTone(p, q, r)];
    }

    /** The inside of a severed head: powder for a creeper, brain otherwise. */
    public static int headInside(int p, int q, int r, int kind) {
        // Creeper heads reuse the powder ramp with their own pattern: tone 3 on the speckle
        // residue, else tones 1 and 2 alternating. Any kind other than CREEPER or ROTTEN gets a
        // fresh brain.
        return kind == CREEPER ? POWDER_TONES[(p * 7 + q * 3 + r * 5) % 6 == 5 ? 3 : (p + q + r) % 2 == 0 ? 1 : 2]
                : brain(p, q, r, kind == ROTTEN);
    }

    private static int boneTone(int tone, boolean rotten, int bone) {
        // A negative bone value, or exactly 0xE6DECB, falls back to the fixed ramps. Any other
        // bone colour is shaded with the factors below, dimmed by a further 0.85 when rotten.
        if (bone < 0 || bone == 0xE6DECB) return (rotten ? BONE_ROTTEN : BONE_TONES)[tone];
        float[] shades = {1f, 0.88f, 0.75f, 0.55f};
        return VoxelCarver.shade(bone, shades[tone] * (rotten ? 0.85f : 1f));
    }

    /**
     * Stamps the organ map onto the carver's main grid, in the frame its axes
     * take under the part's rest transform.
     */
    public static void torso(VoxelCarver carver, Matrix4f partRest, boolean yUp, int kind) {
        // NONE stamps nothing, so the grid's existing organ map and kind stay as they were.
        VoxelCarver.Grid grid = mainGrid(carver);
        if (grid == null || kind == NONE) return;
        float[][] dirs = new float[3][];
        // The grid's physical extent per axis is what decides the spine in frame, so a grid with
        // many small cells along an axis is not mistaken for a long one.
        float[] lengths = {grid.nx * grid.cell.x, grid.ny * grid.cell.y, grid.nz * grid.cell.z};
        Vector3f v = new Vector3f();
        for (int k = 0; k < 3; k++) {
            // grid axis k through the cube and the part's rest; x and y flip
            // when y points up
            v.set(k == 0 ? 1 : 0, k == 1 ? 1 : 0, k == 2 ? 1 : 0);
            // The order matters: the axis goes first from cube space into part space, then through
            // the part's rest transform.
            grid.cube.cubeToPart().transformDirection(v);
            partRest.transformDirection(v);
            // a degenerate transform gives no frame
            if (v.lengthSquared() < 1e-12F) return;
            v.normalize();
            float flip = yUp ? -1f : 1f;
            // Only x and y flip; z keeps its sign. The flips change which way the frame's axes
            // run, which frame then reads as spineFlip, depthFlip and sideFlip.
            dirs[k] = new float[] {v.x * flip, v.y * flip, v.z};
        }
        byte[] map = torso(new int[] {grid.nx, grid.ny, grid.nz}, frame(dirs, lengths), kind == CREEPER);
        // A grid too small for a map is left untouched, including its kind and core.
        if (map == null) return;
        // The map, kind and core are updated together. Setting a map clears core, so readers see
        // either the organ map or a core, never both from this call.
        grid.organs = map;
        grid.organKind = (byte) kind;
        grid.core = null;
    }

    /** Marks the kind of inside on a head's main grid. */
    public static void head(VoxelCarver carver, int kind) {
        VoxelCarver.Grid grid = mainGrid(carver);
        if (grid == null || kind == NONE) return;
        // Heads get only a kind and no organ map. Their insides come from headInside by
        // coordinate.
        grid.organKind = (byte) (kind == CREEPER ? CREEPER : kind);
    }

    /** The grid organs are stamped on, null when there is none. */
    @Nullable
    public static VoxelCarver.Grid main(VoxelCarver carver) {
        return mainGrid(carver);
    }

    public static int kind(VoxelCarver.Grid g) {
        return g.organKind;
    }

    public static boolean mapped(VoxelCarver.Grid g) {
        return g.organs != null;
    }

    private static final int[][] SIX = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    /**
     * The opening a wound left: floods the emptied cells from the removed
     * ones, then takes the largest connected patch of them on the grid's
     * surface.
     *
     * @return {area, span} of that patch, or {0, 0} if none reaches the surface
     */
    public static float[] mouth(VoxelCarver.Grid g, List<VoxelCarver.Removed> removed) {
        // The grid is indexed (i * ny + j) * nz + k, the same layout torso writes.
        int NY = g.ny, NZ = g.nz, n = g.nx * NY * NZ;
        boolean[] hole = new boolean[n];
        // One queue of size n serves both floods: each cell is queued at most once per flood,
        // because hole or open is marked before it is queued.
        int[] queue = new int[n];
        int head = 0, tail = 0;
        for (VoxelCarver.Removed r : removed) {
            int idx = (r.i() * NY + r.j()) * NZ + r.k();
            // Only removed cells on this grid that are now empty seed the flood, and duplicates
            // are skipped.
            if (r.grid() == g && !g.isSolid(r.i(), r.j(), r.k()) && !hole[idx]) {
                hole[idx] = true;
                queue[tail++] = idx;
            }
        }
        int surface = 0;
        boolean[] open = new boolean[n];
        while (head < tail) {
            int idx = queue[head++];
            int i = idx / (NY * NZ), j = (idx / NZ) % NY, k = idx % NZ;
            // Cells of the flooded hollow with depth 0 count as the surface opening.
            if (g.depth(i, j, k) == 0) {
                open[idx] = true;
                surface++;
            }
            for (int[] d : SIX) {
                int a = i + d[0], b = j + d[1], c = k + d[2];
                int ni = (a * NY + b) * NZ + c;
                // The hollow spreads through the six face neighbours into every connected empty
                // cell, so a wound joins cells that were already empty.
                if (g.in(a, b, c) && !hole[ni] && !g.isSolid(a, b, c)) {
                    hole[ni] = true;
                    queue[tail++] = ni;
                }
            }
        }
        if (surface == 0) return new float[] {0, 0}; // no opening reaches the surface
        // connected patches of open surface cells; the largest by area wins
        float bestArea = 0, bestSpan = 0;
        Vector3f c0 = new Vector3f(), c1 = new Vector3f();
        float cell = Math.max(g.cell.x, Math.max(g.cell.y, g.cell.z));
        for (int seed = 0; seed < n; seed++) {
            if (!open[seed]) continue;
            open[seed] = false;
            head = 0;
            tail = 0;
            queue[tail++] = seed;
            float area = 0;
            while (head < tail) {
                int idx = queue[head++];
                int i = idx / (NY * NZ), j = (idx / NZ) % NY, k = idx % NZ;
                // Each open cell adds the area of one face, chosen by which pair of grid faces it
                // lies on (x ends, then y ends, else the z face). A cell on an edge adds only one
                // face's area.
                area += i == 0 || i == g.nx - 1 ? g.cell.y * g.cell.z
                        : j == 0 || j == NY - 1 ? g.cell.x * g.cell.z : g.cell.x * g.cell.y;
                // Patches join over all 26 neighbours, so cells touching only at an edge or corner
                // still count as one opening.
                for (int a = i - 1; a <= i + 1; a++) for (int b = j - 1; b <= j + 1; b++)
                    for (int c = k - 1; c <= k + 1; c++) {
                        if (g.in(a, b, c) && open[(a * NY + b) * NZ + c]) {
                            open[(a * NY + b) * NZ + c] = false;
                            queue[tail++] = (a * NY + b) * NZ + c;
                        }
                    }
            }
            // A patch no larger than the best one so far skips the costly span measure; ties keep
            // the earlier patch.
            if (area <= bestArea) continue;
            float span = 0;
            // The pairwise distance grows with the square of the patch size, so it is only used up
            // to 256 cells.
            if (tail <= 256) { // small patches: largest distance; larger ones: bounding-box diagonal
                for (int x = 0; x < tail; x++) {
                    centre(g, queue[x], c0);
                    for (int y = x + 1; y < tail; y++)
                        span = Math.max(span, c0.distance(centre(g, queue[y], c1)));
                }
            } else {
                Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
                for (int x = 0; x < tail; x++) {
                    centre(g, queue[x], c0);
                    lo.min(c0);
                    hi.max(c0);
                }
                span = lo.distance(hi);
            }
            bestArea = area;
            // the span runs between cell centres, so add one cell
            bestSpan = span + cell;
        }
        return new float[] {bestArea, bestSpan};
    }

    private static Vector3f centre(VoxelCarver.Grid g, int idx, Vector3f dest) {
        // Decodes a flat index back to (i, j, k) with the same layout as mouth and hands the cell
        // to the grid's centerInPart.
        return g.centerInPart(idx / (g.ny * g.nz), (idx / g.nz) % g.ny, idx % g.nz, dest);
    }

    /** The organ code of a removed cell. */
    public static int codeAt(VoxelCarver.Removed r) {
        VoxelCarver.Grid g = r.grid();
        // Builds the cell's flat index from its (i, j, k) and drops the two tone bits to leave the
        // organ code.
        return VoxelCarver.organAt(g, (r.i() * g.ny + r.j()) * g.nz + r.k()) >> 2;
    }

    /** The largest grid that isn't cloth. */
    @Nullable
    private static VoxelCarver.Grid mainGrid(VoxelCarver carver) {
        VoxelCarver.Grid main = null;
        for (VoxelCarver.Grid g : carver.grids) {
            if (g.cloth) continue;
            // Strictly larger volume is needed to replace the current grid, so ties keep the
            // first. With no grids, or only cloth grids, the result is null.
            if (main == null || g.volume() > main.volume()) main = g;
        }
        return main;
    }
}
