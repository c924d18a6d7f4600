/*
 * Answers point and column queries against terrain given per block cell as flat arrays of
 * six-tuple boxes. inside scans the cells a cube touches, plus one layer below, and tests each box
 * with its faces pulled in by EPS. solidAt is the zero-size case of inside. ground scans downward
 * from maxY for the highest box top covering (x, z). water and hot read the Blocks hooks at the
 * point's cell. Implementations only have to supply boxes; the defaults report no water, no heat
 * and zero flow.
 */
package dev.tomer.visceral.client.gore;

/**
 * Queries against the terrain's collision boxes, which are handed in as
 * flat arrays, one six-tuple {@code (x0,y0,z0,x1,y1,z1)} per box.
 */
public final class SandTerrain {
    /** Tolerance by which boxes are shrunk in overlap tests. */
    public static final double EPS = 1e-4;

    /**
     * Shared empty array, so EMPTY terrain makes every box loop run zero times.
     */
    private static final double[] NONE = new double[0];

    private SandTerrain() {}

    /** The terrain, by block cell. */
    public interface Blocks {
        /** The collision boxes of a block cell, as flat six-tuples. */
        double[] boxes(int x, int y, int z);
        /** The water surface over a cell, or {@link Double#NaN} when there
         * is none. */
        default double water(int x, int y, int z) { return Double.NaN; }
        /** Whether a cell is hot. */
        default boolean hot(int x, int y, int z) { return false; }
        /** The flow of a cell's fluid into {@code out[0..2]}; zero by default. */
        default void flow(int x, int y, int z, double[] out) { out[0] = out[1] = out[2] = 0.0; }
    }

    /** The terrain that has no terrain. */
    public static final Blocks EMPTY = (x, y, z) -> NONE;

    /**
     * Floor rather than a cast, so negative coordinates land in the right cell: -0.5 gives -1, not
     * 0.
     */
    private static int fl(double v) { return (int) Math.floor(v); }

    /**
     * Whether a cube of half-size {@code h} around the point overlaps any
     * box of the cells it covers, plus the cells one below.
     */
    public static boolean inside(Blocks b, double x, double y, double z, double h) {
        // The y range starts one cell lower than the cube reaches, so boxes of the cell beneath
        // are tested as well.
        for (int bx = fl(x - h); bx <= fl(x + h); bx++)
            for (int by = fl(y - h) - 1; by <= fl(y + h); by++)
                for (int bz = fl(z - h); bz <= fl(z + h); bz++) {
                    double[] boxes = b.boxes(bx, by, bz);
                    // The i + 5 bound ignores any trailing incomplete tuple.
                    for (int i = 0; i + 5 < boxes.length; i += 6)
                        if (overlaps(boxes, i, x, y, z, h)) return true;
                }
        return false;
    }

    /** Whether a point lies strictly inside any box. */
    public static boolean solidAt(Blocks b, double x, double y, double z) {
        return inside(b, x, y, z, 0.0);
    }

    private static boolean overlaps(double[] bx, int i, double x, double y, double z, double h) {
        // Strict comparisons against faces moved in by EPS mean touching is not overlapping: with
        // h=0, a point must lie more than 1e-4 inside every face.
        return x + h > bx[i] + EPS && x - h < bx[i + 3] - EPS
                && y + h > bx[i + 1] + EPS && y - h < bx[i + 4] - EPS
                && z + h > bx[i + 2] + EPS && z - h < bx[i + 5] - EPS;
    }

    /**
     * The highest box top under {@code (x, z)} between {@code minY} and
     * {@code maxY}, or {@link Double#NaN}. Neighbouring columns are only
     * asked when the point lies near their edge.
     */
    public static double ground(Blocks b, double x, double z, double maxY, double minY) {
        double best = Double.NaN;
        int bx = fl(x), bz = fl(z);
        // Scans from maxY's cell down to one below minY's cell; every candidate is compared, so
        // the scan order does not change the result.
        for (int by = fl(maxY); by >= fl(minY) - 1; by--)
            for (int ox = -1; ox <= 1; ox++)
                for (int oz = -1; oz <= 1; oz++) {
                    // Side and corner neighbours are read only when nearEdge says the point sits
                    // near that side.
                    if ((ox | oz) != 0 && !nearEdge(x, z, ox, oz)) continue;
                    double[] boxes = b.boxes(bx + ox, by, bz + oz);
                    for (int i = 0; i + 5 < boxes.length; i += 6) {
                        double t = boxes[i + 4];
                        // The column test is inclusive, so a point exactly on a box's edge still
                        // counts.
                        if (!(x >= boxes[i] && x <= boxes[i + 3]
                                && z >= boxes[i + 2] && z <= boxes[i + 5])) continue;
                        // Tops up to EPS above maxY are accepted; tops below minY are not.
                        if (!(t <= maxY + EPS && t >= minY)) continue;
                        if (Double.isNaN(best) || t > best) best = t;
                    }
                }
        return best;
    }

    /** Whether the point is within 0.01 of the cell side facing the
     * neighbour at {@code (ox, oz)}, on every axis that neighbour is off by. */
    private static boolean nearEdge(double x, double z, int ox, int oz) {
        // The fraction is taken after floor, so it is 0..1 for negative coordinates too: x=-0.995
        // gives fx=0.005, near the -x side.
        double fx = x - Math.floor(x), fz = z - Math.floor(z);
        // A diagonal neighbour needs the point near both of its sides.
        return (ox == 0 || (ox < 0 ? fx < 0.01 : fx > 0.99))
                && (oz == 0 || (oz < 0 ? fz < 0.01 : fz > 0.99));
    }

    /** The water surface over the point's cell when the point is at or
     * below it, else {@link Double#NaN}. */
    public static double water(Blocks b, double x, double y, double z) {
        double top = b.water(fl(x), fl(y), fl(z));
        // A point above the surface gets NaN, the same as a dry cell.
        return !Double.isNaN(top) && y <= top ? top : Double.NaN;
    }

    /** Whether the point's cell, or the cell 0.2 below it, is hot. */
    public static boolean hot(Blocks b, double x, double y, double z) {
        // The second probe differs only when y is within 0.2 above a cell floor: y=5.1 also asks
        // cell 4.
        return b.hot(fl(x), fl(y), fl(z)) || b.hot(fl(x), fl(y - 0.2), fl(z));
    }

}
