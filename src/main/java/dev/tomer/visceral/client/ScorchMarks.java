/*
 * Stores scorch marks baked into block faces on the client and draws them. onPacket turns each
 * stroke of a scorch packet into per-pixel paint through paint and canvas. Those find or create a
 * Canvas in the shared CANVASES map and keep the shared pixels count in step with it. trim then
 * drops the least recently painted faces while either budget is exceeded. tick expires faces whose
 * life has run out since their last paint and spends a small particle allowance on nearby ones.
 * render draws every live pixel as a tinted quad in one translucent batch, collects hot pixels
 * into GLOWS during that pass and draws them afterwards as an additive batch; clear resets all of
 * this static state.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.hero.ScorchMath;
import dev.tomer.visceral.net.HeroScorchPacket;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * PER-BLOCK BAKED SCORCH MARKS.
 *
 * <p>Each scorched block face keeps its own 16x16 grid of pixels. Strokes
 * from scorch packets are baked into the faces they cross; every pixel
 * remembers when it was painted and whether a stroke's core reached it.
 * Pixels are drawn as small quads tinted per pixel over a white texture,
 * hot cores also get an additive glow, and a face is dropped once its
 * life has passed since it was last painted.
 *
 * <p>Hard budgets on pixels and faces keep a sprayed wall from flooding.
 */
final class ScorchMarks {
    private ScorchMarks() {}

    private static final ResourceLocation WHITE =
            Visceral.id("textures/gore/white.png");

    /** baked-pixel budget across all marks */
    private static final int MOST_PIXELS = 24_000;
    /** face budget across all marks */
    private static final int MOST_FACES = 3_000;
    /** one stroke may cover at most this many pixels of its bounding box */
    private static final int MOST_PER_STROKE = 12_000;
    /** beyond this the marks are not drawn or glowed (96 blocks, squared) */
    private static final double DRAW_DISTANCE_SQ = 96.0 * 96.0;
    /** marks only smoke within 32 blocks of the player */
    private static final double SMOKE_DISTANCE_SQ = 32.0 * 32.0;
    /** smoke puffs allowed per client tick, across all marks */
    private static final int MOST_PUFFS = 6;
    /** the fire core of a stroke, as a fraction of its brush radius */
    private static final double CORE = 0.62;

    /**
     * Shared by packet and tick work to choose particle spots and chances; it is never used when
     * colouring pixels.
     */
    private static final Random RANDOM = new Random();

    /**
     * Identifies one face by the block's packed position and the direction's 3D data value (0 to
     * 5), so one block can carry up to six canvases.
     */
    private record Key(long pos, int face) {}

    /** One face that is burning or cooling. */
    private static final class Canvas {
        final BlockPos pos;
        final Direction dir;
        /**
         * Holds the shape's edge as an offset inside the block, 0 to 1, not a world coordinate;
         * pixelAt and face add the block's own coordinate, so the top of a bottom slab at y 64
         * sits at 64 + 0.5.
         */
        final float plane; // the face plane, as a coordinate along `dir`
        // per pixel (v*16 + u): painted time, or -1 for untouched wall
        final double[] born = new double[256];
        // per pixel: whether a stroke's core reached it
        final boolean[] core = new boolean[256];
        /**
         * Number of pixels whose born is not negative; tick and trim subtract it from the global
         * pixels total when the canvas is dropped, so it must rise exactly when a pixel is first
         * painted.
         */
        int painted;
        double newest; // last paint time
        /**
         * Every stroke that paints here overwrites this, so the latest packet's life decides
         * expiry for the whole face.
         */
        double life = 10.0; // how long this mark lasts after its last paint
        int light;     // cached packed light at the face, refreshed
        /**
         * Starting far in the past makes the first rendered frame always fetch light.
         */
        long lightFrame = -1_000_000; // every 20 frames

        Canvas(final BlockPos pos, final Direction dir, final float plane) {
            this.pos = pos;
            this.dir = dir;
            this.plane = plane;
            Arrays.fill(this.born, -1.0);
        }
    }

    /** insertion-ordered: trimming drops the oldest marks first */
    private static final LinkedHashMap<Key, Canvas> CANVASES =
            new LinkedHashMap<>();
    /**
     * Sum of painted over every canvas in CANVASES, kept in step by paint, trim, tick and clear
     * and compared with MOST_PIXELS.
     */
    private static int pixels;

    /* ------------------------------------------------------------ paint */

    /**
     * A scorch packet arrives: bake each stroke into the face canvases it
     * crosses, and throw a lava particle for about half of the strokes.
     */
    static void onPacket(final HeroScorchPacket p, final double now) {
        // Without a loaded level there are no blocks to test against, and a non-finite origin
        // would make every point non-finite.
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null
                || !Double.isFinite(p.ox())
                || !Double.isFinite(p.oy())
                || !Double.isFinite(p.oz())) {
            return;
        }

        // Brush half-width in blocks; 3.0 is clamped to 1.6, and NaN or infinity fall back to
        // 0.16.
        final double half = Double.isFinite(p.half())
                ? Mth.clamp(p.half(), 0.02, 1.6) : 0.16;
        final double life = ScorchMath.life(p.life());
        // Points are packed six floats per stroke, start x y z then end x y z, as offsets from the
        // packet origin; stroke i reads indices i*6 to i*6+5.
        final float[] pts = p.points();
        for (int i = 0; i < p.strokes(); i++) {
            final int face = p.faces()[i];
            // Face values follow Direction's 3D data values, so anything outside 0..5 names no
            // face.
            if (face < 0 || face > 5) {
                continue;
            }
            final Vec3 a = new Vec3(p.ox() + pts[i * 6],
                    p.oy() + pts[i * 6 + 1], p.oz() + pts[i * 6 + 2]);
            final Vec3 b = new Vec3(p.ox() + pts[i * 6 + 3],
                    p.oy() + pts[i * 6 + 4], p.oz() + pts[i * 6 + 5]);
            // Besides non-finite ends, strokes longer than 8 blocks (squared distance over 64) are
            // dropped.
            if (!finite(a) || !finite(b) || a.distanceToSqr(b) > 64.0) {
                continue;
            }

            final Direction dir = Direction.from3DDataValue(face);
            paint(level, a, b, dir, half, life, now);

            if (RANDOM.nextFloat() < 0.5F) {
                // The particle starts at a random point on the stroke, nudged 0.05 out along the
                // face normal so it is not inside the block.
                final Vec3 at = a.lerp(b, RANDOM.nextDouble()).add(
                        dir.getStepX() * 0.05, dir.getStepY() * 0.05,
                        dir.getStepZ() * 0.05);
                level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z,
                        0, 0, 0);
            }
        }
        // Budgets are enforced once per packet after all its strokes, so a packet may briefly
        // exceed them.
        trim();
    }

    private static boolean finite(final Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y)
                && Double.isFinite(v.z);
    }

    /** Bake one stroke into the canvas of each face it crosses. */
    private static void paint(final ClientLevel level,
                              final Vec3 a,
                              final Vec3 b,
                              final Direction dir,
                              final double half,
                              final double life,
                              final double now) {
        // na is the face normal axis and ua, va the two in-plane axes; the stroke is painted in 2D
        // over u and v.
        final Direction.Axis na = dir.getAxis();
        final Direction.Axis ua = uAxis(dir);
        final Direction.Axis va = vAxis(dir);
        // The face plane is the mean of the two endpoints' coordinates along the normal.
        final double plane =
                (na.choose(a.x, a.y, a.z) + na.choose(b.x, b.y, b.z)) * 0.5;
        // support is the block layer behind the face: an UP stroke at y 65.0 gives floor(64.999) =
        // 64, the block whose top it is, and a DOWN stroke at y 64.0 gives floor(64.001) = 64, the
        // block whose bottom it is; the 0.001 nudge keeps an exact boundary from picking the block
        // in front.
        final int support = dir.getAxisDirection()
                == Direction.AxisDirection.POSITIVE
                ? Mth.floor(plane - 0.001) : Mth.floor(plane + 0.001);

        /* band bounds in pixel space, widened by the brush */
        final double au = ua.choose(a.x, a.y, a.z) * 16.0;
        final double av = va.choose(a.x, a.y, a.z) * 16.0;
        final double bu = ua.choose(b.x, b.y, b.z) * 16.0;
        final double bv = va.choose(b.x, b.y, b.z) * 16.0;
        // Pixel coordinates are world coordinates times 16, so x 10.3 is pixel 164.8; the box
        // spans both ends plus the brush radius in pixels on each side.
        final double halfPx = half * 16.0;
        final int u0 = Mth.floor(Math.min(au, bu) - halfPx);
        final int u1 = Mth.floor(Math.max(au, bu) + halfPx);
        final int v0 = Mth.floor(Math.min(av, bv) - halfPx);
        final int v1 = Mth.floor(Math.max(av, bv) + halfPx);
        // The area is computed in long so it cannot overflow; with half 0.16 a stroke spanning 5
        // blocks on both axes gives about 86 by 86, 7,396 pixels, and is painted, while the same
        // stroke at half 1.6 gives about 132 by 132 and is skipped entirely.
        if ((long) (u1 - u0 + 1) * (v1 - v0 + 1) > MOST_PER_STROKE) {
            return;
        }

        /* the canvas for each block this stroke touches, found once */
        final Map<Long, Canvas> near = new HashMap<>();
        final Set<Long> none = new HashSet<>();
        for (int pv = v0; pv <= v1; pv++) {
            for (int pu = u0; pu <= u1; pu++) {
                // Distance in pixels from the pixel centre to the stroke segment; only pixels
                // within the brush radius are painted.
                final double d = ScorchMath.distance(pu + 0.5, pv + 0.5,
                        au, av, bu, bv);
                if (d > halfPx) {
                    continue;
                }
                // floorDiv keeps negative pixels in the right block: pixel -1 falls in block -1 at
                // local 15, where plain division would give block 0.
                final int blockU = Math.floorDiv(pu, 16);
                final int blockV = Math.floorDiv(pv, 16);
                // Packs both block coordinates into one long; the mask stops a negative blockV
                // from sign-extending over blockU.
                final long cell = ((long) blockU << 32) ^ (blockV & 0xFFFFFFFFL);
                if (none.contains(cell)) {
                    continue;
                }
                Canvas c = near.get(cell);
                if (c == null) {
                    // Rebuilds the block from the two in-plane block coordinates and the support
                    // layer along the normal.
                    final BlockPos pos = at(ua, blockU, va, blockV, na,
                            support);
                    c = canvas(level, pos, dir, plane, now);
                    if (c == null) {
                        none.add(cell);
                        continue;
                    }
                    near.put(cell, c);
                }
                // Row v times 16 plus column u within the block: pixel (164, 37) in block (10, 2)
                // gives (37 - 32) * 16 + (164 - 160) = 84.
                final int i = (pv - blockV * 16) * 16 + (pu - blockU * 16);
                if (c.born[i] < 0) {
                    c.painted++;
                    pixels++;
                    c.core[i] = false; // a fresh pixel is only as hot as this
                }
                // Repainting resets born, so the pixel's age starts again from now.
                c.born[i] = now;
                // keep the hottest any stroke reached
                c.core[i] |= d <= halfPx * CORE;
                // newest is what tick measures expiry from, so any stroke touching a face extends
                // its life.
                c.newest = now;
                c.life = life;
            }
        }
    }

    private static BlockPos at(final Direction.Axis ua,
                               final int u,
                               final Direction.Axis va,
                               final int v,
                               final Direction.Axis na,
                               final int n) {
        // Places u, v and the normal coordinate n onto x, y and z by matching axes; since ua, va
        // and na are distinct, exactly one branch fits each coordinate.
        final int x = ua == Direction.Axis.X ? u : va == Direction.Axis.X ? v : n;
        final int y = ua == Direction.Axis.Y ? u : va == Direction.Axis.Y ? v : n;
        final int z = ua == Direction.Axis.Z ? u : va == Direction.Axis.Z ? v : n;
        return new BlockPos(x, y, z);
    }

    /** The canvas for a face, creating it where the block has a collision
     *  shape and no fluid, the stroke's plane matches the shape's edge, and
     *  a full face is not covered by a solid neighbour. */
    private static Canvas canvas(final ClientLevel level,
                                 final BlockPos pos,
                                 final Direction dir,
                                 final double plane,
                                 final double now) {
        final Key key = new Key(pos.asLong(), dir.get3DDataValue());
        Canvas c = CANVASES.get(key);
        if (c != null) {
            // Removing before putting is what moves the entry to the end; a plain put on an
            // existing key keeps its old slot in a LinkedHashMap.
            CANVASES.remove(key);
            CANVASES.put(key, c); // most recently painted goes last, trims last
            return c;
        }
        final BlockState state = level.getBlockState(pos);
        final VoxelShape shape = state.getCollisionShape(level, pos);
        // A block with no collision shape has no surface to mark, and a block holding fluid is
        // refused too.
        if (shape.isEmpty() || !level.getFluidState(pos).isEmpty()) {
            return null;
        }
        final Direction.Axis na = dir.getAxis();
        // inside is the stroke plane as an offset into this block, compared with the shape's
        // extent on the face side: UP at 65.0 over a full block at 64 gives inside 1.0 and max
        // 1.0, but over a bottom slab the max is 0.5, a gap over 0.07, so no canvas.
        final double inside = plane - na.choose(pos.getX(), pos.getY(), pos.getZ());
        final double edge = dir.getAxisDirection()
                == Direction.AxisDirection.POSITIVE
                ? shape.max(na) : shape.min(na);
        if (Math.abs(edge - inside) > 0.07) {
            return null; // the stroke is not on this block's surface
        }
        // A face on the block's outer boundary is hidden by a solid neighbour.
        final BlockPos front = pos.relative(dir);
        // outer holds only when the edge lies on the block boundary (1 for positive faces, 0 for
        // negative), so inner faces such as a slab's top skip the neighbour test.
        final boolean outer = dir.getAxisDirection()
                == Direction.AxisDirection.POSITIVE ? edge > 0.99 : edge < 0.01;
        if (outer && level.getBlockState(front).isSolidRender(level, front)) {
            return null;
        }
        c = new Canvas(pos, dir, (float) edge);
        c.newest = now;
        CANVASES.put(key, c);
        return c;
    }

    /** Keep the budget honest — the oldest marks go first. */
    private static void trim() {
        // Iteration runs from least recently painted to most, each removal returning that face's
        // pixels; it stops once both budgets hold or the map runs out.
        final var it = CANVASES.values().iterator();
        while ((pixels > MOST_PIXELS || CANVASES.size() > MOST_FACES)
                && it.hasNext()) {
            pixels -= it.next().painted;
            it.remove();
        }
    }

    /* --------------------------------------------------------------- tick */

    /**
     * Drop marks whose life has passed since their last paint, and give the
     * rest lava pops or smoke, near the player only, capped per tick.
     */
    static void tick(final ClientLevel level, final double now) {
        if (CANVASES.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // With no player, faces still expire but no particles are made.
        final Vec3 me = mc.player == null ? null : mc.player.position();
        int puffs = 0;
        final boolean paused = mc.isPaused();

        final var it = CANVASES.values().iterator();
        while (it.hasNext()) {
            final Canvas c = it.next();
            // A face lasts life after its newest paint: painted at 4.0 with life 10.0, it is
            // dropped on the first tick with now at or past 14.0.
            if (now - c.newest >= c.life) {
                pixels -= c.painted;
                it.remove();
                continue;
            }
            // The puff cap and pause only end particle work for a face; the loop keeps going so
            // every face is still checked for expiry.
            if (paused || puffs >= MOST_PUFFS
                    || me == null
                    || c.pos.distToCenterSqr(me) > SMOKE_DISTANCE_SQ) {
                continue;
            }
            // Roughly 12 percent of eligible faces try a particle per tick, at one random pixel;
            // an untouched pixel wastes the try.
            if (RANDOM.nextFloat() > 0.12F) {
                continue; // most ticks a mark burns quietly
            }
            final int i = RANDOM.nextInt(256);
            if (c.born[i] < 0) {
                continue;
            }
            final double age = now - c.born[i];
            final Vec3 at = pixelAt(c, i);
            // A pixel still glowing may pop lava; otherwise smoke is chanced by ScorchMath.smoke,
            // and only an emitted particle counts toward the cap.
            if (ScorchMath.glow(age) > 0.25F && RANDOM.nextFloat() < 0.3F) {
                level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z,
                        0, 0, 0);
                puffs++;
            } else if (RANDOM.nextFloat() < ScorchMath.smoke(age, c.life)) {
                level.addParticle(RANDOM.nextFloat() < 0.25F
                                ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                        at.x, at.y, at.z, 0, 0.02, 0);
                puffs++;
            }
        }
    }

    private static Vec3 pixelAt(final Canvas c, final int i) {
        final Direction.Axis na = c.dir.getAxis();
        final Direction.Axis ua = uAxis(c.dir);
        final Direction.Axis va = vAxis(c.dir);
        // Reverses the pixel index: u is i & 15 and v is i >> 4, each at the pixel centre, so
        // index 84 gives 4.5/16 and 5.5/16 into the block; n stands 0.05 out along the normal so
        // particles start in front of the face.
        final double u = ua.choose(c.pos.getX(), c.pos.getY(), c.pos.getZ())
                + ((i & 15) + 0.5) / 16.0;
        final double v = va.choose(c.pos.getX(), c.pos.getY(), c.pos.getZ())
                + ((i >> 4) + 0.5) / 16.0;
        final double n = na.choose(c.pos.getX(), c.pos.getY(), c.pos.getZ())
                + c.plane + c.dir.getAxisDirection().getStep() * 0.05;
        final double x = ua == Direction.Axis.X ? u : va == Direction.Axis.X ? v : n;
        final double y = ua == Direction.Axis.Y ? u : va == Direction.Axis.Y ? v : n;
        final double z = ua == Direction.Axis.Z ? u : va == Direction.Axis.Z ? v : n;
        return new Vec3(x, y, z);
    }

    /* ------------------------------------------------------------- render */

    /** the hot cores of this frame, drawn after the alpha pass: four
     *  corners as x, y, z each, then the glow strength */
    private static final java.util.List<float[]> GLOWS = new java.util.ArrayList<>();

    static void render(final RenderLevelStageEvent e) {
        // Drawing happens once per frame at the stage after cutout blocks; every other stage
        // returns at once.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS
                || CANVASES.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        final double now = RenderState.now();
        final Vec3 cam = e.getCamera().getPosition();
        final PoseStack.Pose pose = e.getPoseStack().last();

        final MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        // A culling translucent type, so each quad shows only from the side its winding faces;
        // face() sets that winding per direction.
        final RenderType charcoal = RenderType.entityTranslucentCull(WHITE);
        final VertexConsumer out = buffers.getBuffer(charcoal);

        // GLOWS is rebuilt every frame: emptied here, filled by face() during the loop and drawn
        // after the charcoal batch.
        GLOWS.clear();
        final long frame = RenderState.frame;
        // Faces beyond the draw distance are skipped, and each face's light
        // is looked up again only every 20 frames.
        for (final Canvas c : CANVASES.values()) {
            final double dist2 = c.pos.distToCenterSqr(cam.x, cam.y, cam.z);
            if (dist2 > DRAW_DISTANCE_SQ) {
                continue;
            }
            // Light is fetched again only when more than 20 frames have passed: fetched on frame
            // 100, it is next refreshed on frame 121.
            if (frame - c.lightFrame > 20) {
                // Light is read at the block the face looks out into, not at the marked block
                // itself.
                c.light = LevelRenderer.getLightColor(level,
                        c.pos.relative(c.dir));
                c.lightFrame = frame;
            }
            face(out, pose, c, cam, Math.sqrt(dist2), now);
        }
        // The charcoal batch is ended before glows are drawn, so the glows land over finished
        // charcoal.
        buffers.endBatch(charcoal);

        if (!GLOWS.isEmpty()) {
            // The hot cores collected above, drawn as one lightning batch.
            final VertexConsumer glow = buffers.getBuffer(RenderType.lightning());
            final Matrix4f m = pose.pose();
            for (final float[] q : GLOWS) {
                for (int k = 0; k < 4; k++) {
                    // Each glow is four camera-relative corners in a fixed orange, with its
                    // strength from index 12 as alpha.
                    Vx.of(glow)
                            .vertex(m, q[k * 3], q[k * 3 + 1], q[k * 3 + 2])
                            .color(1.00F, 0.42F, 0.10F, q[12]).endVertex();
                }
            }
            buffers.endBatch(RenderType.lightning());
        }
    }

    /**
     * Emits one quad per painted pixel of a canvas and queues hot pixels into GLOWS; all vertices
     * are camera-relative because the camera position is subtracted here, not in the pose.
     */
    private static void face(final VertexConsumer out,
                              final PoseStack.Pose pose,
                              final Canvas c,
                              final Vec3 cam,
                              final double dist,
                              final double now) {
        final Direction.Axis ua = uAxis(c.dir);
        final Direction.Axis va = vAxis(c.dir);
        final Direction.Axis na = c.dir.getAxis();
        // A hair of relief, growing with distance, so the marks cannot
        // z-fight with the block face at range.
        final float lift = (0.0025F + (float) dist * 0.0002F)
                * c.dir.getAxisDirection().getStep();
        // base, bu and bv are the block's minimum corner relative to the camera along n, u and v;
        // base also adds the face plane and the lift.
        final float base = (float) (na.choose(c.pos.getX(), c.pos.getY(),
                c.pos.getZ()) - na.choose(cam.x, cam.y, cam.z))
                + c.plane + lift;
        final float bu = (float) (ua.choose(c.pos.getX(), c.pos.getY(),
                c.pos.getZ()) - ua.choose(cam.x, cam.y, cam.z));
        final float bv = (float) (va.choose(c.pos.getX(), c.pos.getY(),
                c.pos.getZ()) - va.choose(cam.x, cam.y, cam.z));

        // Wind the quad so back-face culling agrees with the face normal.
        final boolean flip = switch (c.dir) {
            case UP, EAST, NORTH -> true;
            default -> false;
        };
        final float nx = c.dir.getStepX();
        final float ny = c.dir.getStepY();
        final float nz = c.dir.getStepZ();
        for (int i = 0; i < 256; i++) {
            if (c.born[i] < 0) {
                continue;
            }
            final double age = now - c.born[i];
            // Core pixels stay more opaque than the edge of a stroke.
            final float alpha = ScorchMath.alpha(age, c.life)
                    * (c.core[i] ? 0.94F : 0.72F);
            // An alpha this low rounds to about one step of 255 (0.004 gives 1), so the quad is
            // skipped.
            if (alpha <= 0.004F) {
                continue;
            }
            final int u = i & 15;
            final int v = i >> 4;
            // Stable per-pixel variety, then the colour for its heat.
            final int rgb = ScorchMath.colour(
                    ScorchMath.shade(c.pos.getX(), c.pos.getY(), c.pos.getZ(),
                            c.dir.get3DDataValue(), u, v), c.core[i], age);
            final int r = (rgb >> 16) & 255;
            final int g = (rgb >> 8) & 255;
            final int b = rgb & 255;
            final int a = (int) (alpha * 255);
            final float u0 = bu + u / 16.0F;
            final float u1 = bu + (u + 1) / 16.0F;
            final float v0 = bv + v / 16.0F;
            final float v1 = bv + (v + 1) / 16.0F;
            // Corners run (u0,v0), then ub/vb, (u1,v1), then ud/vd; flip swaps the second and
            // fourth between (u1,v0) and (u0,v1), reversing the winding for UP, EAST and NORTH.
            final float ub = flip ? u0 : u1;
            final float vb = flip ? v1 : v0;
            final float ud = flip ? u1 : u0;
            final float vd = flip ? v0 : v1;
            corner(out, pose, ua, va, u0, v0, base, r, g, b, a, c.light, nx, ny, nz);
            corner(out, pose, ua, va, ub, vb, base, r, g, b, a, c.light, nx, ny, nz);
            corner(out, pose, ua, va, u1, v1, base, r, g, b, a, c.light, nx, ny, nz);
            corner(out, pose, ua, va, ud, vd, base, r, g, b, a, c.light, nx, ny, nz);

            // A fresh, hot core reads as light, not just pale ash. Collect it
            // here and draw the whole batch once afterwards.
            final float hot = ScorchMath.glow(age) * (c.core[i] ? 0.85F : 0.40F);
            if (hot > 0.02F) {
                // The glow sits another 1.5 lifts out, so it lies above the charcoal quad beneath
                // it.
                final float w = base + lift * 1.5F;
                // The glow reuses the charcoal quad's corner order, so both quads wind the same
                // way.
                final float[] uv = {u0, v0, ub, vb, u1, v1, ud, vd};
                final float[] q = new float[13];
                for (int k = 0; k < 4; k++) {
                    q[k * 3] = pick(Direction.Axis.X, ua, va, uv[k * 2], uv[k * 2 + 1], w);
                    q[k * 3 + 1] = pick(Direction.Axis.Y, ua, va, uv[k * 2], uv[k * 2 + 1], w);
                    q[k * 3 + 2] = pick(Direction.Axis.Z, ua, va, uv[k * 2], uv[k * 2 + 1], w);
                }
                q[12] = hot;
                GLOWS.add(q);
            }
        }
    }

    /**
     * Emits one vertex: (u, v, w) mapped to x, y, z by pick, the pixel's colour and alpha, the
     * face's cached light, and the face normal transformed by the pose.
     */
    private static void corner(final VertexConsumer out,
                               final PoseStack.Pose pose,
                               final Direction.Axis ua,
                               final Direction.Axis va,
                               final float u,
                               final float v,
                               final float w,
                               final int r,
                               final int g,
                               final int b,
                               final int a,
                               final int light,
                               final float nx,
                               final float ny,
                               final float nz) {
        // A solid colour sampled from the centre texel of the white texture.
        Vx.of(out)
                .vertex(pose.pose(), pick(Direction.Axis.X, ua, va, u, v, w),
                        pick(Direction.Axis.Y, ua, va, u, v, w),
                        pick(Direction.Axis.Z, ua, va, u, v, w))
                .color(r, g, b, a).uv(0.5F, 0.5F)
                .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                .normal(pose.normal(), nx, ny, nz).endVertex();
    }

    private static float pick(final Direction.Axis want,
                              final Direction.Axis ua,
                              final Direction.Axis va,
                              final float u,
                              final float v,
                              final float w) {
        // Returns u when the wanted world axis is the face's u axis, v for its v axis, otherwise
        // the normal coordinate w; for an EAST face (u Z, v Y), asking for X yields w.
        return want == ua ? u : want == va ? v : w;
    }

    /**
     * UP and DOWN paint over X and Z, NORTH and SOUTH over X and Y, EAST and WEST over Z and Y;
     * paint, pixelAt and face must share this mapping so a pixel index means the same cell
     * everywhere.
     */
    private static Direction.Axis uAxis(final Direction d) {
        return d.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    private static Direction.Axis vAxis(final Direction d) {
        return d.getAxis() == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
    }

    /**
     * Live count of painted pixels across all faces.
     */
    static int pixels() {
        return pixels;
    }

    /**
     * Emptying the map and GLOWS together with zeroing the count keeps pixels consistent with
     * CANVASES.
     */
    static void clear() {
        CANVASES.clear();
        GLOWS.clear();
        pixels = 0;
    }
}
