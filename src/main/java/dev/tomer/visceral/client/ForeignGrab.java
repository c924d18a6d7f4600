/*
 * Lets the player hold, swing and throw an object that another mod owns through a registered
 * GrabProvider. All hold state lives in static fields, so at most one such hold exists, and
 * provider being non-null is what marks it as live. tryGrab runs its gates, asks every provider
 * for a pick through find, asks the nearest one to grab, then hold seeds the state. frame runs
 * once per rendered frame to move a smoothed follow point ahead of the eye, and tick hands that
 * point, its velocity and a strength to the provider. toss, release and letGo end the hold and
 * report the exit velocity; any Throwable from a provider goes to VisceralGrab.broke.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.api.grab.GrabProvider;
import dev.tomer.visceral.api.grab.VisceralGrab;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Reach;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Holding an object that another mod shares through a {@link GrabProvider}. */
final class ForeignGrab {

    private ForeignGrab() {}

    // ===== held state =====

    private static @Nullable GrabProvider provider;
    /**
     * The provider's own id for the held object, passed back in every gripPoint, grip and release
     * call.
     */
    private static long id;
    /**
     * Already clamped to 0.1..1e7 by ForeignPick.read; it feeds felt() together with
     * CorpseDrag.carry().
     */
    private static double mass;
    private static final Vector3d normal = new Vector3d();

    /** Where the hand pulls the object and how fast that point moves. */
    private static final Vector3d target = new Vector3d();
    private static final Vector3d targetVel = new Vector3d();
    /**
     * softGrip is the eased copy of the wanted hand point, and softVel is its velocity for
     * GrabMath.smoothDamp; target then chases softGrip through GrabMath.follow.
     */
    private static final Vector3d softGrip = new Vector3d();
    private static final Vector3d softVel = new Vector3d();
    /** Last reported point: where the effects appear. */
    private static final Vector3d point = new Vector3d();
    /** How far in front of the eye to keep it. */
    private static double distance;
    /**
     * Time of the grab; it drives heft, holdRamp, the tick strength ramp and the click-or-drop
     * test in ForeignPick.letGo.
     */
    private static double heldAt;
    /**
     * Previous frame time; frame() derives dt from it.
     */
    private static double lastTime;
    /**
     * The hold lasts only while this key stays down and the main-hand item is the same Item as at
     * the grab.
     */
    private static @Nullable KeyMapping heldKey;
    private static @Nullable Item heldWith;

    /**
     * The last thrown object, which find skips for 0.8 after the throw. thrownAt starts at -10 so
     * that window lies in the past before any throw.
     */
    private static @Nullable GrabProvider thrownBy;
    private static long thrownId;
    private static double thrownAt = -10;

    /**
     * While this is false, gripAt, felt and walkFactor return their neutral values: null, -1 and
     * 1.
     */
    static boolean active() {
        return provider != null;
    }

    /**
     * Returns the live point vector itself, so a caller sees it move on later frames.
     */
    static @Nullable Vector3d gripAt() {
        return provider == null ? null : point;
    }

    static double felt() {
        return provider == null ? -1 : GrabMath.felt(mass, CorpseDrag.carry());
    }

    static float walkFactor() {
        return provider == null ? 1f : (float) GrabMath.walkFactor(felt());
    }

    /** Does the crosshair point at a provider's object, now. */
    static boolean aims(Minecraft mc, LocalPlayer player) {
        // Runs the full pick, including the thrown-object skip, but it never grabs.
        return VisceralGrab.any() && find(mc, player) != null;
    }

    /**
     * Returns false if there is no player, a foreign hold already exists, no providers are
     * registered, dragging is off in config, the player can't hold, a corpse or living grab is
     * active, or a use is still latched. Only a grab that is not by key also needs a free main
     * hand. The key is stored either way, and frame lets go once it is not down.
     */
    static boolean tryGrab(boolean byKey, KeyMapping key) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || provider != null || !VisceralGrab.any()
                || !VisceralConfig.CLIENT.corpseDragging.get() || !CorpseDrag.canHold(player)
                || CorpseDrag.isHolding() || LivingGrab.active() || CorpseDrag.waitingForUseUp()) return false;
        if (!byKey && !CorpseDrag.handFree(player.getMainHandItem(), player.isShiftKeyDown())) return false;

        // This is the same pick that aims uses, so what the crosshair showed is what gets grabbed.
        ForeignPick.Target t = find(mc, player);
        if (t == null) return false;
        boolean took;
        try {
            // The provider may refuse by returning false. A throw here is reported and leaves no
            // hold behind.
            took = t.provider().grab(t.id(), new Vec3(t.hit().x, t.hit().y, t.hit().z));
        } catch (Throwable e) {
            VisceralGrab.broke(t.provider(), e);
            return false;
        }
        if (!took) return false;
        // Records the item held now, so switching items later ends the hold.
        hold(t, key, player.getMainHandItem().getItem());
        ClientHints.used();
        return true;
    }

    // ===== finding =====

    private static @Nullable ForeignPick.Target find(Minecraft mc, LocalPlayer player) {
        // Every provider is asked along the same ray and limit, and the nearest valid answer wins.
        List<GrabProvider> all = VisceralGrab.providers();
        if (all.isEmpty()) return null;

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f);
        // The limit starts at block reach and is only ever shortened below.
        double limit = Reach.block(player);
        // a foreign object behind a block or a living mob is out of reach.
        HitResult hit = mc.hitResult;
        if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
            // A block 3.0 away gives a limit of 3.12, so an object up to 0.12 past the block face
            // (plus the 0.05 slack in read) still counts.
            limit = Math.min(limit, hit.getLocation().distanceTo(eye) + 0.12);
        } else if (hit instanceof EntityHitResult ehr && ehr.getEntity() instanceof LivingEntity mob
                && mob.isAlive() && RagdollManager.get().corpseOf(mob) == null) {
            // A live mob with no ragdoll corpse gets no margin, so an object behind it fails once
            // it is more than 0.05 past the hit.
            limit = Math.min(limit, hit.getLocation().distanceTo(eye));
        }

        Vector3d from = new Vector3d(eye.x, eye.y, eye.z);
        double now = RenderState.now();
        ForeignPick.Target best = null;
        for (GrabProvider p : all) {
            ForeignPick.Target t;
            try {
                // pick returns a raw double array; read rejects a malformed array or one past the
                // limit by returning null.
                t = ForeignPick.read(p, p.pick(eye, look, limit), from, limit);
            } catch (Throwable e) {
                VisceralGrab.broke(p, e);
                continue;
            }
            // the thrown object stays hittable for a bit: not a re-grab.
            if (t != null && t.provider() == thrownBy && t.id() == thrownId && now - thrownAt < 0.8) continue;
            // nearer keeps the first on a tie, so the earlier provider in the list wins equal
            // distances.
            best = ForeignPick.nearer(best, t);
        }
        return best;
    }

    /**
     * Sets target, softGrip and point to the hit and zeroes both velocities, so the first frame
     * starts at rest on the object.
     */
    private static void hold(ForeignPick.Target t, KeyMapping key, Item with) {
        double now = RenderState.now();
        provider = t.provider();
        id = t.id();
        mass = t.mass();
        normal.set(t.normal());
        heldKey = key;
        heldWith = with;
        heldAt = now;
        lastTime = now;
        target.set(t.hit());
        targetVel.zero();
        softGrip.set(t.hit());
        softVel.zero();
        point.set(t.hit());
        distance = GrabMath.holdDistance(t.t(), CorpseDrag.handReach());
        // Volume grows with mass: 100 gives 0.3 + 0.1 = 0.4, and 400 or more is capped at 0.7.
        // Pitch is random between 0.9 and 1.1.
        Sounds.play(point, "grab.grab",
                (float) Math.min(0.7, 0.3 + mass * 0.001),
                0.9f + (float) Math.random() * 0.2f);
    }

    // ===== per frame =====

    /** Moves the follow point each frame; lets go when the key, the item or the grip is lost. */
    static void frame() {
        // A local copy, because release and forget null the field partway through.
        GrabProvider p = provider;
        if (p == null) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // If the provider has been unregistered, the hold is dropped without calling release on
        // it.
        if (!VisceralGrab.registered(p)) {
            forget();
            return;
        }
        // A missing player, a lifted key, a changed item or losing the ability to hold all count
        // as a plain drop.
        if (player == null || heldKey == null || !heldKey.isDown()
                || player.getMainHandItem().getItem() != heldWith || !CorpseDrag.canHold(player)) {
            release();
            return;
        }

        Vec3 at;
        try {
            // Where the provider says the object really is this frame; it may differ from target.
            at = p.gripPoint(id, RenderState.partialTick);
        } catch (Throwable e) {
            VisceralGrab.broke(p, e);
            forget();
            return;
        }
        double reach = CorpseDrag.handReach();
        // A missing or non-finite point, or the object falling too far behind target for
        // GrabMath.slips, lets go with lost=true, so the object gets zero velocity.
        if (at == null || !Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
                || GrabMath.slips(target.distance(at.x, at.y, at.z), reach)) {
            letGo(false, null, true);
            return;
        }
        point.set(at.x, at.y, at.z);

        Vec3 eye = player.getEyePosition(RenderState.partialTick);
        Vec3 look = player.getViewVector(RenderState.partialTick);
        double felt = felt();
        double now = RenderState.now();
        // The hold distance is scaled by the throw wind-up, so a charging throw shifts the point
        // along the view.
        double out = distance * ThrowCharge.windUp(now);
        Vector3d want = new Vector3d(eye.x + look.x * out, eye.y + look.y * out, eye.z + look.z * out);
        // A collider ray stops the point 0.1 short of a wall, but never closer than 0.3 to the
        // eye.
        BlockHitResult wall = player.level().clip(new ClipContext(eye, new Vec3(want.x, want.y, want.z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() == HitResult.Type.BLOCK) {
            double stop = Math.max(0.3, wall.getLocation().distanceTo(eye) - 0.1);
            want.set(eye.x + look.x * stop, eye.y + look.y * stop, eye.z + look.z * stop);
        }

        // dt is clamped to 0.001..0.1, so a 0.5 stall counts as 0.1 and cannot fling the target.
        double dt = Math.max(0.001, Math.min(0.1, now - lastTime));
        lastTime = now;
        double since = now - heldAt;
        // GrabMath.heft adds a vertical offset from time held and felt weight.
        want.y += GrabMath.heft(since, felt);
        // The easing rate is the felt lag rate times holdRamp, so it follows the ramp for time
        // held.
        GrabMath.smoothDamp(softGrip, softVel, want,
                GrabMath.lagOmega(felt) * GrabMath.holdRamp(since), dt);
        // GrabMath.follow limits how far target moves toward softGrip this frame, by felt weight,
        // dt and reach.
        Vector3d step = GrabMath.follow(new Vector3d(softGrip).sub(target), felt, dt, reach);
        // Velocity is step over dt: a 0.02 step in a 0.02 frame gives 1 per unit time. tick sends
        // this velocity to the provider.
        targetVel.set(step).div(dt);
        target.add(step);
    }

    /** Called every client tick: pulls the object toward the follow point. */
    static void tick() {
        // It only sends what frame computed; tick never moves target itself.
        GrabProvider p = provider;
        if (p == null) return;
        // Strength is the current carry divided by a plain hand's carry, ramped by time held.
        double strength = ForeignPick.strength(CorpseDrag.carry(), plainCarry(), RenderState.now() - heldAt);
        try {
            p.grip(id, new Vec3(target.x, target.y, target.z),
                    new Vec3(targetVel.x, targetVel.y, targetVel.z), strength);
        } catch (Throwable e) {
            VisceralGrab.broke(p, e);
            // A throwing provider ends the hold at once, without a release call.
            forget();
        }
    }

    /** Carry strength of a plain hand at the default settings: the scale grip strength is measured
        against. */
    private static double plainCarry() {
        // Built from the defaults and not the configured values, so raising carryStrength in
        // config raises the ratio in strength.
        return VisceralConfig.COMMON.carryStrength.getDefault()
                * VisceralConfig.COMMON.plainHandStrength.getDefault();
    }

    // ===== throwing and letting go =====

    static void click() {
        // With charging on, the click only starts the wind-up and the throw happens later;
        // otherwise it throws at full power.
        if (ThrowCharge.enabled()) {
            ThrowCharge.begin(RenderState.now());
        } else {
            toss(1.0);
        }
    }

    /**
     * If nothing is held, or the player is gone, this falls back to a plain release.
     */
    static void toss(double power) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (provider == null || player == null) {
            release();
            return;
        }
        Vec3 look = player.getViewVector(1f);
        // Adding 0.25 to y before normalizing aims the throw upward: a level look (1,0,0) becomes
        // about (0.970,0.243,0), roughly 14° up.
        Vector3d dir = new Vector3d(look.x, look.y + 0.25, look.z).normalize();
        // Power is clamped to 0.1..1, so even a bare tap throws at a tenth of the full speed.
        double speed = GrabMath.tossSpeed(felt(), CorpseDrag.handScale())
                * Math.max(0.1, Math.min(1.0, power));
        // At speed 10, volume is 0.25 + 0.5 = 0.75 and pitch is 0.8 + 0.25 = 1.05.
        Sounds.play(point, "grab.throw",
                (float) Math.min(1.0, 0.25 + speed * 0.05),
                (float) (0.8 + Math.min(0.4, speed * 0.025)));
        player.swing(InteractionHand.MAIN_HAND);
        FirstPersonGrab.thrown();
        letGo(true, dir.mul(speed), false);
    }

    static void release() {
        letGo(false, null, false);
    }

    /** Forget the hold and tell the provider its object is free. */
    private static void letGo(boolean thrown, @Nullable Vector3d throwSpeed, boolean lost) {
        // A second call after the hold has ended returns here, so release happens at most once per
        // hold.
        GrabProvider p = provider;
        if (p == null) return;
        double now = RenderState.now();
        // a drop keeps part of the hand's last speed; a lost grip gives none.
        Vector3d v = lost || Minecraft.getInstance().player == null ? new Vector3d()
                : ForeignPick.letGo(thrown, throwSpeed, now - heldAt, targetVel,
                        GrabMath.tossSpeed(felt(), CorpseDrag.handScale()));
        long was = id;
        // The hold is cleared before the provider is told, so a throw from release cannot leave a
        // hold behind.
        forget();
        ThrowCharge.cancel();
        // Latching use makes tryGrab refuse until CorpseDrag stops waiting for use to come up.
        CorpseDrag.latchUse();
        // Only a throw is remembered for the skip in find; a drop plays the release sound instead.
        if (thrown) {
            thrownBy = p;
            thrownId = was;
            thrownAt = now;
        } else {
            Sounds.play(point, "grab.release", 0.4f, 0.9f + (float) Math.random() * 0.2f);
        }
        try {
            p.release(was, new Vec3(v.x, v.y, v.z));
        } catch (Throwable e) {
            VisceralGrab.broke(p, e);
        }
    }

    /**
     * It clears only what marks the hold live and never tells the provider. mass, point and the
     * rest stay put, but the getters ignore them once provider is null.
     */
    private static void forget() {
        provider = null;
        heldKey = null;
        heldWith = null;
        targetVel.zero();
    }
}
