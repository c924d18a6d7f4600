/*
 * Turns carving data into collision shapes. ofPart composes the world-to-cell mapping of a part's
 * grid and hands SandBox its linear 3x3 part, row by row, together with an origin. voxelize sizes
 * a grid from a gib's body and marks one cell behind each face centre. It then fills each x-row
 * between its marked ends and copies the body's position, rotation and velocity onto the result.
 */
package dev.tomer.visceral.client.gore;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Builds a {@link SandBox} for a part and a {@link SandChunk} for a gib.
 */
public final class SandTouch {
    /** The most voxels along one axis of a voxelized gib. */
    static final int MOST_AXIS = 24;

    private SandTouch() {}

    /**
     * A box over a part's grid: the map from world space into the grid's
     * voxel space, with the camera carried into it.
     */
    public static SandBox ofPart(VoxelCarver.Grid g, org.joml.Matrix4f partWorld,
                                 double camX, double camY, double camZ,
                                 SandBox.Solid solid, SandBox.Touch touch, Object tag) {
        // Inverting the part's world matrix gives the map from world into part space.
        org.joml.Matrix4d inv = new org.joml.Matrix4d(partWorld).invert();
        // World to part, part to cube, then cube to voxel cells.
        org.joml.Matrix4d toCube = new org.joml.Matrix4d(g.partToCube);
        org.joml.Vector3f min = g.cube.min();
        // JOML's mul multiplies on the right, so a point goes through inv first, then toCube, then
        // the shift by the cube minimum, then the division by cell size.
        org.joml.Matrix4d a = new org.joml.Matrix4d()
                .scaling(1.0 / g.cell.x, 1.0 / g.cell.y, 1.0 / g.cell.z)
                .translate(-min.x, -min.y, -min.z)
                .mul(toCube)
                .mul(inv);
        // JOML accessors are column then row, so each triple here is one row of the 3x3 linear
        // part.
        double[] rows = {
                a.m00(), a.m10(), a.m20(),
                a.m01(), a.m11(), a.m21(),
                a.m02(), a.m12(), a.m22() };
        double[] li = new double[9];
        // li is read below in the same row layout, as the inverse of rows.
        SandBox.invert(rows, li);
        // The box origin: the camera less the inverse-mapped translation.
        double tx = a.m30(), ty = a.m31(), tz = a.m32();
        // The inverse applied to the translation, negated, is the world point that maps to grid
        // cell (0,0,0); the camera position is added to it.
        double ox = camX - (li[0] * tx + li[1] * ty + li[2] * tz);
        double oy = camY - (li[3] * tx + li[4] * ty + li[5] * tz);
        double oz = camZ - (li[6] * tx + li[7] * ty + li[8] * tz);
        return new SandBox(g.nx, g.ny, g.nz, rows, ox, oy, oz, solid, touch, tag);
    }

    /** Voxelize a gib, or {@code null} when it yields no solid cell.
     *
     * <p>The grid is sized from the gib's body extents, with the cell size
     * taken from its shortest face edge. Each face marks the cell just
     * behind its centre in its colour, and every row is then filled
     * between its first and last marked cell.</p>
     *
     * @param inside the colour of unmarked fill cells, and of faces whose
     *               texel lookup fails
     */
    @Nullable
    public static SandChunk voxelize(Gibs.Gib gib, Texels texels, int inside) {
        // A gib with no faces has nothing to mark, so no chunk.
        if (gib.faces.isEmpty()) return null;

        // The cell size is the shortest non-degenerate face edge.
        double cell = Double.MAX_VALUE;
        for (Gibs.Face f : gib.faces) {
            org.joml.Vector3f[] c = f.corners();
            // The quad's two edges, not its diagonal.
            double s = Math.min(c[0].distance(c[1]), c[1].distance(c[2]));
            // Edges of 1e-4 or less are skipped, so collapsed faces do not force tiny cells.
            if (s > 1e-4) cell = Math.min(cell, s);
        }
        // Every face degenerate: no usable size.
        if (cell == Double.MAX_VALUE) return null;
        // Cells are kept between 0.02 and 0.25 units.
        cell = Math.max(0.02, Math.min(0.25, cell));
        double hx = gib.body.halfExtents.x, hy = gib.body.halfExtents.y, hz = gib.body.halfExtents.z;
        // Half-extent 0.3 with cell 0.1 gives round(6)=6 cells; half-extent 2 with cell 0.02 would
        // give 200, capped at MOST_AXIS; a flat body still gets one cell.
        int nx = Math.max(1, Math.min(MOST_AXIS, (int) Math.round(2 * hx / cell)));
        int ny = Math.max(1, Math.min(MOST_AXIS, (int) Math.round(2 * hy / cell)));
        int nz = Math.max(1, Math.min(MOST_AXIS, (int) Math.round(2 * hz / cell)));
        // Cell size is recomputed per axis so the counts span exactly the body: 0.6/6 = 0.1.
        SandChunk c = new SandChunk(nx, ny, nz, 2 * hx / nx, 2 * hy / ny, 2 * hz / nz);

        // Faces only mark cells here; the solid is filled after, row by row.
        int[] colour = new int[nx * ny * nz];
        boolean[] marked = new boolean[nx * ny * nz];
        for (Gibs.Face f : gib.faces) {
            org.joml.Vector3f[] q = f.corners();
            float mx = (q[0].x + q[1].x + q[2].x + q[3].x) * 0.25f;
            float my = (q[0].y + q[1].y + q[2].y + q[3].y) * 0.25f;
            float mz = (q[0].z + q[1].z + q[2].z + q[3].z) * 0.25f;
            org.joml.Vector3f n = f.normal();
            // Stepping half a cell against the normal puts a surface face into the cell just
            // inside the body.
            double vx = mx - n.x * c.cx * 0.5;
            double vy = my - n.y * c.cy * 0.5;
            double vz = mz - n.z * c.cz * 0.5;
            // Adding the half-extent moves body-centred coordinates onto the grid, whose first
            // cell begins at -h.
            int i = (int) Math.floor((vx + hx) / c.cx);
            int j = (int) Math.floor((vy + hy) / c.cy);
            int k = (int) Math.floor((vz + hz) / c.cz);
            // Clamping keeps faces that lie on or just past the outer bounds inside the grid.
            i = Math.max(0, Math.min(nx - 1, i));
            j = Math.max(0, Math.min(ny - 1, j));
            k = Math.max(0, Math.min(nz - 1, k));
            int cc = c.cell(i, j, k);
            int rgb;
            if (f.flat()) {
                rgb = f.color() & 0xffffff;
            } else {
                float u = (f.u()[0] + f.u()[1] + f.u()[2] + f.u()[3]) * 0.25f;
                float v = (f.v()[0] + f.v()[1] + f.v()[2] + f.v()[3]) * 0.25f;
                rgb = texels.at(gib.texture, u, v);
                // A negative texel result falls back to the fill colour.
                if (rgb < 0) rgb = inside;
            }
            // A flat face does not overwrite a colour already planted.
            if (!marked[cc] || !f.flat()) colour[cc] = rgb;
            marked[cc] = true;
        }
        for (int j = 0; j < ny; j++)
            for (int k = 0; k < nz; k++) {
                // lo and hi end as the first and last marked index along x, or -1 when the row has
                // none.
                int lo = -1, hi = -1;
                for (int i = 0; i < nx; i++)
                    if (marked[c.cell(i, j, k)]) {
                        if (lo < 0) lo = i;
                        hi = i;
                    }
                // A row with no marks skips the fill through the lo >= 0 test; Math.max keeps the
                // start from being -1.
                for (int i = Math.max(0, lo); lo >= 0 && i <= hi; i++) {
                    int cc = c.cell(i, j, k);
                    // Gaps between the ends take the fill colour, so the shape is solid between
                    // its faces.
                    c.put(i, j, k, marked[cc] ? colour[cc] : inside, null);
                }
            }

        // Nothing was put: no chunk rather than an empty one.
        if (c.left() == 0) return null;
        c.pos.set(gib.body.pos);
        c.rot.set(gib.body.rot);
        c.vel.set(gib.body.vel);
        return c;
    }

    /** Texel colour lookup for a gib: the colour of {@code texture} at
     * {@code (u, v)}, or a negative value when there is none. */
    public interface Texels {
        int at(ResourceLocation texture, float u, float v);
    }
}
