/*
 * Produces the local feel of hero impacts: camera shake, field of view kick, screen flash and
 * hit-stop, plus the shockwave, dust and debris on the ground. Shake, kick and flash are each a
 * size and a start time in RenderState seconds, decaying over a fixed window; the renderer reads
 * them through onCameraAngles, fovFactor and flash. Hit-stop draws on a budget that refills with
 * time. The public entry points combine feel for the camera with ground for the surface, and
 * landings must be polled so queued body landings play when the corpse nears the ground.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.event.ViewportEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * How hero impacts feel on this client: camera shake, field of view kick,
 * flash, hit-stop, and the shockwave, dust and debris on the ground.
 */
final class HeroImpact {

    /**
     * The kick fades linearly to nothing over this time.
     */
    private static final double FOV_SECONDS = 0.5;

    /** How far the view narrows during a surge. */
    private static final double SURGE_SQUEEZE = 0.22;

    private static final double FLASH_SECONDS = 0.5;

    /** How deep to search below a point for the surface. */
    private static final int SURFACE_DEPTH = 2;

    /**
     * Fixed forces for events that carry no force of their own.
     */
    private static final double BEAM_FORCE = 0.5;

    private static final double BOOM_FORCE = 0.45;

    private static final double CRATER_RING = 4.5;

    /**
     * Start times of -10 mean nothing is left running at start-up.
     */
    private static double shakeSize;
    private static double shakeStart = -10;
    private static double fovSize;
    private static double fovStart = -10;
    private static double flashStart = -10;
    private static double flashSize;

    /** Hit-stop seconds still available. */
    private static double stopBudget = 0.15;
    private static double stopAt = -10;

    /** Bodies announced as landing, held until they reach the ground. */
    private static final List<Landing> LANDINGS = new ArrayList<>();

    /**
     * @param told where the server said it landed, used if the body goes away
     */
    private record Landing(Corpse body, Vec3 told, double force, double since) {
    }

    private HeroImpact() {
    }

    /**
     * Needs both a level and a player; the stop path is used, and no debris ring is passed.
     */
    static void impact(Vec3 at, double force) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        feel(mc.player, at, force, true);
        ground(mc.level, at, force, 0);
    }

    /**
     * A body landing. If the body is known, the impact waits until it is
     * actually near the ground; otherwise it plays at once where told.
     */
    static void bodyLands(int id, Vec3 told, double force) {
        Minecraft mc = Minecraft.getInstance();
        Corpse body = BodyStream.bodyOf(id);
        // With the body unknown or no level, the impact plays at once at the told point.
        if (body == null || mc.level == null) {
            impact(told, force);
            return;
        }
        // Polls right away, so a body already on the ground plays in the same call.
        LANDINGS.add(new Landing(body, told, force, RenderState.now()));
        landings(mc.level);
    }

    /** Plays the impacts of waiting bodies that have reached the ground or are gone. */
    static void landings(ClientLevel level) {
        double now = RenderState.now();
        Iterator<Landing> it = LANDINGS.iterator();
        // Iterator.remove lets entries leave the list during the loop without a concurrent
        // modification error.
        while (it.hasNext()) {
            Landing l = it.next();
            // A body that went away plays at the server's told point.
            if (l.body.invalid) {
                it.remove();
                impact(l.told, l.force);
                continue;
            }
            // The lowest point of the body, not its centre.
            Vec3 at = lowest(l.body);
            Vec3 surface = HeroFx.surfaceUnder(level, at, SURFACE_DEPTH);
            // The height above the surface, or MAX_VALUE when none is found within SURFACE_DEPTH,
            // is weighed against the wait time by ringDue.
            if (HeroMath.ringDue(
                    surface == null ? Double.MAX_VALUE : at.y - surface.y, now - l.since)) {
                it.remove();
                impact(at, l.force);
            }
        }
    }

    /**
     * Uses the main body's x and z, with y the lowest of the main body and every enabled ragdoll
     * part.
     */
    private static Vec3 lowest(Corpse body) {
        Vector3d middle = body.mainBody().pos;
        double y = middle.y;
        for (RigidBody b : body.ragdoll.bodies) if (!b.disabled) y = Math.min(y, b.pos.y);
        return new Vec3(middle.x, y, middle.z);
    }

    private static void feel(LocalPlayer me, Vec3 at, double force, boolean stops) {
        double distance = me.getEyePosition().distanceTo(at);
        // Nearness scales the hit-stop by force and distance from the eye.
        double near = HeroMath.nearness(force, distance);
        double now = RenderState.now();

        // Only callers passing true spend hit-stop budget here.
        if (stops) stop(HeroMath.stopSeconds(force) * near, now);

        // A new shake or kick only replaces a weaker one still running.
        double shake = HeroMath.shakeDegrees(force, distance);
        // Example: a 2-degree shake begun 0.225 s ago has 1 left, so a new 1.5 replaces it and a
        // 0.8 is dropped.
        if (shake > shakeLeft(now)) {
            shakeSize = shake;
            shakeStart = now;
        }
        double kick = HeroMath.fovKick(force, near);
        if (kick > fovLeft(now)) {
            fovSize = kick;
            fovStart = now;
        }
    }

    private static void stop(double seconds, double now) {
        // Refill the budget for the time since the last stop.
        stopBudget = HeroMath.stopBudget(stopBudget, now - stopAt);
        stopAt = now;
        // Example: budget 0.1 and a 0.15 request gives 0.1.
        double spent = Math.min(seconds, stopBudget);
        if (HitFeel.hold(spent)) stopBudget -= spent;
    }

    /**
     * Shockwave, dust and debris on the surface under an impact.
     *
     * @param ring passed on to the debris burst
     */
    private static void ground(ClientLevel level, Vec3 at, double force, double ring) {
        Vec3 surface = HeroFx.surfaceUnder(level, at, SURFACE_DEPTH);
        // No surface within SURFACE_DEPTH means no ground effects at all.
        if (surface == null) return;
        ShockwaveFx.addFlat(surface.add(0, 0.15, 0), new Vec3(0, 1, 0), HeroMath.ringReach(force));
        HeroFx.dust(level, surface, HeroMath.dustGrains(force), HeroMath.ringReach(force),
                0.3 + 0.7 * force);
        HeroDebris.burst(level, surface, force, ring);
    }

    /** A hero ramming something; the hero's own client gets a hit-stop and slows down. */
    static void ram(Vec3 at, double force, int heroId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // The hero's own ram skips the budgeted stop; it holds at least 0.08 s outside the budget
        // and slows the flight.
        boolean own = mc.player.getId() == heroId;
        feel(mc.player, at, force, !own);
        if (own) {
            HitFeel.holdFor(Math.max(0.08, HeroMath.stopSeconds(force)));
            HeroFlight.bumped();
        }
        ground(mc.level, at, force, 0);
    }

    static void wallFelt(Vec3 at, double force) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) feel(me, at, force, true);
    }

    static void slamFelt(Vec3 at, double force) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) feel(me, at, force, false);
    }

    /**
     * The ground effects of a slam, weaker than a full impact.
     *
     * @param radius the shockwave radius, or no shockwave if not positive
     */
    static void slamGround(ClientLevel level, Vec3 at, double force, double radius) {
        // Searching from 0.2 higher still finds a surface when the point sits right on it.
        Vec3 surface = HeroFx.surfaceUnder(level, at.add(0, 0.2, 0), SURFACE_DEPTH);
        if (surface == null) return;
        if (radius > 0) {
            ShockwaveFx.addFlat(surface.add(0, 0.15, 0), new Vec3(0, 1, 0), radius);
        }
        // Dust uses 70% force and a radius of 1.5 plus 3 per unit of force.
        HeroFx.dust(level, surface, HeroMath.dustGrains(force * 0.7), 1.5 + 3 * force,
                0.25 + 0.5 * force);
        HeroDebris.burst(level, surface, force * 0.7, 0);
    }

    static void boom(Vec3 at) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) feel(me, at, BOOM_FORCE, false);
    }

    static void beamStarts(Vec3 at) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) feel(me, at, BEAM_FORCE, false);
    }

    /** A full-force impact plus a flash and field of view kick, strongest for the hero. */
    static void surge(Vec3 at, int heroId) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) return;
        impact(at, 1.0);

        double now = RenderState.now();
        // The share depends on whether this viewer is the hero and on distance.
        double share = HeroMath.flashShare(me.getId() == heroId, me.getEyePosition().distanceTo(at));

        // Unlike feel, a surge overwrites the kick and flash whatever is still running.
        fovSize = 0.3 * share;
        fovStart = now;

        flashSize = share;
        flashStart = now;
    }

    /** A comet strike: hit-stop that empties the stop budget, a crater ring, and a flash. */
    static void comet(Vec3 at, double force, int heroId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        double distance = mc.player.getEyePosition().distanceTo(at);
        feel(mc.player, at, force, false);
        double now = RenderState.now();
        // This hold ignores the budget; then the budget is emptied and stopAt set, so later stops
        // must wait for a refill.
        HitFeel.holdFor(HeroMath.stopSeconds(force) * HeroMath.nearness(force, distance));
        stopBudget = 0;
        stopAt = now;
        ground(mc.level, at, force, 4.5 * force);

        double share = HeroMath.flashShare(mc.player.getId() == heroId, distance);
        // The kick keeps the larger of what remains and the new size.
        fovSize = Math.max(fovLeft(now), 0.26 * share);
        fovStart = now;
        if (0.8 * share > flashLeft(now)) {
            flashSize = 0.8 * share;
            flashStart = now;
        }
    }

    private static double shakeLeft(double now) {
        // Shake fades linearly over 0.45 s; example: halfway through, half the size is left.
        return shakeSize * Math.max(0, 1 - (now - shakeStart) / 0.45);
    }

    private static double fovLeft(double now) {
        return fovSize * Math.max(0, 1 - (now - fovStart) / FOV_SECONDS);
    }

    private static double flashLeft(double now) {
        // Example: halfway through, t is 0.5 and a quarter of the size is left.
        double t = (now - flashStart) / FLASH_SECONDS;
        if (t < 0 || t >= 1) return 0;
        // Ease out rather than cut off.
        return flashSize * (1 - t) * (1 - t);
    }

    /** The current flash strength; zero with reduced motion. */
    static double flash() {
        return VisceralConfig.CLIENT.reducedMotion.get() ? 0 : flashLeft(RenderState.now());
    }

    /** Adds the impact shake to the camera angles. */
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        double t = RenderState.now() - shakeStart;
        // Comfort.distortion scales the shake; a size of zero or less, or an expired shake, leaves
        // the camera alone.
        double size = shakeSize * Comfort.distortion();
        if (size <= 0 || t >= 0.45) return;
        event.setYaw(event.getYaw() + (float) (size * HeroMath.shake(t, 0)));
        event.setPitch(event.getPitch() + (float) (size * HeroMath.shake(t, 1)));
        // Roll gets 60% of the shake size.
        event.setRoll(event.getRoll() + (float) (size * 0.6 * HeroMath.shake(t, 2)));
    }

    /** The surge narrowing and the impact kick, applied together; 1 with reduced motion. */
    static float fovFactor() {
        if (VisceralConfig.CLIENT.reducedMotion.get()) return 1;
        double squeeze = SURGE_SQUEEZE * HeroSurgeFx.narrowing();
        // Example: full narrowing with a 0.1 kick gives 0.78 times 1.1, about 0.858.
        return (float) ((1 - squeeze) * (1 + fovLeft(RenderState.now())));
    }

    /**
     * Returns every value, including the hit-stop budget, to its start-up state and drops waiting
     * landings.
     */
    static void clear() {
        LANDINGS.clear();
        shakeSize = 0;
        shakeStart = -10;
        fovSize = 0;
        fovStart = -10;
        flashStart = -10;
        flashSize = 0;
        stopBudget = 0.15;
        stopAt = -10;
    }
}
