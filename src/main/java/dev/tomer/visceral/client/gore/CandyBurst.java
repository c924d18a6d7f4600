/*
 * Spawns, simulates and draws client-side candy debris: flat tinted flakes and sprinkles, and
 * sweets drawn with item models. The public spawners (spray, burst, drop, pop) scale their counts
 * by amount(), then build each piece through flake or sweet and append it to the shared static
 * BITS list through add, which evicts the oldest piece at MAX. tick advances age, gravity and
 * block collision once per game tick, and removes pieces past their life. render runs once per
 * frame and interpolates between each piece's previous and current position and rotation by the
 * partial tick: flakes go out as one quad batch, then sweets through the item renderer.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.BodyLight;
import dev.tomer.visceral.client.Perf;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side candy gore: coloured flakes and sprinkles plus tumbling sweet
 * items that burst out of candy and pumpkin materials, fall, and come to
 * rest on blocks until they fade out.
 */
public final class CandyBurst {

    /**
     * One shared generator supplies every random choice: colours, velocities, axes, lifetimes and
     * item picks.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");
    /**
     * Cap on live pieces; when it is reached, add removes the oldest piece before appending.
     */
    private static final int MAX = 900;
    /** Render scale of a sweet item. */
    private static final float SWEET_SCALE = 0.42F;

    /**
     * One piece of debris. px/py/pz and prevRot hold the previous tick's state so render can
     * interpolate between that state and the current one.
     */
    private static final class Bit {
        /** {@code null} for a flake, otherwise the item rendered for a sweet. */
        @Nullable final ItemStack sweet;
        /**
         * Packed 0xRRGGBB tint, only read for flakes; sweets are given white.
         */
        final int colour;
        /**
         * Quad width and height in blocks for flakes; zero for sweets, whose size comes from
         * SWEET_SCALE instead.
         */
        final float w, h;
        double x, y, z, px, py, pz;
        double vx, vy, vz;
        final Quaternionf rot = new Quaternionf(), prevRot = new Quaternionf();
        /**
         * Normalised Gaussian components give a spin axis with an evenly spread direction.
         */
        final Vector3f axis;
        /**
         * Radians turned per tick about axis; a bounce cuts it to 60%.
         */
        float spin;
        /** Per-flake wiggle phase for the flutter on the way down. */
        final float phase;
        /**
         * Ticks since spawn; tickNow removes the piece once this exceeds life.
         */
        int age;
        final int life;
        /** Landed; no longer moves. */
        boolean resting;

        Bit(@Nullable ItemStack sweet, int colour, float w, float h, Vec3 at, Vec3 v, int life) {
            this.sweet = sweet;
            this.colour = colour;
            this.w = w;
            this.h = h;
            // Previous equals current at spawn, so the first frame does not interpolate from the
            // origin.
            this.x = this.px = at.x;
            this.y = this.py = at.y;
            this.z = this.pz = at.z;
            this.vx = v.x;
            this.vy = v.y;
            this.vz = v.z;
            this.axis = new Vector3f((float) RANDOM.nextGaussian(), (float) RANDOM.nextGaussian(),
                    (float) RANDOM.nextGaussian()).normalize();
            // 6.2831855 is 2π, so the starting orientation is a random angle about the random
            // axis.
            this.rot.rotationAxis(RANDOM.nextFloat() * 6.2831855F, this.axis);
            this.prevRot.set(this.rot);
            // Flakes spin faster than sweets.
            this.spin = (0.2F + RANDOM.nextFloat() * 0.5F) * (sweet != null ? 1.0F : 1.6F);
            this.phase = RANDOM.nextFloat() * 6.2831855F;
            this.life = life;
        }
    }

    /**
     * Pieces are appended in spawn order, so index 0 is always the oldest, which add relies on
     * when evicting.
     */
    private static final List<Bit> BITS = new ArrayList<>();

    private CandyBurst() {}

    /** The trigger: bleed candy rather than blood. */
    public static boolean isCandy(GoreMaterial mat) {
        // Matches by material id, so only the candy and pumpkin materials count.
        return mat.id().equals(GoreMaterial.CANDY.id()) || mat.id().equals(GoreMaterial.PUMPKIN.id());
    }

    private static boolean pumpkin(GoreMaterial mat) {
        return mat.id().equals(GoreMaterial.PUMPKIN.id());
    }

    /** Particle budget of a candy shower, 0 = none, scaled by the level of detail at the position. */
    private static double amount(Vec3 at) {
        // For example, bloodAmount 1.0 with lod 0.5 gives 0.5, and LOW cuts that to 0.2.
        VisceralConfig.GoreLevel lvl = VisceralConfig.look(VisceralConfig.CLIENT.goreLevel);
        if (lvl == VisceralConfig.GoreLevel.OFF) {
            return 0.0;
        }
        double a = VisceralConfig.look(VisceralConfig.CLIENT.bloodAmount) * GoreEffects.lod(at);
        return lvl == VisceralConfig.GoreLevel.LOW ? a * 0.4 : a;
    }

    /** Candy sprayed along a direction, more with greater strength. */
    public static void spray(Vec3 at, Vec3 dir, GoreMaterial mat, double strength) {
        double a = amount(at);
        if (a <= 0.0) {
            return;
        }
        // A near-zero direction falls back to straight up so normalize is never called on a zero
        // vector.
        Vec3 d = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : dir.normalize();
        // For example, strength 4 at amount 1 gives (8 + 10) = 18 flakes; the count never exceeds
        // 48.
        int flakes = (int) Math.min(48, (8 + strength * 2.5) * a);
        // Strength above 12 adds no speed, so speed ranges from 0.12 to 0.36; strength 4 gives
        // 0.2.
        double speed = 0.12 + Math.min(strength, 12) * 0.02;
        for (int i = 0; i < flakes; i++) {
            Vec3 v = d.scale(speed * (0.3 + RANDOM.nextDouble()))
                    .add(RANDOM.nextGaussian() * 0.08, 0.08 + RANDOM.nextDouble() * 0.1,
                            RANDOM.nextGaussian() * 0.08);
            flake(at, v, mat);
        }
        // At least one sweet is always spawned, even when the amount is tiny; strength 10 at
        // amount 1 gives 3, and the count never exceeds 4.
        int sweets = Math.max(1, (int) Math.min(4, (1 + strength / 5.0) * a));
        for (int i = 0; i < sweets; i++) {
            Vec3 v = d.scale(speed * (0.4 + RANDOM.nextDouble() * 0.6))
                    .add(RANDOM.nextGaussian() * 0.06, 0.15 + RANDOM.nextDouble() * 0.12,
                            RANDOM.nextGaussian() * 0.06);
            sweet(at, v, mat);
        }
    }

    /** Candy thrown out in every direction. */
    public static void burst(Vec3 at, GoreMaterial mat, int count, double speed) {
        double a = amount(at);
        if (a <= 0.0) {
            return;
        }
        // For example, count 50 at amount 1 gives 60 flakes, capped at 80; the sweets below get 50
        // / 8 = 6, capped at 8, with at least 1.
        int flakes = (int) Math.min(80, count * 1.2 * a);
        for (int i = 0; i < flakes; i++) {
            flake(at, out(speed), mat);
        }
        int sweets = Math.max(1, (int) Math.min(8, (count / 8.0) * a));
        for (int i = 0; i < sweets; i++) {
            // Sweets get an extra 0.1 of lift over the flakes.
            sweet(at, out(speed).add(0, 0.1, 0), mat);
        }
    }

    /** A single flake, if candy gore is enabled. */
    public static void drop(Vec3 at, Vec3 vel, GoreMaterial mat) {
        if (amount(at) > 0.0) {
            flake(at, vel, mat);
        }
    }

    /**
     * Pops a candy or pumpkin head: flakes, sweets and a puff of smoke,
     * scaled by the size of the head.
     */
    public static void pop(Vec3 at, float size, boolean pumpkin) {
        // The amount is floored at 0.5, so a pop spawns pieces even when amount() returns 0 with
        // gore OFF.
        double a = Math.max(0.5, amount(at));
        GoreMaterial mat = pumpkin ? GoreMaterial.PUMPKIN : GoreMaterial.CANDY;
        // Size is clamped to 0.5–3; size 1 at amount 1 gives 110 flakes and 16 sweets, and size 3
        // gives 330 and 48.
        float s = Mth.clamp(size, 0.5F, 3.0F);
        int flakes = (int) (110 * s * a);
        for (int i = 0; i < flakes; i++) {
            Vec3 from = at.add(RANDOM.nextGaussian() * 0.2 * s, RANDOM.nextGaussian() * 0.3 * s,
                    RANDOM.nextGaussian() * 0.2 * s);
            flake(from, out(0.35).add(0, 0.18, 0), mat);
        }
        int sweets = (int) (16 * s * a);
        for (int i = 0; i < sweets; i++) {
            Vec3 from = at.add(RANDOM.nextGaussian() * 0.15 * s, RANDOM.nextGaussian() * 0.25 * s,
                    RANDOM.nextGaussian() * 0.15 * s);
            sweet(from, out(0.3).add(0, 0.25, 0), mat);
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.POOF, at.x, at.y, at.z,
                        RANDOM.nextGaussian() * 0.06, 0.04, RANDOM.nextGaussian() * 0.06);
            }
        }
    }

    private static Vec3 out(double speed) {
        // The y component is a Gaussian's absolute value plus 0.4, so it is always positive and
        // every direction points upward.
        Vec3 d = new Vec3(RANDOM.nextGaussian(), Math.abs(RANDOM.nextGaussian()) + 0.4,
                RANDOM.nextGaussian()).normalize();
        // The final speed lies between 0.4 and 1.4 times the given speed.
        return d.scale(speed * (0.4 + RANDOM.nextDouble()));
    }

    private static void flake(Vec3 at, Vec3 vel, GoreMaterial mat) {
        int colour;
        if (pumpkin(mat)) {
            // Pumpkin flakes: r 0–3 (half) pick a pulp colour, 4–5 (a quarter) a fixed cream
            // colour, and 6–7 (a quarter) a candy colour.
            int r = RANDOM.nextInt(8);
            colour = r < 4 ? GoreMaterials.PULP_COLOURS[RANDOM.nextInt(GoreMaterials.PULP_COLOURS.length)]
                    : r < 6 ? 0xF4E4B0 : GoreMaterials.CANDY_COLOURS[RANDOM.nextInt(GoreMaterials.CANDY_COLOURS.length)];
        } else {
            colour = GoreMaterials.CANDY_COLOURS[RANDOM.nextInt(GoreMaterials.CANDY_COLOURS.length)];
        }
        // Half are long thin sprinkles, half square flakes.
        boolean sprinkle = RANDOM.nextBoolean();
        // Sprinkles are 0.022 wide and 0.075–0.105 tall; square flakes measure 0.05–0.07 on each
        // side.
        float w = sprinkle ? 0.022F : 0.05F + RANDOM.nextFloat() * 0.02F;
        float h = sprinkle ? 0.075F + RANDOM.nextFloat() * 0.03F : w;
        // Flakes live 50 to 99 ticks.
        add(new Bit(null, colour, w, h, at, vel, 50 + RANDOM.nextInt(50)));
    }

    private static void sweet(Vec3 at, Vec3 vel, GoreMaterial mat) {
        // Pumpkin: r 0–5 gives candy corn (60%), 6–8 seeds (30%), 9 a wrapped sweet (10%). Candy:
        // 0–3 wrapped (40%), 4–7 candy corn (40%), 8–9 lollipop (20%).
        int r = RANDOM.nextInt(10);
        ItemStack stack;
        if (pumpkin(mat)) {
            // Pop mix: candy corn leads, seeds and the odd wrapped sweet alongside.
            stack = new ItemStack(r < 6 ? VisceralItems.CANDY_CORN.get()
                    : r < 9 ? Items.PUMPKIN_SEEDS : VisceralItems.WRAPPED_SWEET.get());
        } else {
            stack = new ItemStack(r < 4 ? VisceralItems.WRAPPED_SWEET.get()
                    : r < 8 ? VisceralItems.CANDY_CORN.get() : VisceralItems.LOLLIPOP.get());
        }
        // Sweets live 70 to 129 ticks, longer than flakes.
        add(new Bit(stack, 0xFFFFFF, 0, 0, at, vel, 70 + RANDOM.nextInt(60)));
    }

    private static void add(Bit b) {
        // Removing index 0 evicts the oldest piece, so a full list keeps only the newest MAX.
        if (BITS.size() >= MAX) {
            BITS.remove(0);
        }
        BITS.add(b);
    }

    // ------------------------------------------------------------------ tick

    public static void tick() {
        // An empty list skips the tick and its timing entirely.
        if (BITS.isEmpty()) {
            return;
        }
        // The stop call sits in finally, so the timing is recorded even if the tick throws.
        long t = Perf.start();
        try {
            tickNow();
        } finally {
            Perf.stop(Perf.Section.CANDY, t);
        }
    }

    private static void tickNow() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, every piece is dropped rather than kept for the next world.
        if (level == null) {
            BITS.clear();
            return;
        }
        var it = BITS.iterator();
        while (it.hasNext()) {
            Bit b = it.next();
            // Pre-increment means a piece with life 50 is processed at ages 1–50 and removed when
            // age reaches 51.
            if (++b.age > b.life) {
                it.remove();
                continue;
            }
            // Previous state is copied before the resting check, so a landed piece's previous and
            // current values match and it renders without drift.
            b.px = b.x;
            b.py = b.y;
            b.pz = b.z;
            b.prevRot.set(b.rot);
            // Flakes flutter like paper on the way down; sweets fall straight.
            boolean flake = b.sweet == null;
            // Resting bits stay where they landed.
            if (b.resting) {
                continue;
            }
            if (flake) {
                // Flakes gain 0.012 of downward speed per tick up to a limit of 0.07, while damped
                // horizontal speed picks up a sine wiggle of amplitude 0.004, offset by phase.
                b.vy = Math.max(b.vy - 0.012, -0.07);
                b.vx = b.vx * 0.9 + Mth.sin(b.age * 0.35F + b.phase) * 0.004;
                b.vz = b.vz * 0.9 + Mth.cos(b.age * 0.31F + b.phase) * 0.004;
            } else {
                // Sweets fall faster, 0.04 per tick, then lose 2% of their speed on every axis.
                b.vy -= 0.04;
                b.vx *= 0.98;
                b.vz *= 0.98;
                b.vy *= 0.98;
            }
            move(level, b);
            // Spin is applied only to moving pieces, so landed pieces stop turning.
            b.rot.rotateAxis(b.spin, b.axis);
        }
    }

    private static void move(ClientLevel level, Bit b) {
        // Collision tests only the one block containing the destination point, against its shape's
        // bounding box grown by 0.01 rather than the exact shape.
        double nx = b.x + b.vx, ny = b.y + b.vy, nz = b.z + b.vz;
        BlockPos at = BlockPos.containing(nx, ny, nz);
        BlockState state = level.getBlockState(at);
        VoxelShape shape = state.getCollisionShape(level, at);
        // An empty shape, or a destination outside the box, means a free move to the new point.
        if (shape.isEmpty() || !shape.bounds().move(at).inflate(0.01).contains(nx, ny, nz)) {
            b.x = nx;
            b.y = ny;
            b.z = nz;
            return;
        }
        // Falling onto the top lands or bounces; hitting a side knocks it back.
        double top = at.getY() + shape.max(Direction.Axis.Y);
        // Counts as landing only if the piece started no more than 0.05 below the top and is
        // moving down; anything else is treated as a side hit.
        if (b.y >= top - 0.05 && b.vy < 0) {
            b.y = top + 0.01;
            b.x = nx;
            b.z = nz;
            // Sweets falling faster than 0.12 bounce with 35% of their speed, so vy −0.2 becomes
            // 0.07; flakes and slow sweets come to rest.
            if (b.sweet != null && b.vy < -0.12) {
                b.vy = -b.vy * 0.35;
                b.vx *= 0.6;
                b.vz *= 0.6;
                b.spin *= 0.6F;
            } else {
                b.vx = b.vy = b.vz = 0;
                b.resting = true;
                // Flakes lie flat at a random angle.
                if (b.sweet == null) {
                    // A quarter turn about X lays the quad flat, then a random turn about Z;
                    // prevRot is synced so the next frame does not slerp through the snap.
                    b.rot.rotationX(Mth.PI / 2).rotateZ(RANDOM.nextFloat() * 6.2831855F);
                    b.prevRot.set(b.rot);
                }
            }
        } else {
            // A side hit leaves the position unchanged this tick, reverses horizontal speed at
            // 30%, and removes any upward speed.
            b.vx = -b.vx * 0.3;
            b.vz = -b.vz * 0.3;
            b.vy = Math.min(b.vy, 0);
        }
    }

    // ---------------------------------------------------------------- render

    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only in the AFTER_BLOCK_ENTITIES stage, so it runs once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || BITS.isEmpty()) {
            return;
        }
        long t = Perf.start();
        try {
            renderNow(event);
        } finally {
            Perf.stop(Perf.Section.CANDY, t);
        }
    }

    private static void renderNow(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        // Positions are translated relative to the camera before drawing.
        Vec3 cam = event.getCamera().getPosition();
        float pt = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Scratch quaternion reused for every slerp result, so prevRot and rot are not
        // overwritten.
        Quaternionf q = new Quaternionf();

        // Flakes first, as one sheet batch tinted per vertex.
        var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        for (Bit b : BITS) {
            if (b.sweet != null) {
                continue;
            }
            float fade = fade(b, pt);
            poseStack.pushPose();
            poseStack.translate(Mth.lerp(pt, b.px, b.x) - cam.x, Mth.lerp(pt, b.py, b.y) - cam.y,
                    Mth.lerp(pt, b.pz, b.z) - cam.z);
            poseStack.mulPose(b.prevRot.slerp(b.rot, pt, q));
            // Fading shrinks the piece rather than lowering alpha, which stays at 255.
            poseStack.scale(fade, fade, fade);
            Matrix4f m = poseStack.last().pose();
            Matrix3f n = poseStack.last().normal();
            // Light is sampled at the current tick's position, not the interpolated one.
            int light = BodyLight.at(level, b.x, b.y, b.z);
            int r = (b.colour >> 16) & 0xFF, g = (b.colour >> 8) & 0xFF, bl = b.colour & 0xFF;
            float hw = b.w / 2.0F;
            float hh = b.h / 2.0F;
            // A quad centred on the origin in the XY plane with normal +Z; the no-cull render type
            // keeps both faces visible.
            Vx.of(vc).vertex(m, -hw, -hh, 0).color(r, g, bl, 255).uv(0, 1)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, 0, 0, 1).endVertex();
            Vx.of(vc).vertex(m, hw, -hh, 0).color(r, g, bl, 255).uv(1, 1)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, 0, 0, 1).endVertex();
            Vx.of(vc).vertex(m, hw, hh, 0).color(r, g, bl, 255).uv(1, 0)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, 0, 0, 1).endVertex();
            Vx.of(vc).vertex(m, -hw, hh, 0).color(r, g, bl, 255).uv(0, 0)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, 0, 0, 1).endVertex();
            poseStack.popPose();
        }
        // The flake batch is flushed before the item renderer writes into the same buffer source.
        buffers.endBatch(RenderType.entityCutoutNoCull(WHITE));

        // The sweets themselves, the game's item models and all.
        for (Bit b : BITS) {
            if (b.sweet == null) {
                continue;
            }
            float s = SWEET_SCALE * fade(b, pt);
            poseStack.pushPose();
            poseStack.translate(Mth.lerp(pt, b.px, b.x) - cam.x, Mth.lerp(pt, b.py, b.y) - cam.y,
                    Mth.lerp(pt, b.pz, b.z) - cam.z);
            poseStack.mulPose(b.prevRot.slerp(b.rot, pt, q));
            poseStack.scale(s, s, s);
            int light = BodyLight.at(level, b.x, b.y, b.z);
            mc.getItemRenderer().renderStatic(b.sweet, ItemDisplayContext.GROUND, light,
                    OverlayTexture.NO_OVERLAY, poseStack, buffers, level, 0);
            poseStack.popPose();
        }
        // The argument-less endBatch flushes every remaining render type the item models used.
        buffers.endBatch();
    }

    private static float fade(Bit b, float pt) {
        // Pieces shrink over their last 10 ticks; life 100, age 95 and partial tick 0.5 give 4.5 /
        // 10 = 0.45.
        float left = b.life - (b.age + pt);
        return Mth.clamp(left / 10.0F, 0.0F, 1.0F);
    }

    /** Live candy particles. */
    public static int count() {
        return BITS.size();
    }

    public static void clear() {
        BITS.clear();
    }
}
