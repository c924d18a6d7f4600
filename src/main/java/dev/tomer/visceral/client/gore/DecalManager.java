/*
 * Keeps blood stains as 16x16 pixel grids on block surfaces and runs everything that happens to
 * them on the client. Splats, smears, footprints and pools paint pixels through paint, which can
 * carry a stroke over a block edge onto the next floor, down a wall or onto a lower step. tick
 * then advances queued splats, growing pools, wall drips, ceiling beads, drying and washing,
 * turning doors, end-of-life erosion and expiry, in that order. Faces live in an access-ordered
 * map capped by maxDecals, and faceVersion is bumped whenever that set changes so the cached mesh
 * and fade list rebuild. Rendering packs each face into a 16x16 tile of a shared dynamic atlas,
 * draws long-lived faces from a cached vertex buffer and fading ones translucently, and falls back
 * to one quad per pixel run.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.blood.WashMath;
import dev.tomer.visceral.client.FallingDrips;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.SpreadQueue;
import dev.tomer.visceral.client.ViewMath;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Rays;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * All state is static and every method reads and changes it without locking, so every caller
 * shares one set of faces, pools, drips and beads; the private constructor keeps the class from
 * being instantiated.
 */
public final class DecalManager
{
    public static final ResourceLocation SHEET = Visceral.id("textures/gore/gore_sheet.png");
    /**
     * Sprite indices into SHEET as quad reads them: column sprite % 4 and row sprite / 4, so index
     * 5 maps to u 0.25..0.5 and v 0.5..1.0; quad draws nothing at all for SPRITE_WOUND.
     */
    public static final int SPRITE_WOUND = 4;
    public static final int SPRITE_STUMP = 5;

    /**
     * A negative sprite makes quad sample a single point of the sheet at (0.625, 0.75) on all four
     * corners, giving a flat-coloured quad.
     */
    public static final int PIXEL = -1;

    /**
     * Fallback texture for the cutout and translucent passes when the atlas cannot be prepared or
     * a face has no tile.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    /**
     * Compared against squared distances from the camera to face centres, so faces more than 80
     * blocks away are skipped by the immediate and fading passes.
     */
    private static final double RENDER_DISTANCE_SQ = 80.0 * 80.0;
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * One stained surface: a block, the direction it faces and the depth of the surface within the
     * block along that direction, so a slab top and a full block top at the same position are
     * separate faces. Pixels are indexed v * 16 + u with the u and v axes from uAxis and vAxis.
     */
    private static final class Face
    {
        final BlockPos pos;
        final Direction dir;

        /**
         * ARGB per pixel; 0 means no blood, and every non-zero entry is counted in painted.
         */
        final int[] pixels = new int[256];

        /**
         * Depth of the surface along the face's normal axis in block units, 0 to 1; 1 for a
         * positive-facing side that is the block's outer face, 0 for a negative-facing one,
         * anything between for inner surfaces such as a slab or stair step.
         */
        final float plane;

        /**
         * Outline bounds of the block along the face's u and v axes, in sixteenths, taken from the
         * shape when the face is created.
         */
        final float uMin, uMax, vMin, vMax;

        /**
         * Time of the last use; the face's life, fade and erosion are all measured from here, and
         * tick removes the face once now - touched exceeds lifeOf.
         */
        double touched;

        /**
         * Count of non-zero pixels. paint, ageing, washing, erosion and turning keep it in step;
         * ageing and washing remove the face when it reaches zero, and render skips faces at zero.
         */
        int painted;

        /**
         * Atlas tile index or -1. A face really owns the tile only while Atlas.OWNER[tile] ==
         * this; another face can take it over, which prepare detects and reallocates.
         */
        int tile = -1;

        /**
         * Set whenever the pixels or a neighbour's edge pixels change, because shadeTile reads two
         * pixels into the neighbouring faces; prepare uploads the tile and clears it.
         */
        boolean dirty = true;

        int light;
        /**
         * Starts far in the past so the first call to light always samples the level.
         */
        long lightFrame = -1_000_000L;

        /**
         * A shorter lifetime in seconds when positive; lifeOf takes the smaller of this and the
         * configured lifetime.
         */
        double brief;

        /**
         * Drying steps already applied to each pixel, 0 for wet and at most 6; fresh paint resets
         * it to 0, and shadeTile shades wet pixels differently.
         */
        final byte[] dry = new byte[256];

        /**
         * Time of the last ageing pass; -1 makes the first pass count zero elapsed time instead of
         * the face's whole age.
         */
        double agedAt = -1.0;

        /**
         * Fractional drying steps carried from one ageing pass to the next, so slow drying still
         * advances in whole steps over many passes.
         */
        double dryOwed;

        /**
         * Fractional wash steps carried between ageing passes, the same way as dryOwed.
         */
        double washOwed;

        /**
         * Last time this face started a runoff pool, from a stair splat or from rain; both paths
         * use it to space runoffs out.
         */
        double lastRunoff;

        /**
         * Per pixel ON, LOWER or HIGHER from surfaceMap; only ON pixels can hold blood, and the
         * flow code uses the other two to step down or up.
         */
        final byte[] kind = new byte[256];

        /**
         * Per-pixel depth from the stain's edge, non-null only while the face is in ERODING;
         * survives compares it against fade progress.
         */
        byte[] erode;

        /**
         * Last erosion step applied, 0 to ERODE_STEPS; -1 means none yet, so the first step of a
         * fade always runs.
         */
        int erodeStep = -1;

        /**
         * Bit s set (0 = -u, 1 = +u, 2 = -v, 3 = +v) where the surface does not carry on past that
         * side; used to stretch or trim quads and to fill the depth and shading grids.
         */
        byte edges;

        /**
         * Block state seen when the face was made, replaced by turnStains when a door or trapdoor
         * turns without changing its bounds.
         */
        @Nullable BlockState state;

        Face(BlockPos pos, Direction dir, float plane, float uMin, float uMax, float vMin, float vMax)
        {
            this.pos = pos;
            this.dir = dir;
            this.plane = plane;
            this.uMin = uMin;
            this.uMax = uMax;
            this.vMin = vMin;
            this.vMax = vMax;
        }
    }

    /**
     * A pool spreading over one or more floors from a start pixel. Frontier cells are {u, v,
     * direction} in the pixel grid of the home face, so u and v may leave 0..15 and then map into
     * neighbouring blocks by floorDiv.
     */
    private static final class Pool
    {
        final Face face;
        final int color;
        /**
         * Candidate pixels still to try; growLiquid removes one at random per try, so the spread
         * is uneven, and duplicates are allowed.
         */
        final List<int[]> frontier = new ArrayList<>();
        /**
         * Pixels the pool may still paint; runs started off its edges also draw from it.
         */
        int budget;
        boolean liquid;
        /**
         * Pixel attempts per tick from BloodFlow.growthPerTick; growLiquid tries up to twice this
         * many cells.
         */
        int perTick;
        /**
         * Start pixel; distances for maxR2 and lobe angles are measured from here.
         */
        int u0, v0;
        double maxR2;
        /**
         * Random phases in 0..2π that shape the spread into lobes through BloodFlow.lobe.
         */
        float p1, p2;

        /**
         * Lazily filled cache of column surfaces for the 7x7 blocks around the home block, indexed
         * (bx + 3) * 7 + (bz + 3).
         */
        final Surface[] surfaces = new Surface[49];

        /**
         * Keys of the edges where this pool already started a run, stored as edge * 16 + along,
         * and checked by EdgeFlow.acceptRun against runLimit.
         */
        final long[] runs = new long[10];
        int runCount;
        int runLimit = 1;

        /**
         * The starting budget, kept for lip and run lengths after budget has shrunk.
         */
        int size;
        /**
         * How many falls deep this pool is; pools started by a fall get hops + 1, and at 6 a fall
         * lands as a splat instead.
         */
        int hops;
        /**
         * Side (0 west, 1 east, 2 north, 3 south) the spread favours, or -1 for none.
         */
        int bias = -1;

        Pool(Face face, int color, int budget)
        {
            this.face = face;
            this.color = color;
            this.budget = budget;
        }
    }

    /**
     * A trickle running down a wall face one pixel per step with v decreasing; it can continue
     * onto the same face of the block below and ends in a fall when the surface stops.
     */
    private static final class Drip
    {
        Face face;
        /**
         * Current pixel and the pixels it may still paint; v drops below 0 when the run leaves the
         * bottom of the face.
         */
        int u, v, left;
        final int color;
        /**
         * Ticks to skip before the next step, set by EdgeFlow.runWait after each step.
         */
        int wait;
        int hops;
        /**
         * Pixels painted so far; 0 means it never ran, and fallFrom is only called for drips that
         * did.
         */
        int step;
        final int length;
        /**
         * Which side, +1 or -1 along u, a bead widens the trail to.
         */
        final int wide;

        Drip(Face face, int u, int v, int length, int color)
        {
            this.face = face;
            this.u = u;
            this.v = v;
            this.left = length;
            this.length = length;
            this.color = color;
            this.wide = RANDOM.nextBoolean() ? 1 : -1;
        }
    }

    /**
     * A splat on the top of a bottom-half stair starts a small pool there, biased toward the side
     * opposite the stair's FACING. It is skipped when pools are already half the cap or this face
     * started one less than a second ago.
     */
    private static void downStairs(ClientLevel level, Face f, Vec3 pos, int color, double now)
    {
        var state = level.getBlockState(f.pos);

        if (!(state.getBlock() instanceof StairBlock) || state.getValue(StairBlock.HALF) != Half.BOTTOM
                || POOLS.size() + BORN.size() >= MAX_POOLS / 2 || now - f.lastRunoff < 1.0)
            return;

        // Recorded before starting the pool so a burst of splats on the same step makes only one
        // runoff per second.
        f.lastRunoff = now;

        Direction down = state.getValue(StairBlock.FACING).getOpposite();
        // The start point sits 0.01 above the surface so startPool's 0.05 step back down lands
        // inside this stair block; budget 20 and hops 1 make it smaller than a first-generation
        // pool.
        startPool(new Vec3(pos.x, f.pos.getY() + f.plane + 0.01, pos.z),
                20, color, now, 1, sideToward(down));
    }

    /**
     * A bead of blood hanging under a ceiling at a fixed point, fed by nearby impacts; swelling
     * records that the stain under it was already darkened for the current swell.
     */
    private static final class Hang
    {
        final Face face;
        final Vec3 at;
        final int color;
        final DripMath.Bead bead;

        boolean swelling;

        Hang(Face face, Vec3 at, int color, DripMath.Bead bead)
        {
            this.face = face;
            this.at = at;
            this.color = color;
            this.bead = bead;
        }
    }

    private static final List<Hang> HANGS = new ArrayList<>();
    /**
     * New beads are refused once 24 hang; later impacts near an existing bead still feed it.
     */
    private static final int MAX_HANGS = 24;

    private static final int SPAN = 3;

    // Access-ordered, so the least recently touched face is evicted first.
    private static final LinkedHashMap<Long, Face> FACES = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Bumped on every change to the set of faces or their clocks; SolidMesh and renderFading
     * compare it to know when to rebuild.
     */
    private static int faceVersion;
    private static final List<Pool> POOLS = new ArrayList<>();
    /**
     * Pools started while growPools iterates POOLS wait here and are appended when the pass ends,
     * avoiding a concurrent modification.
     */
    private static final List<Pool> BORN = new ArrayList<>();
    private static boolean growing;
    private static final List<Drip> DRIPS = new ArrayList<>();
    /**
     * Drips started while runDrips iterates DRIPS wait here and are appended when the pass ends.
     */
    private static final List<Drip> BORN_DRIPS = new ArrayList<>();
    private static boolean dripping;

    private DecalManager() {}

    /**
     * Stains are only made at the full gore level, outside streamer-safe mode, when pinata mode is
     * off, the face cap is above zero and blood is shown; every entry point that creates stains
     * checks this first.
     */
    static boolean enabled()
    {
        var cfg = VisceralConfig.CLIENT;
        return VisceralConfig.look(cfg.goreLevel) == VisceralConfig.GoreLevel.FULL
                && !VisceralConfig.look(cfg.streamerSafe)
                && !GoreMaterials.pinata()
                && cfg.maxDecals.get() > 0
                && Blood.shown();
    }

    private static long key(BlockPos pos, Direction dir, float plane)
    {
        // Packs position, direction and the plane rounded to thirty-seconds into one long: 6 slots
        // for the direction and 33 for plane values 0..32. A plane of 0.5 adds 16, and planes
        // closer than about 1/64 share a key and so one face.
        return (pos.asLong() * 6L + dir.ordinal()) * 33L + Math.round(plane * 32);
    }

    /**
     * Face axes: faces along X use Z for u, others X; faces along Y use Z for v, others Y. So
     * floors are (x, z), north and south walls (x, y), east and west walls (z, y).
     */
    private static Direction.Axis uAxis(Direction d) { return d.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X; }
    private static Direction.Axis vAxis(Direction d) { return d.getAxis() == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y; }

    private static double coord(Vec3 p, Direction.Axis axis)
    {
        return axis.choose(p.x, p.y, p.z);
    }

    private static int coord(BlockPos p, Direction.Axis axis)
    {
        return axis.choose(p.getX(), p.getY(), p.getZ());
    }

    /**
     * Chooses the depth of the surface that was hit. Empty shapes use the hit itself, clamped into
     * the block; otherwise it takes the shape's outer extent on the hit side and snaps to it when
     * the hit is within 0.2 of it or outside the block, else keeps the hit depth for stepped
     * surfaces. Example: a bottom slab hit at 0.51 snaps to 0.5.
     */
    private static float planeFor(ClientLevel level, BlockPos pos, Direction dir, Vec3 hit)
    {
        Direction.Axis n = dir.getAxis();
        // Hit depth within the block along the normal, 0 at the block's low side and 1 at its high
        // side.
        double hitFrac = coord(hit, n) - coord(pos, n);

        VoxelShape outline = level.getBlockState(pos).getShape(level, pos);
        if (outline.isEmpty())
            return (float) Mth.clamp(hitFrac, 0.0, 1.0);

        boolean positive = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // A positive-facing surface lies at the shape's maximum along the axis, a negative-facing
        // one at its minimum.
        double surface = positive ? outline.max(n) : outline.min(n);

        if (dir == Direction.UP)
        {
            // For floors the height under the hit's own column is used, so a stair's lower step is
            // chosen over the top of its back half.
            double top = outline.max(Direction.Axis.Y, hit.z - pos.getZ(), hit.x - pos.getX());
            // A column with no box under the hit gives a non-finite height, which must not replace
            // the overall top.
            if (Double.isFinite(top))
                surface = top;
        }

        if (!Double.isFinite(surface))
            return (float) Mth.clamp(hitFrac, 0.0, 1.0);

        // The 0.2 tolerance absorbs hits that land slightly off the surface; an inner hit more
        // than 0.2 away keeps its own depth, e.g. a stair's lower step at 0.5 when the shape's top
        // is 1.0.
        return (float) (Math.abs(surface - hitFrac) < 0.2 || hitFrac > 1.0 || hitFrac < 0.0
                ? surface
                : hitFrac);
    }

    /**
     * Returns the face for this surface, creating and registering it if the block can hold blood
     * there, else null. Lookups go through the access-ordered map, so a get also marks the face
     * recent for eviction; creating a face may evict the least recently used one.
     */
    private static Face face(ClientLevel level, BlockPos pos, Direction dir, float plane, double now)
    {
        long k = key(pos, dir, plane);
        Face existing = FACES.get(k);
        if (existing != null)
        {
            // Any lookup refreshes the face's life, so painting or reading a stain keeps it alive.
            existing.touched = now;
            return existing;
        }

        // A stain on top of a full block goes onto a thin floor layer above it, such as a carpet,
        // when that layer covers the whole top.
        if (dir == Direction.UP && plane >= 0.999f)
        {
            var above = pos.above();
            float layer = thinLayerTop(level, above);
            if (layer > 0)
                return face(level, above, Direction.UP, layer, now);
        }

        BlockState state = level.getBlockState(pos);
        var outline = state.getShape(level, pos);

        // Blocks with no shape, and non-colliding ones taller than a thin floor layer, never get a
        // face.
        if (!holdsStain(level, pos, state, outline))
            return null;

        // Only a face on the block's outer boundary can be hidden by the neighbouring block; inner
        // planes are always exposed.
        boolean onBoundary = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? plane >= 0.999f : plane <= 0.001f;
        BlockPos outside = pos.relative(dir);

        // A full solid neighbour covers the whole boundary face, so nothing would be visible
        // there.
        if (onBoundary && Gfx.solidRender(level.getBlockState(outside), level, outside))
            return null;

        AABB box = outline.bounds();

        Direction.Axis ua = uAxis(dir);
        Direction.Axis va = vAxis(dir);

        // Bounds are stored in sixteenths so they match the pixel grid.
        var f = new Face(pos.immutable(), dir, plane,
                (float) box.min(ua) * 16, (float) box.max(ua) * 16,
                (float) box.min(va) * 16, (float) box.max(va) * 16);

        // The neighbour's boxes only matter for boundary faces, where a partial block such as a
        // slab can cover some of the pixels.
        surfaceMap(f, outline, onBoundary ? coverOf(level, outside) : null);
        // A face whose plane meets no part of the shape has nothing to paint on and is not
        // registered.
        if (!anyOn(f))
            return null;
        f.edges = surfaceEdges(level, f);

        f.touched = now;
        f.state = state;
        // Doors and trapdoors are tracked with their current state so moveWithBlocks can carry the
        // stains when they open or close; an existing entry keeps its older state.
        if (turns(state))
            MOVERS.putIfAbsent(pos.asLong(), state);
        FACES.put(k, f);
        faceVersion++;

        // The cap is at least one face even if the config says less; the new face was just
        // inserted at the recent end, so eviction takes older faces first.
        int max = Math.max(1, VisceralConfig.CLIENT.maxDecals.get());
        var it = FACES.values().iterator();
        while (FACES.size() > max && it.hasNext())
        {
            it.next();
            it.remove();
        }

        return f;
    }

    /**
     * Boxes of the neighbouring block that may cover parts of a boundary face. Null means nothing
     * covers it: air, a block without collision, an empty shape, or a single full-cube box.
     */
    @Nullable
    private static List<AABB> coverOf(ClientLevel level, BlockPos outside)
    {
        var s = level.getBlockState(outside);
        if (s.isAir() || s.getCollisionShape(level, outside).isEmpty())
            return null;

        var shape = s.getShape(level, outside);
        if (shape.isEmpty())
            return null;

        var b = shape.bounds();
        if (b.minX < 0.001 && b.minY < 0.001 && b.minZ < 0.001
                && b.maxX > 0.999 && b.maxY > 0.999 && b.maxZ > 0.999 && shape.toAabbs().size() == 1)
            return null;

        return shape.toAabbs();
    }

    /**
     * Classifies each pixel centre by sampling 0.01 behind and 0.01 in front of the plane: blocked
     * in front is HIGHER, solid behind only is ON, neither is LOWER. An ON pixel with a cover list
     * is tested once more inside the neighbour block and becomes HIGHER if a box there sits over
     * it.
     */
    private static void surfaceMap(Face f, VoxelShape outline, @Nullable List<AABB> cover)
    {
        var boxes = outline.toAabbs();
        Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
        // Offset toward the outside of the face; behind is plane - out and front is plane + out
        // whatever the face's direction.
        double out = f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.01 : -0.01;
        double[] in = new double[3], front = new double[3];

        for (int v = 0; v < 16; v++)
        {
            for (int u = 0; u < 16; u++)
            {
                // Pixel centre in block space: pixel 0 maps to 1/32 and pixel 15 to 31/32.
                in[ua.ordinal()] = front[ua.ordinal()] = (u + 0.5) / 16;
                in[va.ordinal()] = front[va.ordinal()] = (v + 0.5) / 16;
                in[na.ordinal()] = f.plane - out;
                front[na.ordinal()] = f.plane + out;

                boolean behind = false, ahead = false;
                for (var b : boxes)
                {
                    behind |= b.contains(in[0], in[1], in[2]);
                    ahead |= b.contains(front[0], front[1], front[2]);
                }

                if (cover != null && !ahead && behind)
                {
                    // Moves the front sample from this block's local space into the neighbour's by
                    // subtracting one block on the positive side or adding one on the negative
                    // side.
                    front[na.ordinal()] -= out > 0 ? 1 : -1;
                    for (var b : cover)
                        ahead |= b.contains(front[0], front[1], front[2]);
                }

                // Example: on the top of a bottom stair the pixels over the back half are HIGHER,
                // since the shape continues above the lower step's plane.
                f.kind[v * 16 + u] = ahead ? HIGHER : behind ? ON : LOWER;
            }
        }
    }

    /**
     * Probes a point 0.02 past the middle of each side of the face, just behind and just in front
     * of the plane in world space. A side gets its bit when there is no solid behind the plane
     * there or something colliding in front, meaning the surface does not continue flush past that
     * side.
     */
    private static byte surfaceEdges(ClientLevel level, Face f)
    {
        Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
        double out = f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.01 : -0.01;
        double[] p = new double[3];
        byte edges = 0;

        for (int s = 0; s < 4; s++)
        {
            // s 0 and 1 probe past the low and high u sides at the middle of v; s 2 and 3 probe
            // past the low and high v sides at the middle of u.
            p[ua.ordinal()] = coord(f.pos, ua) + (s == 0 ? -0.02 : s == 1 ? 1.02 : 0.5);
            p[va.ordinal()] = coord(f.pos, va) + (s == 2 ? -0.02 : s == 3 ? 1.02 : 0.5);

            p[na.ordinal()] = coord(f.pos, na) + f.plane - out;
            boolean behind = solidAt(level, p[0], p[1], p[2], false);
            p[na.ordinal()] = coord(f.pos, na) + f.plane + out;
            boolean front = solidAt(level, p[0], p[1], p[2], true);

            if (!behind || front)
                edges |= (byte) (1 << s);
        }
        return edges;
    }

    /**
     * True when the world point lies inside a box of the block containing it; with collides set, a
     * block without collision never counts.
     */
    private static boolean solidAt(ClientLevel level, double x, double y, double z, boolean collides)
    {
        var p = BlockPos.containing(x, y, z);
        var s = level.getBlockState(p);
        if (s.isAir() || (collides && s.getCollisionShape(level, p).isEmpty()))
            return false;

        double lx = x - p.getX(), ly = y - p.getY(), lz = z - p.getZ();
        for (var b : s.getShape(level, p).toAabbs())
            if (b.contains(lx, ly, lz))
                return true;
        return false;
    }

    private static boolean anyOn(Face f)
    {
        for (byte b : f.kind)
            if (b == ON)
                return true;
        return false;
    }

    /**
     * Pixel kinds kept in Face.kind: ON is on the surface, LOWER is where the surface drops away
     * below the plane, HIGHER is where something rises above it.
     */
    static final byte ON = 0, LOWER = 1, HIGHER = 2;
    private static boolean holdsStain(ClientLevel level, BlockPos pos, BlockState state, VoxelShape outline)
    {
        if (outline.isEmpty())
            return false;
        // Non-colliding blocks are only allowed as a floor layer starting at the block's bottom
        // and no taller than THIN_LAYER.
        if (!state.getCollisionShape(level, pos).isEmpty())
            return true; // anything with collision holds a stain

        // Without collision only a thin layer on the floor (up to a quarter block) holds one.
        return outline.min(Direction.Axis.Y) < 0.01 && outline.max(Direction.Axis.Y) <= THIN_LAYER;
    }

    private static final double THIN_LAYER = 0.25;

    /**
     * Height of a thin floor layer at pos that covers the block's whole floor, or 0 when there is
     * none; face uses it to move a floor stain up onto the layer.
     */
    private static float thinLayerTop(ClientLevel level, BlockPos pos)
    {
        var state = level.getBlockState(pos);
        if (state.isAir())
            return 0f;

        var outline = state.getShape(level, pos);
        if (outline.isEmpty() || outline.min(Direction.Axis.Y) >= 0.01
                || outline.max(Direction.Axis.Y) > THIN_LAYER
                || !holdsStain(level, pos, state, outline))
            return 0f; // not a thin floor layer

        var b = outline.bounds();
        if (b.minX > 0.01 || b.minZ > 0.01 || b.maxX < 0.99 || b.maxZ < 0.99)
            return 0f; // does not cover the whole floor

        return (float) outline.max(Direction.Axis.Y);
    }

    /**
     * The shape's boxes as {minX, minY, minZ, maxX, maxY, maxZ} arrays, the form BloodFlow reads.
     */
    private static double[][] boxes(VoxelShape shape)
    {
        var list = shape.toAabbs();
        var out = new double[list.size()][];
        for (int i = 0; i < out.length; i++)
        {
            var b = list.get(i);
            out[i] = new double[] { b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ };
        }
        return out;
    }

    /**
     * The floor face at the top of pixel (u, v)'s column in this block, when BloodFlow says that
     * top steps down from plane; null for any other case, including a column that does not step
     * down.
     */
    @Nullable
    private static Face surfaceBelow(ClientLevel level, BlockPos pos, float plane, int u, int v, double now)
    {
        var state = level.getBlockState(pos);
        var outline = state.getShape(level, pos);

        if (!holdsStain(level, pos, state, outline))
            return null;

        // Column top at the pixel centre, in block units within this block.
        double top = BloodFlow.columnTop(boxes(outline), (u + 0.5) / 16, (v + 0.5) / 16);
        if (!BloodFlow.stepsDown(plane, top))
            return null;

        return face(level, pos, Direction.UP, (float) top, now);
    }

    /**
     * Plain paint: hard blending.
     */
    private static void paint(ClientLevel level, Face f, int u, int v, int argb, double now, int depth)
    {
        paint(level, f, u, v, argb, now, depth, false);
    }

    /**
     * Paints one pixel. Pixels outside 0..15 are carried on, only at depth 0: to the same surface
     * in the next block, into a wall rising at the edge, over a floor's edge down its side or onto
     * a lower floor, or folded round a convex edge. Nested calls pass depth 1 or 2, so a carried
     * pixel never travels a second time.
     */
    private static void paint(ClientLevel level, Face f, int u, int v, int argb, double now, int depth, boolean soft)
    {
        if (u < 0 || u >= 16 || v < 0 || v >= 16)
        {
            // Only first-level strokes may cross an edge; this bounds recursion to one hop.
            if (depth > 0)
                return;

            // Which way the pixel left: -1, 0 or +1 on each axis; both non-zero means it left
            // through a corner.
            int du = (u < 0 ? -1 : u > 15 ? 1 : 0);
            int dv = (v < 0 ? -1 : v > 15 ? 1 : 0);
            var next = f.pos
                    .relative(Direction.fromAxisAndDirection(uAxis(f.dir),
                            du >= 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE), du == 0 ? 0 : 1)
                    .relative(Direction.fromAxisAndDirection(vAxis(f.dir),
                            dv >= 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE), dv == 0 ? 0 : 1);

            // floorMod wraps the coordinate into the neighbour, e.g. u = -1 becomes pixel 15 of
            // the block on the low u side.
            Face nf = face(level, next, f.dir, f.plane, now);
            if (nf != null)
                paint(level, nf, Math.floorMod(u, 16), Math.floorMod(v, 16), argb, now, depth + 1, soft);
            else if (du != 0 && dv != 0) // a corner diagonal may stay lost
                return;
            else if (concave(level, f, u, v, argb, now, soft))
                return;
            else if (f.dir == Direction.UP)
            {
                // Side index past which the pixel left (0 -u, 1 +u, 2 -v, 3 +v) and how many
                // pixels past, e.g. u = 17 gives side 1, past 2.
                int side = du < 0 ? 0 : du > 0 ? 1 : dv < 0 ? 2 : 3;
                int past = du < 0 ? -u : du > 0 ? u - 15 : dv < 0 ? -v : v - 15;
                int along = side <= 1 ? v : u;
                // The side face of this floor block just below the edge, on its outer plane.
                var wall = face(level, f.pos, floorSide(side), (side & 1) == 1 ? 1f : 0f, now);
                int top = EdgeFlow.topRow(f.plane);
                // EdgeFlow.unfold turns the overshoot into a place: at[0] == 0 means a row down
                // the riser, otherwise a distance out onto the lower level beyond it.
                var at = EdgeFlow.unfold(past, wall == null ? 0 : riserOf(wall, along, top));

                if (at[0] == 0)
                {
                    // at[1] rows below the riser's top row, so overshooting further paints further
                    // down the wall.
                    paint(level, wall, along, top - at[1], argb, now, 2, soft);
                    // Wall pixels reached this way are noted so addSplat can start a drip from the
                    // lowest one.
                    noteWrap(wall, along, top - at[1]);
                }
                else
                {
                    // Pixel across the edge in the next block, counted from the shared edge: at[1]
                    // on a high side, 15 - at[1] on a low side.
                    int out = (side & 1) == 1 ? at[1] : 15 - at[1];
                    int lu = side <= 1 ? out : along;
                    int lv = side <= 1 ? along : out;
                    var low = surfaceBelow(level, next, f.plane, lu, lv, now);
                    if (low != null)
                    {
                        paint(level, low, lu, lv, argb, now, 2, soft);
                        return;
                    }
                    // Only with no riser at all does the pixel fold round the edge instead; a
                    // riser that was present but passed keeps it lost.
                    if (wall == null)
                        fold(level, f, u, v, argb, now);
                }
            }
            else
            {
                // Non-floor faces fold onto the block's own adjacent side face.
                fold(level, f, u, v, argb, now);
            }
            return;
        }

        var k = f.kind[v * 16 + u];
        if (k != ON)
        {
            // Only floors route off-surface pixels, and only at depths 0 and 1, so a stroke moves
            // at most a row or two onto a step.
            if (f.dir == Direction.UP && depth < 2) // a row or two, no spiralling
                stepWrap(level, f, u, v, argb, now, soft);
            return;
        }

        int old = f.pixels[v * 16 + u];
        f.dirty = true;
        // A face painted while briefLife is set takes that short life only if it has no blood yet
        // or is already short-lived; painting with briefLife at zero clears the short life.
        if (briefLife > 0)
        {
            // A short life only applies to a new face or one that is already short-lived.
            if (f.painted == 0 || f.brief > 0)
                f.brief = briefLife;
        }
        else
            f.brief = 0;

        // Fresh blood makes the pixel wet again.
        f.dry[v * 16 + u] = 0;

        // Only a fresh pixel changes the painted count; repainting blends.
        if (old == 0)
        {
            f.pixels[v * 16 + u] = argb;
            f.painted++;
        }
        else if (soft)
        {
            // soft paint keeps the stronger alpha
            f.pixels[v * 16 + u] = (old >>> 24) >= (argb >>> 24)
                    ? (mix(old, argb, 0.3f, 1f) & 0xFFFFFF) | (old & 0xFF000000)
                    : (mix(old, argb, 0.6f, 1f) & 0xFFFFFF) | (argb & 0xFF000000);
        }
        else
        {
            // Blood on blood blends halfway and darkens.
            f.pixels[v * 16 + u] = mix(old, argb, 0.5f, styled ? BloodStyle.soak(dragStyle) : 0.92f);
        }

        // Border pixels change the neighbours' shading margins, so those faces must re-upload too.
        if (u == 0 || u == 15 || v == 0 || v == 15)
            touchNeighbours(f, u, v);
    }

    /**
     * Scratch column reused by riserOf; its contents are only valid until the next call.
     */
    private static final boolean[] RISER_ROWS = new boolean[16];

    /**
     * Reads which rows of the wall's column along are ON and lets EdgeFlow.riser measure the drop
     * below top; a column outside the face gives 0.
     */
    private static int riserOf(Face wall, int along, int top)
    {
        if (along < 0 || along > 15)
            return 0;
        var rows = RISER_ROWS;
        for (int v = 0; v < 16; v++)
            rows[v] = wall.kind[v * 16 + along] == ON;
        return EdgeFlow.riser(rows, top);
    }

    /**
     * Set while a splat paints (noting) to record wall pixels reached by wrapping; addSplat reads
     * them for a drip and clears them afterwards.
     */
    @Nullable private static Face wrapFace;
    private static int wrapU, wrapV, wrapCount;
    private static boolean noting;
    /**
     * Copied from BloodStyle.drag() at the start of each tick and passed to BloodStyle whenever
     * colours are chosen.
     */
    private static boolean dragStyle;

    /**
     * Routes a floor pixel that is not ON. EdgeFlow.nearestOn finds the closest ON pixel within 8
     * in a straight line; from that edge a HIGHER pixel climbs the rise's riser, and a LOWER one
     * goes down the riser below the edge or onto the lower floor past it. With no nearby edge a
     * LOWER pixel drops straight onto the floor below it.
     */
    private static void stepWrap(ClientLevel level, Face f, int u, int v, int argb, double now, boolean soft)
    {
        int[] near = EdgeFlow.nearestOn(f.kind, u, v, 8);
        if (near == null)
        {
            if (f.kind[v * 16 + u] == LOWER)
            {
                var low = surfaceBelow(level, f.pos, f.plane, u, v, now);
                // The same face would just repaint the same off-surface pixel.
                if (low != null && low != f)
                    paint(level, low, u, v, argb, now, 2, soft);
            }
            return;
        }

        int side = near[0], past = near[1];
        // The last ON pixel before the edge, stepping back past pixels from (u, v) toward the
        // surface.
        int ou = u - EdgeFlow.du(side) * past, ov = v - EdgeFlow.dv(side) * past;
        float plane = (float) EdgeFlow.sidePlane(side, ou, ov);
        int along = EdgeFlow.along(side, ou, ov);

        if (f.kind[v * 16 + u] == HIGHER)
        {
            var riser = face(level, f.pos, floorSide(side).getOpposite(), plane, now);
            // Row on the rising riser: the floor's height in sixteenths plus the overshoot, e.g.
            // plane 0.5 and past 1 gives row 8; rows above 15 are dropped.
            int row = Math.round(f.plane * 16) + past - 1;
            if (riser != null && row <= 15)
                paint(level, riser, along, row, argb, now, 2, soft);
            return;
        }

        var riser = face(level, f.pos, floorSide(side), plane, now);
        int top = EdgeFlow.topRow(f.plane);
        var at = EdgeFlow.unfold(past, riser == null ? 0 : riserOf(riser, along, top));

        if (at[0] == 0)
        {
            paint(level, riser, along, top - at[1], argb, now, 2, soft);
            noteWrap(riser, along, top - at[1]);
        }
        else
        {
            // The lower floor pixel 1 + at[1] beyond the edge pixel; positions that leave this
            // block are dropped.
            int lu = ou + EdgeFlow.du(side) * (1 + at[1]);
            int lv = ov + EdgeFlow.dv(side) * (1 + at[1]);
            if (lu >= 0 && lu < 16 && lv >= 0 && lv < 16)
            {
                var low = surfaceBelow(level, f.pos, f.plane, lu, lv, now);
                if (low != null && low != f)
                    paint(level, low, lu, lv, argb, now, 2, soft);
            }
        }
    }

    /**
     * Handles an inside corner: a pixel past the face's edge is looked for on a wall rising from
     * the next block, facing back toward this face. BloodFlow.fold gives the side, the pixel along
     * the edge and a height off the surface; the point is built just across the edge and that
     * high. Returns true only when the wall exists and has surface at that pixel.
     */
    private static boolean concave(ClientLevel level, Face f, int u, int v, int argb, double now, boolean soft)
    {
        var fold = BloodFlow.fold(u, v);
        if (fold == null)
            return false;

        Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
        // fold[0] 0 and 1 are past the u sides, 2 and 3 past the v sides; odd values are the
        // positive side.
        boolean pastU = fold[0] <= 1, positive = (fold[0] & 1) == 1;
        Direction.Axis ea = pastU ? ua : va;

        var edge = Direction.fromAxisAndDirection(ea,
                positive ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
        double o = f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;

        double[] at = new double[3];
        at[ea.ordinal()] = coord(f.pos, ea) + (positive ? 1.001 : -0.001);
        at[(pastU ? va : ua).ordinal()] = coord(f.pos, pastU ? va : ua) + (fold[1] + 0.5) / 16;
        // Height measured outward from the surface, so a pixel that left lower down meets the wall
        // lower.
        at[na.ordinal()] = coord(f.pos, na) + f.plane + o * (fold[2] - 0.5) / 16;

        var target = BlockPos.containing(at[0], at[1], at[2]);
        // If the point never left the home block the corner is convex, and fold handles it
        // instead.
        if (target.equals(f.pos))
            return false; // a double fold: the lost pixel stays lost

        var back = edge.getOpposite();

        var wall = face(level, target, back, positive ? 0f : 1f, now);
        if (wall == null)
            return false;

        Direction.Axis wu = uAxis(back), wv = vAxis(back);
        // Wall pixel found by flooring the point's position in the wall block times 16 on the
        // wall's own axes.
        int pu = Mth.floor((at[wu.ordinal()] - coord(target, wu)) * 16);
        int pv = Mth.floor((at[wv.ordinal()] - coord(target, wv)) * 16);

        if (!onAt(wall, pu, pv))
            return false;

        paint(level, wall, pu, pv, argb, now, 2, soft);
        return true;
    }

    /**
     * Only side walls are recorded, and on the first wall seen the lowest v wins, so the drip
     * starts at the bottom of the wrapped blood.
     */
    private static void noteWrap(Face side, int u, int v)
    {
        if (!noting || side.dir.getAxis() == Direction.Axis.Y)
            return;
        wrapCount++;
        if (wrapFace == null || (wrapFace == side && v < wrapV))
        {
            wrapFace = side;
            wrapU = u;
            wrapV = v;
        }
    }

    /**
     * The existing face du, dv blocks along this face's axes on the same direction and plane, or
     * null; it never creates one, though the lookup marks it recent.
     */
    @Nullable
    private static Face beside(Face f, int du, int dv)
    {
        var p = f.pos;
        if (du != 0)
            p = p.relative(Direction.fromAxisAndDirection(uAxis(f.dir),
                    du > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE), Math.abs(du));
        if (dv != 0)
            p = p.relative(Direction.fromAxisAndDirection(vAxis(f.dir),
                    dv > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE), Math.abs(dv));
        return FACES.get(key(p, f.dir, f.plane));
    }

    /**
     * Marks the faces sharing this pixel's edges dirty; a corner pixel touches both, never the
     * diagonal.
     */
    private static void touchNeighbours(Face f, int u, int v)
    {
        int du = u == 0 ? -1 : u == 15 ? 1 : 0;
        int dv = v == 0 ? -1 : v == 15 ? 1 : 0;
        if (du != 0)
        {
            var n = beside(f, du, 0);
            if (n != null) n.dirty = true;
        }
        if (dv != 0)
        {
            var n = beside(f, 0, dv);
            if (n != null) n.dirty = true;
        }
    }

    /**
     * Handles a convex edge: a pixel past the edge continues on the block's own side face, fold[2]
     * sixteenths down from the plane. Depths that leave the block are dropped, and the call uses
     * depth 1 so the pixel cannot travel again.
     */
    private static void fold(ClientLevel level, Face f, int u, int v, int argb, double now)
    {
        var fold = BloodFlow.fold(u, v);
        if (fold == null)
            return;

        Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();

        boolean pastU = fold[0] <= 1, positive = (fold[0] & 1) == 1;
        var to = Direction.fromAxisAndDirection(pastU ? ua : va,
                positive ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);

        // Negative for positive-facing faces, so the fold runs into the block, away from the
        // surface.
        double o = f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? -1 : 1;
        double n = f.plane + o * (fold[2] - 0.5) / 16.0;
        if (n < 0 || n > 1)
            return; // folds past the block

        double[] at = new double[3];
        // Just inside the side face, 0.001 from the block's boundary, so flooring lands on pixel 0
        // or 15.
        at[(pastU ? ua : va).ordinal()] = positive ? 0.999 : 0.001;
        at[(pastU ? va : ua).ordinal()] = (fold[1] + 0.5) / 16.0;
        at[na.ordinal()] = n;

        var side = face(level, f.pos, to, positive ? 1f : 0f, now);
        if (side != null)
            paint(level, side,
                    Mth.floor(at[uAxis(to).ordinal()] * 16),
                    Mth.floor(at[vAxis(to).ordinal()] * 16),
                    argb, now, 1);
    }

    /**
     * Blends channel by channel at t, scales by darken and truncates; alpha is the stronger of the
     * two plus 10, capped at 255, so repeated paint slowly thickens. Example: alphas 0xC0 and 0xEE
     * give 0xF8.
     */
    private static int mix(int a, int b, float t, float darken)
    {
        int r = (int) (Mth.lerp(t, a >> 16 & 0xff, b >> 16 & 0xff) * darken);
        int g = (int) (Mth.lerp(t, a >> 8 & 0xff, b >> 8 & 0xff) * darken);
        int bl = (int) (Mth.lerp(t, a & 0xff, b & 0xff) * darken);

        int al = Math.min(255, Math.max(a >>> 24, b >>> 24) + 10);

        return al << 24 | r << 16 | g << 8 | bl;
    }

    // Cleared by addMark: marks are painted without BloodStyle.
    private static boolean styled = true;

    static final int MAX_WAITING_SPLATS = 384;
    /**
     * Applies BloodStyle's brightness curve only while styled is set; marks use the brightness as
     * given.
     */
    private static int shade(int rgb, float bright)
    {
        return rawShade(rgb, styled ? BloodStyle.shade(dragStyle, bright) : bright);
    }

    /**
     * Scales each channel and caps it at 255 with alpha fixed at 0xEE. Example: 0x802010 at 1.15
     * gives 0x93, 0x24, 0x12.
     */
    private static int rawShade(int rgb, float bright)
    {
        int r = Math.min(255, (int) ((rgb >> 16 & 0xFF) * bright));
        int g = Math.min(255, (int) ((rgb >> 8 & 0xFF) * bright));
        int b = Math.min(255, (int) ((rgb & 0xFF) * bright));
        return 0xEE000000 | r << 16 | g << 8 | b;
    }

    /**
     * 30% of pixels are darker (0.68), 60% slightly dark (0.90) and 10% brighter (1.15), speckling
     * a splat.
     */
    private static int randomShade(int rgb)
    {
        float x = RANDOM.nextFloat();
        return shade(rgb, x < 0.3f ? 0.68f : x < 0.9f ? 0.90f : 1.15f);
    }

    /**
     * Paints like a splat but with styled cleared; a splat that is queued keeps the cleared flag
     * because paintWaiting restores the style captured when it was admitted.
     */
    public static void addMark(Vec3 pos, Direction dir, float size, int color, double now)
    {
        styled = false;
        try
        {
            addSplat(pos, dir, size, color, now, null);
        }
        finally
        {
            // Restored even when painting throws, so later splats stay styled.
            styled = true;
        }
    }

    public static void addSplat(Vec3 pos, Direction dir, float size, int color, double now)
    {
        addSplat(pos, dir, size, color, now, null);
    }

    /**
     * Paints a round or stretched splat around the hit, may wrap it over edges, and may start a
     * wall drip, a stair runoff, a ceiling bead or short drips from a wall. The per-tick budget is
     * enforced by SPLATS: if admission fails the call ends, and the captured closure replays it
     * later through paintWaiting.
     */
    public static void addSplat(Vec3 pos, Direction dir, float size, int color, double now, @Nullable Vec3 velocity)
    {
        if (!enabled())
            return;

        // While GoreEffects.sink is set no stain is made.
        if (GoreEffects.sink != null)
            return;

        if (!drainingSplats)
        {
            // Style and colour are copied into effectively final locals so the replay sees the
            // values current now, not those at drain time.
            boolean style = styled;
            int asked = color;
            if (!SPLATS.admit(() -> paintWaiting(style, pos, dir, size, asked, now, velocity), splatTick,
                    VisceralConfig.CLIENT.maxStainsPerTick.get()))
                return;
        }

        var level = Minecraft.getInstance().level;
        if (level == null)
            return;

        // Step back into the block that was hit.
        BlockPos support = BlockPos.containing(
                pos.subtract(dir.getStepX() * 0.05, dir.getStepY() * 0.05, dir.getStepZ() * 0.05));

        // The face is chosen at the hit's depth in the supporting block; a refused face ends the
        // splat.
        var f = face(level, support, dir, planeFor(level, support, dir, pos), now);
        if (f == null)
            return;

        Direction.Axis ua = uAxis(dir), va = vAxis(dir);
        // Hit position in pixels on the face's axes, e.g. x 0.53 blocks into the block gives u 8.
        int cu = Mth.floor((coord(pos, ua) - coord(support, ua)) * 16);
        int cv = Mth.floor((coord(pos, va) - coord(support, va)) * 16);

        var surface = surfaceOf(level.getBlockState(support));
        // The surface tints the colour, and whether ground darkens is left to BloodStyle only for
        // styled splats.
        color = surface.tint(color, !styled || BloodStyle.groundDarkens(dragStyle));
        // Radius in pixels: size times 8 scaled by the surface, at least half a pixel; size 0.5 on
        // a surface with radius 1 gives 4.
        float radius = Math.max(0.5f, size * 8f * surface.radius);

        // A moving drop stretches the splat along its path.
        var shape = velocity != null
                && VisceralConfig.CLIENT.spatterShapes.get()
                && BloodQuality.details()
                ? SpatterShape.of(coord(velocity, ua), coord(velocity, va), coord(velocity, dir.getAxis()))
                : SpatterShape.Shape.ROUND;
        // Half-width of the square scanned by paintSplat, one more than the stretched radius:
        // radius 4 with stretch 1 gives 5, an 11x11 area.
        int r = Mth.ceil(radius * shape.stretch()) + 1;

        wrapFace = null;
        wrapCount = 0;
        // noting is on only while the splat paints, so wraps from other sources never start drips.
        noting = true;
        try
        {
            paintSplat(level, f, dir, pos, cu, cv, r, radius, shape, surface, color, now);
        }
        finally
        {
            noting = false;
        }

        // A splat that wrapped over an edge onto a wall may start a drip there.
        if (wrapFace != null && wrapCount >= 2 && radius >= 1.5f
                && DRIPS.size() + BORN_DRIPS.size() < MAX_DRIPS
                && RANDOM.nextFloat() < 0.6f * surface.drips)
        {
            // Approximate splat area in pixels: radius 2 gives 13, which EdgeFlow.runLength turns
            // into a run length that is halved here and kept at least 2.
            int amount = Math.round((float) Math.PI * radius * radius);
            // Starts one row below the lowest wrapped pixel, so the run hangs under the blood that
            // came over the edge.
            var d = new Drip(wrapFace, wrapU, wrapV - 1,
                    Math.max(2, EdgeFlow.runLength(amount, 1.0, RANDOM.nextDouble()) / 2), color);
            // A drip that has not moved yet is removed without falling if it cannot start.
            d.step = 0;
            (dripping ? BORN_DRIPS : DRIPS).add(d);
        }
        wrapFace = null;

        // Only floor splats of at least one pixel radius can run off a stair step.
        if (dir == Direction.UP && radius >= 1.0f && BloodQuality.details())
            downStairs(level, f, pos, color, now);

        // Blood on a ceiling gathers into hanging drops just below it.
        if (dir == Direction.DOWN && radius >= 1.2f && VisceralConfig.CLIENT.ceilingDrips.get() && BloodQuality.extras())
            hang(f, new Vec3(pos.x, pos.y - 0.03, pos.z), color, radius, now);

        // Large wall splats shed one to two drips, or one to three from radius 3, with probability
        // scaled by the surface.
        if (dir.getAxis() != Direction.Axis.Y && radius >= 1.2f && RANDOM.nextFloat() < 0.75f * surface.drips)
        {
            int drips = 1 + RANDOM.nextInt(radius >= 3 ? 3 : 2);
            for (int i = 0; i < drips && DRIPS.size() < MAX_DRIPS; i++)
            {
                // Each drip starts somewhere across the splat's width, wrapped onto this face by
                // floorMod, at the splat's row clamped into the face.
                int u = cu + RANDOM.nextInt(r * 2 + 1) - r;
                DRIPS.add(new Drip(f, Math.floorMod(u, 16), Math.max(0, Math.min(15, cv)),
                        4 + RANDOM.nextInt(10), color));
            }
        }
    }

    /**
     * Splats beyond the per-tick limit wait here, up to MAX_WAITING_SPLATS, and are replayed by
     * tick.
     */
    private static final SpreadQueue<Runnable> SPLATS = new SpreadQueue<>(MAX_WAITING_SPLATS);
    /**
     * Incremented once per tick and passed to SPLATS so it can count admissions per tick.
     */
    private static long splatTick;
    /**
     * Set while a queued splat replays so addSplat does not send it through admission again.
     */
    private static boolean drainingSplats;
    private static final int SMEAR_PIXELS_PER_TICK = 1200;

    /**
     * Replays a queued splat with the style it had when queued, restoring styled and the draining
     * flag afterwards even on failure.
     */
    private static void paintWaiting(boolean style, Vec3 pos, Direction dir, float size, int color, double now, @Nullable Vec3 velocity)
    {
        boolean was = styled;
        drainingSplats = true;
        styled = style;
        try
        {
            addSplat(pos, dir, size, color, now, velocity);
        }
        finally
        {
            styled = was;
            drainingSplats = false;
        }
    }

    /**
     * Smear pixels still allowed this tick; tick resets it, and every smear shares it.
     */
    private static int smearLeft = SMEAR_PIXELS_PER_TICK;
    /**
     * Pool pixels across all pools per tick; growEach passes the remainder from one pool to the
     * next.
     */
    private static final int POOL_PIXELS_PER_TICK = 768;
    private static final int MAX_DRIPS = 256;
    /**
     * Walks a snapshot of the faces across ticks; ageStains makes a new one when it is exhausted.
     */
    private static Iterator<Face> ager;

    /**
     * Paints every pixel of the scan square whose distance in the shape's frame, plus Gaussian
     * wobble, is within radius; the centre pixel always paints, and surface.holes randomly skips
     * others. Then it adds a tail and spines ahead of a stretched splat and a few satellite drops
     * around large ones. All use depth 0, so any of them can cross block edges.
     */
    private static void paintSplat(ClientLevel level, Face f, Direction dir, Vec3 pos, int cu, int cv, int r,
                                   float radius, SpatterShape.Shape shape, StainSurface surface, int color, double now)
    {
        for (int du = -r; du <= r; du++)
        {
            for (int dv = -r; dv <= r; dv++)
            {
                // Distance in the shape's frame, with the long axis scaled down by its stretch.
                double along = du * shape.cos() + dv * shape.sin();
                // With cos and sin of the travel angle, along runs with the drop's motion and
                // across at right angles to it.
                double across = -du * shape.sin() + dv * shape.cos();
                // Stretch 2 halves distances along the travel axis: du 4, dv 0 along that axis
                // gives d 2, so the splat reaches twice as far that way.
                double d = Math.sqrt(along * along / (shape.stretch() * shape.stretch())
                        + across * across) + RANDOM.nextGaussian() * surface.wobble;
                // A NaN distance also fails the d <= radius test and is skipped.
                if ((du != 0 || dv != 0) &&
                        (!(d <= radius) || (surface.holes != 0 && RANDOM.nextFloat() < surface.holes)))
                    continue;
                paint(level, f, cu + du, cv + dv, randomShade(color), now, 0);
            }
        }

        // A tail and spines thrown ahead along the direction of travel.
        if (shape.tail() > 0)
        {
            // The tail starts at the tip of the stretched ellipse and adds one pixel per step
            // beyond it.
            double lead = radius * shape.stretch();
            for (int t = 1; t <= shape.tail(); t++)
            {
                double a = lead + t - 0.5;
                paint(level, f,
                        cu + (int) Math.round(shape.cos() * a),
                        cv + (int) Math.round(shape.sin() * a),
                        shade(color, 0.85f), now, 0);
            }
            for (int sp = 0; sp < shape.spines(); sp++)
            {
                // Spines lie past the tail, 1.5 pixels apart, each pushed sideways by up to one
                // pixel either way.
                double a = lead + shape.tail() + 1.5 + sp * 1.5;
                double off = (RANDOM.nextBoolean() ? 1 : -1) * RANDOM.nextFloat();
                paint(level, f,
                        cu + (int) Math.round(shape.cos() * a - shape.sin() * off),
                        cv + (int) Math.round(shape.sin() * a + shape.cos() * off),
                        shade(color, 0.80f), now, 0);
            }
        }

        // Satellites only for splats of radius 2 or more: one to three, scaled by the surface,
        // between radius + 1.5 and 2 * radius + 1.5 pixels from the centre.
        int satellites = radius >= 2 ? Math.round((1 + RANDOM.nextInt(3)) * surface.satellites) : 0;
        for (int i = 0; i < satellites; i++)
        {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double dist = radius + 1.5 + RANDOM.nextDouble() * radius;
            paint(level, f, cu + (int) Math.round(Math.cos(a) * dist),
                    cv + (int) Math.round(Math.sin(a) * dist), shade(color, 0.80f), now, 0);
        }
    }

    // A drop fell near a hanging bead: the nearest one stops swelling.
    public static void dripped(Vec3 at)
    {
        // Only beads within 0.45 blocks count, and the closest wins.
        Hang near = null;
        double best = 0.45 * 0.45;
        for (var h : HANGS)
        {
            double d = h.at.distanceToSqr(at);
            if (d <= best)
            {
                best = d;
                near = h;
            }
        }
        if (near != null)
            near.swelling = false;
    }

    /**
     * An impact within 0.45 blocks of a bead feeds it with volume from DripMath.volumeOf;
     * otherwise a new bead starts with a random release threshold, and the impact is dropped if
     * MAX_HANGS beads already hang.
     */
    private static void hang(Face f, Vec3 at, int color, float radius, double now)
    {
        double volume = DripMath.volumeOf(radius);

        // Impacts landing close together feed the same drop.
        Hang near = null;
        double best = 0.45 * 0.45;
        for (var h : HANGS)
        {
            double d = h.at.distanceToSqr(at);
            if (d <= best)
            {
                best = d;
                near = h;
            }
        }
        if (near != null)
            near.bead.feed(volume, now);
        else if (HANGS.size() < MAX_HANGS)
            HANGS.add(new Hang(f, at, color, new DripMath.Bead(volume, DripMath.threshold(RANDOM.nextDouble()), now)));
    }

    /**
     * Paints a dragged stroke along the floor from (ax, az) to (bx, bz) near groundY.
     * SmearMath.stroke reports pixels in world sixteenths with their shade and alpha; each is
     * painted soft at depth 1, so smears blend and never cross an edge. All smears in a tick share
     * SMEAR_PIXELS_PER_TICK.
     */
    public static void addSmear(double ax, double az, double bx, double bz, double groundY,
                                double left, double right, float load, int color, long seed, double now)
    {
        if (!enabled() || GoreEffects.sink != null || smearLeft <= 0)
            return;

        var level = Minecraft.getInstance().level;
        if (level == null)
            return;

        // The floor face is looked up once per block column and reused.
        var floors = new HashMap<Long, Face>();

        SmearMath.stroke(ax, az, bx, bz, left, right, load, seed, (ix, iz, shade, alpha) ->
        {
            // The budget is checked per pixel, so a long stroke stops midway once the tick's
            // allowance is spent.
            if (smearLeft <= 0)
                return;
            smearLeft--;

            // floorDiv keeps negative coordinates in the right block: pixel -1 is block -1, pixel
            // 15.
            int x = Math.floorDiv(ix, 16), z = Math.floorDiv(iz, 16);
            long sq = BlockPos.asLong(x, 0, z);
            // Columns with no floor are cached as null too, so floorNear is not asked again for
            // them in this stroke.
            var f = floors.containsKey(sq) ? floors.get(sq) : floorNear(level, x, groundY, z, now);
            floors.put(sq, f);
            if (f == null)
                return;

            // rawShade, not shade: the stroke already picked the pixel's brightness.
            paint(level, f, Math.floorMod(ix, 16), Math.floorMod(iz, 16),
                    rawShade(color, shade) & 0xFFFFFF | alpha << 24, now, 1, true);
        });
    }

    /**
     * The floor face near groundY in this column, checking the block at that height
     * and the one below it.
     */
    @Nullable
    private static Face floorNear(ClientLevel level, int x, double groundY, int z, double now)
    {
        // Starts just under groundY and checks that block and the one below; the first block that
        // can hold a stain decides, even when its top is too far away and the answer is null.
        int y = Mth.floor(groundY - 0.05);
        for (int dy = 0; dy >= -1; dy--)
        {
            var p = new BlockPos(x, y + dy, z);
            var state = level.getBlockState(p);
            var outline = state.getShape(level, p);
            if (!holdsStain(level, p, state, outline))
                continue;

            // The top surface within 0.15 of groundY; NaN or a top more than 0.3 below groundY
            // gives no floor.
            double top = BloodFlow.topNear(boxes(outline), groundY - p.getY(), 0.15);
            return Double.isNaN(top) || groundY - (p.getY() + top) > 0.3 ? null
                    : face(level, p, Direction.UP, (float) top, now);
        }
        return null;
    }

    /**
     * The colour of the blood under pos: found when at least three of the 3x3 pixels
     * around it are dense enough, else 0.
     */
    public static int bloodAt(Vec3 pos)
    {
        var level = Minecraft.getInstance().level;
        if (level == null || FACES.isEmpty())
            return 0;

        // Reads only existing faces; it never creates one, though the lookup marks the face
        // recent.
        var support = BlockPos.containing(pos.x, pos.y - 0.05, pos.z);
        var f = FACES.get(key(support, Direction.UP, planeFor(level, support, Direction.UP, pos)));
        if (f == null)
            return 0;

        int cu = Mth.floor((pos.x - support.getX()) * 16);
        int cv = Mth.floor((pos.z - support.getZ()) * 16);
        int found = 0, color = 0;
        for (int du = -1; du <= 1; du++)
            for (int dv = -1; dv <= 1; dv++)
            {
                int u = cu + du, v = cv + dv;
                // Only pixels with alpha above 0xC0 count, so faint or washed blood is ignored.
                if (u >= 0 && v >= 0 && u < 16 && v < 16 && f.pixels[v * 16 + u] >>> 24 > 0xC0)
                {
                    found++;
                    // The colour returned is that of the last dense pixel in scan order.
                    color = f.pixels[v * 16 + u] & 0xFFFFFF;
                }
            }
        return found >= 3 ? color : 0;
    }

    /**
     * Paints a small footprint on the floor under pos, facing (fx, fz).
     */
    public static void addFootprint(Vec3 pos, double fx, double fz, int color, double now)
    {
        if (!enabled())
            return;

        var level = Minecraft.getInstance().level;
        if (level == null)
            return;

        // The floor block just under pos, and the surface depth from planeFor at pos.
        var support = BlockPos.containing(pos.x, pos.y - 0.05, pos.z);
        var f = face(level, support, Direction.UP, planeFor(level, support, Direction.UP, pos), now);
        if (f == null)
            return;

        // Perpendicular to (fx, fz); each unit of the facing moves a sixteenth, so a unit facing
        // vector gives a print three pixels long and two wide.
        double sx = -fz, sz = fx; // sideways to the step
        for (int along = -1; along <= 1; along++)
            for (int side = 0; side <= 1; side++)
            {
                // The front-right pixel is dropped half the time.
                if (along == 1 && side == 1 && RANDOM.nextBoolean())
                    continue; // some prints are partial
                double x = pos.x + (fx * along + sx * (side - 0.5)) / 16.0;
                double z = pos.z + (fz * along + sz * (side - 0.5)) / 16.0;
                // Alpha is set to 0xC0; bloodAt needs more than that, so a print pixel only counts
                // there after another paint has raised its alpha.
                paint(level, f,
                        Mth.floor((x - support.getX()) * 16),
                        Mth.floor((z - support.getZ()) * 16),
                        randomShade(color) & 0xFFFFFF | 0xC0000000, now, 0);
            }
    }

    /**
     * Budget in pixels is the area of a circle of maxSize * 8 pixels, at least 6: maxSize 0.5
     * gives 50.
     */
    public static void addPool(Vec3 pos, float maxSize, int color, double now)
    {
        if (POOLS.size() + BORN.size() >= MAX_POOLS)
            return;

        startPool(pos, Math.max(6, (int) (Math.PI * Math.pow(maxSize * 8f, 2))), color, now, 0, -1);
    }

    /**
     * Creates a pool on the floor under pos, seeded with the start pixel. The surface scales the
     * budget, at least 6 pixels; from the final budget BloodFlow and EdgeFlow derive the growth
     * rate, the reach and the number of runs it may start. Refused when stains are off, a sink is
     * set, or no floor face can be made.
     */
    private static void startPool(Vec3 pos, int budget, int color, double now, int hops, int bias)
    {
        if (!enabled())
            return;

        if (GoreEffects.sink != null)
            return;

        var level = Minecraft.getInstance().level;
        if (level == null)
            return;

        var support = BlockPos.containing(pos.x, pos.y - 0.05, pos.z);
        var f = face(level, support, Direction.UP, planeFor(level, support, Direction.UP, pos), now);
        if (f == null)
            return;

        int cu = Mth.floor((pos.x - support.getX()) * 16);
        int cv = Mth.floor((pos.z - support.getZ()) * 16);

        var surface = surfaceOf(level.getBlockState(f.pos));
        budget = Math.max(6, (int) (budget * surface.pool));

        var pool = new Pool(f, surface.tint(color, BloodStyle.groundDarkens(dragStyle)), budget);
        // -1 marks the seed cell as having no spread direction.
        pool.frontier.add(new int[] { cu, cv, -1 });
        pool.liquid = true;
        pool.hops = hops;
        pool.bias = bias;
        pool.size = budget;
        pool.runLimit = EdgeFlow.maxRuns(budget);
        pool.perTick = BloodFlow.growthPerTick(pool.budget);
        pool.u0 = cu;
        pool.v0 = cv;
        double r = BloodFlow.maxRadius(pool.budget);
        pool.maxR2 = r * r;
        pool.p1 = RANDOM.nextFloat() * 6.2832f;
        pool.p2 = RANDOM.nextFloat() * 6.2832f;
        // growPools iterates POOLS: pools started meanwhile wait in BORN
        (growing ? BORN : POOLS).add(pool);
    }

    /**
     * Classifies a block for stain behaviour: ice is smooth, then its sound type decides snow,
     * smooth, porous or normal.
     */
    static StainSurface surfaceOf(BlockState state)
    {
        if (state.is(BlockTags.ICE))
            return StainSurface.SMOOTH;

        var t = state.getSoundType();

        if (t == SoundType.SNOW || t == SoundType.POWDER_SNOW)
            return StainSurface.SNOW;

        if (t == SoundType.GLASS || t == SoundType.METAL || t == SoundType.COPPER
                || t == SoundType.NETHERITE_BLOCK || t == SoundType.AMETHYST
                || t == SoundType.CALCITE)
            return StainSurface.SMOOTH;

        if (t == SoundType.GRASS || t == SoundType.GRAVEL || t == SoundType.SAND
                || t == SoundType.WOOL || t == SoundType.MOSS || t == SoundType.MOSS_CARPET
                || t == SoundType.ROOTED_DIRT || t == SoundType.MUD
                || t == SoundType.SOUL_SAND || t == SoundType.SOUL_SOIL
                || t == SoundType.NYLIUM || t == SoundType.AZALEA_LEAVES)
            return StainSurface.POROUS;

        return StainSurface.NORMAL;
    }

    /**
     * Side index for a horizontal direction on a floor face, matching floorSide: west and east are
     * the low and high u sides, north and south the low and high v sides; vertical directions give
     * -1, no bias.
     */
    private static int sideToward(Direction dir)
    {
        return switch (dir)
        {
            case WEST -> 0;
            case EAST -> 1;
            case NORTH -> 2;
            case SOUTH -> 3;
            default -> -1;
        };
    }

    /**
     * Inverse of sideToward; any value other than 0, 1 or 2 maps to south.
     */
    private static Direction floorSide(int side) {
        return switch (side) {
            case 0 -> Direction.WEST;
            case 1 -> Direction.EAST;
            case 2 -> Direction.NORTH;
            default -> Direction.SOUTH;
        };
    }

    /**
     * Height of the neighbour's top in this block's units, or NaN when the neighbour has no shape
     * or no collision. From a full-block top, a colliding block standing above the neighbour
     * reports 1 plus its height, so a wall reads higher than 1.
     */
    private static double neighbourTop(ClientLevel level, Face f, Direction dir)
    {
        var n = f.pos.relative(dir);

        if (f.plane >= 0.999f)
        {
            var beside = n.above();
            var s = level.getBlockState(beside);
            var shape = s.getShape(level, beside);
            if (!shape.isEmpty() && !s.getCollisionShape(level, beside).isEmpty()
                    && shape.min(Direction.Axis.Y) < 0.05)
                return 1.0 + shape.max(Direction.Axis.Y);
        }

        var s = level.getBlockState(n);
        var shape = s.getShape(level, n);
        if (shape.isEmpty() || s.getCollisionShape(level, n).isEmpty())
            return Double.NaN;
        return shape.max(Direction.Axis.Y);
    }

    /**
     * Neighbour offsets +u, -u, +v, -v; SPREAD_SIDES gives each offset's side index for
     * BloodFlow.spreadChance, so +u is side 1 (east).
     */
    private static final int[][] SPREAD = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };
    private static final int[] SPREAD_SIDES = { 1, 0, 3, 2 };
    /**
     * Pools and waiting pools together are capped at 160; new pools, falls and runoffs check this
     * first.
     */
    private static final int MAX_POOLS = 160;

    /**
     * Grows a pool by random frontier cells. Cells beyond the pool's reach, on a block at another
     * height, without a face or off the surface are dropped without cost; a painted cell costs one
     * budget and allowance plus any wall pixels its edge spill paints, then adds each neighbour
     * with a chance shaped by the bias and the lobes. Returns what allowance is left, which can go
     * below zero after a spill, leaving later pools no tries this tick.
     */
    private static int growLiquid(ClientLevel level, Pool pool, double now, int allowance)
    {
        int tries = Math.min(pool.perTick, allowance) * 2; // a locked frontier must not stall the whole queue
        for (int n = 0; n < tries && allowance > 0 && pool.budget > 0 && !pool.frontier.isEmpty(); n++)
        {
            int[] cell = pool.frontier.remove(RANDOM.nextInt(pool.frontier.size()));
            int u = cell[0], v = cell[1];

            // Distance from the start in pixels, squared, against maxRadius squared.
            double ru = u - pool.u0, rv = v - pool.v0;
            if (ru * ru + rv * rv > pool.maxR2)
                continue;

            int bx = Math.floorDiv(u, 16), bz = Math.floorDiv(v, 16);
            // Cells in the home block skip the column check; other blocks must be at the pool's
            // own height.
            var s = bx == 0 && bz == 0 ? null : surface(level, pool, bx, bz);
            if (s != null && s.side() != BloodFlow.Side.SAME_HEIGHT) // not at the pool's height
                continue;
            var target = canvas(level, pool, u, v, now);
            if (target == null)
                continue;
            int lu = Math.floorMod(u, 16), lv = Math.floorMod(v, 16);
            byte k = target.kind[lv * 16 + lu];
            if (k != ON)
                continue;

            // 20% of pool pixels are lighter (0.8) than the rest (0.62).
            paint(level, target, lu, lv, shade(pool.color, RANDOM.nextFloat() < 0.2f ? 0.8f : 0.62f), now, 0);
            pool.budget--;
            allowance--;
            allowance -= edgeSpill(level, pool, target, bx, bz, lu, lv, now);

            // The spread is shaped into lobes by the pool's two phases.
            float lobe = BloodFlow.lobe(Math.atan2(rv, ru), pool.p1, pool.p2);

            for (int i = 0; i < 4; i++)
                if (RANDOM.nextFloat() < BloodFlow.spreadChance(SPREAD_SIDES[i], pool.bias) * lobe)
                    pool.frontier.add(new int[] { u + SPREAD[i][0], v + SPREAD[i][1], i });
        }
        return allowance;
    }

    /** The face a frontier pixel lies on: the pool's own, else a floor next to it at the same height. */
    @Nullable
    private static Face canvas(ClientLevel level, Pool pool, int u, int v, double now)
    {
        // Home-block cells use the pool's own face; a neighbour block at the same height gets the
        // floor face at its top.
        int bx = Math.floorDiv(u, 16), bz = Math.floorDiv(v, 16);
        if (bx == 0 && bz == 0)
            return pool.face;
        var s = surface(level, pool, bx, bz);
        return s.side() == BloodFlow.Side.SAME_HEIGHT && s.pos() != null
                ? face(level, s.pos(), Direction.UP, s.plane(), now) : null;
    }

    /**
     * Column surface for a block offset from the pool's home, cached per pool. Offsets beyond
     * three blocks count as a wall, so a pool never spreads further than that.
     */
    private static Surface surface(ClientLevel level, Pool pool, int bx, int bz)
    {
        if (bx == 0 && bz == 0)
            return new Surface(BloodFlow.Side.SAME_HEIGHT, pool.face.pos, pool.face.plane);
        if (Math.abs(bx) > 3 || Math.abs(bz) > 3)
            return Surface.WALL; // outside the cached 7x7 blocks

        // Example: bx = 0, bz = 1 gives index 22, the cell just south of the centre index 24.
        int i = (bx + 3) * 7 + (bz + 3);
        var s = pool.surfaces[i];
        if (s == null)
        {
            s = columnSurface(level, pool.face, bx, bz);
            pool.surfaces[i] = s;
        }
        return s;
    }

    /**
     * How a neighbouring column relates to the pool's height; pos and plane are set only for
     * SAME_HEIGHT.
     */
    private record Surface(BloodFlow.Side side, @Nullable BlockPos pos, float plane)
    {
        static final Surface LEDGE = new Surface(BloodFlow.Side.LEDGE, null, 0);
        static final Surface WALL = new Surface(BloodFlow.Side.WALL, null, 0);
    }

    /** The first stainable surface in the column, from one block above to one below, not above the pool. */
    private static Surface columnSurface(ClientLevel level, Face home, int bx, int bz)
    {
        // The pool's surface height in world y.
        double h = home.pos.getY() + home.plane;
        var n = home.pos.offset(bx, 0, bz);
        // Searches one block above down to one below; the first block that can hold a stain and
        // does not start above the pool decides.
        for (int dy = 1; dy >= -1; dy--)
        {
            var p = n.offset(0, dy, 0);
            var state = level.getBlockState(p);
            var shape = state.getShape(level, p);
            if (!holdsStain(level, p, state, shape))
                continue;
            // A block starting more than 0.1 above the pool is overhead and not a surface the pool
            // can reach.
            if (p.getY() + shape.min(Direction.Axis.Y) > h + 0.1)
                continue; // starts above the pool
            double top = p.getY() + shape.max(Direction.Axis.Y);
            // BloodFlow.across compares the pool height with that top and calls it the same
            // height, a wall or a ledge.
            var side = BloodFlow.across(h, top);
            return side == BloodFlow.Side.SAME_HEIGHT
                    ? new Surface(side, p.immutable(), (float) (top - p.getY()))
                    : side == BloodFlow.Side.WALL ? Surface.WALL : Surface.LEDGE;
        }
        // No surface in the three blocks reads as a ledge, a drop the pool can fall off.
        return Surface.LEDGE;
    }

    /**
     * Scratch flags per side, rewritten by every edgeSpill call.
     */
    private static final boolean[] LEDGE_SIDES = new boolean[4];

    /**
     * Where a pool pixel meets an edge of its floor: paints a lip down the wall and may
     * start a drip down it or a fall off the ledge. Returns the wall pixels painted.
     */
    private static int edgeSpill(ClientLevel level, Pool pool, Face floor,
                                 int bx, int bz, int u, int v, double now)
    {
        // First decides which sides of this pixel face a drop: past the face's border that is a
        // ledge column or a same-height floor whose pixel there is LOWER; inside the face, a LOWER
        // neighbour pixel. Then exposed sides may get a lip down the wall and a drip or a fall.
        // Returns how many wall pixels were painted.
        var ledge = LEDGE_SIDES;
        boolean any = false;
        for (int s = 0; s < 4; s++)
        {
            int nu = u + EdgeFlow.du(s), nv = v + EdgeFlow.dv(s);

            if (nu < 0 || nu > 15 || nv < 0 || nv > 15)
            {
                var beyond = surface(level, pool, bx + EdgeFlow.du(s), bz + EdgeFlow.dv(s));
                ledge[s] = beyond.side() == BloodFlow.Side.LEDGE;
                if (beyond.side() == BloodFlow.Side.SAME_HEIGHT)
                {
                    var next = canvas(level, pool, bx * 16 + nu, bz * 16 + nv, now);
                    ledge[s] = next != null // the kind map knows which parts of the next block are lower
                            && next.kind[Math.floorMod(nv, 16) * 16 + Math.floorMod(nu, 16)] == LOWER;
                }
            }
            else
            {
                ledge[s] = false;
            }

            any |= ledge[s] || (nu >= 0 && nu < 16 && nv >= 0 && nv < 16 && floor.kind[nv * 16 + nu] == LOWER);
        }

        // Most pool pixels are nowhere near a drop, so they stop here.
        if (!any)
            return 0;

        // EdgeFlow.exposedEdges combines the kind map and the ledge flags into a bit per side that
        // should spill.
        int mask = EdgeFlow.exposedEdges(floor.kind, u, v, ledge);

        int painted = 0;
        // The wall row level with the floor surface, from EdgeFlow.topRow.
        int top = EdgeFlow.topRow(floor.plane);

        for (int s = 0; s < 4; s++)
        {
            if ((mask & (1 << s)) == 0)
                continue;

            var dir = floorSide(s);
            // The plane of the wall face under this side and the pixel along that wall.
            float plane = (float) EdgeFlow.sidePlane(s, u, v);
            int along = EdgeFlow.along(s, u, v);

            var wall = face(level, floor.pos, dir, plane, now);
            // open means the wall has surface right at the edge row, so blood can run down it.
            boolean open = wall != null && onAt(wall, along, top);

            int lip = 0;
            if (open)
            {
                // Paint a lip a few rows down the wall below the edge.
                int rows = EdgeFlow.lipRows(pool.size, RANDOM.nextDouble());
                while (lip < rows && onAt(wall, along, top - lip))
                {
                    paint(level, wall, along, top - lip, shade(pool.color, 0.62f), now, 2);
                    painted++;
                    lip++;
                }
            }

            // The first run always gets a chance, later ones only sometimes.
            if ((pool.runCount == 0 || RANDOM.nextFloat() < 0.3f) && DRIPS.size() < MAX_DRIPS)
            {
                // Key of this edge: block, side and plane in sixteenths, so each edge of each
                // surface is distinct.
                long edge = (floor.pos.asLong() * 4L + s) * 17L + Math.round(plane * 16);

                // acceptRun decides whether another run fits on this edge and in the pool's limit;
                // accepted runs are recorded with their position along the edge.
                if (EdgeFlow.acceptRun(pool.runs, pool.runCount, edge, along, pool.runLimit))
                {
                    pool.runs[pool.runCount++] = edge * 16 + along;

                    // Later hops make shorter runs.
                    int length = EdgeFlow.runLength(pool.size,
                            Math.max(0.3, 1.0 - 0.1 * pool.hops), RANDOM.nextDouble());
                    // a run takes a third of its length from the pool's budget
                    pool.budget -= length / 3;

                    // Starts one row under the lip, e.g. top 15 and a 3-row lip give row 12; with
                    // no lip it is row 14.
                    int start = top - Math.max(1, lip); // just under the lip
                    // A start below 0 is allowed because runDrips continues onto the block below.
                    if (open && (start < 0 || onAt(wall, along, start)))
                    {
                        var d = new Drip(wall, along, start, length, pool.color);
                        d.hops = pool.hops;
                        DRIPS.add(d);
                    }
                    else
                    {
                        // no wall to run down: drop from the rim
                        double x = floor.pos.getX() + (s <= 1 ? plane + EdgeFlow.du(s) * 0.05 : (u + 0.5) / 16);
                        double z = floor.pos.getZ() + (s >= 2 ? plane + EdgeFlow.dv(s) * 0.05 : (v + 0.5) / 16);
                        // The drop starts 0.02 under the floor surface and leans away from side s.
                        fallBelow(level, x, floor.pos.getY() + floor.plane - 0.02, z, pool.color, now, pool.hops, s);
                    }
                }
            }
        }

        return painted;
    }

    private static boolean onAt(Face f, int u, int v)
    {
        // Bounds are checked first, so any out-of-range coordinate is simply not on the surface.
        return u >= 0 && u < 16 && v >= 0 && v < 16 && f.kind[v * 16 + u] == ON;
    }

    /** Drops a drip's remaining blood from where it stands onto whatever is below. */
    private static void fallFrom(ClientLevel level, Drip d, double now)
    {
        // Converts the drip's pixel into world space 0.05 off the wall, with rows below 0 clamped
        // to row 0, and drops from there; the new pool's bias is the side the wall faces, away
        // from it.
        var f = d.face;
        Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();

        double u = coord(f.pos, ua) + (d.u + 0.5) / 16;
        double v = coord(f.pos, va) + (Math.max(0, d.v) + 0.5) / 16;
        double w = coord(f.pos, na) + f.plane
                + (f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.05 : -0.05);

        // Each world axis takes the u, v or normal value according to which face axis it is.
        double x = (ua == Direction.Axis.X ? u : va == Direction.Axis.X ? v : w);
        double y = (ua == Direction.Axis.Y ? u : va == Direction.Axis.Y ? v : w);
        double z = (ua == Direction.Axis.Z ? u : va == Direction.Axis.Z ? v : w);
        fallBelow(level, x, y, z, d.color, now, d.hops, sideToward(f.dir));
    }

    /** Drops blood from a point in the air onto what is below it: water, a new pool or a splat. */
    private static void fallBelow(ClientLevel level, double x, double y, double z, int color, double now, int hops, int away)
    {
        // Casts down at most 8 blocks, colliding with blocks and any fluid. Water hands the blood
        // to WaterBlood; a floor gets a new pool or, after six hops or at the pool cap, a small
        // splat; anything else loses the drop.
        var from = new Vec3(x, y, z);
        BlockHitResult hit = level.clip(Rays.noEntity(from, from.add(0.0, -8.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY));

        if (hit.getType() == HitResult.Type.BLOCK && level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER))
        {
            var w = hit.getLocation();
            WaterBlood.enter(level, w.x, w.y - 0.01, w.z, 0, -0.2, 0, color, true);
            return;
        }

        if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP)
        {
            // Up to six hops start new pools; after that it lands as a splat.
            if (hops < 6 && POOLS.size() + BORN.size() < MAX_POOLS)
                startPool(hit.getLocation(), BloodFlow.hopPool(hops), color, now, hops + 1, away);
            else
                addSplat(hit.getLocation(), Direction.UP, 0.12f + RANDOM.nextFloat() * 0.1f, color, now);
        }
    }

    /**
     * Earliest time a face not yet fading will start to fade, found by renderFading's scan;
     * reaching it forces a rescan.
     */
    private static double nextFadeStart = Double.MAX_VALUE;

    // Dries and washes up to 16 faces a tick, walking a snapshot of the faces in turn.
    private static void ageStains(ClientLevel level, double now)
    {
        // At most 16 faces per tick; a face is not aged again until the snapshot reaches it, so
        // elapsed times grow with the number of faces.
        if (FACES.isEmpty())
            return;
        // A snapshot keeps removals during ageing from breaking the walk; faces removed since it
        // was taken may still be visited once.
        if (ager == null || !ager.hasNext())
            ager = new java.util.ArrayList<>(FACES.values()).iterator();

        // Seconds per drying step, derived from the configured lifetime.
        double drySeconds = BloodFlow.drySecondsPerStep(VisceralConfig.CLIENT.decalLifetimeSeconds.get());

        for (int i = 0; i < 16 && ager.hasNext(); i++)
        {
            var f = ager.next();

            // A long gap counts as at most 30 seconds.
            double elapsed = f.agedAt < 0 ? 0 : Math.min(30.0, now - f.agedAt);
            // Even a blank face gets a new timestamp, so it does not save up time.
            f.agedAt = now;
            if (elapsed <= 0 || f.painted == 0)
                continue;

            // Fractions carry over: 2 seconds at 5 seconds per step owes 0.4 of a step.
            f.dryOwed += elapsed / drySeconds;
            double rate = washRate(level, f);
            // A rate of exactly 0.06 is treated as rain, which uses rainWash and may start runoff
            // when enabled.
            boolean rain = rate == 0.06 && VisceralConfig.CLIENT.rainRunoff.get()
                    && BloodQuality.extras();
            f.washOwed += elapsed * rate;

            if (rain && f.dir == Direction.UP && now - f.lastRunoff > 10.0)
            {
                f.lastRunoff = now;
                runoff(level, f, now);
            }

            // Whole steps are applied and the remainder stays owed.
            int drySteps = (int) f.dryOwed, washSteps = (int) f.washOwed;
            f.dryOwed -= drySteps;
            f.washOwed -= washSteps;

            // Steps beyond eight are dropped, since washOwed was already reduced by all of them.
            washSteps = Math.min(washSteps, 8); // at most eight wash steps per pass
            if (drySteps == 0 && washSteps == 0)
                continue;

            for (int p = 0; p < 256; p++)
            {
                int c = f.pixels[p];
                if (c == 0)
                    continue;

                // Each pixel dries at most six steps.
                int k = Math.min(drySteps, 6 - f.dry[p]);
                for (int s = 0; s < k; s++)
                    c = BloodFlow.dry(c);
                f.dry[p] += (byte) Math.max(0, k);

                int s = 0;
                // Washing stops once the pixel reaches 0.
                while (s < washSteps && c != 0)
                {
                    c = rain ? BloodFlow.rainWash(c) : BloodFlow.wash(c);
                    s++;
                }

                if (c != f.pixels[p])
                {
                    f.pixels[p] = c;
                    f.dirty = true;
                    if (c == 0) f.painted--;
                }
            }

            // Removes only if the key still maps to this object, so a newer face at the same key
            // is left alone.
            if (f.painted <= 0 && FACES.remove(key(f.pos, f.dir, f.plane), f))
                faceVersion++;
        }
    }

    /**
     * Rain on a floor stain: sometimes starts a small diluted pool from a still-wet
     * pixel, biased towards the nearest ledge.
     */
    private static void runoff(ClientLevel level, Face f, double now)
    {
        // Half the calls do nothing, as does a full pool cap.
        if (POOLS.size() + BORN.size() >= MAX_POOLS || RANDOM.nextFloat() < 0.5f)
            return;

        int p = -1;
        // Up to 12 random picks for a pixel with blood that is still wet (fewer than five dry
        // steps); failing that, no runoff.
        for (int i = 0; i < 12; i++)
        {
            int t = RANDOM.nextInt(256);
            if (f.pixels[t] != 0 && f.dry[t] < 5)
            {
                p = t;
                break;
            }
        }
        if (p < 0)
            return;

        int u = p % 16, v = p / 16;
        int bias = -1, best = Integer.MAX_VALUE;
        // Picks the ledge side closest to the pixel, e.g. a pixel at u 3 with a ledge to the west
        // has distance 3 on that side.
        for (int s = 0; s < 4; s++)
        {
            if (BloodFlow.side(f.plane, neighbourTop(level, f, floorSide(s))) != BloodFlow.Side.LEDGE)
                continue;
            int dist = s == 0 ? u : s == 1 ? 15 - u : s == 2 ? v : 15 - v;
            if (dist < best)
            {
                best = dist;
                bias = s;
            }
        }

        // Two rain washes dilute the runoff.
        int diluted = BloodFlow.rainWash(BloodFlow.rainWash(f.pixels[p] | 0xFF000000));
        var at = new Vec3(f.pos.getX() + (u + 0.5) / 16, f.pos.getY() + f.plane + 0.01,
                f.pos.getZ() + (v + 0.5) / 16);
        // Runoff pools are small (budget 18) and count as one hop.
        startPool(at, 18, diluted & 0xFFFFFF, now, 1, bias);
    }

    /** How fast water or rain washes this face. */
    private static double washRate(ClientLevel level, Face f)
    {
        // Looks at the fluid in the block and in the block the face looks into; the rain flag
        // needs no water there, a face that is not a ceiling and rain at that outer block.
        var out = f.pos.relative(f.dir);
        FluidState in = level.getFluidState(f.pos);
        FluidState over = level.getFluidState(out);
        boolean inWater = in.is(FluidTags.WATER), overWater = over.is(FluidTags.WATER);

        return WashMath.rate(inWater || overWater,
                (inWater && !in.isSource()) || (overWater && !over.isSource()),
                f.dir == Direction.DOWN,
                !inWater && !overWater && f.dir != Direction.DOWN && level.isRainingAt(out));
    }

    /**
     * Washes the faces within reach of at by the given number of steps and drops the
     * queued work on them. Returns how many faces were touched.
     */
    public static int washAround(Vec3 at, double radius, double height, int steps)
    {
        // Washes the faces whose block centres WashMath.reaches from at and returns how many it
        // touched; eight or more steps remove them outright. Queued pools, drips, beads and
        // erosion on touched faces are dropped even when the face survives.
        if (FACES.isEmpty() || steps <= 0)
            return 0;

        // Identity set: faces are matched by object, as the removeIf calls below do.
        Set<Face> touched = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Long> gone = new ArrayList<>();

        for (var e : FACES.entrySet())
        {
            var f = e.getValue();
            if (!WashMath.reaches(f.pos.getX() + 0.5 - at.x, f.pos.getY() + 0.5 - at.y,
                    f.pos.getZ() + 0.5 - at.z, radius, height))
                continue;

            touched.add(f);

            // Eight or more steps remove the face outright.
            if (steps >= 8)
            {
                gone.add(e.getKey());
                continue;
            }

            for (int p = 0; p < 256; p++)
            {
                int c = f.pixels[p];
                if (c == 0)
                    continue;

                int s = 0;
                while (s < steps && c != 0)
                {
                    c = BloodFlow.wash(c);
                    s++;
                }

                f.pixels[p] = c;
                f.dirty = true;
                if (c == 0)
                    f.painted--;
            }
            if (f.painted <= 0)
                gone.add(e.getKey());
        }

        if (touched.isEmpty())
            return 0;

        // Removals wait until the loop is done, since removing during the entry walk would break
        // it.
        for (var k : gone)
            FACES.remove(k);
        POOLS.removeIf(p -> touched.contains(p.face));
        BORN.removeIf(p -> touched.contains(p.face));
        DRIPS.removeIf(d -> touched.contains(d.face));
        HANGS.removeIf(h -> touched.contains(h.face));
        ERODING.removeIf(touched::contains);
        for (var f : touched)
        {
            f.erode = null;
            f.erodeStep = -1;
        }
        // Bumped whenever anything was touched, since pixels changed even where no face was
        // removed.
        faceVersion++;
        return touched.size();
    }

    /**
     * Runs once per tick: refreshes the style, resets the smear budget, replays queued splats,
     * then grows pools, runs drips and beads, ages stains, follows moving doors, erodes, expires
     * old faces and rechecks up to 24 faces' blocks. Growing pools runs before drips so runs
     * started this tick can step at once.
     */
    public static void tick(double now)
    {
        // Read first so every paint in this tick uses the same style.
        dragStyle = BloodStyle.drag();

        var level = Minecraft.getInstance().level;
        if (level == null)
            return;

        smearLeft = SMEAR_PIXELS_PER_TICK;
        // splatTick is incremented before draining, so SPLATS sees a new tick on every call.
        SPLATS.drain(++splatTick, VisceralConfig.CLIENT.maxStainsPerTick.get(), Runnable::run);

        growPools(level, now);
        dripping = true;
        try
        {
            runDrips(level, now);
        }
        finally
        {
            dripping = false;
            DRIPS.addAll(BORN_DRIPS);
            BORN_DRIPS.clear();
        }
        runHangs(level, now);
        ageStains(level, now);
        moveWithBlocks(level, now);

        double life = VisceralConfig.CLIENT.decalLifetimeSeconds.get();
        erode(now, life);

        // Expiry uses each face's own life, so short-lived faces go earlier.
        if (FACES.values().removeIf(f -> now - f.touched > lifeOf(f, life)))
            faceVersion++;

        if (FACES.isEmpty())
            return;

        // A snapshot again, because faces may be removed while it is walked.
        if (checker == null || !checker.hasNext())
            checker = new java.util.ArrayList<>(FACES.values()).iterator();

        for (int i = 0; i < 24 && checker.hasNext(); i++)
        {
            var f = checker.next();
            var state = level.getBlockState(f.pos);
            // A block that changed into something that cannot hold a stain loses its faces.
            if (!holdsStain(level, f.pos, state, state.getShape(level, f.pos)))
            {
                FACES.remove(key(f.pos, f.dir, f.plane));
                faceVersion++;
            }
        }
    }

    private static Iterator<Face> checker;

    // Doors and trapdoors carrying stains, with their last seen state.
    private static final Map<Long, BlockState> MOVERS = new HashMap<>();
    /**
     * The last 8 seconds of a face's life are drawn translucent; erosion starts 9 seconds before
     * the end.
     */
    static final double FADE_SECONDS = 8.0;

    private static boolean turns(BlockState state)
    {
        return state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof TrapDoorBlock;
    }

    /**
     * Finds tracked doors and trapdoors whose state object changed and carries their stains.
     * Unloaded positions wait; a block that is no longer a door or trapdoor stops being tracked.
     * The turns run after the walk because turnStains changes MOVERS.
     */
    private static void moveWithBlocks(ClientLevel level, double now)
    {
        if (MOVERS.isEmpty())
            return;

        var it = MOVERS.entrySet().iterator();
        List<Object[]> changed = null;
        while (it.hasNext())
        {
            var e = it.next();
            var pos = BlockPos.of(e.getKey());
            if (!level.isLoaded(pos))
                continue;

            var now0 = level.getBlockState(pos);
            if (now0 == e.getValue())
                continue;

            if (!turns(now0))
            {
                it.remove();
                continue;
            }

            if (changed == null)
                changed = new ArrayList<>();
            changed.add(new Object[] { pos, e.getValue(), now0 });
            // The new state becomes the baseline so the same turn is not handled twice.
            e.setValue(now0);
        }
        if (changed != null)
            for (var c : changed)
                turnStains(level, (BlockPos) c[0], (BlockState) c[1], (BlockState) c[2], now);
    }

    /**
     * Moves the stains of a turned door or trapdoor. Identical bounds only update the stored
     * state; otherwise the old faces are removed and, when HingeTurn can match the two boxes, each
     * pixel centre is turned into the new box and repainted on the face its turned normal now
     * points to. Pixels landing off the surface are lost.
     */
    private static void turnStains(ClientLevel level, BlockPos pos, BlockState was, BlockState is, double now)
    {
        List<Face> old = new ArrayList<>();
        for (Face f : FACES.values())
            if (f.pos.equals(pos))
                old.add(f);

        // No stains remain here, so tracking stops.
        if (old.isEmpty())
        {
            MOVERS.remove(pos.asLong());
            return;
        }

        AABB a = was.getShape(level, pos).bounds();
        AABB b = is.getShape(level, pos).bounds();

        if (a.equals(b)) // same bounds: the stains stay where they are
        {
            for (Face f : old)
                f.state = is;
            return;
        }

        // The stains come off with the old shape.
        for (Face f : old)
            FACES.remove(key(f.pos, f.dir, f.plane));
        faceVersion++;

        var turn = HingeTurn.of(new double[] { a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ },
                new double[] { b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ });
        // Without a turn the stains are simply gone.
        if (turn == null)
            return;

        // Each new face keeps the freshest clock of the faces its pixels came from.
        Map<Face, Double> made = new IdentityHashMap<>();

        double[] p = new double[3];
        double[] n = new double[3];
        for (Face f : old)
        {
            Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
            Arrays.fill(n, 0);
            n[na.ordinal()] = f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;

            double[] nd = turn.direction(n);
            // The turned normal snapped to the nearest of the six directions picks the new face's
            // direction.
            Direction to = Direction.getNearest((float) nd[0], (float) nd[1], (float) nd[2]);
            Direction.Axis tu = uAxis(to), tv = vAxis(to), tn = to.getAxis();

            for (int i = 0; i < 256; i++)
            {
                int c = f.pixels[i];
                if (c == 0)
                    continue;

                // The pixel centre in block space, turned with the block.
                p[ua.ordinal()] = ((i & 15) + 0.5) / 16;
                p[va.ordinal()] = ((i >> 4) + 0.5) / 16;
                p[na.ordinal()] = f.plane;
                double[] q = turn.point(p);

                // Snap the new plane to a sixteenth.
                float plane = Math.round(q[tn.ordinal()] * 16) / 16f;

                var nf = face(level, pos, to, plane, now);
                if (nf == null)
                    continue;

                // Clamped so rounding at the far edge stays within the grid.
                int u = Mth.clamp(Mth.floor(q[tu.ordinal()] * 16), 0, 15);
                int v = Mth.clamp(Mth.floor(q[tv.ordinal()] * 16), 0, 15);
                int j = v * 16 + u;
                if (nf.kind[j] != ON)
                    continue; // no surface there after the turn

                // A pixel landing on blank space counts as new; one landing on blood overwrites it
                // without changing the count.
                if (nf.pixels[j] == 0)
                    nf.painted++;
                nf.pixels[j] = c;
                // Drying carries over so turned stains do not look fresh.
                nf.dry[j] = f.dry[i];
                nf.dirty = true;

                // A short life carries over only to a new face or one already short-lived, as in
                // paint.
                if (f.brief > 0 && (nf.painted == 1 || nf.brief > 0))
                    nf.brief = f.brief;

                made.merge(nf, f.touched, Math::max);
            }
        }
        // The freshest clock of all source faces is applied after every pixel is placed, since
        // face() set touched to now.
        for (var m : made.entrySet())
            m.getKey().touched = m.getValue();
    }

    /**
     * Faces currently eroding, each with a non-null erode map.
     */
    private static final List<Face> ERODING = new ArrayList<>();
    private static double erodeScanAt = -1;
    /**
     * Steps across the fade; a face erodes only when progress reaches a new step.
     */
    private static final int ERODE_STEPS = 24;
    /**
     * Largest patch started at once by startFade.
     */
    private static final int MAX_GROUP = 48;

    /**
     * Drip pixels across all drips per tick.
     */
    private static final int RUN_PIXELS_PER_TICK = 192;
    /**
     * When positive, faces painted from now on get this shorter life; paint reads it.
     */
    private static double briefLife;
    /**
     * Counts clear calls; clears exposes it.
     */
    private static int clears;

    private static void erode(double now, double life)
    {
        // Once a second, start eroding faces near the end of their life; neighbours
        // are started together so a patch fades as one.
        if (now - erodeScanAt >= 1.0 || now < erodeScanAt)
        {
            // The scan runs once a second, or at once if the clock went backwards.
            erodeScanAt = now;
            List<Face> due = new ArrayList<>();
            // Faces within 9 seconds of their end and not yet eroding.
            for (Face f : FACES.values())
                if (f.erode == null && f.painted > 0 && lifeOf(f, life) - (now - f.touched) < 9.0)
                    due.add(f);

            for (Face f : due)
            {
                // An earlier startFade in this scan may already have grouped or removed this face.
                if (f.erode != null || !FACES.containsKey(key(f.pos, f.dir, f.plane)))
                    continue;
                startFade(f, now, lifeOf(f, life));
            }
        }

        var it = ERODING.iterator();
        while (it.hasNext())
        {
            Face f = it.next();
            // A face touched again has its life restarted and leaves erosion when more than 9
            // seconds remain.
            double remaining = lifeOf(f, life) - (now - f.touched);

            // Touched again or removed: stop eroding.
            if (f.erode == null || remaining > 9.0 || !FACES.containsKey(key(f.pos, f.dir, f.plane)))
            {
                f.erode = null;
                f.erodeStep = -1;
                it.remove();
                continue;
            }

            // Progress is 0 at 8 seconds left and 1 at the end; 4 seconds left gives 0.5, step 12.
            float progress = (float) Mth.clamp(1.0 - remaining / FADE_SECONDS, 0.0, 1.0);
            int step = (int) (progress * ERODE_STEPS);
            // Progress between 9 and 8 seconds left is step 0, which still runs once because
            // erodeStep starts at -1.
            if (step <= f.erodeStep)
                continue;
            f.erodeStep = step;

            // Pixels are eaten from the edge inward by their depth, with jitter.
            Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
            // World pixel coordinates seed the jitter, so neighbouring faces erode along matching
            // lines.
            int bu = coord(f.pos, ua) * 16, bv = coord(f.pos, va) * 16;
            int n = Math.round((coord(f.pos, na) + f.plane) * 16);

            for (int p = 0; p < 256; p++)
            {
                if (f.pixels[p] == 0)
                    continue;

                // A pixel survives while its depth from the stain's edge, jittered, stays ahead of
                // the progress, so stains shrink from the rim inward.
                if (!StainEdges.survives(f.erode[p],
                        StainEdges.clumpJitter(bu + p % 16, n, bv + p / 16), progress))
                {
                    f.pixels[p] = 0;
                    f.painted--;
                    f.dirty = true;
                }
            }

            // Pixels left isolated by erosion are removed so no lone specks remain.
            for (int p = 0; p < 256; p++)
                if (StainEdges.lone(f.pixels, f.kind, p % 16, p / 16))
                {
                    f.pixels[p] = 0;
                    f.painted--;
                    f.dirty = true;
                }
        }
    }

    // Every face in the patch takes the freshest member's time, so they fade together.
    private static void startFade(Face f, double now, double life)
    {
        // Collects the patch breadth first: same-plane neighbours whose blood meets across an
        // edge, and faces of the same block in other directions on their outer planes. Every
        // member takes the freshest member's time. If that leaves more than 9 seconds, nobody
        // erodes yet; otherwise all start eroding together.
        List<Face> group = new ArrayList<>();
        group.add(f);
        double freshest = f.touched;

        // Growth stops at MAX_GROUP members; contains is a linear scan over the group.
        for (int g = 0; g < group.size() && group.size() < MAX_GROUP; g++)
        {
            var a = group.get(g);

            // Neighbours on the same plane whose blood meets across the edge.
            for (int s = 0; s < 4; s++)
            {
                int du = s == 0 ? -1 : s == 1 ? 1 : 0;
                int dv = s == 2 ? -1 : s == 3 ? 1 : 0;
                var b = beside(a, du, dv);
                if (b != null && b.painted > 0 && !group.contains(b) && sharesEdge(a, b, du, dv))
                {
                    group.add(b);
                    freshest = Math.max(freshest, b.touched);
                }
            }

            // A patch that turned a corner fades around it, too.
            for (Direction d : Direction.values())
            {
                if (d == a.dir || d == a.dir.getOpposite() || group.size() >= MAX_GROUP)
                    continue;
                // Corner faces are looked up only at plane 1 or 0, the block's outer surfaces.
                Face b = FACES.get(key(a.pos, d, d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : 0f));
                if (b != null && b.painted > 0 && !group.contains(b))
                {
                    group.add(b);
                    freshest = Math.max(freshest, b.touched);
                }
            }
        }

        boolean moved = false;
        for (Face g : group)
            if (g.touched < freshest)
            {
                g.touched = freshest;
                moved = true;
                // A member already eroding starts over with the group, so their steps line up.
                if (g.erode != null) // restart with the group
                {
                    g.erode = null;
                    g.erodeStep = -1;
                }
            }
        // Changed clocks alter remaining lives, so the mesh and fade list must rebuild.
        if (moved)
            faceVersion++;

        if (life - (now - freshest) >= 9.0)
            return;

        for (Face g : group)
            if (g.erode == null)
            {
                g.erode = depthOf(g);
                g.erodeStep = -1;
                ERODING.add(g);
            }
    }

    // True where both faces have blood on a matching pair of pixels along their shared edge.
    private static boolean sharesEdge(Face a, Face b, int du, int dv)
    {
        for (int i = 0; i < 16; i++)
        {
            // Example du = 1: a's column u 15 is compared with b's column u 0 at the same v.
            int au = du < 0 ? 0 : du > 0 ? 15 : i, av = dv < 0 ? 0 : dv > 0 ? 15 : i;
            int bu = du < 0 ? 15 : du > 0 ? 0 : i, bv = dv < 0 ? 15 : dv > 0 ? 0 : i;
            if (a.pixels[av * 16 + au] != 0 && b.pixels[bv * 16 + bu] != 0)
                return true;
        }
        return false;
    }

    // The face plus a 6-pixel margin from its neighbours: a 28x28 pixel grid.
    private static final int DEPTH_GRID = 28, DEPTH_OFF = 6, DEPTH_REACH = 7;

    /**
     * Builds a 28x28 grid of blood for the face and its eight neighbours, the face at offset 6,
     * fills off-surface cells, and lets StainEdges measure each cell's depth from the nearest
     * empty cell up to 7; the face's own 16x16 is returned.
     */
    private static byte[] depthOf(Face f)
    {
        int g = DEPTH_GRID, r = DEPTH_OFF;
        boolean[] filled = new boolean[g * g];

        for (int dv = -1; dv <= 1; dv++)
            for (int du = -1; du <= 1; du++)
            {
                var n = du == 0 && dv == 0 ? f : beside(f, du, dv);
                if (n == null)
                    continue;
                for (int y = 0; y < g; y++)
                {
                    // Grid row y maps to row y - 6 of the centre face, or of the neighbour above
                    // or below shifted by 16: y 0 with dv -1 is row 10 of the lower neighbour.
                    int v = y - r - dv * 16;
                    if (v < 0 || v > 15) continue;
                    for (int x = 0; x < g; x++)
                    {
                        int u = x - r - du * 16;
                        if (u < 0 || u > 15) continue;
                        if (n.pixels[v * 16 + u] != 0)
                            filled[y * g + x] = true;
                    }
                }
            }

        // Where there is no blood, the surface's own shape and edges decide.
        surfaceEdgeFill(f, filled, g, r);

        return StainEdges.inner(StainEdges.depth(filled, g, g, DEPTH_REACH));
    }

    // Marks grid cells that are not stainable surface as filled: off-surface pixels inside
    // the face, and cells past an edge of the face that has no surface continuing.
    private static void surfaceEdgeFill(Face f, boolean[] grid, int g, int ring)
    {
        // Cells already holding blood are left as they are.
        for (int y = 0; y < g; y++)
        {
            int v = y - ring;
            for (int x = 0; x < g; x++)
            {
                int u = x - ring;
                if (grid[y * g + x]) continue;
                if (u >= 0 && u < 16 && v >= 0 && v < 16)
                    grid[y * g + x] = f.kind[v * 16 + u] != ON;
                else
                {
                    // Which side of the face a margin cell lies past: su 0 or 1 on u, sv 2 or 3 on
                    // v; a corner cell is filled if either side has no continuing surface.
                    int su = u < 0 ? 0 : u > 15 ? 1 : -1, sv = v < 0 ? 2 : v > 15 ? 3 : -1;
                    grid[y * g + x] = (su >= 0 && (f.edges & (1 << su)) != 0)
                            || (sv >= 0 && (f.edges & (1 << sv)) != 0);
                }
            }
        }
    }

    /**
     * Marks the pass so startPool sends new pools to BORN, and merges them afterward even if
     * growth throws; they first grow next tick.
     */
    private static void growPools(ClientLevel level, double now)
    {
        growing = true;
        try
        {
            growEach(level, now);
        }
        finally
        {
            growing = false;
            POOLS.addAll(BORN);
            BORN.clear();
        }
    }

    private static void growEach(ClientLevel level, double now)
    {
        // Pools earlier in the list get the shared allowance first; finished pools are removed.
        var it = POOLS.iterator();
        int allowance = POOL_PIXELS_PER_TICK;
        while (it.hasNext())
        {
            var pool = it.next();
            if (pool.liquid)
            {
                allowance = growLiquid(level, pool, now, allowance);
                if (pool.budget <= 0 || pool.frontier.isEmpty())
                    it.remove();
                continue;
            }

            // Pools not marked liquid paint three cells a tick on their own face at depth 0,
            // spreading to each neighbour with 80% chance, with no reach, height or edge checks.
            for (int n = 0; n < 3 && pool.budget > 0 && !pool.frontier.isEmpty(); n++)
            {
                int[] cell = pool.frontier.remove(RANDOM.nextInt(pool.frontier.size()));
                paint(level, pool.face, cell[0], cell[1], shade(pool.color, RANDOM.nextFloat() < 0.2f ? 0.8f : 0.62f),
                        now, 0);
                pool.budget--;
                int[][] next = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };
                for (int[] d : next)
                    if (RANDOM.nextFloat() < 0.8f)
                        pool.frontier.add(new int[] { cell[0] + d[0], cell[1] + d[1] });
            }
            if (pool.budget <= 0 || pool.frontier.isEmpty())
                it.remove();
        }
    }

    /**
     * Advances each bead. A bead that is done and not falling is removed; a swelling one darkens
     * the stain under it once past 60% progress. When it falls, a blood particle drops unless
     * server drips are on; a bead whose stain is gone, or that cannot spawn a particle, is
     * removed.
     */
    private static void runHangs(ClientLevel level, double now)
    {
        if (HANGS.isEmpty())
            return;

        var it = HANGS.iterator();
        while (it.hasNext())
        {
            var h = it.next();
            // A new random threshold is passed every step, as used by DripMath.
            boolean falls = h.bead.step(now, DripMath.threshold(RANDOM.nextDouble()));
            if (h.bead.done(now) && !falls)
            {
                it.remove();
                continue;
            }

            if (!falls)
            {
                // A swelling bead darkens the stain under it once.
                if (!h.swelling && h.bead.progress() > 0.6 && h.face.painted > 0)
                {
                    h.swelling = true;
                    Direction.Axis ua = uAxis(h.face.dir), va = vAxis(h.face.dir);
                    // The bead's pixel on its ceiling face, clamped into the grid.
                    int u = Mth.clamp(Mth.floor((coord(h.at, ua) - coord(h.face.pos, ua)) * 16), 0, 15);
                    int v = Mth.clamp(Mth.floor((coord(h.at, va) - coord(h.face.pos, va)) * 16), 0, 15);
                    // Only darkens blood already there; a blank pixel is not painted.
                    if (h.face.pixels[v * 16 + u] != 0)
                        paint(level, h.face, u, v, shade(h.color, 0.7f), now, 1);
                }
                continue;
            }

            h.swelling = false;
            // With server drips the falling drop is left to them and the bead stays.
            if (FallingDrips.serverDrips())
                continue;

            TextureAtlas atlas = BloodParticle.particleAtlas();
            if (h.face.painted > 0 && FACES.containsKey(key(h.face.pos, h.face.dir, h.face.plane)) && atlas != null
                    && VisceralConfig.CLIENT.ceilingDrips.get() && Blood.shown())
            {
                Minecraft.getInstance().particleEngine
                        .add(new BloodParticle(atlas, level, h.at.x, h.at.y, h.at.z, 0.0, -0.02, 0.0, h.color, true,
                                0.16f));
                continue;
            }
            it.remove();
        }
    }

    /**
     * Steps each drip one row down per turn, bounded by RUN_PIXELS_PER_TICK across all drips. A
     * drip leaving the face's bottom continues on the same surface of the block below, or drops
     * when there is none; one reaching a pixel with no surface falls from the row above. Each step
     * paints a shade from EdgeFlow and sometimes a bead beside it.
     */
    private static void runDrips(ClientLevel level, double now)
    {
        var it = DRIPS.iterator();
        int budget = RUN_PIXELS_PER_TICK;
        while (it.hasNext())
        {
            var d = it.next();
            // Post-decrement: a wait of 2 skips two ticks and the drip runs on the third.
            if (d.wait-- > 0)
                continue;
            if (budget <= 0)
            {
                // Out of budget: the drip runs as soon as the next tick reaches it.
                d.wait = 0;
                continue;
            }

            // Ran off the bottom of this face: carry on down the block below.
            if (d.v < 0)
            {
                // The same wall surface of the block below; it must have surface in the top row at
                // this column.
                var below = face(level, d.face.pos.below(), d.face.dir, d.face.plane, now);
                if (below == null || !onAt(below, d.u, 15))
                {
                    // Row 0 is where dropFrom places the drop.
                    d.v = 0;
                    if (d.left > 0)
                        dropFrom(level, d, now);
                    it.remove();
                    continue;
                }
                d.face = below;
                d.v = 15;
            }

            if (!onAt(d.face, d.u, d.v))
            {
                // Steps back to the last painted row, clamped to 15, so the fall starts from real
                // blood.
                d.v = Math.min(15, d.v + 1);
                if (d.left > 0 && d.step > 0)
                    fallFrom(level, d, now);
                it.remove();
                continue;
            }

            budget--;
            paint(level, d.face, d.u, d.v, shade(d.color, EdgeFlow.runShade(d.step, d.length)), now, 1);
            if (EdgeFlow.bead(d.step, d.length) && onAt(d.face, d.u + d.wide, d.v))
                paint(level, d.face, d.u + d.wide, d.v, shade(d.color, 0.55f), now, 1);
            d.step++;
            d.v--;
            d.left--;
            // EdgeFlow.runWait sets the pause before the next step, from the progress along the
            // run.
            d.wait = EdgeFlow.runWait(d.step, d.length, RANDOM.nextDouble());
            if (d.left <= 0)
                it.remove();
        }
    }

    // A drip that left the bottom of a wall: a falling particle if the space below is open, else it lands.
    private static void dropFrom(ClientLevel level, Drip d, double now)
    {
        // Places the drop at the bottom edge of the face, 0.02 up and 0.05 off the wall. If the
        // block 0.3 below has no collision and no fluid, and blood is shown, a particle falls;
        // otherwise it lands at once through fallFrom.
        var f = d.face;
        Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();

        double u = coord(f.pos, ua) + (d.u + 0.5) / 16;
        double v = coord(f.pos, va) + 0.02;
        double w = coord(f.pos, na) + f.plane
                + (f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.05 : -0.05);

        double x = (ua == Direction.Axis.X ? u : va == Direction.Axis.X ? v : w);
        double y = (ua == Direction.Axis.Y ? u : va == Direction.Axis.Y ? v : w);
        double z = (ua == Direction.Axis.Z ? u : va == Direction.Axis.Z ? v : w);

        var under = BlockPos.containing(x, y - 0.3, z);
        var s = level.getBlockState(under);
        TextureAtlas atlas = BloodParticle.particleAtlas();
        if (s.getCollisionShape(level, under).isEmpty() && s.getFluidState().isEmpty() && atlas != null && Blood.shown())
        {
            Minecraft.getInstance().particleEngine
                    .add(new BloodParticle(atlas, level, x, y - 0.03, z, 0.0, -0.02, 0.0, d.color, true, 0.14f));
            return;
        }
        fallFrom(level, d, now);
    }

    static double lifeOf(Face f, double life)
    {
        // Example: life 60 and brief 10 gives 10; brief 0 gives 60.
        return f.brief > 0 ? Math.min(life, f.brief) : life;
    }

    public static int count()
    {
        return FACES.size();
    }

    public static int clears()
    {
        return clears;
    }

    /**
     * Drops every stain, queued splat, pool, drip, bead and tracked door, releases the mesh and
     * forgets tile owners; the clears counter lets others notice.
     */
    public static void clear()
    {
        clears++;
        MOVERS.clear();
        SPLATS.clear();

        FACES.clear();
        // The fade list is cleared too, since its faces are gone.
        FADING_SEEN.clear();
        faceVersion++;
        Atlas.clear();
        SolidMesh.release();

        POOLS.clear();
        BORN.clear();
        DRIPS.clear();
        HANGS.clear();
        ERODING.clear();
        erodeScanAt = -1;

        checker = null;
        ager = null;
    }

    /**
     * One 1024x1024 dynamic texture split into 4096 tiles of 16x16, one per face; OWNER maps each
     * tile to the face using it.
     */
    private static final class Atlas
    {
        static final ResourceLocation ID = Visceral.id("dynamic/blood_atlas");

        private static final int SIZE = 1024, PER_ROW = SIZE / 16, TILES = PER_ROW * PER_ROW;

        private static final Face[] OWNER = new Face[TILES];

        static int version; // bumped whenever a face gets a new tile

        /**
         * Limits tile uploads per prepare call; remaining dirty faces upload on later calls.
         */
        private static final int MAX_UPLOADS = 48;

        @Nullable private static DynamicTexture texture;
        private static int scan;

        /**
         * Gives every listed face a tile, reallocating when it has none or lost it, and uploads up
         * to MAX_UPLOADS dirty tiles, solid faces first. Returns false when there is no image or
         * anything fails, which sends render to the white fallback.
         */
        static boolean prepare(List<Face> solid, List<Face> fading)
        {
            try
            {
                if (texture == null)
                {
                    texture = new DynamicTexture(SIZE, SIZE, true);
                    Minecraft.getInstance().getTextureManager().register(ID, texture);
                    // A new texture starts with no owners, so every face reallocates.
                    Arrays.fill(OWNER, null);
                }
                NativeImage image = texture.getPixels();
                if (image == null)
                    return false;

                int uploads = 0;
                boolean bound = false;
                boolean full = false;

                for (var list : List.of(solid, fading))
                for (Face f : list)
                {
                    if (f.tile < 0 || OWNER[f.tile] != f)
                    {
                        // After one failed allocation the rest of this pass gets no tile.
                        f.tile = full ? -1 : allocate(f);
                        full |= f.tile < 0;
                        f.dirty = true;
                        // Any change of tiles invalidates the cached mesh, which compares this
                        // version.
                        version++;
                    }
                    if (f.tile < 0 || !f.dirty || uploads >= MAX_UPLOADS)
                        continue;

                    // Tile n sits at column n % 64, row n / 64: tile 65 starts at pixel (16, 16).
                    int tx = f.tile % PER_ROW * 16, ty = f.tile / PER_ROW * 16;
                    var shaded = shadeTile(f);
                    // NativeImage reads little-endian ABGR; our ints are ARGB
                    for (int v = 0; v < 16; v++)
                        for (int u = 0; u < 16; u++)
                        {
                            int c = shaded[v * 16 + u];
                            // Red and blue swap places: 0xEE802010 becomes 0xEE102080.
                            int abgr = c & 0xFF00FF00 | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
                            Gfx.setAbgr(image, tx + u, ty + v, c == 0 ? 0 : abgr);
                        }
                    // Bound once per pass, and only if something is uploaded.
                    if (!bound)
                    {
                        texture.bind();
                        bound = true;
                    }
                    image.upload(0, tx, ty, tx, ty, 16, 16, false, false);
                    f.dirty = false;
                    uploads++;
                }
                return true;
            }
            catch (RuntimeException e)
            {
                LogOnce.warn("uploading stain tiles", e);
                return false;
            }
        }

        /**
         * Round-robin search from the last tile given out: first a tile with no owner or whose
         * owner is no longer the mapped face; failing that, one whose owner is more than 112
         * blocks from the camera, which loses it. Returns -1 when neither exists.
         */
        private static int allocate(Face f)
        {
            // Free tiles first: unowned, or owned by a face that is gone.
            for (int n = 0; n < TILES; n++)
            {
                int t = (scan + n) % TILES;
                var owner = OWNER[t];
                // A face removed or replaced in FACES no longer matches the stored owner, so its
                // tile is free.
                if (owner == null || FACES.get(key(owner.pos, owner.dir, owner.plane)) != owner)
                {
                    OWNER[t] = f;
                    scan = (t + 1) % TILES;
                    return t;
                }
            }

            // Full: take a tile from an owner more than 112 blocks from the camera.
            Vector3d cam = RenderState.cam;
            double far = 112.0 * 112.0;
            for (int n = 0; n < TILES; n++)
            {
                int t = (scan + n) % TILES;
                var owner = OWNER[t];
                if (owner != null && owner != f && owner.pos.distToCenterSqr(cam.x, cam.y, cam.z) > far)
                {
                    owner.tile = -1;
                    owner.dirty = true; // uploaded again once it gets a tile back
                    OWNER[t] = f;
                    scan = (t + 1) % TILES;
                    return t;
                }
            }
            return -1; // no tile free
        }

        /**
         * Writes one face quad into the cached mesh, positioned relative to origin, 0.004 off the
         * surface, with a grey vertex shade for its direction.
         */
        static void staticQuad(BufferBuilder bb, Face f, BlockPos origin, float shade, int light)
        {
            Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
            float lift = f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.004f : -0.004f;
            float base = coord(f.pos, na) - coord(origin, na) + f.plane + lift;
            float bu = coord(f.pos, ua) - coord(origin, ua);
            float bv = coord(f.pos, va) - coord(origin, va);

            // Texture coordinates of the tile, pulled inward by eps so sampling never reaches the
            // next tile.
            float eps = 9.765625e-06f, s0 = f.tile % PER_ROW * 16f / SIZE + eps,
                    s1 = (f.tile % PER_ROW * 16f + 16f) / SIZE - eps, t0 = f.tile / PER_ROW * 16f / SIZE + eps,
                    t1 = (f.tile / PER_ROW * 16f + 16f) / SIZE - eps;
            // Corner order (0/1 on u, 0/1 on v) is reversed for faces that need the other winding
            // to face outward.
            float[][] c = flipWinding(f.dir)
                    ? new float[][] { { 0, 0, s0, t0 }, { 0, 1, s0, t1 }, { 1, 1, s1, t1 }, { 1, 0, s1, t0 } }
                    : new float[][] { { 0, 0, s0, t0 }, { 1, 0, s1, t0 }, { 1, 1, s1, t1 }, { 0, 1, s0, t1 } };

            int g = (int) (shade * 255);
            // EdgeFlow.quadSpan gives the quad's u and v extents from the edge bits.
            float[] span = EdgeFlow.quadSpan(f.edges, lift);
            for (var k : c)
            {
                float pu = bu + span[k[0] == 0 ? 0 : 1];
                float pv = bv + span[k[1] == 0 ? 2 : 3];
                float x = pick(Direction.Axis.X, ua, va, na, pu, pv, base);
                float y = pick(Direction.Axis.Y, ua, va, na, pu, pv, base);
                float z = pick(Direction.Axis.Z, ua, va, na, pu, pv, base);
                Vx.of(bb)
                        .vertex(x, y, z).color(g, g, g, 0xFF).uv(k[2], k[3]).uv2(light)
                        .endVertex();
            }
        }

        /**
         * Writes one camera-relative face quad for the per-frame passes. The offset off the
         * surface grows with distance, 0.0015 plus 0.00018 per block, about 0.0105 at 50 blocks.
         */
        static void quad(VertexConsumer vc, PoseStack.Pose pose, Face f, Vec3 cam, int alpha, int light)
        {
            Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
            double dist = Math.sqrt(f.pos.distToCenterSqr(cam.x, cam.y, cam.z));
            float liftAmount = 0.0015f + (float) dist * 0.00018f;
            float lift = f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? liftAmount : -liftAmount;
            float base = (float) (coord(f.pos, na) - axisCam(cam, na)) + f.plane + lift;
            float bu = (float) (coord(f.pos, ua) - axisCam(cam, ua));
            float bv = (float) (coord(f.pos, va) - axisCam(cam, va));
            Vector3f n = new Vector3f(f.dir.getStepX(), f.dir.getStepY(), f.dir.getStepZ());

            float eps = 9.765625e-06f, s0 = f.tile % PER_ROW * 16f / SIZE + eps,
                    s1 = (f.tile % PER_ROW * 16f + 16f) / SIZE - eps, t0 = f.tile / PER_ROW * 16f / SIZE + eps,
                    t1 = (f.tile / PER_ROW * 16f + 16f) / SIZE - eps;
            float[][] c = flipWinding(f.dir)
                    ? new float[][] { { 0, 0, s0, t0 }, { 0, 1, s0, t1 }, { 1, 1, s1, t1}, { 1, 0, s1, t0 } }
                    : new float[][] { { 0, 0, s0, t0 }, { 1, 0, s1, t0 }, { 1, 1, s1, t1 }, { 0, 1, s0, t1 } };

            float[] span = EdgeFlow.quadSpan(f.edges, liftAmount);
            for (var k : c)
            {
                float pu = bu + span[k[0] == 0 ? 0 : 1];
                float pv = bv + span[k[1] == 0 ? 2 : 3];
                float x = pick(Direction.Axis.X, ua, va, na, pu, pv, base);
                float y = pick(Direction.Axis.Y, ua, va, na, pu, pv, base);
                float z = pick(Direction.Axis.Z, ua, va, na, pu, pv, base);
                Vx.of(vc)
                        .vertex(pose.pose(), x, y, z).color(255, 255, 255, alpha).uv(k[2], k[3])
                        .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                        .normal(pose.normal(), n.x, n.y, n.z).endVertex();
            }
        }

        /**
         * Forgets every tile owner; faces notice on their next prepare and bump version when
         * reallocating.
         */
        static void clear()
        {
            Arrays.fill(OWNER, null);
            version++;
        }
    }

    /**
     * Scratch results returned by shadeTile; each call overwrites them, so callers must use them
     * first.
     */
    private static final int[] SHADED = new int[256];
    private static final boolean[] AROUND = new boolean[20 * 20];

    /**
     * Shades a face's pixels for upload. A 20x20 grid marks blood on this face and its neighbours
     * with a two-pixel margin, plus non-surface cells; each pixel's shade then depends on its four
     * neighbours, whether an empty cell is within two pixels, whether it is wet, and a hash of its
     * world position.
     */
    private static int[] shadeTile(Face f)
    {
        // Where there is blood on this face and the faces around it, with a 2-pixel margin.
        var a = AROUND;
        Arrays.fill(a, false);
        for (int dv = -1; dv <= 1; dv++)
            for (int du = -1; du <= 1; du++)
            {
                var n = du == 0 && dv == 0 ? f : beside(f, du, dv);
                if (n == null)
                    continue;
                for (int y = 0; y < 20; y++)
                {
                    // Grid row y maps to row y - 2 of the centre face, or of the neighbour shifted
                    // by 16.
                    int v = y - 2 - dv * 16;
                    if (v < 0 || v > 15) continue;
                    for (int x = 0; x < 20; x++)
                    {
                        int u = x - 2 - du * 16;
                        if (u < 0 || u >= 16) continue;
                        if (n.pixels[v * 16 + u] != 0)
                            a[y * 20 + x] = true;
                    }
                }
            }

        // Where there is no blood, the surface's own shape and edges decide.
        surfaceEdgeFill(f, a, 20, 2);

        Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
        // World pixel coordinates for the hash, so patterns line up across faces.
        int bu = coord(f.pos, ua) * 16, bv = coord(f.pos, va) * 16;
        int nn = Math.round((coord(f.pos, na) + f.plane) * 16);

        for (int v = 0; v < 16; v++)
            for (int u = 0; u < 16; u++)
            {
                int c = f.pixels[v * 16 + u];
                if (c == 0)
                {
                    SHADED[v * 16 + u] = 0;
                    continue;
                }
                int x = u + 2, y = v + 2;
                // Counts the four direct neighbours that hold blood or are off-surface.
                int n4 = (a[y * 20 + x - 1] ? 1 : 0) + (a[y * 20 + x + 1] ? 1 : 0)
                        + (a[(y - 1) * 20 + x] ? 1 : 0) + (a[(y + 1) * 20 + x] ? 1 : 0);
                // Near an edge if any cell in the 5x5 around it is empty.
                boolean near = false;
                for (int yy = y - 2; yy <= y + 2 && !near; yy++)
                    for (int xx = x - 2; xx <= x + 2; xx++)
                    if (!a[yy * 20 + xx]) { near = true; break; }

                SHADED[v * 16 + u] = StainEdges.shade(c, n4, near, f.dry[v * 16 + u] == 0,
                        StainEdges.hash(bu + u, nn, bv + v));
            }
        return SHADED;
    }

    private static double axisCam(Vec3 cam, Direction.Axis axis)
    {
        return axis.choose(cam.x, cam.y, cam.z);
    }

    /**
     * One vertex of the per-pixel fallback, sampling the middle of the white texture.
     */
    private static void corner(VertexConsumer vc, PoseStack.Pose pose,
                               Direction.Axis ua, Direction.Axis va, Direction.Axis na,
                               float u, float v, float w, Vector3f n, int r, int g, int b, int a, int light)
    {
        float x = pick(Direction.Axis.X, ua, va, na, u, v, w);
        float y = pick(Direction.Axis.Y, ua, va, na, u, v, w);
        float z = pick(Direction.Axis.Z, ua, va, na, u, v, w);
        Vx.of(vc)
                .vertex(pose.pose(), x, y, z).color(r, g, b, a).uv(0.5f, 0.5f)
                .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                .normal(pose.normal(), n.x, n.y, n.z).endVertex();
    }

    /**
     * Maps face coordinates to one world axis: u, v or the normal value.
     */
    private static float pick(Direction.Axis want, Direction.Axis ua, Direction.Axis va, Direction.Axis na,
                              float u, float v, float w)
    {
        return want == ua ? u : want == va ? v : w;
    }

    /**
     * These three directions need reversed winding for their quads to face outward.
     */
    private static boolean flipWinding(Direction d)
    {
        return d == Direction.UP || d == Direction.NORTH || d == Direction.EAST;
    }

    /**
     * Draws the stains. When the cached mesh works, only fading faces are drawn each frame.
     * Otherwise every face within 80 blocks that is in view, or within three blocks, is split into
     * solid and fading; solid faces draw as cutout from the atlas and fading ones translucent,
     * with the white per-pixel path for faces the atlas could not take.
     */
    public static void render(PoseStack poseStack, Vec3 cam, MultiBufferSource buffers, double now)
    {
        if (FACES.isEmpty() || !Blood.shown())
            return;

        var level = Minecraft.getInstance().level;
        if (level == null)
            return;

        var pose = poseStack.last();

        double life = VisceralConfig.CLIENT.decalLifetimeSeconds.get();

        // A true result means the mesh drew, or had nothing solid, and only the fade pass remains.
        if (SolidMesh.draw(poseStack, cam, level, now, life))
        {
            renderFading(pose, cam, level, now, life, buffers);
            return;
        }

        var look = Minecraft.getInstance().gameRenderer.getMainCamera().getLookVector();
        var solid = SOLID;
        var fading = FADING;
        solid.clear();
        fading.clear();
        for (var f : FACES.values())
        {
            double dx = f.pos.getX() + 0.5 - cam.x;
            double dy = f.pos.getY() + 0.5 - cam.y;
            double dz = f.pos.getZ() + 0.5 - cam.z;
            double distSq = dx * dx + dy * dy + dz * dz;

            if (distSq > RENDER_DISTANCE_SQ)
                continue;

            if (f.painted == 0)
                continue;

            // Skip faces behind the camera, except within three blocks.
            if (distSq > 9.0 && (dx * look.x() + dy * look.y() + dz * look.z()) < -0.3 * Math.sqrt(distSq))
                continue;

            double remaining = lifeOf(f, life) - (now - f.touched);
            if (remaining <= 0)
                continue;

            (remaining < FADE_SECONDS ? fading : solid).add(f);
        }

        // false means the atlas could not be prepared, so every face draws pixel by pixel on
        // white.
        boolean atlas = Atlas.prepare(solid, fading);
        List<Face> leftover = new ArrayList<>();

        // Solid faces: one cutout pass from the atlas.
        var cutout = buffers.getBuffer(RenderType.entityCutout(atlas ? Atlas.ID : WHITE));
        for (var f : solid)
        {
            int light = light(level, f);

            if (atlas && f.tile >= 0)
                Atlas.quad(cutout, pose, f, cam, 255, light);
            else
                leftover.add(f);
        }

        // Whatever the atlas could not take; normally nothing.
        if (!leftover.isEmpty())
        {
            var plain = buffers.getBuffer(RenderType.entityCutout(WHITE));
            for (var f : leftover)
                renderFace(plain, pose, f, cam, 1f, true, LevelRenderer.getLightColor(level, f.pos.relative(f.dir)));
        }

        // Only what is about to go pays for blending and depth sorting.
        if (fading.isEmpty())
            return;

        var translucent = buffers.getBuffer(Gfx.entityTranslucentCull(atlas ? Atlas.ID : WHITE));
        List<Face> untiled = new ArrayList<>();
        for (var f : fading)
        {
            float fade = fadeOf(f, now, life);
            int light = LevelRenderer.getLightColor(level, f.pos.relative(f.dir));

            if (atlas && f.tile >= 0)
            {
                // Alpha scales from 0xEE, the alpha rawShade gives every pixel.
                Atlas.quad(translucent, pose, f, cam, (int) (fade * (0xEE)), light);
                continue;
            }

            // No atlas: draw the face pixel by pixel.
            if (!atlas)
            {
                renderFace(translucent, pose, f, cam, fade, false, light);
                continue;
            }

            // No tile this frame: drawn pixel by pixel below.
            untiled.add(f);
        }

        if (!untiled.isEmpty())
        {
            var plain = buffers.getBuffer(Gfx.entityTranslucentCull(WHITE));
            for (var f : untiled)
                renderFace(plain, pose, f, cam, fadeOf(f, now, life), false, LevelRenderer.getLightColor(level, f.pos.relative(f.dir)));
        }
    }

    private static final List<Face> SOLID = new ArrayList<>();
    private static final List<Face> FADING = new ArrayList<>();

    private static float fadeOf(Face f, double now, double life)
    {
        // No time left gives 0; otherwise StainEdges maps fade progress to alpha.
        double remaining = lifeOf(f, life) - (now - f.touched);
        return remaining <= 0 ? 0f : StainEdges.fadeAlpha((float) (1.0 - remaining / FADE_SECONDS));
    }

    /**
     * Caches the solid faces in one vertex buffer built relative to a block origin near the
     * camera. It rebuilds when the faces or atlas tiles change, a fade starts, 3 seconds pass or
     * the camera moves more than 16 blocks away, but at most every 0.1 seconds. An exception
     * disables it for good and render falls back to the per-frame path.
     */
    private static final class SolidMesh
    {
        @Nullable private static VertexBuffer vbo;

        private static int builtVersion = -1, builtTiles = -1;
        private static BlockPos origin = BlockPos.ZERO;

        private static double builtAt = -1;

        private static double nextFade = Double.MAX_VALUE;

        private static boolean empty = true, broken;

        private static final ByteBufferBuilder BUFFER = new ByteBufferBuilder(1 << 16);
        private static final List<Face> MESHED = new ArrayList<>();

        static boolean draw(PoseStack poseStack, Vec3 cam, ClientLevel level, double now, double life)
        {
            if (broken)
                return false;

            try
            {
                // Origin distance is checked in whole blocks from the camera's block.
                var here = BlockPos.containing(cam);
                boolean stale = vbo == null || builtVersion != faceVersion || builtTiles != Atlas.version
                        || now >= nextFade
                        || now - builtAt > 3
                        || here.distSqr(origin) > 16 * 16;
                // Between rebuilds only the meshed faces' dirty tiles are uploaded.
                if (stale && now - builtAt > 0.1)
                    build(cam, level, now, life);
                else
                    Atlas.prepare(MESHED, List.of());

                if (vbo == null || empty)
                    return true; // nothing solid to draw: the fading pass still shows

                // The text render type supplies the shader, texture and blend state for the atlas.
                var type = RenderType.text(Atlas.ID);
                type.setupRenderState();

                // Translates by the origin's offset from the camera, since the vertices are stored
                // relative to the origin.
                var modelView = ViewMath.meshModelView(RenderSystem.getModelViewMatrix(),
                        poseStack.last().pose(),
                        (float) (origin.getX() - cam.x), (float) (origin.getY() - cam.y),
                        (float) (origin.getZ() - cam.z), new Matrix4f());

                vbo.bind();
                vbo.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
                VertexBuffer.unbind();

                type.clearRenderState();
                return true;
            }
            catch (RuntimeException e)
            {
                LogOnce.warn("drawing stains from their vertex buffer", e);
                broken = true;
                release();
                return false;
            }
        }

        /**
         * Gathers faces with blood that are not fading and within 96 blocks of the new origin,
         * prepares their tiles, then writes one quad per tiled face. nextFade records when the
         * first of them starts fading.
         */
        private static void build(Vec3 cam, ClientLevel level, double now, double life)
        {
            origin = BlockPos.containing(cam);
            builtAt = now;
            builtVersion = faceVersion;
            nextFade = Double.MAX_VALUE;

            var solid = SOLID;
            solid.clear();
            for (var f : FACES.values())
            {
                double remaining = lifeOf(f, life) - (now - f.touched);
                if (f.painted != 0 && !(remaining < FADE_SECONDS)
                        && !(f.pos.distSqr(origin) > 96.0 * 96.0))
                {
                    solid.add(f);
                    nextFade = Math.min(nextFade, now + remaining - FADE_SECONDS);
                }
            }

            Atlas.prepare(solid, List.of());
            // Read after prepare, since allocation during prepare bumps the version.
            builtTiles = Atlas.version;
            MESHED.clear();
            MESHED.addAll(solid);

            var bb = new BufferBuilder(BUFFER, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);

            int quads = 0;
            for (var f : solid)
            {
                if (f.tile < 0)
                    continue; // no tile: left out of the mesh
                float shade = switch (f.dir)
                {
                    case UP -> 1f;
                    case DOWN -> 0.5f;
                    case NORTH, SOUTH -> 0.8f;
                    default -> 0.6f;
                };

                Atlas.staticQuad(bb, f, origin, shade, light(level, f));
                quads++;
            }
            MeshData rendered = bb.build();
            empty = quads == 0 || rendered == null;

            // The buffer is created even when empty so the next check does not rebuild at once.
            if (vbo == null)
                vbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            if (rendered == null)
                return;
            vbo.bind();
            vbo.upload(rendered);
            VertexBuffer.unbind();
        }

        /**
         * Frees the GPU buffer and forces a rebuild on next use.
         */
        static void release()
        {
            if (vbo != null)
            {
                vbo.close();
                vbo = null;
            }
            builtVersion = -1;
            empty = true;
            MESHED.clear();
        }
    }

    /**
     * Samples light at the block the face looks into, and only every 40 to 55 frames, staggered by
     * position hash so faces do not all refresh on one frame.
     */
    private static int light(ClientLevel level, Face f)
    {
        long frame = RenderState.frame;
        if (frame - f.lightFrame > 40 + (f.pos.hashCode() & 15))
        {
            f.light = LevelRenderer.getLightColor(level, f.pos.relative(f.dir));
            f.lightFrame = frame;
        }
        return f.light;
    }

    // Faces in their fade, rescanned when the faces change, a fade is due, or once a second.
    private static final List<Face> FADING_SEEN = new ArrayList<>();
    /**
     * Version and time of the last fade scan.
     */
    private static int fadeScanVersion = -1;
    private static double fadeScanAt = -1;

    /**
     * Draws only faces in their last 8 seconds, translucent from the atlas. The full scan of faces
     * runs when faces change, a fade is due, a second passes or the clock goes back; between scans
     * only the saved list is filtered.
     */
    private static void renderFading(PoseStack.Pose pose, Vec3 cam, ClientLevel level, double now, double life,
                                     MultiBufferSource buffers)
    {
        if (fadeScanVersion != faceVersion || now >= nextFadeStart
                || now - fadeScanAt > 1.0 || now < fadeScanAt)
        {
            fadeScanVersion = faceVersion;
            fadeScanAt = now;
            nextFadeStart = Double.MAX_VALUE;
            FADING_SEEN.clear();
            for (var f : FACES.values())
            {
                double remaining = lifeOf(f, life) - (now - f.touched);
                if (f.painted <= 0 || remaining <= 0)
                    continue;
                if (remaining < FADE_SECONDS)
                    FADING_SEEN.add(f);
                else
                    nextFadeStart = Math.min(nextFadeStart, now + remaining - FADE_SECONDS);
            }
        }

        var fading = FADING;
        fading.clear();
        for (var f : FADING_SEEN)
        {
            double remaining = lifeOf(f, life) - (now - f.touched);
            if (remaining > 0 && remaining < FADE_SECONDS && f.painted > 0
                    && f.pos.distToCenterSqr(cam.x, cam.y, cam.z) < RENDER_DISTANCE_SQ)
                fading.add(f);
        }
        if (fading.isEmpty())
            return;

        // Only the fading faces are prepared here; the mesh has already prepared its own.
        Atlas.prepare(List.of(), fading);

        var translucent = buffers.getBuffer(Gfx.entityTranslucentCull(Atlas.ID));
        for (var f : fading)
        {
            if (f.tile < 0)
                continue;

            float fade = fadeOf(f, now, life);

            Atlas.quad(translucent, pose, f, cam, (int) (fade * (0xEE)), light(level, f));
        }
    }

    /**
     * Fallback that draws one quad per run of identical pixels along u: pixels 3 to 6 of one
     * colour give one quad from 3/16 to 7/16. Edge runs use quadSpan extents, and opaque forces
     * full alpha.
     */
    private static void renderFace(VertexConsumer vc, PoseStack.Pose pose, Face f, Vec3 cam, float alpha, boolean opaque, int light)
    {
        Direction.Axis ua = uAxis(f.dir), va = vAxis(f.dir), na = f.dir.getAxis();
        double dist = Math.sqrt(f.pos.distToCenterSqr(cam.x, cam.y, cam.z));
        float lift = 0.0015f + (float) dist * 0.00018f;

        float l = f.dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? lift : -lift;
        float base = (float) (coord(f.pos, na) - axisCam(cam, na)) + f.plane + l;
        float bu = (float) (coord(f.pos, ua) - axisCam(cam, ua));
        float bv = (float) (coord(f.pos, va) - axisCam(cam, va));
        Vector3f n = new Vector3f(f.dir.getStepX(), f.dir.getStepY(), f.dir.getStepZ());

        boolean flip = flipWinding(f.dir); // these directions need the opposite winding to face outward

        float[] span = EdgeFlow.quadSpan(f.edges, lift);
        for (int v = 0; v < 16; v++)
            for (int u = 0; u < 16;)
            {
                int c = f.pixels[v * 16 + u];
                if (c == 0) { u++; continue; }
                int end = u + 1;
                while (end < 16 && f.pixels[v * 16 + end] == c) end++;

                float u0 = bu + (u == 0 ? span[0] : u / 16f), u1 = bu + (end == 16 ? span[1] : end / 16f);
                float v0 = bv + (v == 0 ? span[2] : v / 16f), v1 = bv + (v == 15 ? span[3] : (v + 1) / 16f);
                int a = opaque ? 0xFF : (int) ((c >>> 24) * alpha);
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                if (flip)
                {
                    corner(vc, pose, ua, va, na, u0, v0, base, n, r, g, b, a, light);
                    corner(vc, pose, ua, va, na, u0, v1, base, n, r, g, b, a, light);
                    corner(vc, pose, ua, va, na, u1, v1, base, n, r, g, b, a, light);
                    corner(vc, pose, ua, va, na, u1, v0, base, n, r, g, b, a, light);
                }
                else
                {
                    corner(vc, pose, ua, va, na, u0, v0, base, n, r, g, b, a, light);
                    corner(vc, pose, ua, va, na, u1, v0, base, n, r, g, b, a, light);
                    corner(vc, pose, ua, va, na, u1, v1, base, n, r, g, b, a, light);
                    corner(vc, pose, ua, va, na, u0, v1, base, n, r, g, b, a, light);
                }
                u = end;
            }
    }

    /**
     * Draws a camera-facing or oriented sprite from SHEET: a square of half-size half around
     * centre c, spanned by u and v, with the sprite's cell as texture.
     */
    public static void quad(VertexConsumer vc, PoseStack.Pose pose, Vector3f c, Vector3f u, Vector3f v, Vector3f n,
                            float half, int sprite, int color, float alpha, int light)
    {
        if (sprite == SPRITE_WOUND)
            return;

        float u0 = sprite < 0 ? 0.625f : (sprite % 4) * 0.25f;
        float v0 = sprite < 0 ? 0.75f : (sprite / 4) * 0.5f;
        float u1 = sprite < 0 ? u0 : u0 + 0.25f;
        float v1 = sprite < 0 ? v0 : v0 + 0.5f;

        int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
        int a = (int) (alpha * 255);

        var m = pose.pose();
        var nm = pose.normal();

        vertex(vc, m, nm, c, u, v, -half, -half, n, r, g, b, a, u0, v1, light);
        vertex(vc, m, nm, c, u, v, half, -half, n, r, g, b, a, u1, v1, light);
        vertex(vc, m, nm, c, u, v, half, half, n, r, g, b, a, u1, v0, light);
        vertex(vc, m, nm, c, u, v, -half, half, n, r, g, b, a, u0, v0, light);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f nm, Vector3f c, Vector3f u, Vector3f v,
                               float su, float sv, Vector3f n, int r, int g, int b, int a, float tu, float tv, int light)
    {
        // Vertex position is c + u * su + v * sv, so ±half on each axis makes the square's
        // corners.
        float x = c.x + u.x * su + v.x * sv;
        float y = c.y + u.y * su + v.y * sv;
        float z = c.z + u.z * su + v.z * sv;

        Vx.of(vc)
                .vertex(m, x, y, z).color(r, g, b, a).uv(tu, tv)
                .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                .normal(nm, n.x, n.y, n.z).endVertex();
    }
}
