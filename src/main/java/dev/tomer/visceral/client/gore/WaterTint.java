/*
 * Keeps blood grids for water surface blocks on the client, keyed by packed block position in an
 * access-ordered map that also serves as a least recently used cache. add and addSpot deposit
 * blood through grid, which creates and evicts entries and blends colour. tick advances every
 * grid, refreshes flow and prunes once every twenty calls, then moves spilled blood into
 * neighbouring surface blocks after the loop. render draws each nearby grid as flat coloured quads
 * just above the water, and all state is static and shared between these calls.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Blood clouds floating on water surfaces, one pixel grid per water block. The clouds spread, drift with the current, fade every tick and spill into neighbouring surface water.
 */
public final class WaterTint {

    /**
     * Most water blocks tracked at once; the least recently used one is dropped first.
     */
    private static final int MAX_BLOCKS = 96;

    /**
     * Sixty-four blocks; grids farther from the camera are not drawn.
     */
    private static final double RENDER_DISTANCE_SQ = 64.0 * 64.0;

    /**
     * Sampled only at its centre, so each quad takes its colour from the vertex values.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    private static final Random RANDOM = new Random();

    /**
     * flowU and flowV hold the current scaled into pixels per tick, and they are refreshed only on
     * check ticks.
     */
    private static final class Grid {
        final WaterPixels pixels = new WaterPixels();
        float flowU, flowV;
    }

    /**
     * With access order on, every get moves its entry to the end, so the first entry in iteration
     * is the least recently used one that grid evicts.
     */
    private static final LinkedHashMap<Long, Grid> GRIDS = new LinkedHashMap<>(64, 0.75f, true);

    /**
     * Counts tick calls so the world checks run on every twentieth one.
     */
    private static int checkTick;

    private WaterTint() {}

    /**
     * Drops blood into the water at {@code from}, on the surface block at most two blocks above it.
     */
    static void add(BlockPos from, int color, float amount) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Climbs the water column to its surface block.
        BlockPos.MutableBlockPos at = from.mutable();
        // Checks from and then up to two blocks above it. If all three hold water with more water
        // above, nothing is added.
        for (int k = 0; k < 3; k++) {
            if (!level.getFluidState(at).is(FluidTags.WATER)) {
                return;
            }
            if (!level.getFluidState(at.above()).is(FluidTags.WATER)) {
                Grid g = grid(at.asLong(), color);
                // The amount is multiplied by six and lands on one random pixel, where add caps it
                // at 1.
                g.pixels.add(RANDOM.nextInt(16), RANDOM.nextInt(16), amount * 6f);
                return;
            }
            at.move(0, 1, 0);
        }
    }

    /**
     * Splashes blood at the pixel under (x, z) on the water block at {@code blockPos}.
     */
    static void addSpot(BlockPos blockPos, double x, double z, int color) {
        Grid g = grid(blockPos.asLong(), color);
        // The fraction of the block under (x, z), times 16, picks the pixel. For example, x at
        // 0.53 past the block edge gives pixel 8, and clamping keeps the far border at 15.
        g.pixels.splash(Mth.clamp((int) ((x - blockPos.getX()) * 16), 0, 15), Mth.clamp((int) ((z - blockPos.getZ()) * 16), 0, 15), RANDOM);
    }

    private static Grid grid(long key, int color) {
        Grid g = GRIDS.get(key);
        if (g == null) {
            // When the map is full, the least recently used grid is dropped before the new one
            // goes in, so the map never exceeds MAX_BLOCKS.
            if (GRIDS.size() >= MAX_BLOCKS) {
                Iterator<Grid> oldest = GRIDS.values().iterator();
                oldest.next();
                oldest.remove();
            }
            g = new Grid();
            // Alpha bits are masked off because run supplies its own alpha per shade.
            g.pixels.color = color & 0xFFFFFF;
            GRIDS.put(key, g);
        } else {
            // An existing grid moves twenty percent toward the new colour. For example, a red
            // channel of 255 hit with 155 becomes 255 + (155 - 255) * 0.2 = 235.
            g.pixels.color = mix(g.pixels.color, color & 0xFFFFFF, 0.2f);
        }
        return g;
    }

    static void tick() {
        if (GRIDS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // With no level loaded the grids have no world to belong to, so all of them are
            // dropped.
            GRIDS.clear();
            return;
        }
        boolean check = (++checkTick % 20) == 0;
        // BloodQuality.details() chooses ten diffusion steps per grid instead of four.
        int steps = BloodQuality.details() ? 10 : 4;
        // Blood pushed past an edge spills into whatever water is beyond it; collected first so the map is not changed while it is iterated.
        List<Object[]> spills = new ArrayList<>();
        Iterator<Map.Entry<Long, Grid>> it = GRIDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Grid> e = it.next();
            Grid g = e.getValue();
            BlockPos pos = BlockPos.of(e.getKey());
            if (check) {
                FluidState fluid = level.getFluidState(pos);
                if (!fluid.is(FluidTags.WATER)) {
                    it.remove();
                    continue;
                }
                // The 0.1 scale turns flow into pixels per tick. A component of 0.5 adds 0.05 to
                // the drift, shifting the face once every twenty ticks.
                Vec3 flow = fluid.getFlow(level, pos);
                // Minecraft's own flow is already a vector.
                g.flowU = (float) flow.x * 0.1f;
                g.flowV = (float) flow.z * 0.1f;
            }
            int color = g.pixels.color;
            // Each spill targets the block one step over in the spill's direction and carries this
            // grid's colour as read before the tick.
            WaterPixels.Overflow out = (u, v, du, dv, amount) -> spills.add(new Object[] { pos.offset(du, 0, dv), u, v, amount, color });
            g.pixels.tick(RANDOM, steps, g.flowU, g.flowV, out);
            // The cloud travels with the water: each whole pixel of accumulated flow shifts the face, and whatever that pushes off an edge is picked up by the water beyond.
            g.pixels.driftU += g.flowU;
            g.pixels.driftV += g.flowV;
            int su = (int) g.pixels.driftU, sv = (int) g.pixels.driftV;
            if (su != 0 || sv != 0) {
                g.pixels.driftU -= su;
                g.pixels.driftV -= sv;
                // The shift moves one pixel along each axis in the sign of that axis's whole part.
                g.pixels.shift(Integer.signum(su), Integer.signum(sv), out);
            }
            // Empty grids are dropped only on check ticks, the same ticks that confirm the block
            // is still water.
            if (check && g.pixels.empty()) {
                it.remove();
            }
        }
        for (Object[] s : spills) {
            BlockPos to = (BlockPos) s[0];
            // Spilled blood lands only on a surface water block; anything spilled into air, solid
            // blocks or submerged water is discarded. Calling grid here can create, evict and
            // reorder entries, which is why it runs after the loop.
            if (level.getFluidState(to).is(FluidTags.WATER) && !level.getFluidState(to.above()).is(FluidTags.WATER)) {
                grid(to.asLong(), (Integer) s[4]).pixels.add((Integer) s[1], (Integer) s[2], (Float) s[3]);
            }
        }
    }

    static void clear() {
        GRIDS.clear();
    }

    public static int count() {
        return GRIDS.size();
    }

    public static void render(RenderLevelStageEvent event) {
        // Drawn after translucent blocks so the quads cover the already rendered water. Nothing is
        // drawn when Blood.shown() is false or there are no grids.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || GRIDS.isEmpty() || !Blood.shown()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        RenderType type = BloodRenderTypes.inWater(WHITE);
        // One buffer serves every grid and is flushed once by endBatch at the end.
        VertexConsumer vc = buffers.getBuffer(type);
        Matrix4f m = stack.last().pose();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Map.Entry<Long, Grid> e : GRIDS.entrySet()) {
            pos.set(e.getKey());
            if (cam.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > RENDER_DISTANCE_SQ) {
                continue;
            }
            FluidState fluid = level.getFluidState(pos);
            // A grid whose block stopped being surface water since the last check is skipped here
            // rather than removed.
            if (!fluid.is(FluidTags.WATER) || level.getFluidState(pos.above()).is(FluidTags.WATER)) {
                continue;
            }

            WaterPixels p = e.getValue().pixels;
            // Light comes from the block above because the quads face up into it.
            int light = LevelRenderer.getLightColor(level, pos.above());
            float x0 = (float) (pos.getX() - cam.x);
            float z0 = (float) (pos.getZ() - cam.z);
            // Placed at the fluid's actual height plus a small lift so the quad lies just above
            // the water surface.
            float y = (float) (pos.getY() - cam.y) + fluid.getHeight(level, pos) + 0.004f;
            for (int v = 0; v < 16; v++) {
                for (int u = 0; u < 16; ) {
                    int lv = WaterPixels.shade(p.level[v * 16 + u]);
                    int end = u + 1; // merges equal shades along the row into one quad
                    while (end < 16 && WaterPixels.shade(p.level[v * 16 + end]) == lv) {
                        end++;
                    }
                    // Runs of shade 0 are skipped but still advance u. For example, shades
                    // 0,0,2,2,2,3 give one quad over pixels 2 to 4 and another over pixel 5.
                    if (lv > 0) {
                        run(vc, m, x0 + u / 16f, x0 + end / 16f, y, z0 + v / 16f, z0 + (v + 1) / 16f, p.color, lv, light);
                    }
                    u = end;
                }
            }
        }
        buffers.endBatch(type);
    }

    private static void run(VertexConsumer vc, Matrix4f m, float xa, float xb, float y, float za, float zb, int color, int lv, int light) {
        // Higher shades are darker and more opaque. Shade 3 scales the colour by 0.7 with alpha
        // 0.85, shade 2 by 0.85 with 0.6, and shade 1 keeps the colour at 0.35.
        float dark = (lv == 3) ? 0.7f : (lv == 2) ? 0.85f : 1f;
        float a = (lv == 3) ? 0.85f : (lv == 2) ? 0.6f : 0.35f;
        float r = ((color >> 16) & 255) / 255f * dark;
        float g = ((color >> 8) & 255) / 255f * dark;
        float b = (color & 255) / 255f * dark;
        // The four corners go around the rectangle in order, forming one quad at height y.
        vertex(vc, m, xa, y, za, r, g, b, a, light);
        vertex(vc, m, xa, y, zb, r, g, b, a, light);
        vertex(vc, m, xb, y, zb, r, g, b, a, light);
        vertex(vc, m, xb, y, za, r, g, b, a, light);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z, float r, float g, float b, float a, int light) {
        // Each vertex carries position, colour, a fixed centre uv, no overlay, the packed light
        // and an upward normal.
        Vx.of(vc).vertex(m, x, y, z).color(r, g, b, a).uv(0.5f, 0.5f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(0f, 1f, 0f).endVertex();
    }

    private static int mix(int a, int b, float t) {
        // Linear blend per 8-bit channel, truncated toward zero. A t of 0 returns a, 1 returns b,
        // and alpha is not kept.
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int g = (int) (((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
