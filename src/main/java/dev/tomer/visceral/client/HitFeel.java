/*
 * Turns the local player's hits, deaths, breaks and deflections into two client-side effects: a
 * short camera shake added to the view angles, and a hold that pins one struck entity's rendered
 * position and eases physics back in afterwards. All state is static and shared. The on* entry
 * points decide whether a hit belongs to the local player, then feed feel and kick, which set the
 * hold deadline and the kick angles. beginFrame must run each frame before physicsScale and
 * onRenderLiving, because it computes frameDt and the holding flag they read, and it releases the
 * pinned entity once the hold ends.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.platform.client.event.RenderLivingEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Briefly kicks the camera when the local player's hit connects, and
 * holds the struck entity in place for a moment on heavy hits.
 */
public final class HitFeel {

    private HitFeel() {
    }

    /**
     * Hits below this damage give no camera kick unless they are heavy.
     */
    static final float KICK_DAMAGE = 4.0F;
    /**
     * at or above this, a hit holds the frame
     */
    static final float HEAVY_DAMAGE = 12.0F;
    /**
     * how long a camera kick takes to fade
     */
    static final double KICK_SECONDS = 0.15;
    /**
     * how far back a break looks for its impact
     */
    private static final double BREAK_WINDOW = 0.3;
    /**
     * heavy hits closer together than this count as one blow
     */
    private static final double SAME_BLOW = 0.25;
    /**
     * base hold for a heavy hit
     */
    static final double STOP_SECONDS = 0.06;
    /**
     * base hold for an extra or fatal hit
     */
    static final double BIG_STOP_SECONDS = 0.09;
    /**
     * Upper cap on any hold from stopSeconds, however high the strength setting is.
     */
    static final double MAX_STOP_SECONDS = 0.18;

    /**
     * The -10 starting values put every deadline and start time far in the past. Until a real hit
     * arrives, no hold or kick is active, and the first heavy hit is never merged into an earlier
     * blow.
     */
    private static double holdUntil = -10.0;
    private static boolean holding;
    private static double frameNow = -10.0;
    private static double frameDt;
    private static double lastHeavy = -10.0;
    /**
     * Held weakly so a removed entity is not kept alive by the hold; frozenAt is captured on its
     * first render during the hold.
     */
    private static WeakReference<Entity> struck = new WeakReference<>(null);
    @Nullable
    private static Vec3 frozenAt;

    private static float kickYaw;
    private static float kickPitch;
    private static float kickRoll;
    /**
     * size of the shake currently on screen
     */
    private static float kickSize;
    private static double kickStart = -10.0;

    /**
     * A clean break, or damage of 19.2 or more, uses the larger base. For example, damage 12 that
     * is not clean at strength 0.6 gives 0.06 * 0.6 = 0.036 seconds; strength 3 with a big base
     * gives 0.27, which is capped to 0.18, and tiny results are raised to 0.02.
     */
    static double stopSeconds(float damage, boolean clean, double strength) {
        if (strength <= 0.0) return 0.0;
        double base = clean || damage >= 19.2F
                ? BIG_STOP_SECONDS : STOP_SECONDS;
        return Math.max(0.02, Math.min(MAX_STOP_SECONDS, base * strength));
    }

    /**
     * Gives 0 while the hold lasts, then ramps linearly to 1 over one frame. For example, now =
     * until + dt/2 gives 0.5. A near-zero dt skips the division and returns 1 at once.
     */
    static double holdScale(double now, double dt, double until) {
        if (now <= until) return 0.0;
        if (dt <= 1e-9) return 1.0;
        return Math.max(0.0, Math.min(1.0, (now - until) / dt));
    }

    /**
     * Damage 10 at strength 1 gives min(2.2, 0.9 + 0.8) = 1.7 degrees; the 2.2 cap is reached at
     * damage 16.25.
     */
    static float recoilDegrees(double damage, double strength) {
        if (strength <= 0.0) return 0.0F;
        return (float) (Math.min(2.2, 0.9 + Math.max(0.0, damage) * 0.08) * strength);
    }

    /**
     * shake size for a hit, in degrees: light hits that aren't heavy give none
     */
    static float kickDegrees(float damage, boolean heavy, double strength) {
        if (strength <= 0.0 || (!heavy && damage < KICK_DAMAGE)) return 0.0F;
        // Damage 10, heavy, strength 1 gives min(3, 0.8 + 1.2) + 0.6 = 2.6 degrees. The 3-degree
        // part caps near damage 18.3, so heavy kicks top out at 3.6 before strength.
        float deg = Math.min(3.0F, 0.8F + Math.max(0.0F, damage) * 0.12F)
                + (heavy ? 0.6F : 0.0F);
        return (float) (deg * strength);
    }

    /**
     * Quadratic fade: t = 0 gives 1, t = 0.075 gives 0.25, and negative t or t of 0.15 or more
     * gives 0.
     */
    static double kickFade(double t) {
        if (t < 0.0 || t >= KICK_SECONDS) return 0.0;
        double x = 1.0 - t / KICK_SECONDS;
        return x * x;
    }

    /**
     * Can these configured reactions run?
     */
    static boolean enabled() {
        return VisceralConfig.CLIENT.hitFeelStrength.get() > 0.0;
    }

    static void onHit(LivingEntity target, HitInfo hit, boolean ourProjectile) {
        Safe.run("hit feel", () -> {
            // Push hits never produce hit feel.
            if (!enabled() || hit.kind() == HitKind.PUSH) return;
            if (!ours(target, hit, ourProjectile)) return;
            // A heavy cut that is not a bruise counts as heavy whatever its damage.
            boolean bigSwing = hit.cut() != null && hit.cut().heavy()
                    && hit.cut().kind() != BladeCut.Kind.BRUISE;
            feel(target, hit.direction(), hit.damage(),
                    hit.damage() >= HEAVY_DAMAGE || bigSwing, false);
        });
    }

    static void onDeath(LivingEntity entity) {
        Safe.run("hit feel", () -> {
            if (!enabled()) return;
            // Uses the newest impact on this entity from the last second; with none, or one not
            // the player's, the death passes silently.
            ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), RenderState.now(), 1.0);
            if (impact == null || !ours(entity, impact.hit(), impact.local())) return;
            feel(entity, impact.hit().direction(), impact.hit().damage(), true, true);
        });
    }

    static void onBreak(LivingEntity entity) {
        Safe.run("hit feel", () -> {
            double now = RenderState.now();
            ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), now, BREAK_WINDOW);
            if (impact == null) return;
            // KillMoment is told about a fatal break before the enabled check, so it still runs
            // when hit feel is turned off.
            if (!entity.isAlive()) KillMoment.onBreak(impact.hit(), impact.local(), now);
            if (!enabled() || !ours(entity, impact.hit(), impact.local())) return;
            // Breaks are always heavy and clean, so stopSeconds uses the larger base.
            feel(entity, impact.hit().direction(), impact.hit().damage(), true, true);
        });
    }

    /**
     * Was this hit ours to feel?
     */
    private static boolean ours(LivingEntity target, HitInfo hit, boolean ourProjectile) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        // A hit on the player, or from the player's projectile, always counts. A cut is matched by
        // its attacker id. Otherwise a non-projectile hit counts only if its ray started within
        // 0.6 of the player's eyes.
        if (target == player || ourProjectile) return true;
        if (hit.cut() != null) return hit.cut().attacker() == player.getId();
        return hit.kind() != HitKind.PROJECTILE && hit.rayOrigin() != null
                && hit.rayOrigin().distanceTo(player.getEyePosition()) < 0.6;
    }

    /**
     * Kicks the camera back against a deflected blow.
     */
    static void onDeflect(Vec3 direction, double damage) {
        Safe.run("hit feel", () -> {
            if (!enabled()) return;
            // The recoil pushes the view opposite to the blow's direction.
            kick(direction.scale(-1.0), recoilDegrees(damage, VisceralConfig.CLIENT.hitFeelStrength.get()),
                    RenderState.now());
        });
    }

    private static void feel(LivingEntity target, Vec3 direction, float damage,
                            boolean heavy, boolean clean) {
        double strength = VisceralConfig.CLIENT.hitFeelStrength.get();
        double now = RenderState.now();
        if (heavy) {
            double seconds = stopSeconds(damage, clean, strength);
            // A heavy hit more than SAME_BLOW after the last one starts a new hold on a new
            // target. A closer one only extends the hold, measured from the first blow. For
            // example, a hit at 1.0 with 0.06 holds until 1.06; a second hit at 1.1 with 0.09
            // moves this to 1.09 and keeps the first target.
            if (now - lastHeavy > SAME_BLOW) {
                lastHeavy = now;
                holdUntil = now + seconds;
                struck = new WeakReference<>(target);
                // Cleared so onRenderLiving captures the new target's position on its next render.
                frozenAt = null;
            } else {
                holdUntil = Math.max(holdUntil, lastHeavy + seconds);
            }
        }
        kick(direction, kickDegrees(damage, heavy, strength), now);
    }

    private static void kick(Vec3 direction, float deg, double now) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Rejects zero strength, a missing player, and directions that are NaN, infinite or nearly
        // zero, which normalize cannot handle.
        if (deg <= 0.0F || player == null || !Double.isFinite(direction.x + direction.y + direction.z)
                || direction.lengthSqr() < 1.0e-6) {
            return;
        }
        // a weaker kick never cuts off a stronger one still on screen
        if (deg < kickSize * kickFade(now - kickStart)) return;
        // Projects the blow onto the view's right and forward axes using the current yaw. The
        // sideways part drives yaw and roll; forward and vertical parts drive pitch.
        Vec3 d = direction.normalize();
        float yaw = player.getViewYRot(1.0F) * Mth.DEG_TO_RAD;
        double side = d.x * -Mth.cos(yaw) + d.z * -Mth.sin(yaw);
        double ahead = d.x * -Mth.sin(yaw) + d.z * Mth.cos(yaw);
        kickYaw = (float) (side * deg);
        kickPitch = (float) ((ahead * 0.5 - d.y) * deg);
        kickRoll = (float) (side * deg * 0.6);
        kickSize = deg;
        kickStart = now;
    }

    /**
     * Starts a hold only if no heavy hit began within SAME_BLOW, so it never stretches a blow
     * already being felt; the caller learns from the result whether it took effect.
     */
    static boolean hold(double seconds) {
        double now = RenderState.now();
        if (enabled() && seconds > 0.0 && now - lastHeavy > SAME_BLOW) {
            holdFor(seconds);
            return true;
        }
        return false;
    }

    /**
     * Sets lastHeavy so a feel arriving within SAME_BLOW extends this hold instead of restarting
     * it. No struck entity is set here, so only physics scaling and holdingNow see this hold.
     */
    static void holdFor(double seconds) {
        if (enabled()) {
            double now = RenderState.now();
            lastHeavy = now;
            holdUntil = Math.max(holdUntil, now + seconds);
        }
    }

    static void punch(Vec3 way, double degrees) {
        // The requested degrees are scaled by the strength setting before the stronger-kick check
        // in kick.
        if (enabled()) kick(way, (float) (degrees * VisceralConfig.CLIENT.hitFeelStrength.get()), RenderState.now());
    }

    static boolean holdingNow() {
        return RenderState.now() < holdUntil;
    }

    static void beginFrame() {
        double now = RenderState.now();
        // The first frame gets dt 0 because frameNow starts negative; long gaps are clamped to 0.1
        // so a stall doesn't make the hold ramp jump.
        frameDt = frameNow < 0.0 ? 0.0 : Math.min(0.1, now - frameNow);
        frameNow = now;
        // Sampled once per frame so every entity rendered in this frame agrees on whether the hold
        // is on.
        holding = now < holdUntil;
        if (!holding && (frozenAt != null || struck.get() != null)) {
            frozenAt = null;
            struck = new WeakReference<>(null);
        }
    }

    static double physicsScale() {
        return holdScale(frameNow, frameDt, holdUntil);
    }

    /**
     * Adds the fading shake, scaled by the comfort tilt, to the camera angles.
     */
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Comfort.tilt scales the fading shake; a zero tilt or a finished fade leaves the angles
        // untouched.
        double f = kickFade(RenderState.now() - kickStart) * Comfort.tilt();
        if (f <= 0.0) return;
        event.setYaw(event.getYaw() + (float) (kickYaw * f));
        event.setPitch(event.getPitch() + (float) (kickPitch * f));
        event.setRoll(event.getRoll() + (float) (kickRoll * f));
    }

    static void onRenderLiving(RenderLivingEvent.Pre event) {
        Entity target = struck.get();
        if (!holding || target == null || event.getEntity() != target) return;
        Vec3 now = target.getPosition(event.getPartialTick());
        // The first render during a hold only records the position, so there is no offset on that
        // frame.
        if (frozenAt == null) {
            frozenAt = now;
            return;
        }
        // Shifts the pose by frozen minus current position, so the entity draws where it was when
        // the hold began while it keeps moving underneath.
        event.getPoseStack().translate(frozenAt.x - now.x, frozenAt.y - now.y, frozenAt.z - now.z);
    }

    /**
     * The kick angles are left as they are; kickStart's sentinel makes kickFade return 0, so they
     * no longer apply.
     */
    static void clear() {
        holdUntil = -10.0;
        holding = false;
        lastHeavy = -10.0;
        struck = new WeakReference<>(null);
        frozenAt = null;
        kickStart = -10.0;
        kickSize = 0.0F;
    }
}
