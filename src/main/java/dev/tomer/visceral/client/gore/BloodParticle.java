/*
 * A single client blood drop falls under gravity and casts each move against colliding blocks. On
 * impact it leaves a splat through DecalManager, passes into water through WaterBlood, or hisses
 * away in lava, fire or on a hot block. A drop joins the shared live set and count on its first
 * tick and leaves them in remove. The particle engine ticks drops, but renderAll draws every live
 * one into one buffer and prunes those that stopped ticking. Followed drops also stop at living
 * entities, checked against a box list shared by all drops and rebuilt once per game tick and
 * level.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.RenderState;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One falling drop of blood. It stains the surface it lands on, turns into
 * blood in the water when it falls into water, and hisses away in lava, fire
 * or on a hot block.
 */
public final class BloodParticle extends TextureSheetParticle {

    /**
     * Packed RGB, used for the tint and passed on unchanged to HeadBlood, WaterBlood and the
     * splat.
     */
    private final int color;
    /**
     * When false the drop still ends on a surface but adds no splat.
     */
    private final boolean stains;
    /**
     * Base splat size, scaled at landing by a random 0.6 to 1.4.
     */
    private final float stainSize;
    /** Decal clear count at spawn, so a drop in flight during a clear leaves no stain. */
    private final int clears;

    @Nullable
    static net.minecraft.client.renderer.texture.TextureAtlas particleAtlas() {
        // Null when the particle texture is missing or is not an atlas, so a caller checks before
        // building a drop.
        net.minecraft.client.renderer.texture.AbstractTexture texture =
                Minecraft.getInstance().getTextureManager()
                        .getTexture(TextureAtlas.LOCATION_PARTICLES);
        return texture instanceof net.minecraft.client.renderer.texture.TextureAtlas atlas ? atlas : null;
    }

    BloodParticle(net.minecraft.client.renderer.texture.TextureAtlas atlas, ClientLevel level, double x, double y, double z,
                  double vx, double vy, double vz, int color, boolean stains, float stainSize) {
        super(level, x, y, z);
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.color = color;
        this.stains = stains;
        this.stainSize = stainSize;
        this.clears = DecalManager.clears();
        // Each tick tickNow takes 0.04 * 1.1 = 0.044 off yd. Friction applies only while the drop
        // is still airborne.
        this.gravity = 1.1f;
        this.friction = 0.985f;
        // This gives 36 to 55 ticks and a quad size of 0.05 to 0.11, drawn per drop.
        this.lifetime = 36 + this.random.nextInt(20);
        this.quadSize = 0.05f + this.random.nextFloat() * 0.06f;
        this.hasPhysics = true;
        // A small box, used for frustum culling in renderAll.
        this.setSize(0.05f, 0.05f);
        // Each drop a slightly different shade of its colour.
        float shade = BloodStyle.shade(0.8f + this.random.nextFloat() * 0.25f);
        // The value fed to shade runs 0.8 to 1.05, and the min keeps each channel at most 1.
        this.setColor(Math.min(1f, ((color >> 16) & 0xFF) / 255f * shade),
                Math.min(1f, ((color >> 8) & 0xFF) / 255f * shade),
                Math.min(1f, (color & 0xFF) / 255f * shade));
        // One of four blood sprites, picked per drop.
        this.setSprite(atlas.getSprite(Visceral.id("blood_" + this.random.nextInt(4))));
    }
    /**
     * Mark this drop as followed: it remembers where it started, lives longer,
     * and ends at mobs it runs into and at unloaded chunks.
     */
    void follow() {
        // The start point is taken from the current position, so calling this right after
        // construction records the spawn point that intoMob uses. A lifetime of 400 replaces the
        // random 36 to 55.
        this.followed = true;
        this.ox = this.x;
        this.oy = this.y;
        this.oz = this.z;
        this.lifetime = 400;
    }

    private boolean followed;
    private double ox, oy, oz;

    // AABBs of living entities within 64 blocks of the camera, cached per game
    // tick and capped at MOST_BOXES.
    private static final java.util.List<net.minecraft.world.phys.AABB> BOXES = new java.util.ArrayList<>();
    /**
     * Game tick and level the BOXES cache was filled for. Long.MIN_VALUE forces a fill on first
     * use.
     */
    private static long boxesAt = Long.MIN_VALUE;
    private static net.minecraft.client.multiplayer.ClientLevel boxesIn;
    private static final int MOST_BOXES = 128;

    /**
     * Whether this move enters a nearby living body. In its first ticks a drop
     * that began on a body's face is let through that body.
     */
    private boolean intoMob(double ax, double ay, double az, double bx, double by, double bz) {
        // The list is rebuilt at most once per game tick and shared by all followed drops, so the
        // entity query does not grow with drop count. Only the first MOST_BOXES found within 64
        // blocks of the camera are kept.
        long now = level.getGameTime();
        if (now != boxesAt || boxesIn != level) {
            boxesAt = now;
            boxesIn = level;
            BOXES.clear();
            net.minecraft.world.phys.Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.LivingEntity.class,
                    new net.minecraft.world.phys.AABB(cam, cam).inflate(64),
                    m -> m.isAlive() && !m.isSpectator())) {
                if (BOXES.size() >= MOST_BOXES) break;
                BOXES.add(e.getBoundingBox());
            }
        }
        // For age 0..2, any box that, grown by 0.1, holds the start point is skipped. A drop
        // sprayed from a body therefore does not end at once on that body.
        boolean early = age <= 2;
        for (net.minecraft.world.phys.AABB b : BOXES) {
            if (early && b.inflate(0.1).contains(ox, oy, oz)) continue; // began on this body's face
            // A return of 0 or more from DropMath.enter for the segment from a to b counts as
            // entering the box.
            if (dev.tomer.visceral.blood.DropMath.enter(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ,
                    ax, ay, az, bx, by, bz) >= 0) return true;
        }
        return false;
    }

    // Live drops, for the population cap.
    private static int ALIVE;

    /**
     * Counts drops from their first tick until remove, so drops built but not yet ticked are not
     * included.
     */
    static int alive() {
        return ALIVE;
    }

    /** Forget the count and the live set. */
    static void resetCount() {
        ALIVE = 0;
        LIVE.clear();
    }

    private boolean counted;

    // Drops that have ticked, drawn together by renderAll.
    private static final java.util.Set<BloodParticle> LIVE =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private long tickedAt;

    @Override
    public void remove() {
        // The decrement happens only for a counted drop not yet removed, so a second remove does
        // not count twice. The max holds the count at 0 after resetCount.
        if (counted && isAlive()) ALIVE = Math.max(0, ALIVE - 1);
        LIVE.remove(this);
        super.remove();
    }

    @Override
    public void tick() {
        // Time is recorded under BLOOD even when tickNow returns early or throws.
        long t = dev.tomer.visceral.client.Perf.start();
        try {
            tickNow();
        } finally {
            dev.tomer.visceral.client.Perf.stop(dev.tomer.visceral.client.Perf.Section.BLOOD, t);
        }
    }

    private static final BlockPos.MutableBlockPos AT = new BlockPos.MutableBlockPos();

    private void tickNow() {
        // Registration waits for the first tick, so only drops the engine actually ticks are
        // counted and drawn.
        if (!counted) {
            counted = true;
            ALIVE++;
            LIVE.add(this);
        }
        tickedAt = level.getGameTime();
        // The old position is kept before moving so emit can interpolate with the partial tick.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // age is compared before it is incremented, so a drop moves lifetime times and is removed
        // on the next tick.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        this.yd -= 0.04 * this.gravity;
        // The velocity on the way in, for the direction of the splat.
        double ix = this.xd, iy = this.yd, iz = this.zd;
        // A followed drop that reaches an unloaded chunk ends there.
        if (this.followed && !level.hasChunk(Mth.floor(this.x) >> 4, Mth.floor(this.z) >> 4)) {
            this.remove();
            return;
        }
        // Blood caught by the head-blood goes no further.
        if (dev.tomer.visceral.client.HeadBlood.catches(this.x, this.y, this.z,
                this.x + this.xd, this.y + this.yd, this.z + this.zd, this.color)) {
            this.remove();
            return;
        }
        // A followed drop that runs into a mob ends there.
        if (this.followed && intoMob(this.x, this.y, this.z,
                this.x + this.xd, this.y + this.yd, this.z + this.zd)) {
            this.remove();
            return;
        }
        // Cast the move against blocks that have collision.
        net.minecraft.world.phys.BlockHitResult hit = clipBlood(this.x, this.y, this.z,
                this.x + this.xd, this.y + this.yd, this.z + this.zd);
        // The surface it came to rest on, and where: the splatter below needs
        // to know which way the face points.
        Direction hitFace = null;
        double hx = 0, hy = 0, hz = 0;
        if (hit != null) {
            hitFace = hit.getDirection();
            Vec3 at = hit.getLocation();
            hx = at.x;
            hy = at.y;
            hz = at.z;
            // Stand just off the face that was hit.
            this.setPos(at.x + hitFace.getStepX() * 0.01,
                    at.y + hitFace.getStepY() * 0.01,
                    at.z + hitFace.getStepZ() * 0.01);
        } else {
            this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
        }
        // Looks up the cell the drop now occupies. After a hit, the 0.01 offset puts it in front
        // of the face, so water or fire there wins over a splat.
        BlockState in = level.getBlockState(AT.set(Mth.floor(this.x),
                Mth.floor(this.y), Mth.floor(this.z)));
        FluidState fluid = in.getFluidState();
        // Water is checked before lava, fire and the splat, so a drop entering water always
        // becomes water blood, even on a face hit.
        if (fluid.is(FluidTags.WATER)) {
            WaterBlood.enter(level, this.x, this.y, this.z, this.xd, this.yd, this.zd, this.color, this.stains);
            this.remove();
            return;
        }
        if (fluid.is(FluidTags.LAVA) || in.is(BlockTags.FIRE)) {
            GoreEffects.hiss(level, this.x, this.y, this.z);
            this.remove();
            return;
        }
        // Blood landing on top of a hot block boils off with a hiss instead of
        // staining it.
        if (!this.removed) {
            Direction face = hitFace;
            double sx = hx, sy = hy, sz = hz;
            // Only a hit on an upward face counts, tested against the block 0.05 below the drop.
            if (face == Direction.UP && hot(level.getBlockState(BlockPos.containing(this.x, this.y - 0.05, this.z)))) {
                GoreEffects.hiss(level, this.x, this.y, this.z);
                this.remove();
                return;
            }
            if (face != null) {
                // A world cleared while this drop was in the air takes no stain from it.
                if (stains && clears == DecalManager.clears()) {
                    float size = stainSize * (0.6f + this.random.nextFloat() * 0.8f);
                    // The velocity saved before the move gives the splat its direction, and
                    // RenderState.now() stamps it.
                    DecalManager.addSplat(new Vec3(sx, sy, sz), face, size, color, RenderState.now(), new Vec3(ix, iy, iz));
                }
                // The drop is removed on any face hit, stained or not, so it never slides along a
                // surface.
                this.remove();
                return;
            }
            this.xd *= this.friction;
            this.yd *= this.friction;
            this.zd *= this.friction;
        }
    }

    /**
     * Cast a move through block outlines, stepping past blocks without
     * collision, up to four times. Returns the first solid hit, or null.
     */
    @Nullable
    private net.minecraft.world.phys.BlockHitResult clipBlood(double ax, double ay, double az,
                                                             double bx, double by, double bz) {
        Vec3 from = new Vec3(ax, ay, az);
        Vec3 to = new Vec3(bx, by, bz);
        Entity looker = Minecraft.getInstance().player;
        // A missing player leaves ClipContext with no entity, and a near-zero move has no
        // direction to normalize. Either case reports no hit, and the drop moves freely.
        if (looker == null || from.distanceToSqr(to) < 1e-12) return null;
        Vec3 way = to.subtract(from).normalize();
        for (int i = 0; i < 4; i++) {
            // The OUTLINE shape also catches blocks that have no collision, which are passed
            // through below. Fluids are ignored here and handled by the cell lookup in tickNow.
            net.minecraft.world.phys.BlockHitResult r =
                    level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                            ClipContext.Fluid.NONE, looker));
            if (r.getType() == HitResult.Type.MISS) return null;
            BlockState s = level.getBlockState(r.getBlockPos());
            if (!s.getCollisionShape(level, r.getBlockPos()).isEmpty()) return r;
            // No collision here: resume the cast just past it.
            from = r.getLocation().add(way.scale(0.02));
            // Once the resume point is at or past the end of the move, nothing is left to cast.
            // After four hits without collision the cast also reports no hit.
            if (from.subtract(to).dot(way) >= 0) return null;
        }
        return null;
    }

    private static boolean hot(BlockState s) {
        // && binds tighter than ||, so LIT is only read on campfire states, which carry it.
        return s.is(Blocks.MAGMA_BLOCK)
                || s.is(BlockTags.CAMPFIRES) && s.getValue(CampfireBlock.LIT);
    }

    /** The drops are drawn by {@link #renderAll}, not by the particle manager. */
    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.NO_RENDER;
    }

    /**
     * Draws every live drop into one buffer, dropping those that are gone,
     * in another level or no longer ticking.
     */
    public static void renderAll(com.mojang.blaze3d.vertex.PoseStack poseStack,
                                 net.minecraft.client.renderer.MultiBufferSource buffers, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (LIVE.isEmpty() || level == null) return;
        long now = level.getGameTime();
        net.minecraft.client.Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        net.minecraft.client.renderer.culling.Frustum frustum = RenderState.frustum;
        // One entityCutoutNoCull buffer on the particle atlas holds every drop, and faces are
        // drawn from both sides.
        VertexConsumer vc = buffers.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES));
        com.mojang.blaze3d.vertex.PoseStack.Pose pose = poseStack.last();
        org.joml.Quaternionf turn = camera.rotation();
        Vec3 cam = camera.getPosition();
        java.util.Iterator<BloodParticle> it = LIVE.iterator();
        while (it.hasNext()) {
            BloodParticle p = it.next();
            // The set is pruned here as well as in remove. This covers drops in another level and
            // drops not ticked within 2 game ticks.
            if (!p.isAlive() || p.level != level || Math.abs(now - p.tickedAt) > 2) {
                // Retired or left behind, out of the set and the count.
                if (p.counted) {
                    p.counted = false;
                    ALIVE = Math.max(0, ALIVE - 1);
                }
                it.remove();
                continue;
            }
            // The 0.05 box, grown by 0.1, is tested against the shared frustum. With no frustum
            // set, every drop is drawn.
            if (frustum != null && !frustum.isVisible(p.getBoundingBox().inflate(0.1))) continue;
            p.emit(vc, pose, turn, cam, partial);
        }
    }

    /** The four corners of the billboard. */
    private static final org.joml.Vector3f[] CORNERS = {
            new org.joml.Vector3f(-1f, -1f, 0f), new org.joml.Vector3f(-1f, 1f, 0f),
            new org.joml.Vector3f(1f, 1f, 0f), new org.joml.Vector3f(1f, -1f, 0f)};

    /** Draws the drop as a camera-facing quad from the vanilla particle fields. */
    private void emit(VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                      org.joml.Quaternionf turn, Vec3 cam, float partial) {
        // Position is interpolated between the last two ticks and made relative to the camera
        // before the pose is applied.
        float px = (float) (Mth.lerp(partial, xo, x) - cam.x);
        float py = (float) (Mth.lerp(partial, yo, y) - cam.y);
        float pz = (float) (Mth.lerp(partial, zo, z) - cam.z);
        float size = this.getQuadSize(partial);
        // These pair index by index with CORNERS: (-1,-1) takes U1,V1, (-1,1) takes U1,V0, (1,1)
        // takes U0,V0 and (1,-1) takes U0,V1.
        float[] us = {this.getU1(), this.getU1(), this.getU0(), this.getU0()};
        float[] vs = {this.getV1(), this.getV0(), this.getV0(), this.getV1()};
        int light = this.getLightColor(partial);
        int r = (int) (this.rCol * 255.0f);
        int g = (int) (this.gCol * 255.0f);
        int b = (int) (this.bCol * 255.0f);
        int a = (int) (this.alpha * 255.0f);
        org.joml.Vector3f c = new org.joml.Vector3f();
        for (int i = 0; i < 4; i++) {
            // Each corner is turned by the camera rotation so the quad faces the viewer, then
            // scaled by the quad size and moved to the drop.
            c.set(CORNERS[i]).rotate(turn).mul(size).add(px, py, pz);
            dev.tomer.visceral.platform.client.Vx.of(vc)
                    .vertex(pose.pose(), c.x, c.y, c.z)
                    .color(r, g, b, a)
                    .uv(us[i], vs[i])
                    .overlayCoords(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .uv2(light)
                    .normal(pose.normal(), 0f, 1f, 0f)
                    .endVertex();
        }
    }

}
