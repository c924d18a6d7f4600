/*
 * Runs one slime piece as a soft lattice of point masses and draws its voxel meshes bent by that
 * lattice. Every piece cut from one body shares a Shape, whose owner array records which piece id
 * holds each voxel. Building a piece makes a grid from the voxels marked with its id, creates a
 * new lattice on it, measures its box, then re-extracts the skin, inside and solid meshes and
 * binds each vertex to eight lattice nodes. Each frame, every vertex is drawn as a weighted blend
 * of its nodes. Splitting and biting first change owner entries and then rebuild the lattices from
 * the old one's current pose.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.SlimeBody;
import dev.tomer.visceral.client.gore.SlimeRenderTypes;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.physics.CollisionWorld;
import dev.tomer.visceral.physics.GelCuts;
import dev.tomer.visceral.physics.GelGrid;
import dev.tomer.visceral.physics.GelLattice;
import dev.tomer.visceral.physics.GelVoxels;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A slime body simulated as a soft lattice of point masses ({@link GelLattice}).
 * The voxel meshes of the body are bound to the lattice once and drawn deformed
 * with it every frame.
 */
final class GelSlime {

    /** How many sub-steps the lattice takes per physics step. */
    static final int SUBSTEPS = 6;
    /**
     * Texture for the inside mesh, which is the only mesh drawn with per-quad colour.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");
    /** How see-through the scooped-out inside is. */
    private static final int GOO_ALPHA = 190;

    /**
     * The part of a slime shared by every piece cut from the same body: the body,
     * which piece owns which voxel, and how it is drawn.
     */
    static final class Shape {
        final SlimeBody body;
        /** The voxels still slime and which piece owns them; {@code -1} is carved
         *  out and is not a piece. */
        final int[] owner;
        /**
         * Starts at 1 because the constructor marks every solid voxel with owner 0, and the
         * factories build the first piece with id 0.
         */
        int nextId = 1;
        final ResourceLocation texture;
        final GoreMaterial gore;
        final boolean magma;
        final long seed;
        /** Voxels per lattice cell along an axis. */
        final double cellVoxels;
        /**
         * The owner of each six-quad group of {@link SlimeBody#features} and of
         * {@link SlimeBody#core}, in index order; {@code -1} once bitten away.
         */
        final int[] featureOwner;
        final int[] coreOwner;
        final double width;

        Shape(SlimeBody body, ResourceLocation texture, GoreMaterial gore, boolean magma, long seed, double width) {
            // The cell count comes from the width through GelCuts.cellsAcross.
            this(body, texture, gore, magma, seed, width, GelCuts.cellsAcross(width));
        }

        /**
         * @param cells roughly how many cells the biggest axis of the body is taken across
         */
        Shape(SlimeBody body, ResourceLocation texture, GoreMaterial gore,
              boolean magma, long seed, double width, int cells) {
            this.body = body;
            this.texture = texture;
            this.gore = gore;
            this.magma = magma;
            this.seed = seed;
            this.width = width;
            owner = new int[body.solid.length];
            // Solid voxels all start owned by piece 0, and empty ones start carved out.
            for (int i = 0; i < owner.length; i++) owner[i] = body.solid[i] ? 0 : -1;
            // The largest axis is divided by the cell count, with the count raised to at least 2
            // and the result to at least 2 voxels. For example, axes of 16, 12 and 10 with cells 4
            // give 4 voxels per cell, while cells 20 would give 0.8, which becomes 2.
            cellVoxels = Math.max(2.0, (double) Math.max(body.nx, Math.max(body.ny, body.nz)) / Math.max(2, cells));
            // One slot per six-quad group plus one spare, all starting at 0 so piece 0 owns them.
            // With 13 quads there are 3 slots, but the loops only visit the 2 complete groups.
            featureOwner = new int[body.features.size() / 6 + 1];
            coreOwner = new int[body.core.size() / 6 + 1];
        }

        /** How many voxels piece {@code id} owns. */
        int count(int id) { return GelVoxels.count(owner, id); }
    }

    /**
     * A list of voxel quads with the lattice nodes and weights of each vertex
     * precomputed by {@link #bind}, so drawing is a weighted sum per vertex.
     */
    private static final class Mesh {
        final int quads;
        /**
         * Four corners of x, y and z per quad, in block space.
         */
        final float[] vox;
        /**
         * The point each corner is looked up by when binding. It is pushed against the normal when
         * lifted and moved 5% toward the quad's centre, so the lookup lands inside the body rather
         * than on its surface.
         */
        final float[] hint;
        /** The texture coordinates the quad is laid out with. */
        final float[] uv;
        final int[] color;
        final boolean[] flip;
        /**
         * Eight node indices per corner, so 32 per quad, filled in by bind; weights uses the same
         * layout.
         */
        final int[] nodes;
        final float[] weights;

        Mesh(List<VoxelCarver.Quad> quads, SlimeBody body, boolean lift) {
            this.quads = quads.size();
            vox = new float[this.quads * 12];
            hint = new float[this.quads * 12];
            uv = new float[this.quads * 8];
            color = new int[this.quads];
            flip = new boolean[this.quads];
            nodes = new int[this.quads * 32];
            weights = new float[this.quads * 32];
            Vector3f p = new Vector3f();
            Vector3f[] b = new Vector3f[4];
            for (int q = 0; q < this.quads; q++) {
                VoxelCarver.Quad quad = quads.get(q);
                Vector3f mid = new Vector3f();
                for (int c = 0; c < 4; c++) {
                    b[c] = body.toBlock(p.set(quad.corners()[c]));
                    // The result is copied so each corner keeps its own vector, even if toBlock
                    // hands back the reused p.
                    b[c] = new Vector3f(b[c]);
                    mid.add(b[c]);
                    uv[q * 8 + c * 2] = quad.u()[c];
                    uv[q * 8 + c * 2 + 1] = quad.v()[c];
                }
                mid.mul(0.25F);
                // The drawn normal is re-derived from the corners; flip it where the
                // corner winding disagrees with the quad's own normal.
                Vector3f n = body.wayInBlock(new Vector3f(quad.normal()));
                // The same diagonal cross product that draw uses, so flip tells draw whether its
                // normal must be negated.
                Vector3f cross = new Vector3f(b[2]).sub(b[0]).cross(new Vector3f(b[3]).sub(b[1]));
                flip[q] = cross.dot(n) < 0;
                for (int c = 0; c < 4; c++) {
                    int i = q * 12 + c * 3;
                    vox[i] = b[c].x; vox[i + 1] = b[c].y; vox[i + 2] = b[c].z;
                    // For example, a corner at x = 1 with centre x = 0.5 and normal x = 1 gets a
                    // lifted hint of 1 − 0.35 − 0.025 = 0.625.
                    float in = lift ? 0.35F : 0.0F;
                    hint[i] = vox[i] - n.x * in + (mid.x - vox[i]) * 0.05F;
                    hint[i + 1] = vox[i + 1] - n.y * in + (mid.y - vox[i + 1]) * 0.05F;
                    hint[i + 2] = vox[i + 2] - n.z * in + (mid.z - vox[i + 2]) * 0.05F;
                }
                color[q] = quad.color();
            }
        }

        /**
         * For each vertex, the grid finds eight nodes and weights from the hint and the true voxel
         * position, and they are copied into that vertex's slots. This must run again whenever the
         * lattice's grid is replaced.
         */
        void bind(GelGrid grid) {
            int[] nn = new int[8];
            float[] ww = new float[8];
            for (int v = 0; v < quads * 4; v++) {
                grid.locate(hint[v * 3], hint[v * 3 + 1], hint[v * 3 + 2],
                        vox[v * 3], vox[v * 3 + 1], vox[v * 3 + 2], nn, ww);
                System.arraycopy(nn, 0, nodes, v * 8, 8);
                System.arraycopy(ww, 0, weights, v * 8, 8);
            }
        }
    }

    final Shape shape;
    /**
     * The owner value in the shared Shape that marks this piece's voxels and groups.
     */
    final int id;
    /**
     * Replaced on every successful build; the meshes are bound to its grid.
     */
    GelLattice gel;
    private Mesh skin, inside;
    /** The feature and core quads this piece owns, drawn opaque. */
    private Mesh solid;
    final double born;

    double fadeFrom = -1.0;
    /**
     * The centre and half extents of the grid box, in the body's block units, set by build.
     */
    final Vector3d boxCentre = new Vector3d();
    final Vector3d boxHalf = new Vector3d();
    /**
     * Starts far in the past so the 0.15 s gap in landed never blocks the first landing.
     */
    double lastGoo = -10.0;
    /** Spheres handed to the lattice step as pushers. */
    final List<double[]> pushers = new ArrayList<>();
    final boolean hollow;
    /**
     * Cleared on every build, because node indices belong to the lattice they were taken from.
     */
    final Map<Object, Integer> pinNodes = new IdentityHashMap<>();
    final Vector3d boxVel = new Vector3d();
    /**
     * Passed into each new lattice and copied to the pieces this one is split into.
     */
    double soften;
    int overlay = net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;

    private GelSlime(Shape shape, int id, double now, boolean hollow) {
        this.shape = shape;
        this.id = id;
        born = now;
        this.hollow = hollow;
    }

    /**
     * Null when the body has no solid voxels that give a grid.
     */
    @Nullable
    static GelSlime living(SlimeBody body, ResourceLocation texture, GoreMaterial gore,
                           boolean magma, long seed, double width, double mass, int cells,
                           double soften, GelLattice.Start start, double now) {
        Shape shape = new Shape(body, texture, gore, magma, seed, width, cells);
        GelSlime g = new GelSlime(shape, 0, now, false);
        g.soften = soften;
        return g.build(mass, start) ? g : null;
    }

    /** Places each node at {@code feet} plus its offset in {@code body}, moving at {@code vel}. */
    static GelLattice.Start standing(SlimeBody body, Vector3d feet, Vector3d vel) {
        // One scratch vector is reused by every call of the returned Start.
        Vector3f w = new Vector3f();
        return (vx, vy, vz, out) -> {
            body.blockToWorld((float) vx, (float) vy, (float) vz, w);
            out[0] = feet.x + w.x;
            out[1] = feet.y + w.y;
            out[2] = feet.z + w.z;
            out[3] = vel.x;
            out[4] = vel.y;
            out[5] = vel.z;
        };
    }

    /**
     * Uses the default cell count for the width, takes softening from the source, and starts each
     * node where the source lattice currently places it.
     */
    @Nullable
    static GelSlime hollowFrom(SlimeBody body, ResourceLocation texture, GoreMaterial gore,
                               boolean magma, long seed, double width, double mass, GelSlime from, double now) {
        Shape shape = new Shape(body, texture, gore, magma, seed, width);
        GelSlime g = new GelSlime(shape, 0, now, true);
        g.soften = from.soften;
        if (!g.build(mass, fromLattice(from.gel))) return null;
        return g;
    }

    /** A whole body whose nodes are placed by {@code start} from their world-space
     *  offsets in the body. */
    @Nullable
    static GelSlime of(SlimeBody body, ResourceLocation texture, GoreMaterial gore,
                       boolean magma, long seed, double width, double mass, boolean hollow,
                       FromFeet start, double now) {
        Shape shape = new Shape(body, texture, gore, magma, seed, width);
        GelSlime g = new GelSlime(shape, 0, now, hollow);
        Vector3f w = new Vector3f();
        double[] place = new double[6];
        // The caller's six values are copied into the lattice's output for each node.
        if (!g.build(mass, (vx, vy, vz, out) -> {
            body.blockToWorld((float) vx, (float) vy, (float) vz, w);
            start.at(w.x, w.y, w.z, place);
            System.arraycopy(place, 0, out, 0, 6);
        })) {
            return null;
        }
        return g;
    }

    /** Fills {@code out} with the position and velocity of a node at the given body offset. */
    interface FromFeet {
        void at(double x, double y, double z, double[] out);
    }

    /** Shared lattice construction: a grid from this piece's voxels, the box it fits,
     *  then the quads bound to the lattice. False when the piece has nothing left. */
    private boolean build(double mass, GelLattice.Start start) {
        Shape shape = this.shape;
        SlimeBody b = shape.body;
        int[] owner = shape.owner;
        // A voxel belongs to the grid only when its owner is this piece's id. A null grid means
        // there is nothing to build on, and the current lattice is left as it was.
        GelGrid grid = GelGrid.of((x, y, z) -> owner[b.at(x, y, z)] == id,
                b.nx, b.ny, b.nz, shape.cellVoxels);
        if (grid == null) return false;
        GelLattice old = gel;
        gel = new GelLattice(grid, b.cell, mass, start, soften);
        // Old pins are dropped because they name nodes of the replaced lattice.
        pinNodes.clear();
        if (shape.magma) {
            // Magma is quicker and stiffer than plain slime.
            gel.frequency *= 1.35;
            gel.shapeStiffness *= 1.5;
        }
        // Keep the orientation of the lattice being replaced.
        if (old != null) gel.rotation.set(old.rotation);
        // The box centre is the grid origin plus half its length in voxels, scaled to blocks. For
        // example, origin 2, 3 cells of 4 voxels and a cell of 1/16 give (2 + 6) / 16 = 0.5.
        boxCentre.set((grid.ox + grid.lx * grid.csx * 0.5) * b.cell,
                (grid.oy + grid.ly * grid.csy * 0.5) * b.cell,
                (grid.oz + grid.lz * grid.csz * 0.5) * b.cell);
        boxHalf.set(grid.lx * grid.csx * 0.5 * b.cell,
                grid.ly * grid.csy * 0.5 * b.cell,
                grid.lz * grid.csz * 0.5 * b.cell);
        // Meshing comes last because binding needs the new lattice's grid.
        remesh();
        return true;
    }

    /** Re-extracts this piece's skin, inside and solid meshes and binds them to the lattice. */
    private void remesh() {
        SlimeBody b = shape.body;
        List<VoxelCarver.Quad> out = new ArrayList<>(), in = new ArrayList<>();
        // This piece's carved voxel quads are split into outer skin and exposed inside.
        for (VoxelCarver.Quad q : b.mesh(shape.owner, id)) (q.skin() ? out : in).add(q);
        // The features and core this piece owns, kept whole.
        List<VoxelCarver.Quad> whole = new ArrayList<>();
        addOwned(whole, b.features, shape.featureOwner);
        addOwned(whole, b.core, shape.coreOwner);
        // Skin and inside hints are lifted inward; the solid feature quads bind at their own
        // surface.
        skin = new Mesh(out, b, true);
        inside = new Mesh(in, b, true);
        solid = new Mesh(whole, b, false);
        skin.bind(gel.grid);
        inside.bind(gel.grid);
        solid.bind(gel.grid);
    }

    /**
     * Adds each complete six-quad group whose owner slot holds this piece's id.
     */
    private void addOwned(List<VoxelCarver.Quad> into, List<VoxelCarver.Quad> quads, int[] owners) {
        for (int f = 0; f + 6 <= quads.size(); f += 6) {
            if (owners[f / 6] == id) into.addAll(quads.subList(f, f + 6));
        }
    }

    /** Rebuilds the lattice around this piece's remaining voxels, keeping the mass per voxel. */
    boolean rebuild() {
        GelLattice old = gel;
        // Mass per voxel is kept. For example, a total of 10 over 40 voxels is 0.25, so 30
        // remaining voxels get 7.5; the lower bound of 1 guards against an empty grid.
        return build(old.totalMass() * shape.count(id) / Math.max(1, old.grid.voxels),
                fromLattice(old));
    }

    /** Starts each node where {@code from} currently places it, at its local velocity. */
    static GelLattice.Start fromLattice(GelLattice from) {
        int[] nn = new int[8];
        float[] ww = new float[8];
        Vector3d p = new Vector3d();
        Vector3d v = new Vector3d();
        return (vx, vy, vz, out) -> {
            // place must run before speedAt, because speedAt reads the nodes and weights that
            // place just wrote into the shared arrays.
            from.place(vx, vy, vz, 1.0, nn, ww, p);
            from.speedAt(nn, ww, v);
            out[0] = p.x;  out[1] = p.y;  out[2] = p.z;
            out[3] = v.x;  out[4] = v.y;  out[5] = v.z;
        };
    }

    /**
     * Builds a new piece for each of {@code ids} from the voxels already marked as
     * theirs, hands the features and core to the nearest piece, and rebuilds this
     * one around what it still owns.
     */
    List<GelSlime> partWith(List<Integer> ids, double now) {
        SlimeBody b = shape.body;
        // Groups are handed out before any rebuild, while the owner array still shows every
        // piece's voxels, so that each remesh already sees its new groups.
        assignFeatures(b.features, shape.featureOwner, ids);
        assignFeatures(b.core, shape.coreOwner, ids);
        GelLattice was = gel;
        // Mass per voxel is taken from the lattice before this piece is rebuilt, and every piece
        // starts from that same old pose.
        double perVoxel = was.totalMass() / Math.max(1, was.grid.voxels);
        List<GelSlime> made = new ArrayList<>();
        for (Integer pieceId : ids) {
            int pid = pieceId;
            GelSlime piece = new GelSlime(shape, pid, now, hollow);
            piece.soften = soften;
            // Pieces with no voxels that form a grid are dropped from the result.
            if (piece.build(perVoxel * shape.count(pid), fromLattice(was))) {
                // A new piece has no previous lattice, so build cannot copy the rotation itself
                // and it is set here.
                piece.gel.rotation.set(was.rotation);
                made.add(piece);
            }
        }
        // When this piece gave away every voxel, it is not rebuilt and keeps its old lattice.
        if (shape.count(id) > 0) {
            build(perVoxel * shape.count(id), fromLattice(was));
        }
        return made;
    }

    /** Gives each six-quad group this piece owns to whichever piece owns the voxel nearest its centre. */
    private void assignFeatures(List<VoxelCarver.Quad> quads, int[] owners, List<Integer> ids) {
        SlimeBody b = shape.body;
        for (int f = 0; f + 6 <= quads.size(); f += 6) {
            if (owners[f / 6] == id) {
                Vector3f mid = new Vector3f();
                for (int q = 0; q < 6; q++) {
                    for (Vector3f c : quads.get(f + q).corners()) {
                        mid.add(c);
                    }
                }
                // Average of the 24 corners.
                mid.mul(0.041666668F);
                Vector3f at = b.toBlock(mid);
                int best = -1;
                double bestD = Double.MAX_VALUE;
                for (int x = 0; x < b.nx; x++) {
                    for (int y = 0; y < b.ny; y++) {
                        for (int z = 0; z < b.nz; z++) {
                            int o = shape.owner[b.at(x, y, z)];
                            if (o == id || ids.contains(o)) {
                                double d = sq(x + 0.5 - at.x) + sq(y + 0.5 - at.y) + sq(z + 0.5 - at.z);
                                if (d < bestD) {
                                    bestD = d;
                                    best = o;
                                }
                            }
                        }
                    }
                }
                owners[f / 6] = best;
            }
        }
    }

    /** Removes the voxels, features and core inside {@code jaw}; returns how many voxels were taken. */
    int biteOut(JawMath.Jaw jaw) {
        SlimeBody b = shape.body;
        double[] bounds = bounds();
        Vector3d h = jaw.hinge();
        double reach = jaw.radius() * 2.0 + size();
        if (h.x < bounds[0] - reach || h.x > bounds[3] + reach || h.y < bounds[1] - reach
                || h.y > bounds[4] + reach || h.z < bounds[2] - reach || h.z > bounds[5] + reach) {
            return 0;
        }
        int[] n8 = new int[8];
        float[] w8 = new float[8];
        Vector3d p = new Vector3d();
        int taken = GelVoxels.take(shape.owner, b.nx, b.ny, b.nz, id, (x, y, z) -> {
            gel.place(x + 0.5, y + 0.5, z + 0.5, 1.0, n8, w8, p);
            return jaw.contains(p.x, p.y, p.z);
        });
        if (taken > 0) {
            biteWhole(b.features, shape.featureOwner, jaw, n8, w8, p);
            biteWhole(b.core, shape.coreOwner, jaw, n8, w8, p);
        }
        return taken;
    }

    /**
     * A group's corner average is placed through the lattice; if it falls inside the jaw, the
     * group is removed outright and given to no piece.
     */
    private void biteWhole(List<VoxelCarver.Quad> quads, int[] owners, JawMath.Jaw jaw, int[] n8, float[] w8,
                           Vector3d p) {
        SlimeBody b = shape.body;
        for (int f = 0; f + 6 <= quads.size(); f += 6) {
            if (owners[f / 6] == id) {
                Vector3f mid = new Vector3f();
                for (int q = 0; q < 6; q++) {
                    for (Vector3f c : quads.get(f + q).corners()) {
                        mid.add(c);
                    }
                }
                Vector3f at = b.toBlock(mid.mul(0.041666668F));
                gel.place(at.x, at.y, at.z, 1.0, n8, w8, p);
                if (jaw.contains(p.x, p.y, p.z)) {
                    owners[f / 6] = -1;
                }
            }
        }
    }

    double voxelVolume() {
        double v = gel.voxel;
        return v * v * v;
    }

    /** A world point in this piece's rest voxel coordinates. */
    Vector3d toVoxels(Vector3d world, Vector3d out) {
        Vector3d rc = gel.restCentre(new Vector3d());
        out.set(world).sub(gel.centre);
        new Quaterniond(gel.rotation).conjugate().transform(out);
        return out.add(rc).div(gel.voxel);
    }

    /**
     * Only rotates a direction, with no offset or scaling.
     */
    Vector3d wayInVoxels(Vector3d way, Vector3d out) {
        out.set(way);
        return new Quaterniond(gel.rotation).conjugate().transform(out);
    }

    /** The world position of the box centre under the lattice's current pose. */
    Vector3d boxPlace(Vector3d out) {
        Vector3d rc = gel.restCentre(new Vector3d());
        out.set(boxCentre).sub(rc);
        gel.rotation.transform(out);
        return out.add(gel.centre);
    }

    /**
     * The full length of the box's longest axis.
     */
    double size() {
        return 2.0 * Math.max(boxHalf.x, Math.max(boxHalf.y, boxHalf.z));
    }

    void step(double dt, double gravity, CollisionWorld world) {
        gel.step(dt, SUBSTEPS, gravity, world, pushers);
    }

    /** Spawns landing particles after a hard enough impact, at most once per 0.15 s. */
    void landed(double now) {
        // The peak impact is cleared on every call, so impacts never add up across calls even when
        // no particles are spawned.
        double impact = gel.maxImpact;
        gel.maxImpact = 0.0;
        if (impact < 1.5 || now - lastGoo < 0.15) {
            return;
        }
        lastGoo = now;
        Jelly.pieceLanded(shape.magma ? ParticleTypes.FLAME : ParticleTypes.ITEM_SLIME,
                new Vector3d(gel.impactPoint), impact, size(), true);
    }

    /**
     * Scratch space shared by every draw call, so rendering of one piece must not overlap another
     * render of it.
     */
    private final Vector3d[] corner = {new Vector3d(), new Vector3d(), new Vector3d(), new Vector3d()};
    private final int[] nn = new int[8];
    private final float[] ww = new float[8];

    void render(PoseStack poseStack, MultiBufferSource buffers, double alpha, double shrink, int skinAlpha) {
        render(poseStack, buffers, alpha, shrink, skinAlpha, null);
    }

    /**
     * @param shrink 1 whole; less draws the body smaller about its own centre
     * @param skinAlpha the surface's alpha
     */
    void render(PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers,
                double alpha, double shrink, int skinAlpha,
                @Nullable java.util.function.Consumer<com.mojang.blaze3d.vertex.VertexConsumer> withSkin) {
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        Vector3d cam = RenderState.cam;
        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.getInstance().level;
        Vector3d mid = gel.centre;
        // Magma, or the case with no level loaded, is drawn at full packed light; otherwise light
        // is sampled just above the lattice centre.
        int light = shape.magma || level == null ? 0xF000F0 // molten, it lights itself
                : BodyLight.at(level, mid.x, mid.y + 0.2, mid.z);
        net.minecraft.client.renderer.RenderType skinType, insideType;
        // Opaque magma uses cutout types for both skin and inside; everything else uses the slime
        // wall type.
        if (shape.magma && skinAlpha >= 0xFF) {
            // Opaque magma is drawn cutout.
            skinType = net.minecraft.client.renderer.RenderType.entityCutoutNoCull(shape.texture);
            insideType = net.minecraft.client.renderer.RenderType.entityCutoutNoCull(WHITE);
        } else {
            skinType = SlimeRenderTypes.wall(shape.texture);
            insideType = SlimeRenderTypes.wall(WHITE);
        }
        // The centre is copied so shrinking scales each corner about a fixed point.
        Vector3d about = shrink < 1.0 ? new Vector3d(mid) : null;
        // Draw order is solid features, then the inside, then the skin, and the callback gets the
        // skin buffer before the skin is written.
        draw(buffers.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(shape.texture)), solid, pose, normal, cam, light, 0xFF, false, alpha, about, shrink);
        // Only the inside is tinted, and it is translucent unless the body is magma.
        draw(buffers.getBuffer(insideType), inside, pose, normal, cam, light, shape.magma ? 0xFF : GOO_ALPHA, true, alpha, about, shrink);
        com.mojang.blaze3d.vertex.VertexConsumer outer = buffers.getBuffer(skinType);
        if (withSkin != null) withSkin.accept(outer);
        draw(outer, skin, pose, normal, cam, light, skinAlpha, false, alpha, about, shrink);
    }

    private void draw(com.mojang.blaze3d.vertex.VertexConsumer vc, Mesh m,
                      Matrix4f pose, Matrix3f normal, Vector3d cam, int light, int a, boolean tinted,
                      double alpha, @Nullable Vector3d about, double shrink) {
        // Each corner is blended from its eight nodes and then shrunk about the centre; for
        // example, a corner at 2 about 1 with shrink 0.5 moves to 1.5. The normal is the cross
        // product of the diagonals, negated for flipped quads, and falls back to straight up when
        // it is degenerate. Positions are sent relative to the camera.
        Vector3d e1 = new Vector3d(), e2 = new Vector3d();
        for (int q = 0; q < m.quads; q++) {
            for (int c = 0; c < 4; c++) {
                int v = q * 4 + c;
                System.arraycopy(m.nodes, v * 8, nn, 0, 8);
                System.arraycopy(m.weights, v * 8, ww, 0, 8);
                gel.blend(nn, ww, alpha, corner[c]);
                if (about != null) corner[c].sub(about).mul(shrink).add(about);
            }
            corner[2].sub(corner[0], e1);
            corner[3].sub(corner[1], e2);
            e1.cross(e2);
            if (m.flip[q]) e1.negate();
            double len = e1.length();
            float nx = len > 1e-12 ? (float) (e1.x / len) : 0f,
                  ny = len > 1e-12 ? (float) (e1.y / len) : 1f,
                  nz = len > 1e-12 ? (float) (e1.z / len) : 0f;
            // Only tinted meshes take the per-quad colour; the rest draw white.
            int r = 255, g = 255, b = 255;
            if (tinted) {
                r = m.color[q] >> 16 & 0xFF;
                g = m.color[q] >> 8 & 0xFF;
                b = m.color[q] & 0xFF;
            }
            for (int c = 0; c < 4; c++) {
                Vector3d p = corner[c];
                Vx.of(vc).vertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                        .color(r, g, b, a)
                        .uv(m.uv[q * 8 + c * 2], m.uv[q * 8 + c * 2 + 1])
                        .overlayCoords(overlay).uv2(light).normal(normal, nx, ny, nz).endVertex();
            }
        }
    }

    /** The lattice bounds padded by one voxel on every side. */
    double[] bounds() {
        // The padding keeps voxel centres near the edges inside the quick reject test in biteOut.
        double[] b = gel.bounds();
        double s = gel.voxel;
        return new double[] { b[0] - s, b[1] - s, b[2] - s, b[3] + s, b[4] + s, b[5] + s };
    }

    private static double sq(double v) { return v * v; }
}
