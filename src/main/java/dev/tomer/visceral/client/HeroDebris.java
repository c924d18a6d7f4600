/*
 * Spawns and animates block-textured debris chunks thrown by impacts. burst scatters ground chunks
 * around a ring, wall chips pieces off the block behind a hit, and broken turns a break packet
 * into particles, sounds and a few whole flying blocks. Every chunk goes through add into the
 * shared LIVE list. Each AFTER_ENTITIES frame, render expires old chunks, advances physics once
 * through step and draws each chunk as a scaled, spinning block model. clear empties the list and
 * resets the step clock so the next frame starts with no time jump.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.net.HeroBreakPacket;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3f;

final class HeroDebris {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * A chunk is removed once its age reaches LIFE, and it shrinks linearly over the final FADE of
     * that life; at age 1.35 it is drawn at (1.5 - 1.35) / 0.3 = half size.
     */
    private static final double LIFE = 1.5;
    private static final double FADE = 0.3;
    private static final double GRAVITY = 16.0;
    private static final double DRAG = 0.4;
    private static final double SMALL = 0.14;
    private static final double BIGGER = 0.26;
    private static final double WHOLE_SIZE = 0.75;
    private static final double WHOLE_MORE = 0.25;
    private static final int THROWN_EVERY = 6;
    private static final int MOST_THROWN = 8;
    private static final int MOST_GRAINS = 16;
    private static final int MOST_SOUNDS = 2;
    private static final int MELT_SPARKS = 3;

    /**
     * One flying piece. born is mutable because add pulls it back to retire a chunk early, and
     * whole marks full-block pieces from broken, which add caps separately from small chips.
     */
    private static final class Chunk {
        final BlockState state;
        final Vector3d pos = new Vector3d();
        final Vector3d vel = new Vector3d();
        final Vector3f axis;
        final double size;
        double born;
        boolean leaving;
        boolean whole;
        double angle;
        double spin;

        Chunk(BlockState state, double born, double size) {
            this.state = state;
            this.born = born;
            this.size = size;
            // Random unit axis that the chunk spins around for its whole life.
            this.axis = new Vector3f(RANDOM.nextFloat() - 0.5F, RANDOM.nextFloat() - 0.5F,
                    RANDOM.nextFloat() - 0.5F).normalize();
        }
    }

    private static final List<Chunk> LIVE = new ArrayList<>();
    private static double lastStep = -1.0;

    private HeroDebris() {
    }

    /**
     * Picks a random angle and a radius between ring and ring + reach, and throws the chunk
     * radially outward along that same angle. At force 1, reach is 3.0, up is 11.5 and out is 9.0.
     */
    static void burst(ClientLevel level, Vec3 at, double force, double ring) {
        int count = HeroMath.debrisChunks(force);
        double reach = 0.8 + 2.2 * force;
        double up = 3.5 + 8.0 * force;
        double out = 2.0 + 7.0 * force;
        double now = RenderState.now();
        for (int i = 0; i < count; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = ring + RANDOM.nextDouble() * reach;
            Vec3 from = at.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
            // Spots with no ground found by HeroFx.groundUnder, or whose ground is not drawn as a
            // model, are skipped, so fewer than count chunks may spawn.
            BlockState ground = HeroFx.groundUnder(level, from.add(0.0, 0.5, 0.0), 3);
            if (ground == null || ground.getRenderShape() != RenderShape.MODEL) {
                continue;
            }
            Chunk c = new Chunk(ground, now, SMALL + RANDOM.nextDouble() * BIGGER);
            c.pos.set(from.x, at.y + 0.3, from.z);
            // Horizontal speed is 40–100% of out and upward speed is 50–100% of up; spin is 6–18
            // in either direction.
            double speed = out * (0.4 + 0.6 * RANDOM.nextDouble());
            c.vel.set(Math.cos(a) * speed, up * (0.5 + 0.5 * RANDOM.nextDouble()),
                    Math.sin(a) * speed);
            c.spin = (6.0 + RANDOM.nextDouble() * 12.0) * (RANDOM.nextBoolean() ? 1 : -1);
            add(c);
        }
    }

    static void wall(ClientLevel level, Vec3 at, Vec3 normal, double force) {
        // Steps 0.3 back along the normal so the sampled block is the wall itself, not the air in
        // front of it.
        BlockPos pos = BlockPos.containing(at.subtract(normal.scale(0.3)));
        BlockState wall = level.getBlockState(pos);
        if (wall.getRenderShape() != RenderShape.MODEL) {
            return;
        }
        int count = HeroMath.debrisChunks(force);
        double now = RenderState.now();
        for (int i = 0; i < count; i++) {
            Chunk c = new Chunk(wall, now, SMALL + RANDOM.nextDouble() * BIGGER);
            // Only the normal's x and z are used. The upward speed is a fixed 1.5–4.5, so the
            // chips pop up and away from the wall face whatever the normal's y.
            c.pos.set(at.x + normal.x * 0.2 + (RANDOM.nextDouble() - 0.5) * 1.2,
                    at.y + (RANDOM.nextDouble() - 0.5) * 1.2,
                    at.z + normal.z * 0.2 + (RANDOM.nextDouble() - 0.5) * 1.2);
            double speed = 2.0 + 7.0 * force * RANDOM.nextDouble();
            c.vel.set(normal.x * speed + (RANDOM.nextDouble() - 0.5) * 3.0,
                    1.5 + 3.0 * RANDOM.nextDouble(), normal.z * speed + (RANDOM.nextDouble() - 0.5) * 3.0);
            c.spin = (6.0 + RANDOM.nextDouble() * 12.0) * (RANDOM.nextBoolean() ? 1 : -1);
            add(c);
        }
    }

    static void broken(ClientLevel level, HeroBreakPacket packet) {
        // Kind 2 melts the blocks: it spawns lava and smoke per block and never throws whole
        // blocks. Kind 1 throws along the packet's direction, and any other kind throws radially
        // from the origin.
        boolean melt = packet.kind() == 2;
        Vec3 from = new Vec3(packet.x(), packet.y(), packet.z());
        Vec3 way = new Vec3(packet.wx(), packet.wy(), packet.wz());
        int n = packet.blocks().size();
        // About one whole block per THROWN_EVERY broken, clamped to 1..MOST_THROWN, taken at every
        // step-th index. For n = 30, thrown is 6 and step is 5, giving indices 0, 5, …, 25. For n
        // = 100, thrown is 8 and step is 12, which gives nine indices (0 through 96).
        int thrown = melt ? 0 : Math.max(1, Math.min(MOST_THROWN, n / THROWN_EVERY + 1));
        int step = Math.max(1, n / Math.max(1, thrown));
        double now = RenderState.now();
        for (int i = 0; i < n; i++) {
            BlockPos pos = packet.blocks().get(i);
            BlockState state = packet.states().get(i);
            Vec3 at = Vec3.atCenterOf(pos);
            if (melt) {
                for (int k = 0; k < MELT_SPARKS; k++) {
                    level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z, 0.0, 0.0, 0.0);
                    level.addParticle(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 0.0, 0.06, 0.0);
                }
            }
            // Grain particles are limited to the first MOST_GRAINS blocks and break sounds to the
            // first MOST_SOUNDS, so a large break does not flood particles or audio.
            if (i < MOST_GRAINS) {
                BlockParticleOption grain = new BlockParticleOption(ParticleTypes.BLOCK, state);
                for (int k = 0; k < 3; k++) {
                    level.addParticle(grain, at.x + RANDOM.nextDouble() - 0.5,
                            at.y + RANDOM.nextDouble() - 0.5, at.z + RANDOM.nextDouble() - 0.5, 0.0, 0.1, 0.0);
                }
            }
            if (i < MOST_SOUNDS) {
                level.playLocalSound(at.x, at.y, at.z, state.getSoundType().getBreakSound(),
                        SoundSource.BLOCKS, 1.0F, 0.7F + RANDOM.nextFloat() * 0.3F, false);
            }
            if (melt || i % step != 0 || state.getRenderShape() != RenderShape.MODEL) {
                continue;
            }
            Chunk c = new Chunk(state, now, WHOLE_SIZE + RANDOM.nextDouble() * WHOLE_MORE);
            c.whole = true;
            c.pos.set(at.x, at.y, at.z);
            // Kind 1 uses the packet direction scaled by 6 + 10·force, plus Gaussian sideways
            // scatter and a 1–4 upward kick.
            Vec3 out = packet.kind() == 1
                    ? way.scale(6.0 + 10.0 * packet.force())
                    .add(RANDOM.nextGaussian() * 3.0, 1.0 + RANDOM.nextDouble() * 3.0,
                            RANDOM.nextGaussian() * 3.0)
                    : thrownOut(at, from, packet.force());
            c.vel.set(out.x, out.y, out.z);
            c.spin = (4.0 + RANDOM.nextDouble() * 9.0) * (RANDOM.nextBoolean() ? 1 : -1);
            add(c);
        }
    }

    /**
     * Horizontal direction from the break origin to the block, with speed 2 to 2 + 6·force and
     * upward speed 5 to 5 + 8·force.
     */
    private static Vec3 thrownOut(Vec3 at, Vec3 from, double force) {
        Vec3 flat = new Vec3(at.x - from.x, 0.0, at.z - from.z);
        // A block almost straight above or below the origin has a near-zero flat vector, so a
        // random Gaussian direction replaces it instead of normalizing zero.
        flat = flat.lengthSqr() < 0.001 ? new Vec3(RANDOM.nextGaussian(), 0.0, RANDOM.nextGaussian()) : flat;
        return flat.normalize().scale(2.0 + 6.0 * force * RANDOM.nextDouble())
                .add(0.0, 5.0 + 8.0 * force * RANDOM.nextDouble(), 0.0);
    }

    private static void add(Chunk c) {
        // Cap whole blocks and small chunks separately; the oldest of the same kind fades out early.
        int whole = 0;
        // LIVE only appends, so the first matching entry is the oldest.
        Chunk oldest = null;
        for (Chunk o : LIVE) {
            if (!o.leaving && o.whole == c.whole) {
                whole++;
                if (oldest == null) {
                    oldest = o;
                }
            }
        }
        // Only one chunk is retired per add. Backdating born to at most 1.2 before the newcomer
        // leaves it at most 0.3 of life, which equals FADE, so it starts shrinking at once.
        // Leaving chunks are not counted, so a kind can briefly exceed 32 entries until they
        // expire.
        if (whole >= 32 && oldest != null) {
            oldest.leaving = true;
            oldest.born = Math.min(oldest.born, c.born - 1.2);
        }
        LIVE.add(c);
    }

    private static void step(ClientLevel level, double now) {
        // The first call only records the time (dt is 0). The elapsed time is capped at 0.05 so a
        // stall cannot launch chunks through the floor, then scaled by HitFeel.physicsScale.
        double dt = lastStep < 0.0 ? 0.0 : Math.min(0.05, now - lastStep) * HitFeel.physicsScale();
        lastStep = now;
        // lastStep is already updated when paused, so unpausing resumes from the current time
        // instead of applying the paused gap.
        if (dt <= 0.0 || Minecraft.getInstance().isPaused()) {
            return;
        }
        for (Chunk c : LIVE) {
            c.vel.y -= GRAVITY * dt;
            // Linear drag: at dt 0.05 the velocity is scaled by 0.98 each step.
            c.vel.mul(1.0 - DRAG * dt);
            Vector3d next = new Vector3d(c.pos).fma(dt, c.vel);
            // The floor is probed at the new x/z but the old y, so a block the chunk is already
            // falling past does not count as floor.
            double floor = floorUnder(level, next.x, c.pos.y, next.z);
            // The chunk bounces only while falling: vertical speed reverses at 35%, horizontal
            // keeps 55% and spin halves. There is no side collision with walls.
            if (next.y - c.size * 0.5 < floor && c.vel.y < 0.0) {
                next.y = floor + c.size * 0.5;
                c.vel.y = -c.vel.y * 0.35;
                c.vel.x *= 0.55;
                c.vel.z *= 0.55;
                c.spin *= 0.5;
            }
            c.pos.set(next);
            c.angle += c.spin * dt;
        }
    }

    /**
     * Checks the block containing y and the one below. A collision top more than 0.2 above y is
     * ignored as a side face and the search moves down. Negative infinity means no floor, so the
     * chunk keeps falling.
     */
    private static double floorUnder(ClientLevel level, double x, double y, double z) {
        for (int dy = 0; dy >= -1; dy--) {
            BlockPos p = BlockPos.containing(x, y + dy, z);
            VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
            if (shape.isEmpty()) {
                continue;
            }
            double top = p.getY() + shape.max(Direction.Axis.Y);
            if (top <= y + 0.2) {
                return top;
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || LIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            LIVE.clear();
            return;
        }
        double now = RenderState.now();
        // Expiry runs before step so removed chunks are not simulated, and step runs before
        // drawing so positions match this frame.
        LIVE.removeIf(c -> now - c.born >= LIFE);
        step(level, now);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (Chunk c : LIVE) {
            double shrink = Math.max(0.0, Math.min(1.0, (LIFE - (now - c.born)) / FADE));
            float s = (float) (c.size * shrink);
            ps.pushPose();
            // Camera-relative translate, then rotation about the chunk axis and scale. The final
            // -0.5 shift centres the unit block model on the chunk position.
            ps.translate(c.pos.x - cam.x, c.pos.y - cam.y, c.pos.z - cam.z);
            ps.mulPose(Axis.of(c.axis).rotation((float) c.angle));
            ps.scale(s, s, s);
            ps.translate(-0.5F, -0.5F, -0.5F);
            // Light is sampled 0.2 above the centre so a chunk resting on the floor does not read
            // the dark inside of the block below.
            int light = LevelRenderer.getLightColor(level,
                    BlockPos.containing(c.pos.x, c.pos.y + 0.2, c.pos.z));
            mc.getBlockRenderer().renderSingleBlock(c.state, ps, buffers, light, OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
        // All chunks are queued into the shared buffer source and flushed once here.
        buffers.endBatch();
    }

    static void clear() {
        LIVE.clear();
        lastStep = -1.0;
    }
}
