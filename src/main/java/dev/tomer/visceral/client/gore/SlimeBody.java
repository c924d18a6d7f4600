/*
 * Builds one voxel body for slime gore from several posed cubes and meshes it. Cubes are queued
 * with addWall; finish() takes the cell size from the first pose, sizes a single grid in the
 * body's yaw frame that covers every cube, voxelizes each cube at the finer resolution through
 * VoxelCarver, and ORs its cells into solid through the axis, sign and offset mapping of a Wall.
 * It then optionally hollows a cavity using SlimeTear. mesh() and chunkNear() read walls, solid
 * and cavity, and the coordinate helpers read toBlock, so all of them need finish() to have run
 * first.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.client.skeleton.CubeGeo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A slime gore body: its cubes are voxelized at a finer resolution onto one shared
 * grid (laid out in the body's yaw frame), optionally hollowed out, and meshed wall
 * by wall.
 */
public final class SlimeBody {
    /** One added cube's voxel grid and how its cells map onto the shared grid. */
    private static final class Wall {
        /**
         * The cube's own fine voxel grid, whose local cells are mapped onto the shared grid by
         * index().
         */
        final VoxelCarver.Grid grid;
        final Matrix4f world; // fine grid space -> world
        final int[] axis = new int[3]; // wall index -> shared-grid axis (0 x, 1 y, 2 z)
        final int[] sign = new int[3]; // wall index -> direction (+1/-1)
        final int[] from = new int[3]; // shared-grid cell of this grid's local cell (0,0,0)

        Wall(final VoxelCarver.Grid grid, final Matrix4f world) {
            this.grid = grid;
            this.world = world;
        }

        /** Shared-body cell for this grid's local cell, or -1 when off the grid. */
        int index(final SlimeBody b, final int i, final int j, final int k) {
            // Each local axis writes into the shared axis it was lined up with, stepping by its
            // sign from the offset in from. Example: axis {2,1,0}, sign {-1,1,1}, from (5,0,3)
            // maps local (1,2,0) to shared (5,2,2).
            final int[] c = {0, 0, 0};
            c[axis[0]] = from[axis[0]] + sign[0] * i;
            c[axis[1]] = from[axis[1]] + sign[1] * j;
            c[axis[2]] = from[axis[2]] + sign[2] * k;
            return b.at(c[0], c[1], c[2]);
        }
    }

    /** A queued wall: the cube, its world pose, and (when carved) its carved grid. */
    private record Added(CubeGeo cube, Matrix4f world, @Nullable VoxelCarver.Grid carved) {
    }

    // ---- build buffers ----
    private final List<Added> added = new ArrayList<>();
    /**
     * Kept after finish() so that mesh() can walk each cube's own grid instead of the shared one.
     */
    private final List<Wall> walls = new ArrayList<>();
    public final List<VoxelCarver.Quad> features = new ArrayList<>();

    // ---- sub-grid knobs ----
    private final int resolution; // fine cells per cube voxel
    /**
     * Clamped to at least 1 in the constructor, because look() divides cell coordinates by it.
     */
    private final int tile; // shading tile size, in cells
    /**
     * Passed to SlimeTear.hollow, so the same seed and grid size carve the same cavity.
     */
    private final long seed;
    /** Base goo colour for cut faces. */
    private final int goo;
    /** Colour for faces that border the cavity. */
    private final int wet;

    // ---- the shared grid ----
    public int nx;
    /**
     * The grid dimensions in cells; at() stores the arrays x-major, then y, then z.
     */
    public int ny;
    public int nz;
    /** Filled cells, OR'd across every wall. */
    public boolean[] solid;

    /**
     * Read by look() to pick the wet colour for faces that border the hollow.
     */
    private boolean[] cavity; // cells emptied by hollow()

    /** World -> shared-grid cells. */
    private final Matrix4f toBlock = new Matrix4f();
    /** World size of one shared-grid cell. */
    public double cell;
    /** Body yaw; the shared grid is laid out in this turned frame. */
    public final Quaternionf frame = new Quaternionf();
    /**
     * Inverse of toBlock, computed on the first blockToWorld call and reused afterwards.
     */
    @Nullable
    private Matrix4f fromBlock; // shared grid -> world, built lazily

    public SlimeBody(final int resolution, final int tile, final long seed,
                     final int goo, final int wet) {
        // finish() divides by resolution and scales by its inverse, so it must be positive.
        this.resolution = resolution;
        this.tile = Math.max(1, tile);
        this.seed = seed;
        this.goo = goo;
        this.wet = wet;
    }

    /** The goo colour darkened for cavity faces. */
    public static int wetOf(final int goo) {
        return VoxelCarver.shade(goo, 0.62f);
    }

    /** Scale a cube's geometry up by resolution, scaling its pose down to match, so
     *  the finer cells land exactly inside the original cube. */
    public static CubeGeo finer(final CubeGeo cube, final int resolution) {
        // Example with resolution 2: a corner at (1,0,3) becomes (2,0,6) while cubeToPart gains a
        // 0.5 scale, so the posed world position is unchanged.
        final List<CubeGeo.Face> faces = new ArrayList<>(cube.faces().size());
        for (final CubeGeo.Face f : cube.faces()) {
            final Vector3f[] corners = new Vector3f[f.corners().length];
            for (int c = 0; c < corners.length; c++) {
                corners[c] = new Vector3f(f.corners()[c]).mul(resolution);
            }
            faces.add(new CubeGeo.Face(corners, f.u(), f.v(), f.normal()));
        }
        return new CubeGeo(new Vector3f(cube.min()).mul(resolution),
                new Vector3f(cube.max()).mul(resolution),
                faces, new Matrix4f(cube.cubeToPart()).scale(1f / resolution));
    }

    /** Queue one cube, posed in world space, with its carved grid if it has one. */
    public void addWall(final CubeGeo cube, final Matrix4f world,
                        @Nullable final VoxelCarver.Grid carved) {
        // Nothing is voxelized here; the cube waits until finish().
        added.add(new Added(cube, world, carved));
    }

    /** Build the shared grid from the queued cubes and hollow it; true if any cell is solid. */
    public boolean finish(final float yaw) {
        return finish(yaw, true);
    }

    /**
     * @param hollowed whether to carve the interior cavity
     * @return true if any cell ended up solid
     */
    public boolean finish(final float yaw, final boolean hollowed) {
        // The frame is set even when nothing is queued, but in that case the grid fields are left
        // as they were and the result is false.
        this.frame.rotationY(yaw);
        final Quaternionf unturn = new Quaternionf(this.frame).conjugate();
        if (this.added.isEmpty()) return false;
        // World size of one fine cell: a sixteenth of the pose scale, over the resolution.
        this.cell = Math.abs(this.added.get(0).world.getScale(new Vector3f()).x) * 0.0625f
                / this.resolution;
        // Grid space: world scaled to cells and turned back by the body yaw.
        final Matrix4f turn = new Matrix4f().scaling((float) (1 / this.cell)).rotate(unturn);

        // Bounds in shared-grid space, then the body gets ONE grid big enough for them.
        final Vector3f min = new Vector3f(Float.MAX_VALUE);
        // Only the first cube's x scale sets the cell size, so all queued cubes are expected to
        // share it. With scale 1 and resolution 2 a cell is 1/32 of a block.
        final Vector3f max = new Vector3f(-Float.MAX_VALUE);
        for (final Added a : this.added) {
            // turn times pose takes cube-local corners into grid space; the coarse cube bounds
            // cover the same world volume as the fine ones.
            final Matrix4f m = new Matrix4f(turn).mul(a.world);
            // Bits 0, 1 and 2 of c choose min or max on x, y and z, covering all eight corners.
            for (int c = 0; c < 8; c++) {
                final Vector3f p = new Vector3f(
                        (c & 1) == 0 ? a.cube.min().x : a.cube.max().x,
                        (c & 2) == 0 ? a.cube.min().y : a.cube.max().y,
                        (c & 4) == 0 ? a.cube.min().z : a.cube.max().z);
                m.transformPosition(p);
                min.min(p);
                max.max(p);
            }
        }
        // Translating by -min puts the lowest corner at cell 0, so every index starts at zero.
        this.toBlock.translation(-min.x, -min.y, -min.z).mul(turn);
        // Extents are rounded and kept at least 1: a span of 3.6 cells gives 4, a span of 0.4
        // gives 1.
        this.nx = Math.max(1, Math.round(max.x - min.x));
        this.ny = Math.max(1, Math.round(max.y - min.y));
        this.nz = Math.max(1, Math.round(max.z - min.z));
        this.solid = new boolean[this.nx * this.ny * this.nz];
        this.cavity = new boolean[this.solid.length];

        // Every cell any cube covers, carved or not.
        final boolean[] wholeBox = new boolean[this.solid.length];
        final Vector3f scratch = new Vector3f();

        for (final Added a : this.added) {
            final CubeGeo fine = finer(a.cube, this.resolution);
            // Each fine cube is voxelized alone, so its grid is the first and only one returned.
            final VoxelCarver.Grid g = new VoxelCarver(List.of(fine)).grids.get(0);
            // The pose is scaled by 1/resolution to undo the scaling that finer() applied to the
            // geometry, so fine-grid positions still land in world space.
            final Matrix4f world = new Matrix4f(a.world).scale(1f / this.resolution);
            final Wall w = new Wall(g, world);
            // lineUp must fill axis, sign and from before index() is used below.
            lineUp(w);
            this.walls.add(w);

            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        // Cells that rounding pushes past the shared grid come back as -1 and are
                        // skipped.
                        final int idx = w.index(this, i, j, k);
                        if (idx < 0) continue;
                        // Overlapping cubes combine by OR; carved cubes look up their coarse cell
                        // by integer division, so with resolution 3 fine cells 0 to 2 all read
                        // coarse cell 0.
                        wholeBox[idx] = true;
                        // uncarved walls are fully solid; carved ones follow their coarse grid
                        this.solid[idx] |= a.carved == null
                                || a.carved.isSolid(i / this.resolution, j / this.resolution,
                                k / this.resolution);
                    }
                }
            }
        }
        // The queue is emptied; walls stay for meshing.
        this.added.clear();

        // Hollowing waits until every cube has written wholeBox, so the cavity sees the complete
        // union of all cubes.
        if (hollowed) hollow(wholeBox);

        for (final boolean s : this.solid) {
            if (s) return true;
        }
        return false;
    }

    /** Map a wall's axes onto the shared grid's nearest axes and find the shared
     *  cell holding the centre of its local cell (0,0,0). */
    private void lineUp(final Wall w) {
        final VoxelCarver.Grid g = w.grid;
        // Maps a wall's local fine-grid space straight into shared-grid cells.
        final Matrix4f m = new Matrix4f(this.toBlock).mul(w.world);
        // Each wall axis follows the shared-grid axis it leans toward most.
        for (int a = 0; a < 3; a++) {
            final Vector3f d = m.transformDirection(new Vector3f(
                    a == 0 ? 1 : 0, a == 1 ? 1 : 0, a == 2 ? 1 : 0));
            // Ties favour x, then y. Example: a mapped direction of (0.1,-0.9,0.2) lines up with
            // y, with sign -1.
            final int along = (Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z)) ? 0
                    : (Math.abs(d.y) >= Math.abs(d.z) ? 1 : 2);
            w.axis[a] = along;
            w.sign[a] = d.get(along) >= 0 ? 1 : -1;
        }
        // from[] = the shared cell containing the centre of local cell (0,0,0).
        final Vector3f first = m.transformPosition(g.cellMin(0, 0, 0, new Vector3f())
                .add(g.cell.x * 0.5f, g.cell.y * 0.5f, g.cell.z * 0.5f));
        // Using the centre of the cell rather than its corner keeps floor() away from cell
        // boundaries; each axis's offset is stored under the shared axis it maps to.
        for (int a = 0; a < 3; a++) {
            w.from[w.axis[a]] = (int) Math.floor(first.get(w.axis[a]));
        }
    }


    /** Mark covered cells that fall inside SlimeTear's cavity shape as cavity and
     *  clear them from solid. */
    private void hollow(final boolean[] wholeBox) {
        // Wall thickness in cells.
        final float wall = Math.max(1f, 1.15f * this.resolution);

        // Sample relative to the grid centre.
        final float halfX = this.nx * 0.5f;
        final float halfY = this.ny * 0.5f;
        final float halfZ = this.nz * 0.5f;

        // The wall thickness is 1.15 cells per unit of resolution, never below 1; resolution 2
        // gives 2.3 cells. Samples are taken at cell centres measured from the grid centre.
        for (int x = 0; x < this.nx; x++) {
            for (int y = 0; y < this.ny; y++) {
                for (int z = 0; z < this.nz; z++) {
                    final int i = at(x, y, z);
                    if (!wholeBox[i]) continue;
                    // The sample point is shifted down by a quarter wall thickness.
                    if (SlimeTear.hollow(x + 0.5f - halfX, y + 0.5f - halfY - wall * 0.25f,
                            z + 0.5f - halfZ, halfX, halfY, halfZ, wall, this.seed)) {
                        // Cavity cells stop being solid and are remembered, so look() can colour
                        // the faces that face into them.
                        this.cavity[i] = true;
                        this.solid[i] = false;
                    }
                }
            }
        }
    }

    public int at(final int x, final int y, final int z) {
        // Out-of-range coordinates return -1, which every caller treats as empty. Example: nx 4,
        // ny 3, nz 2 puts (1,2,1) at (1*3+2)*2+1 = 11.
        if (x < 0 || y < 0 || z < 0 || x >= this.nx || y >= this.ny || z >= this.nz) return -1;
        return (x * this.ny + y) * this.nz + z;
    }

    public Vector3f toBlock(final Vector3f world) {
        // JOML writes the result into the argument itself, which is why chunkNear passes a copy of
        // the quad's corner.
        return this.toBlock.transformPosition(world);
    }

    /** A world direction turned into shared-grid space, normalized. */
    public Vector3f wayInBlock(final Vector3f way) {
        // transformDirection ignores the translation, so only the cell scale and the yaw turn
        // apply before normalising.
        return this.toBlock.transformDirection(way).normalize();
    }

    public Vector3f blockToWorld(final float x, final float y, final float z, final Vector3f out) {
        // Later calls reuse the cached inverse.
        if (this.fromBlock == null) this.fromBlock = new Matrix4f(this.toBlock).invert();
        return this.fromBlock.transformPosition(out.set(x, y, z));
    }

    public final List<VoxelCarver.Quad> core = new ArrayList<>();

    public Vector3f toWorld(final int x, final int y, final int z) {
        // Gives the world position of the cell's centre; the inverse is computed fresh on every
        // call.
        final Vector3f p = new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f);
        return new Matrix4f(this.toBlock).invert().transformPosition(p);
    }

    /** Whether a shared cell counts: solid when labels is null, else labelled with label. */
    private boolean in(final int idx, @Nullable final int[] labels, final int label) {
        // A -1 index from at() or index() never counts.
        return idx >= 0 && (labels == null ? this.solid[idx] : labels[idx] == label);
    }

    /** Label of the labelled cell nearest the quad's first corner, or -1 if none in reach. */
    public int chunkNear(final VoxelCarver.Quad q, final int[] labels) {
        final Vector3f p = toBlock(new Vector3f(q.corners()[0]));
        // The search covers a cube of side 2*reach+1 around the truncated grid position; nx 12
        // gives reach 4, or 729 cells. Negative labels mean unlabelled, and ties keep the first
        // cell found because the comparison is strict.
        final int reach = Math.max(2, this.nx / 3);
        int best = -1;
        int bestD = Integer.MAX_VALUE;
        final int cx = (int) p.x;
        final int cy = (int) p.y;
        final int cz = (int) p.z;
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int y = cy - reach; y <= cy + reach; y++) {
                for (int z = cz - reach; z <= cz + reach; z++) {
                    final int i = at(x, y, z);
                    if (i >= 0 && labels[i] >= 0) {
                        final int d = (x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz);
                        if (d < bestD) {
                            bestD = d;
                            best = labels[i];
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Mesh every wall's cells into world-space quads: all solid cells when labels is
     * null, otherwise only the cells labelled with label.
     */
    public List<VoxelCarver.Quad> mesh(@Nullable final int[] labels, final int label) {
        final List<VoxelCarver.Quad> out = new ArrayList<>();
        for (final Wall w : this.walls) {
            final VoxelCarver.Grid g = w.grid;
            // lo starts at the grid size and hi at -1, so a wall with no qualifying cell leaves
            // hi[0] at -1 and is skipped.
            final int[] lo = {g.nx, g.ny, g.nz};
            final int[] hi = {-1, -1, -1};
            for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
                if (in(w.index(this, i, j, k), labels, label)) {
                    lo[0] = Math.min(lo[0], i); lo[1] = Math.min(lo[1], j); lo[2] = Math.min(lo[2], k);
                    hi[0] = Math.max(hi[0], i); hi[1] = Math.max(hi[1], j); hi[2] = Math.max(hi[2], k);
                }
            }
            if (hi[0] < 0) continue;
            final List<VoxelCarver.Quad> quads = new ArrayList<>();
            VoxelCarver.greedy(g, lo, hi,
                    (i, j, k) -> in(w.index(this, i, j, k), labels, label),
                    (i, j, k, axis, sign, outside, source) -> look(w, i, j, k, axis, sign, source),
                    false, quads);
            // Quads come back in the wall's fine-grid space and are moved to world space through
            // that wall's pose.
            for (final VoxelCarver.Quad q : quads) out.add(toWorld(q, w.world));
        }
        return out;
    }

    private long look(final Wall w, final int i, final int j, final int k,
                      final int axis, final int sign, @Nullable final CubeGeo.Face source) {
        final int ni = i + (axis == 0 ? sign : 0);
        final int nj = j + (axis == 1 ? sign : 0);
        final int nk = k + (axis == 2 ? sign : 0);
        // The neighbour across the face is checked in the shared grid, so cells filled by other
        // cubes count too.
        final int next = w.index(this, ni, nj, nk);
        final boolean hollow = next >= 0 && this.cavity[next];
        // A face is torn when its neighbour is filled, either in the shared grid or inside this
        // wall's own grid, without being cavity. A face with a source cube face that is neither
        // hollow nor torn is outer skin.
        final boolean torn = next >= 0 && !hollow && (this.solid[next] || w.grid.in(ni, nj, nk));
        final boolean skin = source != null && !hollow && !torn;
        // Faces next to the cavity use the wet colour, other cut faces the goo
        // colour; both get a per-tile brightness variation.
        final int ti = i / this.tile, tj = j / this.tile, tk = k / this.tile;
        final long parity = (long) ((ti + tj + tk) & 1) << 40;
        // Skin keeps white; any other face gets the wet or goo colour. The colour is masked to 26
        // bits so that it fits in bits 2 to 27, below the parity bit.
        int color = 0xFFFFFF;
        if (!skin) {
            // The spatial hash of the tile gives a byte from 0 to 255, which scales brightness
            // between 0.86 and 1.10, so every face in one tile shares the same shade.
            final int h = ti * 73856093 ^ tj * 19349663 ^ tk * 83492791;
            color = VoxelCarver.shade(hollow ? this.wet : this.goo, 0.86f + ((h >>> 8) & 255) / 255f * 0.24f);
        }
        // Packed: bit 0 set, bit 1 skin, bits 2.. colour, bit 40 tile parity.
        return 1L | (skin ? 2L : 0L) | (((long) (color & 0x03FFFFFF)) << 2) | parity;
    }

    /** Copy of a quad moved into world space. */
    private static VoxelCarver.Quad toWorld(final VoxelCarver.Quad q, final Matrix4f world) {
        final Vector3f[] corners = new Vector3f[4];
        for (int c = 0; c < 4; c++) corners[c] = world.transformPosition(q.corners()[c], new Vector3f());
        // Corners are written into new vectors, leaving the grid-space quad untouched; the normal
        // is renormalised because the pose scales.
        final Vector3f n = world.transformDirection(q.normal(), new Vector3f()).normalize();
        return new VoxelCarver.Quad(corners, q.u(), q.v(), n, q.skin(), q.color());
    }
}
