/*
 * Stores how deep each of the 16×16 cells on each of the six cube faces has been cut, one byte per
 * cell, and derives from that which of the 16×16×16 voxels are still solid. carve and crater only
 * ever deepen cells. solid turns the six depth maps into voxels by letting each face's depth
 * remove that many layers inward from that face, with a fixed hollow centre that is never solid.
 * shellLeft and throughShare summarize the result, union merges two masks, and toBytes and
 * fromBytes carry the raw array for saving.
 */
package dev.tomer.visceral.block;

/**
 * The carving depth field: 6 faces of 16×16 cells, each with a depth level
 * 0–3.
 */
public final class CarvingMask {

    public static final int SIZE = 16;
    /** Levels 1–2 are grooves, level 3 is a hole. */
    public static final int WALL = 3;

    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int NORTH = 2;
    public static final int SOUTH = 3;
    public static final int WEST = 4;
    public static final int EAST = 5;

    /**
     * Laid out face by face, then row v, then column u: face 2, v 1, u 3 sits at (2·16+1)·16+3 =
     * 531.
     */
    private final byte[] depth = new byte[6 * SIZE * SIZE];

    /** Number of shell cells of an uncarved pumpkin: 16³ minus the hollow 10³ center. */
    public static final int SHELL = 3096;

    /** Carve depth for the face UV cell; 0 (untouched) anywhere out of range. */
    public int depth(int face, int u, int v) {
        // Returning 0 outside the grid means callers can ask about any u and v without checking
        // bounds first.
        if (u < 0 || v < 0 || u >= SIZE || v >= SIZE) {
            return 0;
        }
        return depth[((face * SIZE + v) * SIZE) + u];
    }

    /** True while no cut of any kind has touched the shell. */
    public boolean isEmpty() {
        for (byte d : depth) {
            if (d != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cut a 2×2 cell patch around the hit point. Each cell gains one level
     * (clamped at {@link #WALL}).
     *
     * @return whether anything changed (false → already open there)
     */
    public boolean carve(int face, double hu, double hv) {
        // Rounding hu − 1 picks the top-left cell of a 2×2 patch centred on the hit: hu = 5.3
        // gives u0 = 4, so cells 4 and 5 are cut. The clamp to 0–14 keeps the patch whole at the
        // edges, so hu = 15.9 cuts cells 14 and 15.
        int u0 = clamp((int) Math.round(hu - 1.0), 0, SIZE - 2);
        int v0 = clamp((int) Math.round(hv - 1.0), 0, SIZE - 2);
        boolean changed = false;
        for (int v = v0; v < v0 + 2; v++) {
            for (int u = u0; u < u0 + 2; u++) {
                int i = ((face * SIZE + v) * SIZE) + u;
                if (depth[i] < WALL) {
                    depth[i]++;
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * A scoop of {@code deep} levels around the hit point, its rim roughened
     * by a seeded hash, so the same seed gives the same crater.
     *
     * @return how many levels were taken in total (0 → nothing got deeper)
     */
    public int crater(int face, double hu, double hv, double radius, int deep, long seed) {
        int want = clamp(deep, 1, WALL);
        int taken = 0;
        // The scan box reaches one cell beyond the radius because the jittered rim can stretch up
        // to 0.4 past it; the box is clipped to the grid.
        int v0 = Math.max(0, (int) Math.floor(hv - radius - 1));
        int v1 = Math.min(SIZE - 1, (int) Math.ceil(hv + radius + 1));
        int u0 = Math.max(0, (int) Math.floor(hu - radius - 1));
        int u1 = Math.min(SIZE - 1, (int) Math.ceil(hu + radius + 1));
        for (int v = v0; v <= v1; v++) {
            for (int u = u0; u <= u1; u++) {
                double d = Math.hypot(u + 0.5 - hu, v + 0.5 - hv);
                // The hash picks a rim offset between −0.4 and +0.4 for each cell, so the outline
                // is ragged, but the same seed, face and cell always give the same offset.
                double rim = radius + (((mix(seed, face, u, v) & 0xFF) / 255.0) - 0.5) * 0.8;
                if (d > rim) {
                    continue;
                }
                // The middle opens to the full scoop, the rim one level less.
                int to = d < rim * 0.7 ? want : Math.max(1, want - 1);
                int i = ((face * SIZE + v) * SIZE) + u;
                // Cells already at or below the target depth are left alone, so a crater never
                // fills anything back in. taken counts only the levels added; for example, a cell
                // at 1 raised to 3 adds 2.
                if (to > depth[i]) {
                    taken += to - depth[i];
                    depth[i] = (byte) to;
                }
            }
        }
        return taken;
    }

    /** A new mask holding the deeper level of {@code a} and {@code b} in every cell. */
    public static CarvingMask union(CarvingMask a, CarvingMask b) {
        CarvingMask m = new CarvingMask();
        for (int i = 0; i < m.depth.length; i++) {
            m.depth[i] = (byte) Math.max(a.depth[i], b.depth[i]);
        }
        return m;
    }

    /** Share of the shell still solid: 1 = whole. */
    public double shellLeft() {
        int left = 0;
        // Counts every voxel. An untouched mask counts exactly SHELL cells, giving 1.0, and each
        // voxel carved away lowers the result by 1/3096.
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                for (int z = 0; z < SIZE; z++) {
                    if (solid(x, y, z)) {
                        left++;
                    }
                }
            }
        }
        return (double) left / SHELL;
    }

    /** Fraction of the face's cells carved through to a hole. */
    public double throughShare(int face) {
        int holes = 0;
        for (int i = face * SIZE * SIZE; i < (face + 1) * SIZE * SIZE; i++) {
            if (depth[i] >= WALL) {
                holes++;
            }
        }
        // 256 is the cell count of one face, 16 × 16.
        return holes / 256.0;
    }

    private static int mix(long seed, int face, int u, int v) {
        // Combines the seed and cell coordinates with large odd multipliers, then xor-shifts and
        // multiplies to spread the bits. The sign bit is cleared so the result is never negative.
        long h = seed * 0x9E3779B97F4A7C15L + face * 73856093L + u * 19349663L + v * 83492791L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (int) h & 0x7FFFFFFF;
    }

    /** Local cube point (0–16) → the face's own UV (0–16). */
    public static double[] faceUv(int faceIndex, double x, double y, double z) {
        // Each face reads the point as seen from outside that face; for NORTH, x = 4 and y = 10
        // give u = 12 and v = 6.
        return switch (faceIndex) {
            case DOWN -> new double[] {x, SIZE - z};
            case UP -> new double[] {x, z};
            case NORTH -> new double[] {SIZE - x, SIZE - y};
            case SOUTH -> new double[] {x, SIZE - y};
            case WEST -> new double[] {z, SIZE - y};
            default -> new double[] {SIZE - z, SIZE - y};
        };
    }

    /** Whether the shell (not the hollow center) still holds solid mass there. */
    public boolean solid(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= SIZE || y >= SIZE || z >= SIZE) {
            return false;
        }
        if (hollow(x, y, z)) {
            return false; // permanently open center
        }
        // Cells are indexed 0–15, so the far side of a coordinate is 15 − c, where faceUv uses the
        // continuous 16 − c. A face's depth d removes the d layers nearest to it: with a DOWN
        // depth of 2 at that cell, y = 0 and 1 are gone and y = 2 stays. Because the hollow starts
        // three layers in, depth WALL = 3 opens straight through to the centre.
        int m = SIZE - 1;
        // A cell is mass while no face has been carved down to it.
        return y >= depth(DOWN, x, m - z)
                && m - y >= depth(UP, x, z)
                && z >= depth(NORTH, m - x, m - y)
                && m - z >= depth(SOUTH, x, m - y)
                && x >= depth(WEST, z, m - y)
                && m - x >= depth(EAST, m - z, m - y);
    }

    /** The permanently open center box. */
    public static boolean hollow(int x, int y, int z) {
        // Covers 3–12 on every axis, a 10³ box, leaving a shell three cells thick.
        return x >= 3 && y >= 3 && z >= 3 && x < SIZE - 3 && y < SIZE - 3 && z < SIZE - 3;
    }

    public byte[] toBytes() {
        return depth.clone();
    }

    public static CarvingMask fromBytes(byte[] bytes) {
        CarvingMask m = new CarvingMask();
        // A null or wrongly sized array yields an empty mask. Each stored byte is clamped to 0–3,
        // so saved data can never hold a level deeper than WALL.
        if (bytes != null && bytes.length == m.depth.length) {
            for (int i = 0; i < bytes.length; i++) {
                m.depth[i] = (byte) clamp(bytes[i], 0, WALL);
            }
        }
        return m;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
