/*
 * Drives a client-side hold on a living mob, from picking the target through per-frame pulling to
 * handing it to the server. tryStart or startNear picks a mob, by crosshair or by giantPick's cone
 * search, and start seeds the shared static state. update then runs each frame: it moves a
 * spring-eased hand point, turns the pull between that hand and the grip into strain, and sends
 * tug packets. Once strain or a lift-off is enough, ask sends a take-down or throw request and the
 * hold waits for onReply or for a corpse to appear. end, pushed and the early exits in update all
 * clear the same static fields, so only one hold exists at a time.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.BiteAim;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.GrabStrength;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.net.GrabMobPacket;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.size.BodySize;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Your own hand on a live mob. The mob is held at a distance in front of the eye and pulled toward
 * the hand; strain builds with the pull, and once it peaks (or the mob is lifted off its feet) the
 * server is asked to take the mob down. A throw asks the server to fling it.
 */
final class LivingGrab {
    static final double LEASH = 4.5;
    /** Seconds to wait for the server's reply to an ask before letting go. */
    private static final double WAIT = 1;
    /**
     * Least gap in seconds between hand-position packets, so tugs go out at most about twenty
     * times a second.
     */
    private static final double TUG_EVERY = 0.05;
    /** The mob being held, or null. */
    @Nullable private static LivingEntity target;
    /** Grip point in {@code target}'s frame. */
    private static final Vector3d offset = new Vector3d();
    /** Last pull vector, re-applied to the pose while waiting on the server. */
    private static final Vector3d lastPull = new Vector3d();
    /** Eye-to-hand distance. */
    private static double distance;
    /** Distance to ease the hand back out to after a near grab, or -1. */
    private static double backTo = -1, ratio, lastTug, lastTime;
    /** Last hand spot and its smoothed velocity. */
    private static final Vector3d lastHand = new Vector3d(), handVel = new Vector3d();
    /** When we asked the server to push it down; negative while we are still holding on. */
    private static double askedAt = -1;
    /** Set once the mob has been thrown. */
    private static boolean thrown;
    /** The key this hold lives by; releasing it lets go. */
    private static KeyMapping heldKey;
    /** Accumulated strain; at 1 the server is asked to take the mob down. */
    private static double strain;
    /**
     * Hand reach from CorpseDrag.handReach, taken at start; it scales the hold distance, the
     * ease-back and the leash.
     */
    private static double reach = 1;
    /**
     * Throw velocity stored by toss after ask has capped it, used by thrownBody once the downed
     * body shows up; end clears it.
     */
    @Nullable private static Vector3d threw;
    /** The eased hand point and its spring velocity. */
    private static final Vector3d softHand = new Vector3d(), softVel = new Vector3d();
    /** When the current hold started. */
    private static double heldAt;

    /**
     * Static-only holder; all hold state lives in the static fields.
     */
    private LivingGrab() {}

    /** You are holding a live mob right now. */
    static boolean active() {
        // Every other accessor gates on this same null check, so stale key, grip or offset values
        // are never exposed after a let go.
        return target != null;
    }

    /** When the ease back may start, or -1. */
    private static double backAfter = -1;

    /** Body scale from which {@link #giantPick} aims. */
    static final double GIANT_AIM_SCALE = 1.5;

    /** Holds off the ease back for a moment while a near grab is in progress. */
    static void stayHere() {
        // Does nothing unless an ease-back is pending; each call pushes the start 1.5 seconds past
        // now, so repeated calls keep the hand near.
        if (target != null && backTo >= 0) backAfter = RenderState.now() + 1.5;
    }

    /** The distance this hold settles at. */
    static double holdsAt() {
        // While an ease-back is pending this reports its goal rather than the current, shorter
        // distance.
        return backTo >= 0 ? backTo : distance;
    }

    /**
     * Hero-serum players are handed to HeroReach instead. Otherwise every guard must pass: no hold
     * of any kind already running, an empty main hand, the config switch on, the server running
     * the mod, the key or sneaking used, and a live mob that is not downed, not a corpse, not a
     * boss, not just thrown and not blacklisted. Returns true only when start has run.
     */
    static boolean tryStart(boolean byKey) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && HeroSerum.active(mc.player)) return HeroReach.take(mc.player, BodyKeys.grab());
        // The giant cone search only runs when the crosshair is not already on an entity.
        var aimed = mc.hitResult instanceof EntityHitResult h ? h
                : mc.player == null ? null : giantPick(mc.player);
        if (mc.player == null || target != null || CorpseDrag.isHolding() || ForeignGrab.active()
                || !CorpseDrag.canHold(mc.player)
                || CorpseDrag.waitingForUseUp() || !(byKey || mc.player.isShiftKeyDown())
                || !mc.player.getMainHandItem().isEmpty()
                || !VisceralConfig.CLIENT.corpseDragging.get() || !ClientNet.serverHasMod()
                || !(aimed != null && aimed.getEntity() instanceof LivingEntity mob)
                || !mob.isAlive()
                || Knockdowns.isDowned(mob) || RagdollManager.get().corpseOf(mob) != null
                || mob.getType().is(Tags.EntityTypes.BOSSES) || CorpseDrag.justThrown(mob.getId())
                || MobBlacklist.listed(mob))
            return false;
        start(mc.player, mob, aimed.getLocation(), BodyKeys.grab());
        return true;
    }

    /** Aim cone half-angle in degrees for a giant of the given scale, capped at 20. */
    static double giantCone(double scale) {
        // Worked values: scale 1.5 gives 4.5 + 4.95 = 9.45 degrees; scale 5 gives 21, capped to
        // 20. The cap is reached near scale 4.7.
        return Math.min(20, 4.5 + 3.3 * scale);
    }

    /**
     * For players at 1.5x scale and up: the living entity whose box lies closest to the look ray,
     * inside the aim cone and reach, with no block between the eye and the aimed point. Null below
     * 1.5x or when nothing qualifies.
     */
    @Nullable
    static EntityHitResult giantPick(LocalPlayer player) {
        double s = BodySize.scale(player);
        // Same threshold as GIANT_AIM_SCALE.
        if (s < 1.5) return null;
        double reach = Reach.entity(player);
        var eye = player.getEyePosition();
        var a = player.getViewVector(1);
        var o = new Vector3d(eye.x, eye.y, eye.z);
        var dir = new Vector3d(a.x, a.y, a.z);
        double best = Math.toRadians(giantCone(s));
        EntityHitResult out = null;
        // The search box spans eye to eye plus look times reach, inflated by 0.4 times reach plus
        // one, so mobs beside the ray are still considered. Spectators, armor stands and the
        // player are left out.
        for (var e : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, eye.add(a.scale(reach))).inflate(reach * 0.4 + 1),
                x -> x != player && x.isAlive() && !x.isSpectator()
                        && !(x instanceof ArmorStand))) {
            var b = e.getBoundingBox();
            var c = b.getCenter();
            var near = BiteAim.nearRay(new Vector3d(c.x, c.y, c.z),
                    new Vector3d(b.getXsize() / 2, b.getYsize() / 2, b.getZsize() / 2),
                    new Quaterniond(), o, dir, reach);
            // near[2..4] are added to the box centre to get the aimed point on or near the box.
            Vec3 at = new Vec3(c.x + near[2], c.y + near[3], c.z + near[4]);
            // The code uses near[1] as distance off the ray and near[0] as distance along it, so
            // atan2 gives the angular miss. A non-positive near[1] means a hit along the ray and
            // counts as zero, and the 1e-6 floor keeps the division finite.
            double off = near[1] <= 0 ? 0 : Math.atan2(near[1], Math.max(1e-6, near[0]));
            // best starts at the cone half-angle and shrinks with each accepted mob, so the result
            // is the one closest in angle, not in distance. Points behind the eye or past reach
            // are dropped.
            if (off > best || at.distanceTo(eye) > reach || near[0] <= 0) continue;
            // Any block collider between the eye and the aimed point rejects the mob.
            if (player.level().clip(new ClipContext(eye, at,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;
            best = off;
            out = new EntityHitResult(e, at);
        }
        return out;
    }

    /** Starts holding {@code mob} at the world point {@code at}, bound to {@code key}. */
    static void start(LocalPlayer player, LivingEntity mob, Vec3 at, KeyMapping key) {
        Vec3 eye = player.getEyePosition();
        Vec3 drawn = mob.getPosition(RenderState.partialTick);
        target = mob;
        heldKey = key;
        // The grip is stored in the mob's body frame using the drawn yaw, so it turns with the
        // body as the mob rotates.
        double[] local = GrabStrength.toMobFrame(at.x - drawn.x, at.y - drawn.y, at.z - drawn.z, drawnYaw(mob));
        offset.set(local[0], local[1], local[2]);
        lastPull.zero();
        reach = CorpseDrag.handReach();
        // GrabMath turns the raw eye-to-grip distance into the distance the hand is held at.
        distance = GrabMath.holdDistance(eye.distanceTo(at), reach);
        backTo = -1;
        backAfter = -1;
        // The hand ratio compares the mob's weight with the player; it feeds strain, follow
        // factor, spring speed and throw speed.
        ratio = MobGrabs.handRatio(MobGrabs.weight(mob), player);
        double now = RenderState.now();
        lastTug = now;
        lastTime = now;
        Vec3 look = player.getViewVector(1);
        // lastHand is seeded at the hold point so the first velocity sample in update does not see
        // a jump from a stale spot.
        lastHand.set(eye.x + look.x * distance, eye.y + look.y * distance, eye.z + look.z * distance);
        handVel.zero();
        askedAt = -1;
        thrown = false;
        strain = 0;
        heldAt = now;
        // The soft hand starts on the grip itself and springs out toward the hand point from
        // there.
        softHand.set(at.x, at.y, at.z);
        softVel.zero();
        lastGrip.set(at.x, at.y, at.z);
        // Powered players grab silently. Pitch is randomised between 0.9 and 1.1.
        if (!HeroSerum.powered(player)) Sounds.play(new Vector3d(at.x, at.y, at.z), "grab.grab", 0.5f, 0.9f + (float) Math.random() * 0.2f);
    }

    /** Like {@link #start}, but held closer first and then eased back out to a distance based on {@code before}. */
    static void startNear(LocalPlayer player, LivingEntity mob, Vec3 at, double before, KeyMapping key) {
        start(player, mob, at, key);
        // This overrides the distance start just set. backTo records where update should ease out
        // to.
        distance = GrabMath.nearHold(player.getEyePosition().distanceTo(at), reach);
        backTo = GrabMath.backOut(distance, before, reach);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        // Re-seeded after the distance change, else the first frame would read the jump as hand
        // velocity.
        lastHand.set(eye.x + look.x * distance, eye.y + look.y * distance, eye.z + look.z * distance);
    }

    /** Each client frame: walk the leash, sync GrabPose, judge the strain, tug the server. */
    static void update() {
        // Runs every frame, before the null check, whether or not anything is held.
        HeldMobSmooth.frame(RenderState.partialTick, RenderState.now());
        LivingEntity mob = target;
        if (mob == null) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        double now = RenderState.now();
        boolean fist = player != null && HeroSerum.powered(player);
        // Let go when the player or mob is gone, or the hand can no longer hold.
        if (player == null || mob.isRemoved() || !mob.isAlive()
                || !fist && !player.getMainHandItem().isEmpty() || !CorpseDrag.canHold(player)) {
            end();
            return;
        }
        // The mob went down without an ask from us. Marking askedAt makes the next frames wait in
        // the ask branch for the corpse instead of pulling.
        if (askedAt < 0 && (Knockdowns.isDowned(mob) || RagdollManager.get().corpseOf(mob) != null)) {
            // Already down: wait for the body while others pull or the key is still held, else let go.
            if (CoGrips.othersPulling(mob.getId()) > 0 && !thrown) {
                askedAt = now;
                return;
            }
            // A thrown hold or a released key lets go now; otherwise we keep waiting so the body
            // can be dragged.
            if (thrown || heldKey == null || !heldKey.isDown()) {
                end();
            } else askedAt = now;
            return;
        }
        Vec3 eye = player.getEyePosition(RenderState.partialTick).add(0, JawSolids.eased(player, RenderState.partialTick), 0);
        Vec3 look = player.getViewVector(RenderState.partialTick);
        // The frame gap is clamped to between 0.001 and 0.1 seconds. A 0.5 s hitch counts as 0.1,
        // so the spring and strain do not leap, and a zero gap cannot divide the velocity by zero.
        double dt = Math.max(0.001, Math.min(0.1, now - lastTime));
        // Ease the hand back out toward backTo, then stop.
        if (backTo >= 0 && now >= backAfter) {
            distance = GrabMath.easeBack(distance, backTo, reach, dt);
            // The exact comparison relies on easeBack returning backTo itself when it arrives;
            // that ends the ease-back.
            if (distance == backTo) backTo = -1;
        }
        Vector3d hand = new Vector3d(eye.x + look.x * distance, eye.y + look.y * distance, eye.z + look.z * distance);
        lastTime = now;
        // Velocity is half the new sample and half the old, e.g. old 0 and sample 4 give 2, which
        // damps frame jitter.
        handVel.lerp(new Vector3d(hand).sub(lastHand).div(dt), 0.5);
        lastHand.set(hand);
        // Drawn pose plus offset gives the grip point on the mob.
        Vec3 drawn = HeldMobSmooth.drawnAt(mob, RenderState.partialTick);
        // The stored offset goes back to world space with this frame's yaw, so the grip follows
        // the drawn body.
        double[] g = GrabStrength.toWorldFrame(offset.x, offset.y, offset.z, drawnYaw(mob));
        Vector3d grip = new Vector3d(drawn.x + g[0], drawn.y + g[1], drawn.z + g[2]);
        lastGrip.set(grip);
        // Spring the soft hand toward the hand, ramping in after the grab.
        GrabMath.smoothDamp(softHand, softVel, hand,
                GrabMath.lagOmega(GrabMath.livingFelt(ratio)) * GrabMath.holdRamp(now - heldAt), dt);
        if (askedAt >= 0) {
            Corpse body = RagdollManager.get().corpseOf(mob);
            // Down for real: finish a throw, or carry on as a corpse drag while the key is held.
            if (body != null && body.knockdown) {
                GrabPose.remove(mob);
                // The throw vector is read before end, because end clears it.
                Vector3d asked = threw;
                boolean wasThrown = thrown;
                end();
                if (thrownBody(body, asked)) return;
                // heldKey is still usable after end, which leaves it set. Players are only dragged
                // when BodyStream allows it.
                if (!wasThrown && heldKey.isDown() && (!(mob instanceof Player) || BodyStream.mayDragPlayers()))
                    CorpseDrag.holdBody(body, grip, distance, heldKey);
                return;
            }
            // No answer in time, or a player we may not drag: let go.
            if (now - askedAt > WAIT || mob instanceof Player && !BodyStream.mayDragPlayers()) {
                end();
                return;
            }
            // While waiting, the pose keeps the last pull so the mob does not snap back.
            if (!fist) GrabPose.set(mob, offset, lastPull, GrabStrength.followFactor(ratio), true);
            return;
        }
        // Powered hands get five extra reaches of leash.
        double leash = GrabMath.leash(reach) + (fist ? 5 * reach : 0);
        // Let go when the key is up or the grip is beyond the leash.
        boolean release = !heldKey.isDown()
               || eye.distanceTo(new Vec3(grip.x, grip.y, grip.z)) > leash;
        if (release) {
            end();
            return;
        }
        if (fist) {
            // Powered: no strain; ask right away if the mob can be ragdolled, otherwise let go.
            if (!GrabStrength.canRagdoll(ratio)) {
                CorpseDrag.latchUse();
                end();
            } else if (now - refusedAt > RETRY) {
                ask(mob, new Vector3d(0, 1, 0), now, (byte) 1);
            }
            return;
        }
        // Pull runs from the grip to the eased hand, not the raw hand, so fast flicks build strain
        // gradually.
        Vector3d pull = new Vector3d(softHand).sub(grip);
        lastPull.set(pull);
        GrabPose.set(mob, offset, pull, GrabStrength.followFactor(ratio), true);
        // Strain builds with the combined ratio of everyone pulling on this mob.
        double together = ratio + CoGrips.othersRatio(mob.getId());
        strain = GrabStrength.strain(strain, GrabStrength.strainRate(together, pull.y, pull.length()), dt);
        // Lifting off the feet needs a combined ratio of at least 2.5 and the pull and hand-speed
        // test.
        boolean offFeet = together >= 2.5 && GrabStrength.takesOffFeet(pull.y, pull.length(), handVel.length());
        if ((offFeet || strain >= 1) && now - refusedAt > RETRY) {
            // Ask the server to take it down, carrying the hand's velocity (or at least a small push along the pull).
            Vector3d v = new Vector3d(handVel);
            // A slow hand still sends a push: with hand speed 0.5 and pull (0,3,0) the velocity
            // becomes (0,2,0), which ask sends as 0.1 per tick.
            if (v.length() < 2 && pull.lengthSquared() > 1e-6) v.set(pull).normalize(2);
            ask(mob, v, now, (byte) 1);
            return;
        }
        // Tugs carry the eased hand spot and the mob-frame offset, throttled by TUG_EVERY.
        if (now - lastTug >= TUG_EVERY) {
            lastTug = now;
            // Send the eased hand spot and the grip offset.
            ClientNet.send(new GrabMobPacket(mob.getId(), (byte) 0,
                    (float) softHand.x, (float) softHand.y, (float) softHand.z,
                    (float) offset.x, (float) offset.y, (float) offset.z));
        }
    }

    /** Body yaw the mob is drawn with this frame. */
    private static float drawnYaw(LivingEntity mob) {
        // rotLerp interpolates between last and current body yaw by the partial tick, wrapping
        // across the ±180 seam.
        return Mth.rotLerp(RenderState.partialTick, mob.yBodyRotO, mob.yBodyRot);
    }

    /**
     * The server's answer about {@code entityId}. {@code letGo} ends the hold; a refusal while we
     * were asking resumes holding, or ends it in powered mode.
     */
    static void onReply(int entityId, boolean accepted, boolean letGo) {
        LivingEntity mob = target;
        // Replies about any other mob, or after the hold ended, are ignored.
        if (mob == null || mob.getId() != entityId) return;
        if (letGo) {
            // The refusal message is shown only when the held target is a player.
            if (Minecraft.getInstance().player != null && mob instanceof Player) {
                Minecraft.getInstance().player.displayClientMessage(
                        Component.translatable("visceral.grab.refused"), true);
            }
            CorpseDrag.latchUse();
            end();
            return;
        }
        // An accepted ask needs nothing here; update waits for the corpse. Replies with no ask
        // pending are ignored.
        if (askedAt < 0 || accepted) return;
        // Refused: keep holding with some strain kept, and wait before asking again.
        if (HeroSerum.powered(Minecraft.getInstance().player)) {
            CorpseDrag.latchUse();
            end();
            return;
        }
        askedAt = -1;
        thrown = false;
        threw = null;
        // Strain is cut to at most 0.8, e.g. 1.0 becomes 0.8, so it must build again before the
        // next ask, which RETRY also delays.
        strain = Math.min(strain, 0.8);
        lastTug = -1; // tug on the next frame
        refusedAt = RenderState.now();
    }

    /** After a refusal, wait {@link #RETRY} seconds before asking again. */
    private static double refusedAt = -10;
    /**
     * Seconds after a refusal before another ask may be sent.
     */
    private static final double RETRY = 0.5;

    /** The grip point on the held mob, or null. */
    @Nullable
    static Vector3d gripAt() {
        // Returns the live vector, which update overwrites every frame; callers that keep it
        // should copy it.
        return target == null ? null : lastGrip;
    }

    /**
     * Set by start and by every update frame, and left in place after end.
     */
    private static final Vector3d lastGrip = new Vector3d();

    /** The hand ratio while holding, or -1. */
    static double ratio() {
        return target == null ? -1 : ratio;
    }

    /**
     * The throw key was pressed while holding. Powered mode charges a throw instead. Otherwise, if
     * the mob can be ragdolled and we have not asked yet, the server is asked to fling it along the
     * look direction; else it is a plain let go.
     */
    static void toss() {
        LivingEntity mob = target;
        Minecraft mc = Minecraft.getInstance();
        // With no mob or player there is nothing to throw, but end still resets the state.
        if (mob == null || mc.player == null) {
            end();
            return;
        }
        if (HeroSerum.powered(mc.player)) {
            ThrowCharge.begin(RenderState.now());
            return;
        }
        // Swing, throw animation, use latch and the just-thrown note apply to every non-powered
        // throw, including a plain let go.
        mc.player.swing(InteractionHand.MAIN_HAND);
        FirstPersonGrab.thrown();
        CorpseDrag.latchUse();
        CorpseDrag.noteThrown(mob.getId());
        // If an ask is already pending, only the thrown flag is set: the waiting branch then skips
        // the corpse drag, and with no stored throw vector thrownBody declines. With no ask
        // pending and no ragdoll possible, it is a plain let go.
        if (askedAt >= 0 || !GrabStrength.canRagdoll(ratio)) {
            thrown = true;
            if (askedAt < 0) end();
            return;
        }
        Vec3 look = mc.player.getViewVector(1);
        // Look direction with a small lift, at the throw speed for this weight.
        Vector3d v = new Vector3d(look.x, look.y + 0.25, look.z)
                .normalize(MobGrabs.throwSpeed(ratio, mc.player));
        // Volume is 0.25 plus 0.05 per unit of speed, capped at 1 from speed 15. Pitch is 0.8 plus
        // 0.025 per unit, capped at 1.2 from speed 16.
        Sounds.play(new Vector3d(mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ()), "grab.throw",
                (float) Math.min(1, 0.25 + v.length() * 0.05), (float) (0.8 + Math.min(0.4, v.length() * 0.025)));
        thrown = true;
        ask(mob, v, RenderState.now(), (byte) 3);
        // ask caps v in place, so the copy holds the capped velocity.
        threw = new Vector3d(v);
    }

    /**
     * Flings a downed body with the throw velocity and starts its flight. Returns whether the
     * velocity was usable.
     */
    private static boolean thrownBody(Corpse body, @Nullable Vector3d v) {
        // Null, NaN or infinite vectors are refused, so the caller can fall back to a drag.
        if (v == null || !v.isFinite()) return false;
        body.ragdoll.addMissingMotion(new Vector3d(v));
        // Max keeps a longer fast-flight window already set on the body.
        body.fastFlightUntil = Math.max(body.fastFlightUntil,
                GrabThrows.fastUntil(v.length(), RenderState.now()));
        body.startFlight(RenderState.now());
        return true;
    }

    /** Whether we asked the server to take the held mob down and are waiting on it. */
    static boolean goingDown() {
        return target != null && askedAt >= 0;
    }

    /** The key this hold is bound to, or null. */
    @Nullable
    static KeyMapping heldKey() {
        return target == null ? null : heldKey;
    }

    /** The grip point in the held mob's own frame, or null. */
    @Nullable
    static Vector3d gripOffset() {
        // A copy, so callers cannot move the live offset.
        return target == null ? null : new Vector3d(offset);
    }

    /** A mob's drawn body yaw. */
    static float yawOf(LivingEntity mob) {
        return drawnYaw(mob);
    }

    /** The held mob's id, or -1. */
    static int targetId() {
        return target == null ? -1 : target.getId();
    }

    /**
     * The server pushed our mob away: let go without telling the server, unless we are already
     * waiting on an ask.
     */
    static boolean pushed(int id) {
        // Refused when the id is not ours or an ask is pending. Unlike end, no let-go packet is
        // sent, since the server already acted.
        LivingEntity mob = target;
        if (mob == null || mob.getId() != id || askedAt >= 0) return false;
        CorpseDrag.latchUse();
        CorpseDrag.noteThrown(id);
        GrabPose.release(mob);
        strain = 0;
        target = null;
        thrown = false;
        return true;
    }

    /** Caps {@code v} at the throw speed and sends the ask, with the velocity per tick. */
    private static void ask(LivingEntity mob, Vector3d v, double now, byte action) {
        // The cap uses a ratio of at least 1. The velocity is treated as per second and divided by
        // 20 ticks. E.g. length 30 with a cap of 20 becomes 20, sent as length 1 per tick. Action
        // 1 asks for a take-down and 3 for a throw.
        double max = MobGrabs.throwSpeed(Math.max(ratio, 1), Minecraft.getInstance().player);
        // v is modified in place, which callers rely on.
        if (v.length() > max) v.normalize(max);
        askedAt = now;
        ClientNet.send(new GrabMobPacket(mob.getId(), action, (float) (v.x / 20), (float) (v.y / 20), (float) (v.z / 20)));
    }

    /** Let go of the mob, telling the server unless an ask is pending. */
    static void end() {
        if (target != null) {
            GrabPose.release(target);
            // Action 4 tells the server we let go. It is skipped while an ask is pending, because
            // the server is already handling the mob.
            if (askedAt < 0 && ClientNet.serverHasMod()) ClientNet.send(new GrabMobPacket(target.getId(), (byte) 4, 0, 0, 0));
        }
        // heldKey and lastGrip are left as they are, but the accessors gate on target, so they are
        // not exposed.
        strain = 0;
        target = null;
        askedAt = -1;
        thrown = false;
        threw = null;
    }
}
