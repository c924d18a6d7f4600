/*
 * Keeps a client-side map of dissolved-blood cells, each a 4-block cube of water, and turns it
 * into translucent quads and underwater fog. Packets set each cell's target strength and colour,
 * and tick eases the shown strength toward that target. Each render call first refreshes the list
 * of cubes to draw (throttled) and then draws cached water runs in those cubes, sampling a
 * strength field built from the 3x3x3 shown neighbourhood. The fog hooks read the same shown
 * strengths at the camera through aroundCamera. CELLS, HALO, DRAWN and drawnAt are static state
 * shared by all of these and reset together by clear.
 */
package dev.tomer.visceral.client.blood;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.blood.WaterCloudMath;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.WeaponBloodLook;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.BloodRenderTypes;
import dev.tomer.visceral.client.gore.BloodStyle;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.WaterBloodPacket;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * How the dissolved-blood cloud looks in the water: a haze under the surface, a film on it, and
 * underwater fog that is tinted and shortened near the cloud.
 */
public final class WaterBloodLook {

    static final double DISTANCE = 80.0;

    /** Cap on the quads drawn per frame. */
    static final int MAX_QUADS = 6000;

    /**
     * The quads sample only the centre of this texture (uv 0.5, 0.5), so their visible colour
     * comes from the vertex colour.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    /** One cloud cell's dissolved-blood density, as the renderer needs it (already dequantised). */
    static final class Cell {
        /**
         * target is the last received strength in 0..1; shown moves toward it in tick and is what
         * rendering and fog read.
         */
        float target, shown;
        /**
         * Packed 0xRRGGBB, split into channels by shifting in render.
         */
        int colour;
        /** Runs cached for the renderer: {@code [x0, x1, y, z, isSurface, height]}. */
        List<int[]> runs;
        long runsAt = Long.MIN_VALUE;
    }

    /**
     * Keyed by WaterCloudMath cell keys; onPacket stops adding new cells once it holds more than
     * 1024.
     */
    private static final Map<Long, Cell> CELLS = new HashMap<>();

    private WaterBloodLook() {}

    /**
     * Strengths arrive as 0..255 and are scaled to 0..1, so 51 becomes 0.2. Keys, strengths and
     * colours are parallel arrays read at the same index.
     */
    static void onPacket(final WaterBloodPacket p) {
        for (int i = 0; i < p.keys().length; i++) {
            final long k = p.keys()[i];
            final float s = p.strengths()[i] / 255f;
            Cell c = CELLS.get(k);
            // A zero strength does not remove the cell; it sets the target to 0 so tick fades it
            // out.
            if (s <= 0f) {
                if (c != null) c.target = 0f;
                continue;
            }
            if (c == null) {
                // The size check runs before the put, so the map can reach 1025 entries; cells
                // that already exist keep updating past the limit.
                if (CELLS.size() > 1024) continue;
                c = new Cell();
                c.colour = p.colours()[i];
                CELLS.put(k, c);
            }
            c.target = s;
            c.colour = p.colours()[i];
        }
    }

    /** Eases each cell's shown strength toward its target and drops cells that have cleared. */
    static void tick() {
        if (CELLS.isEmpty()) return;
        final ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded the cells belong to no world, so they are all dropped.
        if (level == null) {
            CELLS.clear();
            return;
        }
        final var it = CELLS.entrySet().iterator();
        while (it.hasNext()) {
            final Cell c = it.next().getValue();
            // Move at most 0.03 per tick toward the target rather than snapping to it.
            c.shown += Math.max(-0.03f, Math.min(0.03f, c.target - c.shown));
            // Only cells whose target is 0 are removed. From shown 0.5 it takes 16 steps of 0.03
            // to reach 0.02, and the 17th step lands exactly on 0.
            if (c.target <= 0f && c.shown <= 0.005f) it.remove();
        }
    }

    /**
     * Resetting drawnAt makes the next render rebuild DRAWN at once instead of waiting out the
     * throttle.
     */
    static void clear() {
        CELLS.clear();
        HALO.clear();
        DRAWN.clear();
        drawnAt = Long.MIN_VALUE;
    }

    /** The dissolved-blood strength at a point: drives the fog. */
    static float strengthAt(final double x, final double y, final double z) {
        if (CELLS.isEmpty()) return 0f;
        // floorDiv keeps negative coordinates in the right cell: block -1 gives cell -1, where
        // plain integer division would give 0.
        final int cx = Math.floorDiv((int) Math.floor(x), 4);
        final int cy = Math.floorDiv((int) Math.floor(y), 4);
        final int cz = Math.floorDiv((int) Math.floor(z), 4);
        return CloudFeather.strength(around(cx, cy, cz, new float[27]), cx, cy, cz, x, y, z);
    }

    /** The shown strengths of the 3x3x3 neighbourhood around a cell; absent cells read as 0. */
    static float[] around(final int cx, final int cy, final int cz, final float[] out) {
        // The index decodes with x fastest: dx = i%3-1, dy = i/3%3-1, dz = i/9-1. So i = 13 is the
        // centre, and i = 5 is (+1, 0, -1).
        for (int i = 0; i < 27; i++) {
            final Cell n = CELLS.get(WaterCloudMath.key(
                    cx + i % 3 - 1, cy + i / 3 % 3 - 1, cz + i / 9 - 1));
            out[i] = n == null ? 0f : n.shown;
        }
        return out;
    }

    static int colourAt(final double x, final double y, final double z) {
        return BloodStyle.colour(cloudColourAt(x, y, z));
    }

    private static int cloudColourAt(final double x, final double y, final double z) {
        // An override from the client config, when it parses to a colour, replaces every cell's
        // own colour.
        final Integer forced = GoreMaterials.parseColor(VisceralConfig.CLIENT.bloodColorOverride.get());
        if (forced != null) return forced;
        final Cell c = CELLS.get(WaterCloudMath.keyOfBlock(
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
        if (c != null) return c.colour;
        // Not inside a cell: take the strongest neighbour's colour rather than a default, so
        // the fog turns the colour of the cloud that is actually close.
        float best = 0f;
        // Returned when no neighbour has a shown strength above 0.
        int colour = 0x8A0303;
        final int bx = (int) Math.floor(x / 4.0);
        final int by = (int) Math.floor(y / 4.0);
        final int bz = (int) Math.floor(z / 4.0);
        for (int i = 0; i < 27; i++) {
            final Cell n = CELLS.get(WaterCloudMath.key(
                    bx + i % 3 - 1, by + i / 3 % 3 - 1, bz + i / 9 - 1));
            // The comparison is strict, so on ties the earlier index keeps its colour.
            if (n != null && n.shown > best) { best = n.shown; colour = n.colour; }
        }
        return colour;
    }

    /**
     * Runs of water along x for each row of blocks in a cell: {@code [x start, x end, y, z, kind, height]},
     * where kind is 1 for surface water and 0 for submerged water, and height is the surface height in
     * thousandths. Cached on the cell for 40 ticks.
     */
    static List<int[]> runs(final ClientLevel level, final long key, final Cell c) {
        final long now = level.getGameTime();
        // The now >= runsAt test rebuilds the cache if game time has gone backwards; otherwise the
        // runs are reused for 40 ticks.
        if (c.runs != null && now - c.runsAt < 40 && now >= c.runsAt) return c.runs;

        final List<int[]> out = new ArrayList<>();
        // Cell coordinates times 4 give the block at the cube's minimum corner.
        final int x0 = WaterCloudMath.cx(key) * 4;
        final int y0 = WaterCloudMath.cy(key) * 4;
        final int z0 = WaterCloudMath.cz(key) * 4;
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < 4; dy++) {
            for (int dz = 0; dz < 4; dz++) {
                int start = -1, kind = -1, top = 0;
                // dx goes one step past the cube, where k stays -1, so a run still open at the
                // edge is flushed. The x end is therefore exclusive: water at dx 0..2 and air at 3
                // gives the run [x0, x0+3).
                for (int dx = 0; dx <= 4; dx++) {
                    int k = -1, h = 0;
                    if (dx < 4) {
                        p.set(x0 + dx, y0 + dy, z0 + dz);
                        final FluidState f = level.getFluidState(p);
                        if (f.is(FluidTags.WATER)) {
                            // Water a block ABOVE makes this block submerged; otherwise it is surface
                            // water and its top face is the run's top.
                            final boolean surface = !level.getFluidState(p.move(0, 1, 0)).is(FluidTags.WATER);
                            // move changes p in place, so this step back is needed; otherwise
                            // getHeight would read the block above.
                            p.move(0, -1, 0);
                            k = surface ? 1 : 0;
                            // A surface block at height 0.875 stores 875. A submerged block is
                            // always a full 1000.
                            h = surface ? Math.round(f.getHeight(level, p) * 1000f) : 1000;
                        }
                    }
                    // Surface runs also break where the top height changes, so each has a single
                    // flat top. Submerged runs break only on a change of kind, and stretches
                    // without water (kind -1) are never emitted.
                    if (k != kind || (k == 1 && h != top)) {
                        if (kind >= 0) out.add(new int[]{x0 + start, x0 + dx, y0 + dy, z0 + dz, kind, top});
                        start = dx; kind = k; top = h;
                    }
                }
            }
        }
        c.runs = out;
        c.runsAt = now;
        return out;
    }

    static void render(final RenderLevelStageEvent event) {
        // Drawn in two stages: as a haze in the water after block entities, and as a film on the
        // water's surface after translucent blocks.
        final boolean under = event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
        final boolean film = event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        // Every other render stage returns here, so each frame draws each layer once.
        if (!under && !film) return;
        if (CELLS.isEmpty() || !Blood.shown() || !WeaponBloodLookAccess.shown()) return;

        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) return;
        final Vec3 cam = event.getCamera().getPosition();

        // Must run before iterating DRAWN, and is throttled internally.
        refreshDrawn(level, cam);

        final PoseStack stack = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One render type for both layers; endBatch at the end flushes only this type.
        final RenderType type = BloodRenderTypes.inWater(WHITE);
        final VertexConsumer vc = buffers.getBuffer(type);
        // Vertex positions below are made camera-relative by subtracting cam before they go
        // through this pose.
        final Matrix4f m = stack.last().pose();

        int quads = 0;
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        final Integer forced = GoreMaterials.parseColor(VisceralConfig.CLIENT.bloodColorOverride.get());
        final double time = RenderState.now();
        final float[] local = new float[27];
        // A run spans at most 4 blocks, so nx is at most 9 and its 3 sample rows fit exactly in
        // these 27 floats. Both arrays are reused for every cube and run.
        final float[] s = new float[27];

        for (final long key : DRAWN) {
            if (quads >= MAX_QUADS) break;
            final int cx = WaterCloudMath.cx(key), cy = WaterCloudMath.cy(key), cz = WaterCloudMath.cz(key);
            final Cell c = CELLS.get(key);
            // Neighbours fade out beyond their own cube, so a cube with no cell of its own still draws
            // their halo. The strength field is built once, sampled by every run.
            around(cx, cy, cz, local);
            int colour = c != null ? c.colour : 0x8A0303;
            float most = 0f;
            // most always becomes the neighbourhood's peak. Colour is taken from the strongest
            // neighbour only for cubes with no cell; a cube with a cell keeps its own.
            for (int i = 0; i < 27; i++) {
                if (local[i] > most) {
                    most = local[i];
                    if (c == null) {
                        final Cell n = CELLS.get(WaterCloudMath.key(
                                cx + i % 3 - 1, cy + i / 3 % 3 - 1, cz + i / 9 - 1));
                        colour = n != null ? n.colour : colour;
                    }
                }
            }
            // The whole neighbourhood is near zero, so nothing in this cube would show.
            if (most < 0.01f) continue;
            // Cubes beyond the edge have no cell object; give them one so their runs can be cached.
            final Cell cc = c != null ? c : HALO.computeIfAbsent(key, k -> new Cell());
            // Like cloudColourAt, the config override replaces the cell colour before BloodStyle
            // adjusts it.
            colour = BloodStyle.colour(forced != null ? forced : colour);
            final float r = ((colour >> 16) & 0xFF) / 255f;
            final float g = ((colour >> 8) & 0xFF) / 255f;
            final float b = (colour & 0xFF) / 255f;
            // The film is drawn more opaque (0.5) and less darkened (0.78) than the haze (0.42,
            // 0.6).
            final float k = film ? 0.5f : 0.42f;
            final float dark = film ? 0.78f : 0.6f;

            for (final int[] run : runs(level, key, cc)) {
                if (quads >= MAX_QUADS) break;
                final boolean surface = run[4] == 1;
                // The film layer draws only surface runs; the haze draws both kinds.
                if (film && !surface) continue;
                // The film floats just above the water's top; the haze sits halfway up the block, or
                // halfway up a shallower surface.
                final float y = film
                        ? run[2] + run[5] / 1000f + 0.003f
                        : run[2] + (surface ? Math.min(0.5f, run[5] / 2000f) : 0.5f);
                // Samples are half a block apart along x, so a run of length L has 2L+1 of them.
                // There are 3 rows in z at offsets 0, 0.5 and 1, so L = 4 gives 9 columns and 27
                // samples.
                final int nx = 2 * (run[1] - run[0]) + 1;
                float sum = 0f;
                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < nx; i++) {
                        final double x = run[0] + i * 0.5, z = run[3] + j * 0.5;
                        // Each sample feathers the neighbourhood strength at that point with a
                        // noise value that also depends on the render time.
                        final float v = CloudFeather.feather(
                                CloudFeather.strength(local, cx, cy, cz, x, y, z),
                                CloudFeather.noise(x, y, z, time));
                        s[j * nx + i] = v;
                        sum += v;
                    }
                }
                // A run whose samples are all negligible is skipped before the light lookup.
                if (sum < 0.01f) continue;
                // A surface run takes its light from the block above its first block, and a
                // submerged run from that block itself.
                final int light = LevelRenderer.getLightColor(level,
                        at.set(run[0], run[2] + (surface ? 1 : 0), run[3]));
                final float yy = (float) (y - cam.y);
                // Three sample rows give two rows of 0.5 x 0.5 quads, and nx samples give nx-1
                // quads per row. The quad cap is checked at every step so it can stop mid-run.
                for (int j = 0; j < 2 && quads < MAX_QUADS; j++) {
                    for (int i = 0; i < nx - 1 && quads < MAX_QUADS; i++) {
                        final float s00 = s[j * nx + i], s10 = s[j * nx + i + 1];
                        final float s01 = s[(j + 1) * nx + i], s11 = s[(j + 1) * nx + i + 1];
                        // Draw only where there is cloud at some corner.
                        if (s00 + s10 + s11 + s01 < 0.004f) continue;
                        final float x0 = (float) (run[0] + i * 0.5 - cam.x);
                        final float x1 = x0 + 0.5f;
                        final float z0 = (float) (run[3] + j * 0.5 - cam.z);
                        final float z1 = z0 + 0.5f;
                        // Each corner's alpha is its sample times k, then capped at 0.85 in
                        // vertex; the corners go (x0,z0), (x0,z1), (x1,z1), (x1,z0).
                        vertex(vc, m, x0, yy, z0, r * dark, g * dark, b * dark, s00 * k, light);
                        vertex(vc, m, x0, yy, z1, r * dark, g * dark, b * dark, s01 * k, light);
                        vertex(vc, m, x1, yy, z1, r * dark, g * dark, b * dark, s11 * k, light);
                        vertex(vc, m, x1, yy, z0, r * dark, g * dark, b * dark, s10 * k, light);
                        quads++;
                    }
                }
            }
        }
        buffers.endBatch(type);
    }

    /** Cells that cache runs for drawn cubes that have no cell of their own. */
    private static final Map<Long, Cell> HALO = new HashMap<>();

    /** The cubes to draw, nearest first. */
    private static final List<Long> DRAWN = new ArrayList<>();

    /** A throttle rather than once per frame: this only has to keep up with the cells changing. */
    private static long drawnAt = Long.MIN_VALUE;

    /** Beyond this many cubes a dense cloud stops adding more rather than draw without bound. */
    private static final int MAX_DRAWN = 1500;

    /**
     * Pick the cubes to draw: every cell with visible blood within 88 blocks of the camera, plus its 26
     * neighbours, sorted nearest first. Refreshed at most every 10 ticks.
     */
    private static void refreshDrawn(final ClientLevel level, final Vec3 cam) {
        final long now = level.getGameTime();
        // The same backwards-time guard as the run cache; otherwise DRAWN is rebuilt at most once
        // every 10 ticks.
        if (drawnAt != Long.MIN_VALUE && now - drawnAt < 10 && now >= drawnAt) return;
        drawnAt = now;
        DRAWN.clear();
        final Set<Long> seen = new HashSet<>();
        for (final var e : CELLS.entrySet()) {
            final long k = e.getKey();
            // Cells that are only fading out contribute no cubes.
            if (e.getValue().shown <= 0.005f) continue;
            // dist is squared, and 7744 is 88 squared.
            if (dist(cam, k) > 7744.0) continue;
            // The cap applies while cells are collected in map order, before sorting. seen and
            // DRAWN always gain the same keys, so seen ends up as exactly the drawn set.
            for (int i = 0; i < 27 && DRAWN.size() < MAX_DRAWN; i++) {
                final long n = WaterCloudMath.offset(k, i % 3 - 1, i / 3 % 3 - 1, i / 9 - 1);
                if (seen.add(n)) DRAWN.add(n);
            }
        }
        // Nearest first, so when MAX_QUADS cuts a frame short, the far cubes are the ones left
        // out.
        DRAWN.sort((a, b) -> Double.compare(dist(cam, a), dist(cam, b)));
        // Keep only halo cells for cubes that are still drawn.
        HALO.keySet().retainAll(seen);
        // A cube that now has a live cell caches its runs there instead.
        HALO.keySet().removeAll(CELLS.keySet());
    }

    /**
     * Squared distance to the cube's centre: cell coordinate 2 maps to block coordinate (2 + 0.5)
     * * 4 = 10.
     */
    private static double dist(final Vec3 cam, final long k) {
        return cam.distanceToSqr(
                (WaterCloudMath.cx(k) + 0.5) * 4.0,
                (WaterCloudMath.cy(k) + 0.5) * 4.0,
                (WaterCloudMath.cz(k) + 0.5) * 4.0);
    }

    private static void vertex(final VertexConsumer vc, final Matrix4f m,
                               final float x, final float y, final float z,
                               final float r, final float g, final float b,
                               final float a, final int light) {
        // The upward normal and the 0.85 alpha cap apply to every vertex, for both the film and
        // the haze.
        Vx.of(vc).vertex(m, x, y, z).color(r, g, b, Math.min(0.85f, a)).uv(0.5f, 0.5f)
                .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                .normal(0, 1, 0).endVertex();
    }

    // ================================================================ fog

    /**
     * How thick dissolved blood sits at the camera when it is under water; 0 when the bloody water fog
     * is off or blood is hidden. Shared by the fog colour and the fog distance.
     */
    static float aroundCamera(final Camera camera) {
        // The fog responds only while the camera itself is in water.
        if (CELLS.isEmpty() || camera.getFluidInCamera() != FogType.WATER) return 0f;
        if (!VisceralConfig.CLIENT.bloodyWaterFog.get()) return 0f;
        if (!Blood.shown() || !WeaponBloodLookAccess.shown()) return 0f;
        final Vec3 p = camera.getPosition();
        return strengthAt(p.x, p.y, p.z);
    }

    static void fogColour(final ViewportEvent.ComputeFogColor event) {
        final float s = aroundCamera(event.getCamera());
        // Below 0.01 the vanilla fog colour is left untouched.
        if (s <= 0.01f) return;
        final Vec3 p = event.getCamera().getPosition();
        final int colour = colourAt(p.x, p.y, p.z);
        // At s = 0.5 the fog colour moves 45% of the way toward the cloud colour at 55%
        // brightness. The 0.85 cap is reached from s of about 0.94 up.
        final float k = Math.min(0.85f, s * 0.9f);
        final float r = ((colour >> 16) & 0xFF) / 255f * 0.55f;
        final float g = ((colour >> 8) & 0xFF) / 255f * 0.55f;
        final float b = (colour & 0xFF) / 255f * 0.55f;
        event.setRed(event.getRed() + (r - event.getRed()) * k);
        event.setGreen(event.getGreen() + (g - event.getGreen()) * k);
        event.setBlue(event.getBlue() + (b - event.getBlue()) * k);
    }

    /**
     * Shorten the underwater view distance as the water darkens, down to no less than 4 blocks.
     */
    static void fog(final ViewportEvent.RenderFog event) {
        if (event.getType() != FogType.WATER) return;
        final float s = aroundCamera(event.getCamera());
        if (s <= 0.01f) return;
        // keep goes from 1 at s = 0 down to 0.3 at s >= 1, so at s = 0.5 a 40-block far plane
        // becomes 26 blocks.
        final float keep = 1f - 0.7f * Math.min(1f, s);
        event.setFarPlaneDistance(Math.max(4f, event.getFarPlaneDistance() * keep));
        // This reads the far plane just set, so the near plane ends up at no more than a quarter
        // of the shortened distance.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), event.getFarPlaneDistance() * 0.25f));
        event.setCanceled(true);
    }

    /**
     * Counts every cell, including ones still fading out.
     */
    public static int count() {
        return CELLS.size();
    }

    private static final class WeaponBloodLookAccess {
        static boolean shown() {
            return WeaponBloodLook.shown();
        }
    }
}
