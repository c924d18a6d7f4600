/*
 * Stores each organ's voxel shape as a grid of characters and turns it into colors, sizes and
 * render quads. shape picks the grid for an Organ; size and voxels read its dimensions and
 * solid-cell count, and weight, fits and huge build on those. color resolves a character first to
 * the organ's four tones a-d, then to the shared palette, choosing the fresh or rotten set. mesh
 * walks every solid cell through at and color, and emits a quad via face for each side that
 * borders an empty cell. Cord and cordOf give the tether each organ hangs by.
 */
package dev.tomer.visceral.client.gore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Vector3f;

/**
 * Hand-built voxel shapes for every organ a corpse can spill.
 *
 * Each shape is written as ASCII layers, top layer first: {@code .} is
 * empty, {@code a}-{@code d} are the organ's own tones, and every other
 * char comes from the shared palette.
 */
public final class OrganModels {
    private OrganModels() {}

    /**
     * Each constant must be covered by the switch expressions in shape and cordOf, and must have
     * entries in FRESH and ROTTEN, or color throws a NullPointerException on any a-d character.
     */
    public enum Organ { HEART, LUNGS, LIVER, STOMACH, GUTS, BRAIN, EYE, TNT, POWDER }

    // Tones a-d per organ, fresh and rotten.
    private static final Map<Organ, int[]> FRESH = new EnumMap<>(Organ.class);
    /**
     * Both maps hold four colors per organ, indexed by the character's position in "abcd"; color
     * assumes every Organ has an entry in each.
     */
    private static final Map<Organ, int[]> ROTTEN = new EnumMap<>(Organ.class);
    // Shared palette chars, indexed into SHARED_FRESH / SHARED_ROTTEN.
    private static final String SHARED = "fFvVwWsgGeEiptujnNmkKo";
    /**
     * Parallel to SHARED: index i in either array is the color of SHARED.charAt(i), so all three
     * must keep the same length (22) and order.
     */
    private static final int[] SHARED_FRESH, SHARED_ROTTEN;

    static {
        FRESH.put(Organ.HEART, new int[]{14695989, 11345175, 8066835, 4655622});
        FRESH.put(Organ.LUNGS, new int[]{16756141, 16747660, 15691888, 8732222});
        FRESH.put(Organ.LIVER, new int[]{9838875, 8066835, 6433808, 4655622});
        FRESH.put(Organ.STOMACH, new int[]{15711404, 14657942, 12685952, 8802885});
        FRESH.put(Organ.GUTS, new int[]{15691888, 14836314, 10965843, 8732222});
        FRESH.put(Organ.BRAIN, new int[]{16762566, 16756141, 15691888, 10965843});
        FRESH.put(Organ.EYE, new int[]{14731724, 14724788, 12869483, 8732222});
        ROTTEN.put(Organ.HEART, new int[]{9122840, 6433808, 5385232, 2626570});
        ROTTEN.put(Organ.LUNGS, new int[]{12943706, 11813920, 8602648, 6433808});
        ROTTEN.put(Organ.LIVER, new int[]{6433808, 5385232, 2626570, 2626570});
        ROTTEN.put(Organ.STOMACH, new int[]{12948842, 12943706, 8602648, 6970648});
        ROTTEN.put(Organ.GUTS, new int[]{12936513, 11813920, 9122840, 6970648});
        ROTTEN.put(Organ.BRAIN, new int[]{12948842, 12943706, 8602648, 5385232});
        ROTTEN.put(Organ.EYE, new int[]{12948842, 12943706, 8602648, 5385232});
        FRESH.put(Organ.TNT, new int[]{15352600, 14364442, 11605287, 9514257});
        FRESH.put(Organ.POWDER, new int[]{9079434, 7500402, 5526612, 4079166});
        // TNT and POWDER put the very same arrays into ROTTEN, so their tones never change with
        // rot, and editing one array edits both.
        ROTTEN.put(Organ.TNT, FRESH.get(Organ.TNT));
        ROTTEN.put(Organ.POWDER, FRESH.get(Organ.POWDER));
        SHARED_FRESH = new int[]{
            16771036, 14592643, 6620715, 3737120, 15911357, 14657942, 11350830, 7449699,
            4684354, 14731724, 14724788, 9989454, 2752528, 16777215, 14539225, 12497587,
            3618390, 1776188, 9342606, 5658198, 1118494, 2960685
        };
        // From index 13 on this matches SHARED_FRESH, so the characters t, u, j, n, N, m, k, K and
        // o keep one color whether fresh or rotten.
        SHARED_ROTTEN = new int[]{
            12948842, 8602648, 2626570, 2626570, 12943706, 9122840, 9122840, 6970648, 5385232,
            12948842, 12943706, 7294235, 5385232, 16777215, 14539225, 12497587,
            3618390, 1776188, 9342606, 5658198, 1118494, 2960685
        };
    }

    // Heart, tapering to a stub at the bottom.
    private static final String[][] HEART = {{
    // y=5 (top)
        "....",
        ".w.v",
        ".w..",
    }, {
    // y=4
        ".ff.",
        "fwaa",
        ".aa.",
    }, {
    // y=3
        "abva",
        "abba",
        "abba",
    }, {
    // y=2
        "avbc",
        "bbbc",
        "bbcc",
    }, {
    // y=1
        ".vc.",
        "bccd",
        ".cc.",
    }, {
    // y=0 - one stub
        "....",
        ".cd.",
        "....",
    },};

    // Lungs: two lobes split down the middle, the windpipe rising from
    // the top.
    private static final String[][] LUNGS = {{
    // y=6
        ".......",
        "...w...",
        ".......",
    }, {
    // y=5
        ".......",
        "...W...",
        ".......",
    }, {
    // y=4
        ".aa.aa.",
        "aawWwaa",
        ".aa.aa.",
    }, {
    // y=3
        "aba.aba",
        "abb.bba",
        "abb.bba",
    }, {
    // y=2
        "bab.bab",
        "bab.bab",
        "bbc.cbb",
    }, {
    // y=1
        "abb.bba",
        "bbc.cbb",
        "bcc.ccb",
    }, {
    // y=0 - lobe bottoms
        ".cc..c.",
        "ccd.dcc",
        ".cc.cc.",
    },};

    // Liver: one wide slab, darker toward the bottom, with the shared
    // 's' and 'g'/'G' marks.
    private static final String[][] LIVER = {{
    // y=2
        "asab..",
        "saaba.",
        "aabsa.",
        ".abb..",
    }, {
    // y=1
        "abbbbb",
        "bbbbcb",
        "bbcbcc",
        "bbcc..",
    }, {
    // y=0
        "cgc...",
        "cGcc..",
        "ccdd..",
        ".dd...",
    },};

    // Stomach: a curved pocket with a stub at the top and another at the
    // side.
    private static final String[][] STOMACH = {{
    // y=4 - with the top stub
        ".w....",
        ".w....",
        "......",
    }, {
    // y=3
        "aab...",
        "aaab..",
        ".aa...",
    }, {
    // y=2
        "abba..",
        "abbbb.",
        "abbb..",
    }, {
    // y=1
        "babbaw",
        "bbbbbW",
        ".bbcb.",
    }, {
    // y=0
        ".bccc.",
        ".cccd.",
        "..cd..",
    },};

    // Guts: looping coils of bowel.
    private static final String[][] GUTS = {{
    // y=2
        "babab",
        "....a",
        "babab",
        "a....",
    }, {
    // y=1
        "a...b",
        "b.a.a",
        "a...b",
        "babab",
    }, {
    // y=0
        ".cdc.",
        "d...c",
        "c...d",
        ".dcd.",
    },};

    // Brain: two hemispheres split by a midline gap at the crown.
    private static final String[][] BRAIN = {{
    // y=3 - crown
        ".ab.ba.",
        "acb.bca",
        "abc.cba",
        "cab.bac",
        "abc.cba",
        ".ba.ab.",
    }, {
    // y=2
        "acbdbca",
        "bbbbbbb",
        "cbbbbbc",
        "abbbbba",
        "cbbbbbc",
        "bcadacb",
    }, {
    // y=1
        "bacdcab",
        "abbbbba",
        "cbbbbbc",
        "bbbbbbb",
        "dcdcdcd",
        ".cdcdc.",
    }, {
    // y=0
        ".bbdbb.",
        ".bb.bb.",
        ".bbbbb.",
        "..cwc..",
        ".dcdcd.",
        ".......",
    },};

    // Eye: a white shell around the iris ('i') and pupil ('p').
    private static final String[][] EYE = {{
    // y=2
        ".i.",
        "eEe",
        ".e.",
    }, {
    // y=1
        "ipi",
        "eEe",
        "eEE",
    }, {
    // y=0
        ".i.",
        "eEe",
        ".E.",
    },};

    // TNT block.
    private static final String[][] TNT = {{
        ".....",
        ".....",
        "..K..",
        ".....",
        ".....",
    }, {
        "abbab",
        "bmkmb",
        "bkKkb",
        "bmkmb",
        "babba",
    }, {
        "bbcdb",
        "bcdbb",
        "cdbbc",
        "dbbcd",
        "bbcdb",
    }, {
        "tnNnt",
        "Nuutn",
        "tuuut",
        "nutuN",
        "tnNnt",
    }, {
        "jjjjj",
        "juuuj",
        "juuuj",
        "juuuj",
        "jjjjj",
    }, {
        "cccdc",
        "ccdcc",
        "cdccc",
        "dcccd",
        "cccdc",
    },};

    // Powder: a small heap of grit.
    private static final String[][] POWDER = {{
        "....",
        ".KK.",
        ".KK.",
        "....",
    }, {
        ".ab.",
        "abca",
        "acba",
        ".ba.",
    }, {
        "abob",
        "bcdc",
        "cbdb",
        "bobc",
    }, {
        "bcbc",
        "codb",
        "bdco",
        "cbdc",
    }, {
        ".cd.",
        "cddc",
        "dcdd",
        ".dd.",
    },};

    static final double SQUEEZE = 0.6;

    /**
     * The switch is exhaustive over Organ, so a new constant without a grid fails to compile. It
     * returns the shared static grid itself, so callers must not modify it.
     */
    static String[][] shape(Organ o) {
        return switch (o) {
            case HEART -> HEART;
            case LUNGS -> LUNGS;
            case LIVER -> LIVER;
            case STOMACH -> STOMACH;
            case GUTS -> GUTS;
            case BRAIN -> BRAIN;
            case EYE -> EYE;
            case TNT -> TNT;
            case POWDER -> POWDER;
        };
    }

    /**
     * True only for TNT and POWDER, the two organs whose rotten tones are their fresh ones and
     * whose cord is FUSE.
     */
    public static boolean creepers(Organ o) {
        return o == Organ.TNT || o == Organ.POWDER;
    }

    /** True when a region of {@code area} and {@code span} is big enough to
     *  hold the organ at voxel size {@code px}, measured against its two
     *  smallest dimensions. */
    public static boolean fits(double area, double span, Organ o, double px) {
        // Sort a copy of the dimensions so that d[0] and d[1] are the two smallest, in voxels.
        int[] n = size(o);
        int[] d = {n[0], n[1], n[2]};
        Arrays.sort(d);
        double lo = d[0] * px, mid = d[1] * px;
        // Three tests: area covers 60% of the smallest face, span reaches 90% of the middle
        // dimension, and the mean width area/span is at least 30% of the smallest one; the 1e-9
        // floor avoids dividing by zero. For HEART (sorted 3, 4, 6) at px = 0.1 this needs area >=
        // 0.072, span >= 0.36 and area/span >= 0.09.
        return area >= lo * mid * 0.6 && span >= mid * 0.9 && area / Math.max(span, 1e-9) >= lo * 0.3;
    }

    /** True when {@code area} is at least four times the organ's smallest
     *  face at voxel size {@code px}. */
    public static boolean huge(double area, Organ o, double px) {
        int[] n = size(o);
        int[] d = {n[0], n[1], n[2]};
        Arrays.sort(d);
        // For HEART at px = 0.1 the smallest face is 3 x 4 voxels, 0.12 in area, so area must
        // reach 0.48.
        return area >= d[0] * d[1] * px * px * 4.0;
    }

    public static int[] size(Organ o) {
        String[][] s = shape(o);
        // Width is the length of the first row and depth is the row count of the first layer;
        // every row and layer is assumed to match them. Returns {width, height, depth}, for HEART
        // {4, 6, 3}.
        int h = s.length, w = s[0][0].length();
        return new int[]{w, h, s[0].length};
    }

    /** Color for shape char {@code c}: the organ's tone first, then the
     *  shared palette, then -1 for {@code .} and unknown chars. */
    public static int color(Organ o, char c, boolean rotten) {
        // 'a' to 'd' map to indices 0 to 3 of the organ's tone array.
        int tone = "abcd".indexOf(c);
        if (tone >= 0) return (rotten ? ROTTEN : FRESH).get(o)[tone];
        // Characters outside "abcd", '.' included, fall through to the palette; '.' is not in
        // SHARED, so it yields -1.
        int shared = SHARED.indexOf(c);
        return shared < 0 ? -1 : (rotten ? SHARED_ROTTEN : SHARED_FRESH)[shared];
    }

    public static int voxels(Organ o) {
        int n = 0;
        // Counts every non-'.' character across all layers and rows; for EYE that is 5 + 9 + 5 =
        // 19.
        for (String[] layer : shape(o)) for (String row : layer) for (int x = 0; x < row.length(); x++) if (row.charAt(x) != '.') n++;
        return n;
    }

    private static char at(String[][] s, int x, int y, int z) {
        // Anything outside the grid reads as empty, so cells on the border always get their
        // outward faces in mesh.
        if (y < 0 || y >= s.length || z < 0 || z >= s[0].length || x < 0 || x >= s[0][0].length()) return '.';
        // Layers are written top first, so y = 0, the bottom, is the last layer; z picks the row
        // and x the column.
        return s[s.length - 1 - y][z].charAt(x);
    }

    /** The shape as one-voxel quads, centered on X/Z with its top at
     *  y = 0; only faces next to empty cells are emitted. */
    public static List<VoxelCarver.Quad> mesh(Organ o, boolean rotten) {
        String[][] s = shape(o);
        int[] n = size(o);
        // Subtracting half the width and depth centers the shape on X/Z; subtracting the full
        // height puts the bottom at -height and the top faces at y = 0.
        float cx = n[0] / 2f, cz = n[2] / 2f, top = n[1];
        List<VoxelCarver.Quad> out = new ArrayList<>();
        // Cells are visited in y, z, x order, so the quad list runs from the bottom layer up.
        for (int y = 0; y < n[1]; y++) for (int z = 0; z < n[2]; z++) for (int x = 0; x < n[0]; x++) {
            char c = at(s, x, y, z);
            if (c == '.') continue;
            int rgb = color(o, c, rotten);
            // A side is emitted only when the neighbour in that direction is empty or outside the
            // grid, so a face shared by two solid cells is never drawn.
            for (int[] d : DIRS) if (at(s, x + d[0], y + d[1], z + d[2]) == '.')
                out.add(face(x - cx, y - top, z - cz, d, rgb));
        }
        return out;
    }

    /**
     * The six axis-aligned neighbour offsets, -x, +x, -y, +y, -z, +z; face reads the axis and sign
     * from the one non-zero entry.
     */
    private static final int[][] DIRS = {{-1,0,0},{1,0,0},{0,-1,0},{0,1,0},{0,0,-1},{0,0,1}};

    private static VoxelCarver.Quad face(float x, float y, float z, int[] d, int rgb) {
        // The single non-zero component of d picks the axis the face is perpendicular to.
        int axis = d[0] != 0 ? 0 : d[1] != 0 ? 1 : 2;
        int sign = d[axis];
        // a1 and a2 are the other two axes in cyclic order, e.g. axis 1 (y) gives a1 = z and a2 =
        // x; the four corners sweep the unit square over them.
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        float[] base = {x, y, z};
        Vector3f[] c = new Vector3f[4];
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            float[] p = base.clone();
            // A positive-facing side lies on the far side of the cell at coordinate + 1; a
            // negative-facing side stays on the cell's own coordinate.
            p[axis] += sign > 0 ? 1 : 0;
            p[a1] += uv[i][0];
            p[a2] += uv[i][1];
            c[i] = new Vector3f(p[0], p[1], p[2]);
        }
        // The normal is the direction vector d itself, and all four corners share the same color
        // rgb.
        return new VoxelCarver.Quad(c, new float[4], new float[4], new Vector3f(d[0], d[1], d[2]), false, rgb);
    }

    // ---- the tether ---------------------------------------------------

    /** A cord an organ hangs by: its thickness, joint count, slack length,
     *  tear stretch, and three fresh and three rotten tones. */
    public enum Cord {
        /**
         * tone reads indices 0 to 2, so each ramp here carries exactly three fresh and three
         * rotten colors.
         */
        GUT(2.0f, 4, 1.8f, 1.6f,
            new int[]{15691888, 14836314, 10965843}, new int[]{12936513, 11813920, 9122840}),
        VESSEL(1.5f, 3, 1.4f, 1.5f,
            new int[]{15911357, 14657942, 6620715}, new int[]{12943706, 9122840, 2626570}),
        WINDPIPE(1.5f, 3, 1.4f, 1.5f,
            new int[]{16771036, 14592643, 12685952}, new int[]{12948842, 8602648, 6970648}),
        LIGAMENT(1.0f, 3, 1.2f, 1.5f,
            new int[]{15911357, 15691888, 10965843}, new int[]{12943706, 11813920, 9122840}),
        // Stomach gullet.
        GULLET(1.5f, 3, 1.5f, 1.55f,
            new int[]{15711404, 14657942, 12685952}, new int[]{12948842, 12943706, 8602648}),
        // Eye nerve.
        NERVE(1.0f, 2, 1.2f, 1.45f,
            new int[]{16762566, 15691888, 12869483}, new int[]{12948842, 12943706, 8602648}),
        SINEW(1.5f, 2, 1.5f, 1.45f,
            new int[]{13708838, 11350830, 9838875}, new int[]{11813920, 9122840, 6433808}),
        // Bomb fuse: looks the same fresh or rotten.
        FUSE(1.0f, 3, 1.4f, 1.5f,
            new int[]{9342606, 5658198, 1118494}, new int[]{9342606, 5658198, 1118494});

        public final float thick;
        public final int segments;
        public final float length;
        public final float tear;    // stretch before it parts

        /**
         * Three-entry color ramps; tone(t) reads index t, so a t outside 0 to 2 throws.
         */
        private final int[] fresh, rotten;

        Cord(float thick, int segments, float length, float tear, int[] fresh, int[] rotten) {
            this.thick = thick;
            this.segments = segments;
            this.length = length;
            this.tear = tear;
            this.fresh = fresh;
            this.rotten = rotten;
        }

        /** Tone {@code t} (0-2) of the fresh or rotten ramp. */
        public int tone(int t, boolean rot) {
            return (rot ? rotten : fresh)[t];
        }
    }

    /** The cord this organ hangs by, or null if it has none. */
    @Nullable
    public static Cord cordOf(Organ o) {
        // Exhaustive over Organ, so a new constant needs a cord here or an explicit null.
        return switch (o) {
            case HEART -> Cord.VESSEL;
            case LUNGS -> Cord.WINDPIPE;
            case LIVER -> Cord.LIGAMENT;
            case STOMACH -> Cord.GULLET;
            case GUTS -> Cord.GUT;
            // BRAIN is the only organ without a cord, so callers must handle a null result.
            case BRAIN -> null;
            case EYE -> Cord.NERVE;
            // Both bomb organs share FUSE, whose fresh and rotten ramps are identical.
            case TNT, POWDER -> Cord.FUSE;
        };
    }

    /** Weight scales with voxel count, clamped between 1 and 3. */
    public static double weight(Organ o) {
        // Voxel count over 12, clamped to [1, 3]: EYE's 19 voxels give about 1.58, while 12 or
        // fewer give 1 and 36 or more give 3.
        return Math.max(1.0, Math.min(3.0, voxels(o) / 12.0));
    }

    /**
     * Maps an integer code to an organ; 9 and 10 both give TNT, EYE has no code, and any other
     * value, 0 to 2 included, returns null.
     */
    @Nullable
    public static Organ fromCode(int code) {
        return switch (code) {
            case 3 -> Organ.LUNGS;
            case 4 -> Organ.HEART;
            case 5 -> Organ.LIVER;
            case 6 -> Organ.STOMACH;
            case 7 -> Organ.GUTS;
            case 8 -> Organ.BRAIN;
            case 9, 10 -> Organ.TNT;
            case 11 -> Organ.POWDER;
            default -> null;
        };
    }
}
