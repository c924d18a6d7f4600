/*
 * Draws one living mob at a spring-smoothed position instead of its tick-interpolated one. frame
 * picks the mob being grabbed, or else the one being drawn in, and follow advances the position in
 * at through GrabMath.followDrawn with the time since the last frame. onRenderPre pushes a
 * translation from the interpolated position to the smoothed one, and onRenderPost pops it for the
 * same entity id; pushedFor pairs the two calls. clear drops the target, so drawnAt and the render
 * hooks fall back to vanilla positions.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.platform.client.event.RenderLivingEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Smooths where a held mob is drawn at frame rate.
 *
 * {@link #frame} springs a drawn position toward the mob's interpolated position, and the render
 * hooks slide the mob's drawing to it. The real entity is never moved.
 */
final class HeldMobSmooth {

    /** The id of the mob being smoothed, {@code -1} for none. */
    private static int id = -1;
    /** Its drawn position, and the velocity the spring runs on. */
    private static final Vector3d at = new Vector3d();

    private static final Vector3d vel = new Vector3d();

    /**
     * Carried between frames for GrabMath.followDrawn along with at and vel.
     */
    private static final Vector3d pace = new Vector3d();

    /**
     * -1 means no earlier frame, which makes the next step use a zero time step.
     */
    private static double lastTime = -1;

    /** The id {@link #onRenderPre} slid this frame, or the sentinel for none. */
    private static int pushedFor = Integer.MIN_VALUE;

    private HeldMobSmooth() {}

    /**
     * Once per frame: follows the living mob being grabbed, or else the one being drawn in, and
     * stops when there is none or it is dead or downed. {@code now} is the clock the spring runs on.
     */
    static void frame(float partial, double now) {
        // An active grab takes precedence over drawing a mob in.
        int want = LivingGrab.active() ? LivingGrab.targetId() : CarnivoreKeys.drawingLiving() ? CarnivoreKeys.drawnLivingId() : -1;
        ClientLevel level = Minecraft.getInstance().level;
        Entity e = want >= 0 && level != null ? level.getEntity(want) : null;
        if (!(e instanceof LivingEntity mob) || !mob.isAlive() || Knockdowns.isDowned(mob)) {
            clear();
            return;
        }
        follow(mob, partial, now);
    }

    /** Where to draw {@code mob} this frame: the smoothed position when it is the followed mob. */
    static Vec3 drawnAt(LivingEntity mob, float partial) {
        // While at is NaN, after a reset, the interpolated position is used.
        return mob.getId() == id && at.isFinite() ? new Vec3(at.x, at.y, at.z) : mob.getPosition(partial);
    }

    /**
     * Springs the drawn position this frame toward the mob's interpolated position, using its
     * velocity over the last tick.
     */
    private static void follow(LivingEntity mob, float partial, double now) {
        Vec3 d = mob.getPosition(partial);
        Vector3d drawn = new Vector3d(d.x, d.y, d.z);
        // Movement over the last tick times 20 gives blocks per second.
        Vector3d tickVel = new Vector3d(mob.getX() - mob.xo, mob.getY() - mob.yo, mob.getZ() - mob.zo)
                .mul(20);
        if (mob.getId() != id || lastTime < 0) {
            id = mob.getId();
            // A new mob, or the first frame after clear, starts from NaN, so no position from a
            // previous target is carried over.
            at.set(Double.NaN);
        }

        GrabMath.followDrawn(at, vel, pace, drawn, tickVel, lastTime < 0 ? 0 : now - lastTime);
        lastTime = now;
    }

    static void clear() {
        id = -1;
        // at and vel are left as they are; with id at -1 they are ignored until follow resets
        // them.
        lastTime = -1;
    }

    /**
     * Slides the followed mob's drawing from its interpolated position to the smoothed one. The
     * push here is popped in {@link #onRenderPost} of the same render pass.
     */
    static void onRenderPre(RenderLivingEvent.Pre event) {
        LivingEntity e = event.getEntity();
        // A push that has not yet been popped blocks a second one, keeping pushes and pops paired.
        if (id < 0 || e.getId() != id || pushedFor != Integer.MIN_VALUE || !at.isFinite()) {
            return;
        }
        Vec3 d = e.getPosition(event.getPartialTick());
        double dx = at.x - d.x, dy = at.y - d.y, dz = at.z - d.z;
        // no slide farther than a block and a half
        if (dx * dx + dy * dy + dz * dz > 2.25) {
            return;
        }
        event.getPoseStack().pushPose();
        event.getPoseStack().translate(dx, dy, dz);
        pushedFor = e.getId();
    }

    static void onRenderPost(RenderLivingEvent.Post event) {
        // Pops only for the entity that was pushed, then returns to the sentinel.
        if (pushedFor != Integer.MIN_VALUE && event.getEntity().getId() == pushedFor) {
            event.getPoseStack().popPose();
            pushedFor = Integer.MIN_VALUE;
        }
    }

    /** Whether {@code a} and {@code b} are the local player and the mob they are grabbing, either way round. */
    static boolean ownPull(Entity a, Entity b) {
        Entity me = Minecraft.getInstance().player;
        if (me == null || !LivingGrab.active()) {
            return false;
        }
        int id = LivingGrab.targetId();
        // && binds tighter than ||, so each side pairs the player with the grabbed id.
        return a == me && b != null && b.getId() == id || b == me && a != null && a.getId() == id;
    }
}
