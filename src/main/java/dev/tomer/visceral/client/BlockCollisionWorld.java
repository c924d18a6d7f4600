/*
 * Answers a physics solver's collision queries from the client world. collectBoxes walks every
 * block in the queried box and turns each block's collision shape into six-double world-space
 * boxes, cached per position. It then adds Create contraption boxes and, when setBodies has
 * enabled them, the boxes of other bodies filed in a grid of 8-block columns. The box arrays
 * double as identity keys, so surfaceGrip and surfaceVelocity find friction and surface speed by
 * the same reference collectBoxes handed out. Each frame newFrame drops the block caches and
 * refreshBodies refiles bodies and gathers contraptions, while setLevel drops everything on a
 * level change.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.compat.create.CreateClientBridge;
import dev.tomer.visceral.compat.create.CreateCompat;
import dev.tomer.visceral.physics.BlockGrip;
import dev.tomer.visceral.physics.CollisionWorld;
import dev.tomer.visceral.physics.MovingBox;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.SoftBodies;
import dev.tomer.visceral.platform.client.Frames;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Block collision boxes read from the client world, in world space. Bodies collide with the
 * shapes blocks actually have (stairs, slabs, walls, fences) rather than treating every block
 * as a full unit cube. Shapes are cached per block position and the cache is cleared every frame.
 *
 * <p>Besides blocks, queries also gather Create contraption boxes and, when enabled, the boxes
 * of other bodies.
 */
public final class BlockCollisionWorld implements CollisionWorld {

    /**
     * Every query except contraptionsAbout reads this without a null check, so setLevel must run
     * before the first query.
     */
    private ClientLevel level;
    /**
     * One position reused by shapeAt and the fluid queries instead of allocating one per block;
     * each method sets it before reading.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    void setLevel(ClientLevel level) {
        if (level != this.level) {
            // Cached shapes are keyed by coordinate, so a different level would otherwise
            // be answered with the old one's blocks.
            shapes.clear();
            // The grip and velocity maps are keyed by box arrays from the cleared cache, so they
            // are dropped along with it.
            moving.clear();
            grips.clear();
            contraption.clear();
            movingContraption.clear();
        }
        this.level = level;
    }

    /**
     * Cached collision shapes per block position - converting one costs an allocation. Positions are packed into a
     * long; double[][] keeps each box a tight 6-double run.
     */
    private final Long2ObjectOpenHashMap<double[][]> shapes = new Long2ObjectOpenHashMap<>();
    /**
     * Shared result for air and shapeless blocks; it is cached like any other, so an empty
     * position is not read again until the next clear.
     */
    private static final double[][] NONE = new double[0][];

    /**
     * Blocks may change between frames, so every cached shape goes, and grips and moving go with
     * it because their keys are those arrays. Trimming only past 65536 entries shrinks the table
     * after a large frame without reallocating every frame.
     */
    void newFrame() {
        if (shapes.size() > 65536) shapes.trim();
        shapes.clear();
        moving.clear();
        grips.clear();
    }

    /**
     * Every moving body this frame as one list, so no caller has to ask two systems.
     */
    @Override
    public java.util.List<MovingBox> movingBoxes() {
        // With no giant boxes, JawSolids' list is returned as it is; otherwise
        // GiantSolids.merged() supplies the combined list.
        return GiantSolids.boxes().isEmpty() ? JawSolids.boxes() : GiantSolids.merged();
    }

    /**
     * How slippery each block box is, keyed by the box array itself (the same reference the solver carries).
     * Only non-default (0.6) blocks get an entry, so fully grippy boxes fall through to the default.
     */
    private final Map<double[], Double> grips = new IdentityHashMap<>();

    @Override
    public double surfaceGrip(double[] box) {
        // Any box without an entry gets 1, including body boxes, contraption boxes and blocks at
        // the default friction of 0.6.
        if (grips.isEmpty()) return 1;
        Double grip = grips.get(box);
        return grip == null ? 1 : grip;
    }

    /**
     * Surface velocity keyed by the same box reference the body carries.
     */
    private final Map<double[], Vector3d> moving = new IdentityHashMap<>();

    /**
     * Create contraption boxes around this frame's bodies, gathered once in {@link #refreshBodies}.
     */
    private final List<double[]> contraption = new ArrayList<>();
    private final Vector3d surfaceScratch = new Vector3d();

    @Override
    public boolean surfaceVelocity(double[] box, Vector3d out) {
        // Returns early without a lookup when no block or contraption surface moves this frame.
        if (moving.isEmpty() && movingContraption.isEmpty()) return false;
        // Block surfaces are checked before contraptions. Lookup is by reference, so a copied box
        // finds nothing.
        Vector3d velocity = moving.get(box);
        if (velocity == null) velocity = movingContraption.get(box);
        if (velocity == null) return false;
        out.set(velocity);
        return true;
    }

    /**
     * Size in blocks of one cell of the body grid.
     */
    private static final int CELL = 8;

    /**
     * A body spanning more than this many cells along either axis is filed once as wide
     * instead of once per cell.
     */
    private static final int MAX_CELLS = 16;

    /**
     * Returns the world-space boxes of one block, built once and then cached until the next clear.
     * For example, a bottom slab at (10, 64, -3) has the local box 0..1, 0..0.5, 0..1 and yields
     * {10, 64, -3, 11, 64.5, -2}.
     */
    private double[][] shapeAt(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        double[][] cached = shapes.get(key);
        if (cached != null) return cached;
        cursor.set(x, y, z);
        BlockState state = level.getBlockState(cursor);
        double[][] out = NONE;
        if (!state.isAir()) {
            // An empty context asks for the shape that no particular entity sees.
            VoxelShape shape = state.getCollisionShape(level, cursor, CollisionContext.empty());
            // Create may supply its own shape for this block.
            var create = CreateCompat.client();
            if (create != null) {
                VoxelShape own = create.bodyShape(level, cursor, state);
                // When Create returns a shape, it replaces the vanilla one entirely.
                if (own != null) shape = own;
            }
            if (!shape.isEmpty()) {
                List<AABB> list = shape.toAabbs();
                out = new double[list.size()][];
                for (int i = 0; i < out.length; i++) {
                    AABB a = list.get(i);
                    out[i] = new double[]{a.minX + x, a.minY + y, a.minZ + z,
                                          a.maxX + x, a.maxY + y, a.maxZ + z};
                }
                float friction = state.getFriction(level, cursor, null);
                // All boxes of the block share one boxed grip value.
                if (friction != 0.6f) {
                    Double grip = BlockGrip.of(friction);
                    for (double[] b : out) grips.put(b, grip);
                }
                if (create != null && create.surface(level, cursor, state, surfaceScratch)) {
                    // surfaceScratch is overwritten by the next block, so each box stores its own
                    // copy.
                    for (double[] b : out) moving.put(b, new Vector3d(surfaceScratch));
                }
            }
        }
        // Empty results are cached as well, so air is read only once per frame.
        shapes.put(key, out);
        return out;
    }

    /**
     * One body's boxes and bounds, stamped with the query that last gathered it.
     */
    private static final class BodyBoxes {
        final dev.tomer.visceral.physics.Ragdoll owner;
        /**
         * Min x, y, z then max x, y, z, the same layout as each box.
         */
        final double[] bounds;
        final List<double[]> boxes;
        @Nullable
        final double[] centre;
        /** The last query that gathered this entry. */
        int stamp;
        /**
         * Which body last asked whether this entry lies inside it, in which frame, and the answer.
         */
        @javax.annotation.Nullable
        dev.tomer.visceral.physics.Ragdoll askedBy;
        /**
         * Starts at -1 because frame is already at least 1 by the time any entry is asked, so a
         * new entry never matches.
         */
        int askedFrame = -1;
        boolean inSelf;

        BodyBoxes(dev.tomer.visceral.physics.Ragdoll owner, double[] bounds, List<double[]> boxes) {
            this.owner = owner;
            this.bounds = bounds;
            this.boxes = boxes;
            // Computed once. A reused sleeping entry keeps the centre it was built with.
            this.centre = dev.tomer.visceral.physics.SoftBodies.centre(owner);
        }
    }

    /**
     * The bodies, filed once each frame (see {@link #refreshBodies}) so a query gathers from the few near it
     * without touching the rest. Cell keys pack x in the upper half and z in the lower.
     * <p>
     * A body spanning more than {@link #MAX_CELLS} cells is "wide" instead: it is tested
     * against every query rather than filed into many cells.
     */
    private final Long2ObjectOpenHashMap<List<BodyBoxes>> grid = new Long2ObjectOpenHashMap<>();
    /**
     * Bodies too spread to file by cell; every query tests them.
     */
    private final List<BodyBoxes> wide = new ArrayList<>();
    /**
     * Bumped once per collectBoxes call that consults bodies. An entry filed in several cells
     * matches it after its first visit and is added only once.
     */
    private int stamp;
    /**
     * The previous frame's entries, keyed by corpse: a dormant, sleeping body keeps its
     * boxes rather than rebuilding them.
     */
    private Map<Corpse, BodyBoxes> lastBoxes = new java.util.IdentityHashMap<>();
    /**
     * Whether bodies are solid to the current queries, set by {@link #setBodies}.
     */
    private boolean useBodies;
    /**
     * The body the current queries are for; it is left out of its own results.
     */
    @javax.annotation.Nullable
    private dev.tomer.visceral.physics.Ragdoll self;
    /** Our own entry, looked up once in {@link #byRagdoll} rather than per query. */
    @javax.annotation.Nullable
    private BodyBoxes selfBoxes;
    /**
     * The same entries keyed by body, beside {@link #lastBoxes} (which is keyed by corpse).
     */
    private Map<dev.tomer.visceral.physics.Ragdoll, BodyBoxes> byRagdoll = new java.util.IdentityHashMap<>();
    /** Calls of refreshBodies(), counted apart from {@link #stamp} (which counts queries). */
    private int frame;

    /**
     * Files this frame's bodies into the grid in place, reusing the boxes of dormant sleeping
     * bodies. Sinking bodies leave collision.
     */
    void refreshBodies(List<Corpse> corpses) {
        // Cells are emptied rather than removed so their lists are reused next frame. Past 4096
        // cells the whole map is dropped to bound its growth.
        for (List<BodyBoxes> cell : grid.values()) cell.clear();
        if (grid.size() > 4096) grid.clear();
        wide.clear();
        // Bumping the frame makes every cached inSelf answer stale, so it is recomputed this
        // frame.
        frame++;
        // Fresh maps each frame mean a corpse missing from this list also drops out of lastBoxes.
        Map<Corpse, BodyBoxes> next = new IdentityHashMap<>(Math.max(16, corpses.size() * 2));
        Map<Ragdoll, BodyBoxes> owners = new IdentityHashMap<>(Math.max(16, corpses.size() * 2));
        Matrix3d m = new Matrix3d();
        double now = RenderState.now();
        for (Corpse c : corpses) {
            if (c.invalid) continue;
            // outOfCollision makes the wake happen only on the first frame a body sinks, not on
            // every frame after.
            if (c.sinkOffset(now) > 0) {
                // Leaving collision once wakes the sleepers that were resting against it.
                if (!c.outOfCollision) {
                    c.outOfCollision = true;
                    wakeTouching(c, corpses);
                }
                continue;
            }
            // An entry is reused only when the body is dormant, asleep and was filed last frame;
            // otherwise it is rebuilt. A body with no boxes is never filed.
            BodyBoxes kept = c.dormant && c.ragdoll.isSleeping() ? lastBoxes.get(c) : null;
            if (kept == null) {
                List<double[]> boxes = SoftBodies.boxes(c.ragdoll, m);
                if (boxes.isEmpty()) continue;
                kept = new BodyBoxes(c.ragdoll, c.ragdoll.bounds(), boxes);
            }
            next.put(c, kept);
            owners.put(c.ragdoll, kept);
            file(kept);
        }
        lastBoxes = next;
        byRagdoll = owners;
        contraptionsAbout(corpses);
        // byRagdoll was just replaced, so selfBoxes is looked up again; otherwise it would point
        // at last frame's entry.
        selfBoxes = self == null ? null : byRagdoll.get(self);
    }

    /**
     * Create contraption boxes, with their speeds, over the region spanned by the bodies within
     * 96 blocks of the camera - gathered once per frame rather than once per query.
     */
    private void contraptionsAbout(List<Corpse> corpses) {
        contraption.clear();
        CreateClientBridge create = CreateCompat.client();
        if (create == null || level == null || corpses.isEmpty()) return;
        double[] region = null;
        for (Corpse c : corpses) {
            // 9216 is 96 squared, compared against the squared camera distance.
            if (c.invalid || c.camDistSq > 9216.0) continue;
            double[] b = c.ragdoll.bounds();
            if (region == null) {
                // The region grows to the union of the bounds. For example, {0,60,0,2,62,2} and
                // {10,61,-4,11,63,-3} give {0,60,-4,11,63,2}.
                region = b.clone();
                continue;
            }
            for (int i = 0; i < 3; i++) {
                region[i] = Math.min(region[i], b[i]);
                region[i + 3] = Math.max(region[i + 3], b[i + 3]);
            }
        }
        if (region == null) return;
        double[] r = region;
        Map<double[], Vector3d> speeds = new IdentityHashMap<>();
        Safe.run("Create contraptions",
                () -> create.movingBoxes(level, r, Frames.partialTick(), contraption, speeds));
        movingContraption.clear();
        movingContraption.putAll(speeds);
    }

    private final Map<double[], Vector3d> movingContraption = new IdentityHashMap<>();
    private double selfSize;
    static final long MAX_REGION_BLOCKS = 32768L;

    private static long cellKey(int cx, int cz) {
        // Masking z stops a negative z from sign-extending over x. For example, cx -1 and cz 2
        // give 0xFFFFFFFF00000002.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** Files one body under every cell its bounds span - but only when that span is small. */
    private void file(BodyBoxes body) {
        // Floor division sends negative coordinates to the right cell: x -0.5 falls in cell -1,
        // not 0.
        int x0 = Mth.floor(body.bounds[0] / CELL), x1 = Mth.floor(body.bounds[3] / CELL);
        int z0 = Mth.floor(body.bounds[2] / CELL), z1 = Mth.floor(body.bounds[5] / CELL);
        // For example, bounds from x 0 to 130 span cells 0..16, which is 17 cells, so the body
        // goes to wide.
        if (x1 - x0 + 1 > MAX_CELLS || z1 - z0 + 1 > MAX_CELLS) { wide.add(body); return; }
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            grid.computeIfAbsent(cellKey(x, z), k -> new ArrayList<>()).add(body);
    }

    /**
     * Wakes the sleeping bodies whose bounds touch a sinking one's, so they do not stay
     * propped on it.
     */
    private static void wakeTouching(Corpse sinking, List<Corpse> corpses) {
        double[] b = sinking.ragdoll.bounds();
        for (Corpse other : corpses) {
            if (other == sinking || other.invalid || !other.ragdoll.isSleeping()) continue;
            double[] o = other.ragdoll.bounds();
            // Bounds are padded by 0.2 on every side, so a body resting exactly on the sinking
            // one, touching but not overlapping, is still woken.
            if (o[3] > b[0] - 0.2 && o[0] < b[3] + 0.2
                    && o[4] > b[1] - 0.2 && o[1] < b[4] + 0.2
                    && o[5] > b[2] - 0.2 && o[2] < b[5] + 0.2)
                other.ragdoll.wake();
        }
    }

    /**
     * The largest side of a six-double bounds array.
     */
    private static double longest(double[] b) {
        return Math.max(b[3] - b[0], Math.max(b[4] - b[1], b[5] - b[2]));
    }

    void setBodies(boolean use, @javax.annotation.Nullable dev.tomer.visceral.physics.Ragdoll self) {
        this.useBodies = use;
        this.self = self;
        // Stays 0 when no giant solids exist.
        this.selfSize = self == null || !GiantSolids.any() ? 0 : longest(self.bounds());
        // This is null when self was not filed this frame, for example because it is sinking or
        // has no boxes; the tangling check is then skipped.
        this.selfBoxes = self == null ? null : byRagdoll.get(self);
    }

    @Override
    public void collectBoxes(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, List<double[]> out) {
        int x0 = Mth.floor(minX), y0 = Mth.floor(minY), z0 = Mth.floor(minZ);
        int x1 = Mth.floor(maxX), y1 = Mth.floor(maxY), z1 = Mth.floor(maxZ);
        // Bail on queries too large to walk block by block.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > MAX_REGION_BLOCKS) return;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    // The cached arrays themselves go into out, so the solver's references match
                    // the keys of grips and moving.
                    for (double[] b : shapeAt(x, y, z)) out.add(b);
                }
            }
        }
        // Assembled Create contraptions.
        for (double[] b : contraption) {
            // Overlap is strict, so a box only touching the query face is left out.
            if (b[3] > minX && b[0] < maxX && b[4] > minY && b[1] < maxY && b[5] > minZ && b[2] < maxZ) out.add(b);
        }
        // The stamp is only bumped when bodies are actually consulted.
        if (!useBodies || (grid.isEmpty() && wide.isEmpty())) return;
        int query = ++stamp;
        // Small queries look up their cells; a query spanning more than 16x16 cells walks
        // every filed body once instead.
        int cx0 = Mth.floor(minX / CELL), cx1 = Mth.floor(maxX / CELL);
        int cz0 = Mth.floor(minZ / CELL), cz1 = Mth.floor(maxZ / CELL);
        if ((long) (cx1 - cx0 + 1) * (cz1 - cz0 + 1) <= 16 * 16) {
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                List<BodyBoxes> cell = grid.get(cellKey(cx, cz));
                if (cell == null) continue;
                for (BodyBoxes c : cell) addBoxes(c, query, minX, minY, minZ, maxX, maxY, maxZ, out);
            }
        }
        } else {
            // Large queries visit bodies filed in many cells repeatedly; the stamp in addBoxes
            // stops duplicates.
            for (List<BodyBoxes> cell : grid.values())
                for (BodyBoxes c : cell) addBoxes(c, query, minX, minY, minZ, maxX, maxY, maxZ, out);
        }
        // Whatever was too spread to file, wherever it is.
        for (BodyBoxes c : wide) addBoxes(c, query, minX, minY, minZ, maxX, maxY, maxZ, out);
    }

    /** Adds one body's boxes overlapping the query, once per query. */
    private void addBoxes(BodyBoxes c, int query, double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ, List<double[]> out) {
        // A body already visited in this query, through another cell or the wide list, is skipped.
        if (c.stamp == query) return;
        c.stamp = query;
        double[] b = c.bounds;
        // Skips our own body, bodies GiantSolids.solidFor accepts for selfSize, and bodies whose
        // bounds miss the query. A bounds test that only touches still passes here, while each box
        // below needs strict overlap.
        if (c.owner != self && !GiantSolids.solidFor(c.owner, selfSize) && !(b[3] < minX || b[0] > maxX || b[4] < minY || b[1] > maxY || b[5] < minZ || b[2] > maxZ)) {
            // Bodies tangled with our own are skipped; the answer is cached per asker and frame.
            if (selfBoxes != null) {
                // Sleeping entries carry over between frames, so both the asker and the frame must
                // match for the cached answer to be used.
                if (c.askedBy != self || c.askedFrame != frame) {
                    c.askedBy = self;
                    c.askedFrame = frame;
                    c.inSelf = dev.tomer.visceral.physics.SoftBodies.inEachOther(selfBoxes.centre, selfBoxes.boxes, c.centre, c.boxes);
                }
                if (c.inSelf) return;
            }
            for (double[] box : c.boxes) {
                if (!(box[3] > minX && box[0] < maxX && box[4] > minY && box[1] < maxY && box[5] > minZ && box[2] < maxZ)) continue;
                out.add(box);
            }
        }
    }

    @Override
    public boolean isRegionLoaded(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Only x and z are checked; the vertical range does not affect the answer.
        return level.hasChunksAt(Mth.floor(minX), Mth.floor(minZ), Mth.floor(maxX), Mth.floor(maxZ));
    }

    @Override
    public double fluidSurface(double x, double y, double z) {
        cursor.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        FluidState fluid = level.getFluidState(cursor);
        // NaN, not a height, tells callers the point is not in fluid.
        if (fluid.isEmpty()) return Double.NaN;
        double top = cursor.getY() + fluid.getHeight(level, cursor);
        // Looks at most eight blocks up for the top of the fluid.
        for (int i = 0; i < 8; i++) {
            cursor.move(0, 1, 0);
            FluidState above = level.getFluidState(cursor);
            if (above.isEmpty()) break;
            // The top is the last fluid block's y plus its fluid height, so a partial block at the
            // surface gives a fractional top. The cursor is left moved.
            top = cursor.getY() + above.getHeight(level, cursor);
        }
        return top;
    }

    @Override
    public void fluidFlow(double x, double y, double z, Vector3d out) {
        cursor.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        FluidState fluid = level.getFluidState(cursor);
        if (fluid.isEmpty()) {
            out.zero();
            return;
        }
        Vec3 flow = fluid.getFlow(level, cursor);
        // The vertical part of the flow is dropped.
        out.set(flow.x, 0, flow.z);
    }

    @Override
    public boolean isLava(double x, double y, double z) {
        cursor.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        return level.getFluidState(cursor).is(FluidTags.LAVA);
    }
}
