/*
 * Keeps a list of short-lived shockwave rings and draws them each frame, after particles, in
 * camera-relative space. `add` starts a directional wave that travels along its direction and
 * spawns a dust puff; `addFlat` starts a ring that stays at its origin and grows out to a reach,
 * optionally after a delay. `render` drops expired waves, then draws every remaining wave into one
 * shared buffer and flushes it once. `ring` turns a wave's progress into distance, radius, width
 * and alpha, and `band` builds the double-sided quads.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.item.ShockwaveItem;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Expanding rings drawn for shockwaves: a crest trailed by two fainter
/// echoes, drawn with `lightning()`.
final class ShockwaveFx {

    private record Wave(Vec3 origin, Vec3 dir, int level, double start, double flat) {
        /**
         * Flat waves last 0.45 s; directional waves last 0.42 s plus 0.05 s per level, so level 2
         * lasts 0.52 s.
         */
        double seconds() { return flat > 0 ? 0.45 : 0.42 + level * 0.05; }
    }

    /**
     * Filled by `add` and `addFlat`, pruned in `render`, and emptied by `clear`.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Each band is split into this many segments, and each segment is drawn as two quads.
     */
    private static final int SEGMENTS = 40;
    /// A wave is a cone leaning into its travel, not a disc; this is how much
    private static final double SPREAD = 0.7;

    private ShockwaveFx() {}

    static void add(final Vec3 origin, final Vec3 dir, final int level) {
        // A `flat` of 0 marks the wave as directional.
        WAVES.add(new Wave(origin, dir.normalize(), level, RenderState.now(), 0));
        // A puff of dust along the wave's direction
        final var world = Minecraft.getInstance().level;
        if (world == null) return;
        final var d = dir.normalize();
        // The puff has 10 particles plus 6 per level, so level 2 gives 22.
        for (int i = 0; i < 10 + level * 6; i++) {
            // Gaussian jitter of 0.25 tilts each particle off the direction; its speed is 0.4 plus
            // 0.15 per level plus up to 0.4 at random.
            final var spread = new Vec3(world.random.nextGaussian(), world.random.nextGaussian(), world.random.nextGaussian()).scale(0.25);
            final var v = d.add(spread).normalize().scale(0.4 + level * 0.15 + world.random.nextDouble() * 0.4);
            // Particles spawn 0.8 ahead of the origin along the direction.
            final var p = origin.add(d.scale(0.8));
            world.addParticle(Particles.dust(new Vector3f(0.85f, 0.95f, 1f), 1.2f + level * 0.15f), p.x, p.y, p.z, v.x, v.y, v.z);
        }
    }

    /// A flat ring around the normal that grows out to the given reach
    static void addFlat(final Vec3 origin, final Vec3 normal, final double reach) {
        addFlat(origin, normal, reach, 0);
    }

    static void addFlat(final Vec3 origin, final Vec3 normal, final double reach, final double delay) {
        // The level is fixed at 3, which sets the ring width, and `flat` holds the reach; a reach
        // of 0 or less would make the wave draw as a directional one. A positive delay puts the
        // start in the future, so progress stays negative and `ring` draws nothing until the delay
        // has passed.
        WAVES.add(new Wave(origin, normal.normalize(), 3, RenderState.now() + delay, reach));
    }

    static void clear() {
        WAVES.clear();
    }

    static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || WAVES.isEmpty()) return;
        final var now = RenderState.now();
        // Expired waves are pruned first, so the draw loop below sees only live waves.
        WAVES.removeIf(w -> now - w.start > w.seconds());
        if (WAVES.isEmpty()) return;

        final var cam = event.getCamera().getPosition();
        final var stack = event.getPoseStack();
        final var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // All waves share one lightning buffer, which is flushed once after the loop.
        final var vc = buffers.getBuffer(RenderType.lightning());
        final var m = stack.last().pose();
        for (final var w : WAVES) {
            // Progress runs from 0 to 1 over the wave's lifetime.
            final var f = (now - w.start) / w.seconds();
            // The crest, then two fainter echoes trailing behind it
            ring(vc, m, cam, w, f, 1f);
            // The echoes lag by 0.14 and 0.28 of the lifetime and are removed with the crest, so
            // the last echo stops at 0.72 of its own progress.
            ring(vc, m, cam, w, f - 0.14, 0.55f);
            ring(vc, m, cam, w, f - 0.28, 0.30f);
        }
        buffers.endBatch(RenderType.lightning());
    }

    private static void ring(
            final VertexConsumer vc, final Matrix4f m, final Vec3 cam, final Wave w,
            final double f, final float strength
    ) {
        if (f <= 0 || f >= 1) return;
        final var range = ShockwaveItem.range(w.level);
        // Ease-out: f=0.5 gives 0.75, so the ring moves fastest at the start.
        final var eased = 1 - (1 - f) * (1 - f);
        // A directional ring moves 0.6 plus the eased range along its direction, and its radius
        // grows with that distance; a flat ring stays at the origin and grows to 0.3 plus the
        // reach.
        final var dist = w.flat > 0 ? 0 : 0.6 + range * eased;
        final var radius = w.flat > 0 ? 0.3 + w.flat * eased : 0.25 + dist * 0.7;
        // The width shrinks as the ring ages, from 1.2 times the base width down to 0.2 times it.
        final var width = (0.25 + 0.12 * w.level) * (1.2 - f);
        final var alpha = (float) (Math.pow(1 - f, 1.4) * 0.65 * strength);

        final var d = w.dir;
        // The helper axis is chosen so it is never nearly parallel to the direction; `u` and `v`
        // then span the ring's plane.
        final var helper = Math.abs(d.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        final var u = d.cross(helper).normalize();
        final var v = d.cross(u).normalize();
        // The centre is made relative to the camera, matching the pose matrix the ring is drawn
        // with.
        final var c = w.origin.add(d.scale(dist)).subtract(cam);

        // Inner band fades in towards the radius, outer band fades out from it
        band(vc, m, c, u, v, radius - width, radius, 0, alpha);
        band(vc, m, c, u, v, radius, radius + width, alpha, 0);
    }

    private static void band(
            final VertexConsumer vc, final Matrix4f m, final Vec3 c, final Vec3 u, final Vec3 v,
            final double r0, final double r1, final float a0, final float a1
    ) {
        // Each segment covers 2π/40 radians and joins the inner and outer radius at its two
        // angles.
        for (int i = 0; i < SEGMENTS; i++) {
            final var t0 = i * Math.PI * 2 / SEGMENTS;
            final var t1 = (i + 1) * Math.PI * 2 / SEGMENTS;
            final var e0 = u.scale(Math.cos(t0)).add(v.scale(Math.sin(t0)));
            final var e1 = u.scale(Math.cos(t1)).add(v.scale(Math.sin(t1)));
            final var p0 = c.add(e0.scale(r0));
            final var p1 = c.add(e0.scale(r1));
            final var p2 = c.add(e1.scale(r1));
            final var p3 = c.add(e1.scale(r0));
            quad(vc, m, p0, p1, p2, p3, a0, a1, a1, a0);
            // Reversed winding so the ring shows from both sides
            quad(vc, m, p3, p2, p1, p0, a0, a1, a1, a0);
        }
    }

    private static void quad(
            final VertexConsumer vc, final Matrix4f m, final Vec3 a, final Vec3 b,
            final Vec3 c, final Vec3 d, final float aa, final float ab, final float ac, final float ad
    ) {
        // The vertices are emitted in the given order; `band` relies on this order to reverse the
        // winding for the back face.
        vertex(vc, m, a, aa);
        vertex(vc, m, b, ab);
        vertex(vc, m, c, ac);
        vertex(vc, m, d, ad);
    }

    private static void vertex(final VertexConsumer vc, final Matrix4f m, final Vec3 p, final float alpha) {
        // The colour is a fixed pale blue; only the alpha changes from vertex to vertex.
        Vx.of(vc)
                .vertex(m, (float) p.x, (float) p.y, (float) p.z)
                .color(0.78f, 0.93f, 1.0f, alpha)
                .endVertex();
    }
}
