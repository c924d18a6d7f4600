/*
 * Simulates and draws blood clouds in water. Entry points queue new wisps in BORN, with live and
 * queued wisps capped together at CAP. tick moves the queue into WISPS and steps each wisp through
 * aging, flow, wobble, the water check and damping; source wisps queue puffs for the next tick.
 * render draws each live wisp within 64 blocks as a camera-facing quad, lerped between its
 * previous and current tick positions. All state is static and shared, and clear empties both
 * lists.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Underwater blood: a swarm of billboard quads.
 * <p>Wisps are born where gore enters water, keep part of their velocity and
 * are heavily damped, drifting with the fluid flow. Source wisps wobble and
 * shed smaller puffs every few ticks. A wisp that would leave the water stops
 * moving vertically instead.</p>
 */
public final class WaterBlood {

    private static final int CAP = 400;          // max wisps, live plus newborn
    /**
     * Half-size of a plain wisp quad in blocks; render extends each quad this far on every side of
     * its center.
     */
    private static final float PIXEL = 1f / 32f;

    // plain white texture; vertex color tints it
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    // randomness for wisp lifetimes, sizes and phases
    private static final RandomSource RANDOM = RandomSource.create();

    // Sim stepped per tick, rendered via the standard partial-tick lerp.
    private static final class Wisp {
        /**
         * px, py, pz hold the previous tick's position for interpolation; flowX and flowZ cache
         * the scaled current between re-samples.
         */
        double x, y, z, px, py, pz, vx, vy, vz, flowX, flowZ;
        int age, life; float startSize, startAlpha; final int color; int puffs; final float phase; // puffs>0 = source wisp; phase staggers its wobble

        Wisp(double x, double y, double z, double vx, double vy, double vz, int color, int puffs) {
            this.px = this.x = x; this.py = this.y = y; this.pz = this.z = z;
            this.vx = vx * 0.3; this.vy = vy * 0.3 + (puffs > 0 ? -0.004 : 0.002); this.vz = vz * 0.3; // source wisps sink a little, puffs rise a little
            this.color = color; this.puffs = puffs; this.phase = RANDOM.nextFloat() * 6.28f;
            if (puffs > 0) { // source wisp: larger, longer-lived and more opaque
                this.life = 60 + RANDOM.nextInt(40);
                this.startSize = PIXEL * (2 + RANDOM.nextInt(2));
                this.startAlpha = 0.9F;
            } else {
                this.life = 40 + RANDOM.nextInt(40);
                this.startSize = PIXEL;
                this.startAlpha = 0.75F;
            }
        }
    }

    private static final List<Wisp> WISPS = new ArrayList<>();
    /**
     * Wisps created during tick are staged here and merged at the start of the next tick, so WISPS
     * is never modified while it is being iterated.
     */
    private static final List<Wisp> BORN = new ArrayList<>();
    private static double lastSplash = -1;

    private WaterBlood() {}

    static void enter(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, int color, boolean drips) {
        BlockPos pos = BlockPos.containing(x, y, z);
        FluidState fs = level.getFluidState(pos);
        // A hit counts as the surface when the block above holds no water and the hit lies within
        // 0.3 of the fluid's top in this block.
        boolean surface = !level.getFluidState(pos.above()).is(FluidTags.WATER)
                && y > pos.getY() + fs.getHeight(level, pos) - 0.3;
        if (surface) {
            // throttled so rapid hits don't spam splash particles
            double now = RenderState.now();
            // The second test lets a splash through whenever now drops below the stored time, so
            // the throttle cannot stay stuck.
            if (now - lastSplash > 0.08 || now < lastSplash) {
                lastSplash = now;
                level.addParticle(ParticleTypes.SPLASH, x, pos.getY() + fs.getHeight(level, pos) + 0.02, z,
                        vx * 0.5, 0.05, vz * 0.5);
            }
            // at the surface, tint a spot of water and usually skip the wisp
            if (drips) {
                WaterTint.addSpot(pos, x, z, color);
            }
            // 60% of surface hits end here; the rest still spawn a wisp at the hit point.
            if (RANDOM.nextFloat() < 0.6F) return;
        } else if (drips) {
            // submerged: a faint tint of the surrounding water
            WaterTint.add(pos, color, 0.025F);
        }
        // a source wisp that sheds puffs, unless the swarm is already large
        add(x, y, z, vx, vy, vz, color, WISPS.size() < 300 ? 3 : 0);
    }

    /** Adds a single wisp that sheds no puffs. */
    static void cloud(double x, double y, double z, double vx, double vy, double vz, int color) {
        add(x, y, z, vx, vy, vz, color, 0);
    }

    private static void add(double x, double y, double z, double vx, double vy, double vz, int color, int puffs) {
        // The wisp is silently dropped when live plus queued wisps already reach CAP.
        if (WISPS.size() + BORN.size() >= CAP) return;
        BORN.add(new Wisp(x, y, z, vx, vy, vz, color, puffs));
    }

    static void tick() {
        // Merging first lets wisps born last tick move this tick. With no level, every wisp is
        // discarded.
        WISPS.addAll(BORN);
        BORN.clear();
        if (WISPS.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) { WISPS.clear(); return; }

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Iterator<Wisp> it = WISPS.iterator();
        while (it.hasNext()) {
            Wisp w = it.next();
            w.px = w.x; w.py = w.y; w.pz = w.z;
            // Age is incremented before the check, so a wisp is stepped life - 1 times.
            if (++w.age >= w.life) { it.remove(); continue; }

            // Sampling happens at ages 1, 11, 21 and so on, so a wisp gets its flow on its first
            // step and reads the fluid only every tenth tick after that.
            if (w.age % 10 == 1) { // re-sample the current under this wisp
                at.set(Mth.floor(w.x), Mth.floor(w.y), Mth.floor(w.z));
                Vec3 flow = level.getFluidState(at).getFlow(level, at);
                w.flowX = flow.x * 0.012;
                w.flowZ = flow.z * 0.012;
            }
            // With constant flow and the 0.92 damping below, horizontal speed from flow alone
            // settles near 11.5 times this per-tick push.
            w.vx += w.flowX * 0.1;
            w.vz += w.flowZ * 0.1;
            if (w.puffs > 0) { // source wisps wobble, sink and shed puffs
                // The angle advances 0.22 radians per tick from a random phase, so source wisps
                // circle out of step with each other.
                float a = w.phase + w.age * 0.22F;
                w.vx += Math.cos(a) * 0.0022;
                w.vz += Math.sin(a) * 0.0022;
                w.vy -= 0.0004;
                // A wisp sheds at ages 5, 11, 17 and so on while puffs remain. A shed skipped
                // because of the cap is not counted, so it is tried again six ticks later.
                if (w.age % 6 == 5 && WISPS.size() + BORN.size() < CAP) {
                    w.puffs--;
                    Wisp puff = new Wisp(w.x, w.y, w.z, 0, 0, 0, w.color, 0);
                    // A puff starts at 0.75 × 0.55 ≈ 0.41 alpha, fainter than a wisp from cloud.
                    puff.startAlpha *= 0.55F;
                    BORN.add(puff);
                }
            }

            double ny = w.y + w.vy;
            at.set(Mth.floor(w.x), Mth.floor(ny), Mth.floor(w.z));
            if (!level.getFluidState(at).is(FluidTags.WATER)) { w.vy = 0; ny = w.y; } // would leave the water: stop vertically
            w.x += w.vx;
            w.y = ny;
            w.z += w.vz;

            // Velocity loses 8% per tick after the move, so a speed falls below half its value in
            // 9 ticks.
            w.vx *= 0.92;
            w.vy *= 0.92;
            w.vz *= 0.92;
        }
    }

    static void clear() {
        WISPS.clear();
        BORN.clear();
    }

    public static int count() { return WISPS.size(); }

    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only at the AFTER_BLOCK_ENTITIES stage, and nothing is drawn while
        // Blood.shown() is false.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || WISPS.isEmpty() || !Blood.shown()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Vec3 cam = event.getCamera().getPosition();
        float pt = event.getPartialTick();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = BloodRenderTypes.inWater(WHITE);
        VertexConsumer vc = buffers.getBuffer(type);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (Wisp w : WISPS) {
            double x = Mth.lerp(pt, w.px, w.x);
            double y = Mth.lerp(pt, w.py, w.y);
            double z = Mth.lerp(pt, w.pz, w.z);
            // Comparing squared distance against 64² skips far wisps without a square root.
            if (cam.distanceToSqr(x, y, z) > 64.0 * 64.0) continue;

            // life is the used fraction of the lifespan, including the partial tick. Alpha is full
            // below 0.5, 60% until 0.8, then 30%; e.g. a 60-tick wisp drops to 0.6 at age 30.
            float life = Math.min(1f, (w.age + pt) / w.life);
            float size = w.startSize; // constant size over the wisp's life
            // fades in steps over its life
            float alpha = w.startAlpha * (life < 0.5f ? 1f : life < 0.8f ? 0.6f : 0.3f);

            stack.pushPose();
            stack.translate(x - cam.x, y - cam.y, z - cam.z);
            // Rotating by the camera orientation turns the quad, built in the local x-y plane, to
            // face the viewer.
            stack.mulPose(event.getCamera().rotation());
            Matrix4f m = stack.last().pose();
            Matrix3f n = stack.last().normal();
            int light = LevelRenderer.getLightColor(level, at.set(Mth.floor(x), Mth.floor(y), Mth.floor(z)));
            // slightly dimmed color
            float r = ((w.color >> 16) & 0xFF) / 255f * 0.9F;
            float g = ((w.color >> 8) & 0xFF) / 255f * 0.9F;
            float b = (w.color & 0xFF) / 255f * 0.9F;

            // Every vertex samples the texture center, so the quad shows one flat color from the
            // tinted white texture.
            Vx.of(vc).vertex(m, -size, -size, 0).color(r, g, b, alpha).uv(0.5f, 0.5f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, 0, 0, 1).endVertex();
            Vx.of(vc).vertex(m, size, -size, 0).color(r, g, b, alpha).uv(0.5f, 0.5f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, 0, 0, 1).endVertex();
            Vx.of(vc).vertex(m, size, size, 0).color(r, g, b, alpha).uv(0.5f, 0.5f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, 0, 0, 1).endVertex();
            Vx.of(vc).vertex(m, -size, size, 0).color(r, g, b, alpha).uv(0.5f, 0.5f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, 0, 0, 1).endVertex();
            stack.popPose();
        }

        // Only this render type's batch is flushed, so the wisps are drawn now, within this stage.
        buffers.endBatch(type);
    }
}
