/*
 * Keeps one pull per mob. set and onPacket record a target grip point, relative to the mob's
 * position and body yaw, and a hand offset from it; release marks the pull as fading. apply runs
 * each render frame to ease the pull's weight, chase its targets and rotate model parts. A pull
 * that gets no new set for KEEP seconds is treated as released, and apply itself removes it once
 * its weight fades to zero. Posing works on PoseModel parts through world matrices from
 * PoseWorldCache, after the part poses are saved via PoseRestore.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.hit.GrabStrength;
import dev.tomer.visceral.net.GrabPosePacket;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Bends a grabbed mob's parts toward the hand holding it: the torso leans and twists toward the hand, the head
 *  follows half as far, and the gripped part turns to carry the grip point toward the hand. */
final class GrabPose {
    private GrabPose() {
    }

    /** Render seconds without a new pose before a pull counts as released. */
    private static final double KEEP = 0.4;
    /**
     * Seconds for the weight to rise from 0 to 1; EASE_OUT is the matching fall time.
     */
    static final double EASE_IN = 0.15;
    static final double EASE_OUT = 0.25;
    /**
     * Rate per second at which the drawn grip and hand chase server targets.
     */
    private static final double FOLLOW = 14.0;
    /**
     * Largest angle, in radians, a gripped limb turns; HEAD_LIMIT applies instead when the gripped
     * part turns with the head.
     */
    private static final double LIMB_LIMIT = 1.7;
    private static final double HEAD_LIMIT = 0.6;

    /**
     * Per-mob pose state: grip and hand are what is drawn, gripTo and handTo are the latest
     * targets, and hand is an offset from the grip point.
     */
    private static final class Pull {
        final Vector3d grip = new Vector3d();
        final Vector3d hand = new Vector3d();
        final Vector3d gripTo = new Vector3d();
        final Vector3d handTo = new Vector3d();
        double amount;
        /**
         * time is the render time of the last set; drawn is the time of the last apply, and stays
         * below zero until the first frame.
         */
        double time;
        double weight;
        double drawn = -1.0;
        boolean released;
        boolean own;
        /**
         * part is the gripped model part, picked by nearestPart while resolved is false.
         */
        Object part;
        boolean resolved;
    }

    /**
     * Shared by packet handling, local callers and rendering, and keyed by entity.
     */
    private static final Map<LivingEntity, Pull> PULLS = EntityKeys.weakMap();

    /** Sets a pose. A new pull, one driven by the caller itself, or one after a release snaps to it; a server pose
     *  otherwise is eased toward. A jump in the grip point picks the gripped part anew. */
    static void set(LivingEntity mob, Vector3d grip, Vector3d hand, double amount, boolean own) {
        Pull p = PULLS.get(mob);
        boolean fresh = p == null;
        if (fresh) {
            p = new Pull();
            PULLS.put(mob, p);
        }
        // A target grip that moves by more than 0.2 (0.04 squared) counts as a new grip spot.
        if (fresh || p.gripTo.distanceSquared(grip) > 0.04) {
            p.resolved = false;
        }
        p.gripTo.set(grip);
        p.handTo.set(hand);
        // Server updates to a live pull only move the targets, so the drawn pose glides toward
        // them; the caller's own updates show at once.
        if (fresh || own || p.released) {
            p.grip.set(grip);
            p.hand.set(hand);
        }
        p.own = own;
        p.released = false;
        p.amount = amount;
        p.time = RenderState.now();
    }

    /** Applies a pose sent by the server. */
    static void onPacket(GrabPosePacket pkt) {
        // Packets that arrive with no level loaded are dropped.
        if (Minecraft.getInstance().level == null) return;
        Entity e = Minecraft.getInstance().level.getEntity(pkt.entityId());
        // Ids that don't resolve to a living entity are ignored.
        if (e instanceof LivingEntity mob) {
            set(mob, new Vector3d(pkt.gx(), pkt.gy(), pkt.gz()),
                    new Vector3d(pkt.px(), pkt.py(), pkt.pz()), pkt.amount(), false);
        }
    }

    /** Lets a pull fade out instead of vanishing. */
    static void release(LivingEntity mob) {
        Pull p = PULLS.get(mob);
        // This only sets a flag; apply fades the weight out and then removes the pull.
        if (p != null) p.released = true;
    }

    /** Whether this mob has a pull. */
    static boolean pulled(LivingEntity mob) {
        return PULLS.containsKey(mob);
    }

    /** Drops a pull at once, without fading. */
    static void remove(LivingEntity mob) {
        PULLS.remove(mob);
    }

    static void clear() {
        PULLS.clear();
    }

    /** The weight after one frame of easing in or out. dt in seconds. */
    static double ease(double amount, boolean in, double dt) {
        double a = Math.max(0.0, Math.min(1.0, amount));
        return in ? Math.min(1.0, a + dt / EASE_IN) : Math.max(0.0, a - dt / EASE_OUT);
    }

    /** The weight on a smoothstep curve. */
    static double eased(double amount) {
        double a = Math.max(0.0, Math.min(1.0, amount));
        return a * a * (3.0 - 2.0 * a);
    }

    /** Bends the mob's parts for this frame, and drops its pull once a release has faded out. */
    static void apply(LivingEntity mob, PoseModel info, Matrix4f basePose) {
        Pull p = PULLS.get(mob);
        if (p == null) return;

        double now = RenderState.now();
        // A stale pull releases itself, so a pull whose release never arrives still fades.
        if (now - p.time > KEEP) p.released = true;
        // The first frame steps 0; later steps are capped at 0.1 s so a pause doesn't make the
        // easing jump.
        double dt = p.drawn < 0 ? 0.0 : Math.max(0.0, Math.min(0.1, now - p.drawn));
        p.drawn = now;

        p.weight = ease(p.weight, !p.released, dt);
        // A released pull is removed only here, once it has fully faded.
        if (p.released && p.weight <= 0) {
            PULLS.remove(mob);
            return;
        }

        if (!p.own && !p.released) {
            // At 60 frames a second, k closes about 0.21 of the remaining gap.
            double k = 1.0 - Math.exp(-FOLLOW * dt);
            p.grip.lerp(p.gripTo, k);
            p.hand.lerp(p.handTo, k);
        }

        // share is the pull amount weighted by the smoothstepped fade, and drives every bend
        // below.
        double share = p.amount * eased(p.weight);
        // The part poses are saved before being bent.
        PoseRestore.saveOnce(info);
        var worlds = PoseWorldCache.get(mob, info, basePose);
        Vec3 at = mob.getPosition(RenderState.partialTick);
        // The grip is turned by the interpolated body yaw, placed at the interpolated mob
        // position, and made relative to the camera.
        double[] wg = GrabStrength.toWorldFrame(p.grip.x, p.grip.y, p.grip.z,
                Mth.rotLerp(RenderState.partialTick, mob.yBodyRotO, mob.yBodyRot));
        Vector3f gripW = new Vector3f((float) (at.x + wg[0] - RenderState.cam.x), (float) (at.y + wg[1] - RenderState.cam.y), (float) (at.z + wg[2] - RenderState.cam.z));
        // The hand is an offset from the grip, so both lie in the same camera-relative frame.
        Vector3f handW = new Vector3f(gripW).add((float) p.hand.x, (float) p.hand.y, (float) p.hand.z);

        // The nearest part is searched only once per grip spot, so the gripped limb doesn't switch
        // as it turns.
        if (!p.resolved) {
            p.resolved = true;
            p.part = nearestPart(info, worlds, gripW);
        }

        // The torso leans and twists toward the hand.
        Object torso = info.torsoHint;
        // Only the horizontal part of the hand offset sets lean and twist; a hand straight above
        // or below doesn't bend the torso.
        double horiz = Math.sqrt(p.hand.x * p.hand.x + p.hand.z * p.hand.z);
        if (torso != null && horiz > 1.0e-3) {
            Vector3d forward = new Vector3d(p.hand.x / horiz, 0, p.hand.z / horiz);
            // Up crossed with the flat direction to the hand gives a horizontal axis, and turning
            // about it tips the torso toward the hand.
            Vector3d lean = new Vector3d(0, 1, 0).cross(forward);
            float leanAngle = GrabMath.lean(horiz, share);
            float bias = GrabMath.twist(mob.yBodyRot, p.hand.x, p.hand.z, share);
            rotate(info, torso, worlds, lean, leanAngle);
            rotate(info, torso, worlds, new Vector3d(0, 1, 0), bias);
            // The head tips half as far as the torso leans.
            rotate(info, info.turner(info.headHint), worlds, lean, leanAngle * 0.5f);
        }

        Object carry = info.turner(p.part);
        // A part turned by the torso has already moved above, and a part without a world matrix
        // can't be posed.
        if (carry == null || carry == torso || worlds.get(carry) == null) return;

        // The pivot is taken into world space, and grip and hand are measured from it.
        Vector3f joint = worlds.get(carry).transformPosition(info.pivot(carry, new Vector3f()));
        Vector3f curGrip = new Vector3f(gripW).sub(joint);
        Vector3f curHand = new Vector3f(handW).sub(joint);
        float angle = GrabMath.reachAngle(curGrip, curHand, share,
                carry == info.turner(info.headHint) ? HEAD_LIMIT : LIMB_LIMIT);
        Vector3f crossn = curGrip.cross(curHand, new Vector3f());
        // The negated tests also stop on NaN, and parallel arms leave no axis to turn about.
        if (!(angle > 1.0e-3f) || !(crossn.lengthSquared() > 1.0e-10f)) return;
        // The axis is perpendicular to both arms, so the grip arm turns toward the hand arm by the
        // capped angle.
        rotate(info, carry, worlds, new Vector3d(crossn.x, crossn.y, crossn.z).normalize(), angle);
    }

    private static Object nearestPart(PoseModel info, Map<Object, Matrix4f> worlds, Vector3f gripW) {
        Object resolved = null;
        double bd = Double.MAX_VALUE;
        for (Object part : info.all) {
            float[] cuboid = info.bounds(part);
            Matrix4f w = worlds.get(part);
            // Skips parts without bounds or world matrices, hidden parts, and parts that follow
            // other parts.
            if (cuboid == null || w == null || !info.isShown(part) || info.followerOf.containsKey(part)) continue;
            // Parts worn on the head are never picked.
            if (PoseModel.wornOnHead(info.nameOf(part))) continue;

            // The cuboid's centre is the midpoint of its two corners, taken into world space.
            Vector3f centre = w.transformPosition(
                    new Vector3f(cuboid[0] + cuboid[3], cuboid[1] + cuboid[4], cuboid[2] + cuboid[5]).mul(0.5f),
                    new Vector3f());
            double d = centre.distanceSquared(gripW);
            // Strict less-than keeps the first of equally near parts; the result is null if no
            // part qualifies.
            if (d < bd) {
                bd = d;
                resolved = part;
            }
        }
        return resolved;
    }

    /** Turns one part about a world direction, by folding it into its own local frame. */
    private static void rotate(PoseModel info, Object part, Map<Object, Matrix4f> worlds, Vector3d axisW, float angle) {
        // Tiny angles are skipped.
        if (part == null || Math.abs(angle) < 1.0e-4f) return;
        Matrix4f world = worlds.get(part);
        if (world == null) return;

        Quaternionf parent = PoseMath.rotationOf(world, new Quaternionf());
        // The conjugate of the part's world rotation turns the world axis into the part's own
        // frame.
        Vector3f axisLocal = parent.conjugate().transform(new Vector3f((float) axisW.x, (float) axisW.y, (float) axisW.z));
        if (axisLocal.lengthSquared() < 1.0e-10f) return;

        // Turn about the part's own pivot.
        Matrix4f local = info.localMatrix(part, new Matrix4f());
        // writeTurned stores the part's local matrix after it has been turned about the part's
        // pivot.
        info.writeTurned(part, info.turnedAboutPivot(part, local, new Matrix4f().rotation(angle, axisLocal.normalize())));
    }
}
