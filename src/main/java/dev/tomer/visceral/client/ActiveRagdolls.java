/*
 * Registers the physics rigs that drive still-living mobs, keyed by entity in insertion order, so
 * map order doubles as rig age. A rig is created in three ways: by hit when a mob is struck, by
 * onPosed when a wounded stance shows up, or by startGroggy when a corpse gets back up. Each
 * frame, onPosed refreshes the stance, gun arms and lean, and pose turns the animated mesh into
 * per-body targets, then writes the dynamic bodies back onto the mesh, blended by a fading weight.
 * stepRig uses those targets to set drives and move kinematic bodies before the solver runs, and
 * tick evicts faded, dead or idle rigs. Hits go through pickBone and strike, which loosen bones
 * through makeDynamic's limpness records and kick the torso jolt spring that advanceJolt
 * integrates.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.StrongHitMath;
import dev.tomer.visceral.hit.Wounded;
import dev.tomer.visceral.physics.CollisionWorld;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.physics.SolverSettings;
import dev.tomer.visceral.physics.XpbdSolver;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Registry of the rigs currently driving real entities, plus the code that creates one on
 * a struck, still-living mob.
 */
public final class ActiveRagdolls {

    /** Seconds after the latest hit before the pose weight starts fading. */
    private static final double HOLD = 0.3;
    /** Seconds the pose weight then takes to fade back to the animation. */
    private static final double FADE = 0.3;

    /** Cap on the body-velocity change a single hit may apply, m/s. */
    private static final double HIT_MAX_KICK = 6.0;
    /** Cap on angular velocity gained from one hit, rad/s. */
    static final double HIT_MAX_SPIN = 15.0;

    /** Default seconds for a limp bone to recover. */
    private static final double RECOVER = 0.3;

    /** Most rigs alive at once; beyond it the oldest one that is not rising is dropped. */
    private static final int MAX_RIGS = 12;

    /** Cap on body velocity a bone may carry when it goes dynamic, m/s. */
    private static final double MAX_KICK = 16.0;

    /** Stiffness of the torso jolt spring outside a flinch. */
    private static final double JOLT_STIFFNESS = 140.0;

    /** Cap on the torso jolt spin, rad/s. */
    private static final double MAX_JOLT_SPIN = 7.0;

    /** Cap on the torso jolt spin while flinching, rad/s. */
    private static final double MAX_FLINCH_SPIN = 30.0;

    /** Seconds after the rise during which the root eases back to the animation. */
    static final double SETTLE_IN = 0.1;

    /** Seconds after the rise during which the legs are kept still. */
    private static final double STILL_LEGS_AFTER = 0.5;

    /**
     * A damping ratio of 1.0 is critical damping, the same choice advanceJolt makes locally with c
     * = 2√k for a unit-mass spring.
     */
    static final double HIT_DAMPING_RATIO = 1.0;

    /** One live rig. */
    static class Active {
        /**
         * Compared by identity in onPosed, showsHit and risingNow, because the map lookup may
         * return a rig stored under an equal but different entity.
         */
        final LivingEntity entity;
        /**
         * Its ragdoll bodies are indexed by RigidBody.index, and targetRot, targetPos and lyingRot
         * are sized and indexed to match.
         */
        final Rig rig;
        /** Bones currently free to swing. */
        final Set<RigidBody> dynamic = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Limpness per bone: onset time, limpness at onset, recovery time. */
        final Map<RigidBody, double[]> limp = new IdentityHashMap<>();

        /** Where each body wants to be, indexed by body index. */
        final Quaterniond[] targetRot;
        /**
         * Both target arrays start at the pose the bodies had when the rig was built, are
         * rewritten by pose every frame, and are read by stepRig to drive bodies and to reset them
         * after a blow-up.
         */
        final Vector3d[] targetPos;

        /** When the last hit landed — drives the whole-rig fade-out. */
        double lastHit;
        /** When this entity was last posed, for idle eviction. */
        double lastPosed;

        /**
         * Set once pose has written real targets. stepAll skips rigs without it, and pose only
         * considers a root jump after a previous target exists.
         */
        boolean hasTargets;

        /** Torso hit reaction: rotation vector and its angular velocity. */
        final Vector3d joltAngle = new Vector3d();

        /**
         * Angular velocity of joltAngle in rad/s; jolt adds to it and caps its length, and
         * advanceJolt pulls it back toward zero.
         */
        final Vector3d joltSpin = new Vector3d();
        /** When the spring last integrated; negative before the first step. */
        double joltTime = -1.0;

        /** The groggy window after a get-up begins; zero outside a get-up. */
        double groggyStart, groggyEnd;

        /** When the next idle sway is due. */
        double nextSway;

        /** The root body's position and rotation at the moment the get-up began. */
        final Vector3d riseFromPos = new Vector3d();

        /**
         * Used by the non-smooth rise, which slerps the root target from this rotation toward the
         * animated one by the smoothstep progress.
         */
        final Quaterniond riseFromRot = new Quaterniond();

        /** Each bone's rotation while lying, driven back from on the rise. */
        @Nullable
        Quaterniond[] lyingRot;

        /** The wounded stance bitmask (see {@link Wounded}); 0 = none. */
        int stance;

        /** Weakened bones: body → weakness 0..1. */
        final Map<RigidBody, Double> weakParts = new IdentityHashMap<>();

        /** Eased root lean from the stance. */
        final Vector3d lean = new Vector3d();

        /**
         * Negative until the first updateLean, so that call uses a zero time step and moves
         * nothing.
         */
        double leanTime = -1.0;

        /** Whether the torso reads upright; null until known. */
        @Nullable
        Boolean upright;

        /** Eased head droop of a flat stance. */
        double droop;

        /** Eased side-to-side head lean of a flat stance. */
        double headSway;

        /** Eased lift of a gone leg. */
        double lift;

        /**
         * When true, the rise length, limb drives, root target and leg pacing come from
         * SmoothGetUp instead of the simple slerp from lyingRot.
         */
        boolean smooth;

        /**
         * No method of ActiveRagdolls reads or writes the fields from here through staggers.
         * Active is package-visible, and SmoothGetUp receives the whole Active, so code elsewhere
         * in the package can use them.
         */
        @Nullable
        GetUpStages stages;

        final Quaterniond rollTurn = new Quaterniond();

        @Nullable
        double[] kneelPitch;

        @Nullable
        boolean[] legBody;

        double hipDrop;

        double liftScale = 1.0;

        boolean biped;

        boolean staggers;

        /** Ambient sway rotation applied each pose. */
        final Vector3d sway = new Vector3d();

        /** Seconds after the latest hit before the fade begins. */
        double hold = HOLD;

        /** How long the fade takes. */
        double fade = FADE;

        /**
         * No method of ActiveRagdolls reads or writes this flag.
         */
        boolean partial;

        /**
         * flinching() reports true only while flinchSeconds is positive and less than that many
         * seconds have passed since flinchStart. Both zero means never.
         */
        double flinchStart, flinchSeconds;

        /**
         * Used as the spring constant k in advanceJolt while flinching, instead of JOLT_STIFFNESS.
         */
        double flinchStiffness;

        /** Pose weight at the latest hit. */
        double struckWeight = 1.0;

        /**
         * Starts at negative infinity, so now - struckAt is infinite until the first struck call.
         */
        double struckAt = Double.NEGATIVE_INFINITY;

        /** Whether the current stance was applied with loose bones. */
        boolean stanceLoose;

        /** The gun hang bits at the last stance application, -1 when no gun is held. */
        int stanceGun = -1;

        /**
         * The window is half-open: at now == flinchStart + flinchSeconds it is already over.
         */
        boolean flinching(double now) {
            return flinchSeconds > 0 && now - flinchStart < flinchSeconds;
        }

        /**
         * Uses the current, not interpolated, body yaw converted from degrees to radians; the side
         * and forward axes here are built from it.
         */
        float bodyYaw() {
            return entity.yBodyRot * (float) (Math.PI / 180);
        }

        /** The interpolated body yaw, in degrees. */
        double drawnYaw() {
            // Mth.rotLerp blends the previous and current yaw by the render partial tick, taking
            // the short way around the circle.
            return Mth.rotLerp(RenderState.partialTick, entity.yBodyRotO, entity.yBodyRot);
        }

        /**
         * Every body is frozen kinematic at its current pose with zero velocity, and the targets
         * are seeded with that same pose. stepRig therefore holds still rather than jumping before
         * pose has written any targets.
         */
        Active(LivingEntity entity, Rig rig, double now) {
            this.entity = entity;
            this.rig = rig;
            this.lastHit = now;
            this.lastPosed = now;
            int n = rig.ragdoll.bodies.size();
            this.targetRot = new Quaterniond[n];
            this.targetPos = new Vector3d[n];
            for (RigidBody b : rig.ragdoll.bodies) {
                b.kinematic = true;
                b.kinPos.set(b.pos);
                b.kinRot.set(b.rot);
                b.vel.zero();
                b.angVel.zero();
                targetPos[b.index] = new Vector3d(b.pos);
                targetRot[b.index] = new Quaterniond(b.rot);
            }
            rig.ragdoll.neverSleep = true; // a live rig is always being driven
        }

        /** The pose weight: full while held, then easing out over the fade. */
        float weight(double now) {
            // A stance that has loosened weak parts keeps the full weight, so a wounded mob's
            // loose limbs never fade back to the animation while the stance holds.
            if (stance != 0 && !weakParts.isEmpty()) return 1f;
            // The fade clock starts at whichever comes later: hold seconds after the last hit, or
            // the end of the groggy window. Example: lastHit 10, hold 0.3, no get-up, now 10.45
            // gives t = 0.15. The result is the smaller of the fade curve and comeBack from the
            // weight at the last strike.
            double t = now - Math.max(lastHit + hold, groggyEnd);
            return (float) Math.min(HitReactionMath.fade(t, fade),
                HitReactionMath.comeBack(struckWeight, now - struckAt));
        }

        /** A fresh hit: remember the weight it landed on and restart the hold. */
        void struck(double now) {
            // Read before lastHit moves, so it records the weight the rig had faded to. comeBack
            // then starts from this value rather than from full weight.
            struckWeight = weight(now);
            struckAt = now;
            lastHit = now;
        }

        /** Drop every bone back to kinematic and forget the fight. */
        void letGo() {
            // The drive strength is zeroed so the bones go back kinematic with no leftover drive.
            // Limpness and weakness are cleared, so the next hit starts from none, and weight() no
            // longer pins at 1 even if stance stays set.
            for (RigidBody b : dynamic) {
                b.kinematic = true;
                b.driveStrength = 0;
            }
            dynamic.clear();
            limp.clear();
            weakParts.clear();
        }

        /** Is the groggy window open right now? */
        boolean groggy(double now) {
            // Without a get-up groggyEnd is zero, so this is false for any positive time.
            return now < groggyEnd;
        }

        /** The rise's progress 0..1 on an eased curve, stretched by the mob's size. */
        double rise(double now) {
            // A rig that never got up counts as fully risen.
            if (groggyEnd <= 0) return 1.0;
            double x = Math.max(0, Math.min(1, (now - groggyStart) / (RISE_SECONDS * BodySize.timeFactor(entity))));
            // Smoothstep 3x² − 2x³: x 0.25 gives 0.15625 and x 0.5 gives 0.5. The length here is
            // always RISE_SECONDS scaled by size, while rising() uses riseLength(), which differs
            // for smooth rigs.
            return x * x * (3 - 2 * x);
        }

        /** Is the rig still on its way up? */
        boolean rising(double now) {
            // True from groggyStart for riseLength() seconds; false on any rig without a get-up.
            return groggyEnd > 0 && now - groggyStart < riseLength();
        }

        /** The rise's length in seconds. */
        double riseLength() {
            return smooth ? SmoothGetUp.riseSeconds(this) : RISE_SECONDS * BodySize.timeFactor(entity);
        }

        /** Seconds since the rise ended (negative while still rising, -1 without a get-up). */
        double sinceRisen(double now) {
            // Example: groggyStart 5 and riseLength 1.3 at now 7 gives 0.7 seconds since risen.
            return groggyEnd > 0 ? now - groggyStart - riseLength() : -1.0;
        }

        /** The drive tone over the groggy window: weak at first, then eased back. 1 outside it. */
        double groggyTone(double now) {
            if (!groggy(now)) return 1.0;
            // g is the position through the groggy window from 0 to 1, and the tone rises
            // quadratically from 0.05: halfway through, g = 0.5 gives 0.2875.
            double g = Math.max(0, Math.min(1, (now - groggyStart) / (groggyEnd - groggyStart)));
            return 0.05 + 0.95 * g * g;
        }

        /** Whether the jolt, lean or sway has anything to do this frame. */
        boolean joltActive() {
            // Compares squared lengths, so the cut-offs are about 0.001 rad for angle and lean,
            // 0.01 rad/s for spin and 0.0001 for sway.
            return joltAngle.lengthSquared() > 1e-6 || joltSpin.lengthSquared() > 1e-4
                || lean.lengthSquared() > 1e-6 || sway.lengthSquared() > 1e-8;
        }

        /** Add a torso kick and clamp the spin. */
        void jolt(Vector3d axis, double spin) {
            // Expects a unit axis. The cap is chosen by flinching at joltTime, the last
            // integration time, which is why strike calls advanceJolt first so that joltTime
            // equals now.
            joltSpin.fma(spin, axis);
            clampSpeed(joltSpin, flinching(joltTime) ? MAX_FLINCH_SPIN : MAX_JOLT_SPIN);
        }

        /** Integrate the jolt spring up to {@code now}: semi-implicit, substepped at ~250 Hz. */
        void advanceJolt(double now) {
            // The first call integrates nothing. Gaps are clamped to 0.1 s so a long pause cannot
            // produce one huge, unstable step.
            double dt = joltTime < 0 ? 0 : Math.max(0, Math.min(now - joltTime, 0.1));
            joltTime = now;
            // With unit mass, c = 2√k is critical damping: the jolt returns to rest without
            // overshoot. Example: k 140 gives c ≈ 23.7.
            double k = flinching(now) ? flinchStiffness : JOLT_STIFFNESS, c = 2 * Math.sqrt(k); // critical damping
            // Substeps of at most 4 ms. A 16 ms frame takes 4 steps of 4 ms and the 0.1 s cap
            // takes 25; dt 0 runs one zero-length step that changes nothing.
            int steps = Math.max(1, (int) Math.ceil(dt / 0.004));
            double h = dt / steps;
            for (int i = 0; i < steps; i++) {
                // Semi-implicit Euler: the spin is updated from the spring force first, then the
                // angle advances with the new spin, which stays stable at this stiffness.
                joltSpin.add((-k * joltAngle.x - c * joltSpin.x) * h,
                    (-k * joltAngle.y - c * joltSpin.y) * h,
                    (-k * joltAngle.z - c * joltSpin.z) * h);
                joltAngle.fma(h, joltSpin);
            }
        }

        /** Let a bone fly, or deepen its limpness. */
        void makeDynamic(RigidBody b, double limpness, double now) {
            // Uses HOLD as the recovery time in seconds.
            makeDynamic(b, limpness, now, HOLD);
        }

        void makeDynamic(RigidBody b, double limpness, double now, double recover) {
            // Only the first time a bone joins the set: it goes dynamic, overlap calming is raised
            // to at least 30 steps, velocity carried from kinematic motion is clamped to 16 m/s
            // and 21 rad/s, and the drive starts at the current target rotation.
            if (dynamic.add(b)) {
                b.kinematic = false;
                rig.ragdoll.calmOverlapSteps = Math.max(rig.ragdoll.calmOverlapSteps, 30);
                clampSpeed(b.vel, MAX_KICK);
                clampSpeed(b.angVel, 21.0);
                b.driveRot.set(targetRot[b.index]);
            }
            // Record layout: [0] onset time, [1] limpness at onset, [2] recovery seconds. A new
            // record starts with zero limpness, so the first hit simply sets it.
            double[] l = limp.computeIfAbsent(b, k -> new double[]{now, 0, recover});
            // The limpness still left from the previous onset. Example: limpness 0.5 at onset with
            // 0.4 recovered gives 0.3 left.
            double left = l[1] * (1 - recovery(now - l[0], l[2]));
            l[0] = now;
            if (limpness >= left) l[2] = recover; // a stronger hit restarts with its own recovery time
            // Onset restarts now at the larger of what is left and the new limpness, capped at 1.
            // Example: 0.3 left and a new 0.2 keeps 0.3 and the old recovery time, but the
            // recovery clock restarts.
            l[1] = Math.min(1, Math.max(left, limpness));
        }
    }

    /**
     * A non-finite length zeroes the vector; otherwise it is scaled down keeping its direction.
     * Example: (12, 0, 16) has length 20, and a cap of 16 gives (9.6, 0, 12.8).
     */
    private static void clampSpeed(Vector3d v, double max) {
        double len = v.length();
        if (!Double.isFinite(len)) v.zero();
        else if (len > max) v.mul(max / len);
    }

    /**
     * Insertion order is rig age, which trimRigs relies on. Keys match by equals, so callers that
     * need the exact entity check a.entity == entity.
     */
    private static final Map<LivingEntity, Active> ACTIVE = new LinkedHashMap<>();

    /** Base length of the rise, in seconds, before size scaling. */
    private static final double RISE_SECONDS = 1.3;

    /** Base length of the groggy window, in seconds, before size scaling. */
    static final double GROGGY_SECONDS = 3.6;

    /** Turn a corpse's rig into a live rig that gets back up; false when it cannot rise as a rig. */
    static boolean startGroggy(Corpse c, double now) {
        // Gives up without touching the registry when the corpse has no rig or GetUpPlace refuses.
        // That check weighs the ragdoll mode, live bone count, a tumble body, two legs and whether
        // another mod draws the entity.
        Rig rig = c.rig;
        if (rig == null || !GetUpPlace.risesAsRig(c.profile.mode == RagdollProfile.Mode.RAGDOLL, liveBones(rig),
            c.tumbleBody != null, twoLegged(c), PoseHooks.drawnByOtherMod(c.entity))) {
            return false;
        }
        // Any earlier rig for this entity is replaced, and the corpse's pins are dropped so its
        // bodies can be driven freely.
        ACTIVE.remove(c.entity);
        rig.ragdoll.pins.clear();
        Active a = new Active(c.entity, rig, now);
        a.groggyStart = now;
        double slow = BodySize.timeFactor(c.entity);
        // The groggy window and first idle sway scale with the mob's size factor: a factor of 1
        // gives a 3.6 s window with the first sway due at 1.3 s.
        a.groggyEnd = now + GROGGY_SECONDS * slow;
        a.nextSway = now + RISE_SECONDS * slow;
        // SmoothGetUp.begin sees the rig before the rise's starting pose is recorded. lastHit =
        // now restarts the hold, so the weight stays full through the start.
        SmoothGetUp.begin(a, now);
        a.lastHit = now;
        a.riseFromPos.set(rig.root.body.pos);
        a.riseFromRot.set(rig.root.body.rot);
        // Snapshot of each body's lying rotation, from which stepRig blends the limb drives toward
        // the pose. The bounds check skips bodies whose index falls outside the array.
        a.lyingRot = new Quaterniond[rig.ragdoll.bodies.size()];
        for (RigidBody b : rig.ragdoll.bodies) {
            if (b.index >= 0 && b.index < a.lyingRot.length) {
                a.lyingRot[b.index] = new Quaterniond(b.rot);
            }
        }
        for (Bone bone : rig.bones) {
            RigidBody b = bone.body;
            // Each bone's driveParent is cleared; shattered or detached bones are disabled and
            // never made dynamic.
            b.driveParent = null;
            if (bone.shattered || bone.isDetached()) {
                b.disabled = true;
                continue;
            }
            // Every live bone but the root goes dynamic with zero limpness. The root stays
            // kinematic and is walked toward its rising target by stepRig, while groggyTone keeps
            // the limb drives weak at first.
            if (bone != rig.root && !b.disabled) a.makeDynamic(b, 0, now);
        }
        ACTIVE.put(c.entity, a);
        // The new rig counts as rising, so when trimming is needed an older non-rising rig is
        // dropped first.
        trimRigs();
        return true;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private ActiveRagdolls() {}

    static boolean isEmpty() {
        return ACTIVE.isEmpty();
    }

    static boolean has(LivingEntity entity) {
        return ACTIVE.containsKey(entity);
    }

    static boolean risingNow(LivingEntity entity) {
        Active a = ACTIVE.get(entity);
        // The identity check keeps a rig stored under an equal but different entity from reporting
        // a rise for this one.
        return a != null && a.entity == entity && a.rising(RenderState.now());
    }

    static void remove(LivingEntity entity) {
        ACTIVE.remove(entity);
    }

    /** Empty the registry. */
    static void clear() {
        ACTIVE.clear();
    }

    /**
     * StrongHitMath's recovered fraction after t seconds of a recovery lasting the given seconds.
     * Callers multiply the limpness at onset by one minus it.
     */
    private static double recovery(double t, double seconds) {
        return StrongHitMath.recovered(t, seconds);
    }

    @Nullable
    static Active get(LivingEntity entity) {
        return ACTIVE.get(entity);
    }

    /**
     * Drop rigs until the count is back under {@link #MAX_RIGS}: the oldest one that is not
     * rising, or the oldest of all. Called whenever a new rig registers.
     */
    private static void trimRigs() {
        // Each pass removes one rig: the first in insertion order that is not rising. Example:
        // with 13 rigs whose two oldest are rising, the third oldest goes.
        double now = RenderState.now();
        while (ACTIVE.size() > MAX_RIGS) {
            LivingEntity drop = null;
            for (var e : ACTIVE.entrySet()) {
                if (e.getValue().rising(now)) continue;
                drop = e.getKey();
                break;
            }
            ACTIVE.remove(drop != null ? drop : ACTIVE.keySet().iterator().next()); // all rising: fall back to pure age
        }
    }

    static void put(LivingEntity entity, Active a) {
        ACTIVE.put(entity, a);
        trimRigs();
    }

    /**
     * Returns a live view of the map's values, not a copy, so it reflects later puts and removals.
     */
    static Collection<Active> all() {
        return ACTIVE.values();
    }

    static boolean halfRagdolls() {
        // Reads the client config each time, so a changed setting takes effect on the next call.
        return VisceralConfig.setting(VisceralConfig.CLIENT.halfRagdollOnHit);
    }

    /** Does a hit on this mob show on a rig? Always with half-ragdolls on; otherwise only on a getting-up rig with loose bones. */
    static boolean showsHit(LivingEntity entity) {
        // With half-ragdolls off, only a rig in a get-up that still has loose bones shows the hit;
        // tick, pose and stepRig otherwise leave the mob to the animation.
        if (halfRagdolls()) return true;
        Active a = ACTIVE.get(entity);
        return a != null && a.entity == entity && a.groggyEnd > 0 && !a.dynamic.isEmpty();
    }

    /**
     * A hit on {@code entity}: activates the rig if it isn't already and converts the struck
     * bones to dynamic. Returns true when the hit was claimed.
     */
    static boolean hit(LivingEntity entity, RagdollProfile profile, HitInfo hit, double deltaV, double now) {
        // Returns false, claiming nothing, for non-ragdoll profiles, fall and OTHER hits, and mobs
        // limited to a dead body.
        if (profile.mode != RagdollProfile.Mode.RAGDOLL) return false;
        if (hit.kind() == HitKind.FALL || hit.kind() == HitKind.OTHER || RagdollManager.onlyDeadBody(entity)) return false;
        Active a = ACTIVE.get(entity);
        // The rig is built on the first hit. If there is no pose to capture, the hit goes
        // unclaimed.
        if (a == null) {
            a = create(entity, profile, now);
            if (a == null) return false; // could not capture a rig
            ACTIVE.put(entity, a);
            trimRigs();
        }
        // struck runs before the point is validated, so even a hit with a non-finite point
        // restarts the hold and is reported as claimed.
        a.struck(now);

        Vector3d point = new Vector3d(hit.point().x, hit.point().y, hit.point().z);
        Vector3d dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
        if (!point.isFinite()) return true;
        // A missing or zero direction falls back to (0, 0.2, 1), mostly along +z and slightly
        // upward, before normalising.
        if (!dir.isFinite() || dir.lengthSquared() < 1e-8) dir.set(0, 0.2, 1);
        dir.normalize();

        Bone bone = pickBone(a, hit, point, dir);
        if (bone == null) return true; // claimed but nothing to move

        // Strength scales with the config setting, damage, deltaV and the mob's reaction mass; a
        // scale of 0.001 or less is claimed without any motion.
        double scale = HitReactionMath.scale(VisceralConfig.CLIENT.hitReactionStrength.get(), hit.damage(), deltaV, ReactionMass.of(entity));
        if (scale <= 0.001) return true;

        // nudgeOnly decides a torso-only jolt, and only an explosion hits as a blast on the root.
        strike(a, bone, point, dir, deltaV, scale, HitReactionMath.nudgeOnly(hit.damage(), deltaV), hit.kind() == HitKind.EXPLOSION, now);
        return true;
    }

    /**
     * Turn one strike at a rig into motion: loosen the struck bones, kick them, and jolt the
     * torso. {@code dir} is mutated. A {@code nudge} only jolts the torso; a {@code blast}
     * strikes the root, pushing away from the point and slightly upward.
     */
    static void strike(Active a, Bone bone, Vector3d point, Vector3d dir, double deltaV,
                       double scale, boolean nudge, boolean blast, double now) {
        Rig rig = a.rig;
        // Example: scale 0.5 gives limpness 0.35; from scale of about 1.17 upward it stays at the
        // 0.55 cap.
        double limpness = Math.min(0.55, 0.2 + 0.3 * scale);
        if (blast) {
            bone = rig.root;
            // Push from the hit point toward the root's centre, tilted up by 0.3 and renormalised.
            // Example: a blast due west of the root gives about (0.958, 0.287, 0).
            dir.set(rig.root.body.pos).sub(point).normalize().add(0, 0.3, 0).normalize();
        }
        List<RigidBody> struck = new ArrayList<>();
        // For a hand under a forearm under an upper arm under the root, this is the upper arm.
        Bone limb = limbOf(rig, bone); // the top-level limb the struck bone belongs to
        Set<Object> held = GunHold.heldArms(a.entity, rig.info);

        double bodyJolt;
        // A nudge loosens nothing and only scales the torso jolt: 0.3 for a leg, 0.6 otherwise.
        // The other branches set 1.0 for the torso, 0.8 for a raised or gun arm, and 0.25 or 0.45
        // for a leg or other limb.
        if (nudge) {
            bodyJolt = bone.role == Bone.Role.LEG ? 0.3 : 0.6;
        } else if (bone == rig.root) {
            // A torso hit loosens the head and any free arm hanging at the side.
            for (Bone child : rig.childrenOf(rig.root)) {
                // The head's subtree loosens at 0.6 of the limpness and is kicked. A hanging arm
                // loosens at 0.3 of it but gets no impulse.
                if (child.role == Bone.Role.HEAD) {
                    makeSubtreeDynamic(a, child, limpness * 0.6, now);
                    struck.add(child.body);
                } else if (child.role == Bone.Role.ARM && hangsAtSide(a, child)
                    && !GunHold.holds(held, child.part)) {
                    makeSubtreeDynamic(a, child, limpness * 0.3, now);
                }
            }
            bodyJolt = 1.0;
        } else if (limb != null && limb.role == Bone.Role.ARM
            && (!hangsAtSide(a, limb) || GunHold.holds(held, limb.part))) {
            // A raised or gun-holding arm stays put; the body takes the blow.
            bodyJolt = 0.8;
        } else {
            makeSubtreeDynamic(a, bone, limpness, now);
            struck.add(bone.body);
            bodyJolt = bone.role == Bone.Role.LEG ? 0.25 : 0.45;
        }

        // The target speed change is 1.2 × deltaV, capped at 6 m/s, then scaled. Example: deltaV 3
        // with scale 0.5 gives 1.8 m/s.
        double kick = Math.min(deltaV * 1.2, HIT_MAX_KICK) * scale;
        for (RigidBody b : struck) {
            Vector3d at = b.clampToBox(point, new Vector3d());
            // The struck bone, or any body in a blast, takes the full kick; others, such as the
            // head on a torso hit, take 0.3 of it.
            double share = b == bone.body || blast ? 1.0 : 0.3;
            double[] push = {dir.x, dir.y, dir.z};
            HitReactionMath.keepOutOfBody(push, b.pos.x - rig.root.body.pos.x, b.pos.z - rig.root.body.pos.z); // push away from the trunk, not into it
            // The longest box side sets the lever factor. The impulse is push × kick × lever ×
            // mass × share, and its spin is capped at HIT_MAX_SPIN.
            double length = 2 * Math.max(b.halfExtents.x, Math.max(b.halfExtents.y, b.halfExtents.z));
            b.applyImpulseCapped(at, new Vector3d(push[0], push[1], push[2])
                .mul(kick * HitReactionMath.lever(length) * b.mass * share), HIT_MAX_SPIN);
        }

        // Turn the body about its hips (or its centre when flat).
        RigidBody torso = rig.root.body;
        // An upright body turns about the bottom of the torso box, and a flat one about its
        // centre.
        boolean flat = flat(a);
        Vector3d hips = flat ? new Vector3d(torso.pos) : new Vector3d(torso.pos).add(0, -torso.halfExtents.y, 0);
        Vector3d lever = new Vector3d(point).sub(hips);

        Vector3d horizontal = new Vector3d(dir.x, 0, dir.z);
        if (horizontal.lengthSquared() < 1e-4) horizontal.set(dir); // straight up/down: keep it
        // The torque axis comes from the lever arm and the horizontal part of the push. A push
        // through the pivot gives a near-zero axis, and then no jolt is added.
        double[] torqueArr = HitReactionMath.torqueAxis(new double[]{lever.x, lever.y, lever.z}, null,
            new double[]{horizontal.x, horizontal.y, horizontal.z});
        Vector3d axis = new Vector3d(torqueArr[0], torqueArr[1], torqueArr[2]);
        if (axis.lengthSquared() > 1e-8) {
            axis.normalize();
            double share = 1;
            if (flat) {
                // For a flat body, flatAxis reshapes the axis against the body's side vector (cos
                // yaw, 0, sin yaw) and returns a share. A share near zero ends the strike with no
                // torso jolt; the limb impulses already applied stand.
                float yaw = a.entity.yBodyRot * (float) (Math.PI / 180);
                double[] ax = {axis.x, axis.y, axis.z};
                share = HitReactionMath.flatAxis(ax, new double[]{Mth.cos(yaw), 0, Mth.sin(yaw)}, lying(a));
                if (share < 1e-6) return;
                axis.set(ax[0], ax[1], ax[2]);
            }
            a.advanceJolt(now); // bring the spring up to date before adding the kick
            // Spin = min(0.8 × deltaV, 7) × bodyJolt × scale × share. Example: deltaV 3 on the
            // torso with scale 0.5 gives 2.4 × 1.0 × 0.5 = 1.2 rad/s.
            a.jolt(axis, Math.min(deltaV * 0.8, MAX_JOLT_SPIN) * bodyJolt * scale * share);
        }
    }

    /** The top-level limb a bone belongs to, or null for the root. */
    @Nullable
    static Bone limbOf(Rig rig, Bone bone) {
        // Walks up until the parent is the root or there is no parent. The guard stops after 32
        // steps, so a cyclic parent chain cannot loop forever.
        Bone top = bone;
        int guard = 0;
        while (top.parent != null && top.parent != rig.root && guard++ < 32) top = top.parent;
        // Null for the root itself and for a parentless bone that is not the root.
        return (top != rig.root && top.parent != null) ? top : null;
    }

    /**
     * Is this arm hanging at the body's side? Compares its lateral offset from the torso
     * against the torso's extent along the body's side axis.
     */
    static boolean hangsAtSide(Active a, Bone arm) {
        RigidBody torso = a.rig.root.body;
        float yaw = a.bodyYaw();
        // The side axis is horizontal and built from the current body yaw; lateral is the arm's
        // signed offset from the torso centre along it.
        Vector3d side = new Vector3d(Mth.cos(yaw), 0, Mth.sin(yaw));
        double lateral = new Vector3d(arm.body.pos).sub(torso.pos).dot(side);
        Vector3d h = torso.halfExtents;
        // The torso box's half-width along the side axis: the sum of each rotated half-extent's
        // projection. Example: an unrotated box at yaw 0 gives side (1, 0, 0) and half = h.x.
        double half = Math.abs(torso.rot.transform(new Vector3d(h.x, 0, 0)).dot(side))
            + Math.abs(torso.rot.transform(new Vector3d(0, h.y, 0)).dot(side))
            + Math.abs(torso.rot.transform(new Vector3d(0, 0, h.z)).dot(side));
        return HitReactionMath.hangsAtSide(lateral, half);
    }

    /** A random jerk of the body, as a light melee hit near its centre. */
    static void convulse(LivingEntity entity, double strength) {
        // Nothing happens when hit reactions are off in the client config.
        if (!VisceralConfig.CLIENT.hitReactions.get()) return;
        RagdollProfile profile = RagdollProfiles.forType(entity.getType());
        Vec3 c = entity.getBoundingBox().getCenter();
        Random r = new Random();
        // A random, mostly horizontal direction with a fixed 0.3 upward part before normalising.
        Vec3 dir = new Vec3(r.nextGaussian(), 0.3, r.nextGaussian()).normalize();
        // The point lands near the box centre: ±0.2 horizontally on a Gaussian scale, and between
        // −0.15 and +0.35 of the height vertically.
        Vec3 at = c.add(r.nextGaussian() * 0.2, (r.nextDouble() - 0.3) * entity.getBbHeight() * 0.5, r.nextGaussian() * 0.2);
        // Zero damage; the caller's strength is passed as deltaV and alone drives the reaction's
        // size.
        HitInfo jerk = new HitInfo(at, dir, null, HitKind.MELEE, PartHint.NONE, 0, 0, 0);
        // Goes to the rig when the hit would show on one, otherwise to HitReactions.
        if (showsHit(entity)) hit(entity, profile, jerk, strength, RenderState.now());
        else HitReactions.add(entity, jerk, strength, RenderState.now());
    }

    static void applyStance(Active a, int stance, boolean loose, double now) {
        applyStance(a, stance, loose, now, Set.of(), Set.of());
    }

    /**
     * Apply a stance bitmask to a rig's bones. Bits: 0x01 hanging arms, 0x02 head,
     * 0x04/0x08 left/right leg, 0x10/0x20 left/right arm. Gun-holding arms weaken only when
     * in {@code hang}. Nothing is loosened unless {@code loose}.
     */
    static void applyStance(Active a, int stance, boolean loose, double now, Set<Object> gunArms,
                            Set<Object> hang) {
        // The stance and loose mode are recorded even when nothing is loosened, so onPosed can
        // tell when to reapply. Clearing weakParts drops old weakness, but bones made dynamic
        // before stay in the dynamic set.
        a.stance = stance;
        a.weakParts.clear();
        a.stanceLoose = loose;
        if (stance == 0 || !loose) return;
        for (Bone b : a.rig.bones) {
            if (b.shattered || b.isDetached()) continue;
            // The side is read from the bone name: left or right anywhere, an l_ or r_ prefix, or
            // an _l or _r suffix. A name matching neither gets no side bit.
            String n = b.name.toLowerCase(Locale.ROOT);
            boolean left = n.contains("left") || n.startsWith("l_") || n.endsWith("_l");
            boolean right = n.contains("right") || n.startsWith("r_") || n.endsWith("_r");
            double weak = 0;
            // Only arms directly under the root are considered. A gun arm weakens to 0.88 only
            // when it is in the hang set, whatever the stance bits say.
            if (b.role == Bone.Role.ARM && b.parent == a.rig.root && GunHold.holds(gunArms, b.part)) {
                if (GunHold.holds(hang, b.part)) weak = 0.88;
            } else if (b.role == Bone.Role.ARM && b.parent == a.rig.root && hangsAtSide(a, b)) {
                if ((left && (stance & 0x10) != 0) || (right && (stance & 0x20) != 0))
                    weak = 0.88;
                else if ((stance & 0x01) != 0) weak = 0.45;
            } else if (b.role == Bone.Role.LEG && b.parent == a.rig.root && !flat(a)) {
                if ((left && (stance & 0x04) != 0) || (right && (stance & 0x08) != 0))
                    weak = 0.6;
            } else if (b.role == Bone.Role.HEAD && (stance & 0x02) != 0) {
                weak = 0.6;
            }
            if (weak > 0) {
                // The subtree goes dynamic at zero limpness, so only the weakness, shared by the
                // whole subtree, lowers its drive.
                makeSubtreeDynamic(a, b, 0, now);
                markWeak(a, b, weak);
            }
        }
    }

    /** Take the arms on the gun back from the physics. */
    static void keepOnGun(Active a, Set<Object> onGun) {
        // Returns at once when no arm is on the gun or no bone is loose.
        if (onGun.isEmpty() || a.dynamic.isEmpty()) return;
        for (Bone b : a.rig.bones) {
            if (b.role == Bone.Role.ARM && GunHold.holds(onGun, b.part)) letGoOf(a, b);
        }
    }

    /** Let one bone's whole subtree go — kinematic again, limpness and weakness forgotten. */
    private static void letGoOf(Active a, Bone bone) {
        // Kinematic targets are set to the bone's current pose, so it holds where physics left it
        // and does not snap. The recursion covers children even when the parent was not dynamic.
        RigidBody body = bone.body;
        if (a.dynamic.remove(body)) {
            body.kinematic = true;
            body.driveStrength = 0;
            body.kinPos.set(body.pos);
            body.kinRot.set(body.rot);
        }
        a.limp.remove(body);
        a.weakParts.remove(body);
        for (Bone child : a.rig.childrenOf(bone)) letGoOf(a, child);
    }

    /** Is this rig still getting up — rising, or settling in right after? */
    static boolean gettingUp(Active a, double now) {
        // True while rising and for SETTLE_IN, 0.1 s, afterwards; false on a rig without a get-up,
        // since sinceRisen is −1 there.
        if (a.rising(now)) return true;
        double risen = a.sinceRisen(now);
        return risen >= 0 && risen < SETTLE_IN;
    }

    private static void markWeak(Active a, Bone bone, double weak) {
        // Unlike makeSubtreeDynamic, the whole subtree gets the same weakness with no falloff per
        // level.
        a.weakParts.put(bone.body, weak);
        for (Bone child : a.rig.childrenOf(bone)) markWeak(a, child, weak);
    }

    /**
     * Is this mob's body flat rather than standing upright? Uses the live upright reading
     * when known, else whether the mob is not a biped.
     */
    static boolean flat(Active a) {
        // A live upright reading wins; before one exists, every non-biped counts as flat and a
        // biped as standing.
        return a.upright != null ? !a.upright : BodyPlans.forEntity(a.entity) != BodyPlan.BIPED;
    }

    /** Is the body a biped lying flat? */
    static boolean lying(Active a) {
        return flat(a) && BodyPlans.forEntity(a.entity) == BodyPlan.BIPED;
    }

    /** Whether the posed torso's axes read upright right now; true when the torso isn't posed. */
    private static boolean uprightNow(Active a, Map<Object, Matrix4f> anim) {
        // A non-biped never reads upright. A biped with no posed torso or binding reads upright by
        // default.
        if (BodyPlans.forEntity(a.entity) != BodyPlan.BIPED) return false;
        Matrix4f torsoView = anim.get(a.rig.root.part);
        Rig.Binding binding = a.rig.bindings.get(a.rig.root.part);
        if (torsoView == null || binding == null) return true;
        // The torso body's camera-relative world frame: the inverse view applied to the part's
        // view matrix, then the inverse of the body-to-part binding.
        Matrix4f body = new Matrix4f(RenderState.viewInv).mul(torsoView)
            .mul(new Matrix4f(binding.rel()).invert());
        Vector3d h = a.rig.root.body.halfExtents;
        // The axes carry the half-extents as their lengths, so uprightAxes sees the box's shape as
        // well as its orientation.
        Vector3f x = body.transformDirection(new Vector3f((float) h.x, 0, 0));
        Vector3f y = body.transformDirection(new Vector3f(0, (float) h.y, 0));
        Vector3f z = body.transformDirection(new Vector3f(0, 0, (float) h.z));
        return HitReactionMath.uprightAxes(new double[]{x.x, x.y, x.z}, new double[]{y.x, y.y, y.z},
            new double[]{z.x, z.y, z.z});
    }

    /**
     * Ease the root lean and the flat-stance head droop, head sway and leg lift toward the
     * current stance's targets (rate 4/s).
     */
    private static void updateLean(Active a, double now) {
        // The step is clamped to 0.1 s, and the first call moves nothing.
        double dt = a.leanTime < 0 ? 0 : Math.min(0.1, now - a.leanTime);
        a.leanTime = now;
        Vector3d target = new Vector3d();
        int s = a.stance;
        boolean flat = flat(a);
        double[] look = {0, 0, 0};
        if (s != 0) {
            // Forward, right and the pitch and roll axes are horizontal frames built from the
            // current body yaw. stanceLean returns the two angles laid along them.
            float yaw = a.entity.yBodyRot * (float) (Math.PI / 180);
            Vector3d fwd = new Vector3d(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vector3d up = new Vector3d(0, 1, 0);
            Vector3d right = new Vector3d(fwd).cross(up);
            Vector3d pitchAxis = new Vector3d(up).cross(fwd);
            Vector3d rollAxis = new Vector3d(up).cross(right);
            // Per-mob phase so a crowd of the same kind doesn't move in lockstep.
            double phase = (a.entity.getId() % 17) * 0.37;
            float walk = a.entity.walkAnimation.position(RenderState.partialTick);
            double[] lean = HitReactionMath.stanceLean(s, !flat, now, phase, walk);
            target.fma(lean[0], pitchAxis);
            target.fma(lean[1], rollAxis);
            if (flat) look = HitReactionMath.flatStance(s, now, phase, walk);
        }
        // Rate-independent exponential easing: a 0.05 s step gives k ≈ 0.18, so the lean covers
        // about 18% of the remaining gap.
        double k = 1 - Math.exp(-dt * 4);
        a.lean.lerp(target, k);
        // Snapping a tiny leftover lean to zero lets joltActive turn false, so tick can evict the
        // rig.
        if (s == 0 && a.lean.lengthSquared() < 1e-6) a.lean.zero();
        // look holds droop, head sway and leg lift. With no stance or an upright body it stays
        // zero, so all three ease back toward rest.
        a.droop += (look[0] - a.droop) * k;
        a.headSway += (look[1] - a.headSway) * k;
        a.lift += (look[2] - a.lift) * k;
    }

    /** Pose a flat body's head droop and sway and lift its gone legs; true if anything was posed. */
    private static boolean poseFlatStance(Active a, PoseModel info) {
        if (!flat(a)) return false;
        if (a.droop < 1e-3 && Math.abs(a.headSway) < 1e-3 && a.lift < 1e-3) return false;
        // Flips the rotation sign for y-up models so the droop and lift keep the same direction on
        // screen.
        float sign = info.yUp() ? -1f : 1f;
        Matrix4f m = new Matrix4f();
        boolean posed = false;
        Bone head = a.rig.firstWithRole(Bone.Role.HEAD);
        if (head != null && !head.isDetached() && !head.shattered && (a.droop >= 1e-3 || Math.abs(a.headSway) >= 1e-3)) {
            Object turned = info.turner(head.part);
            // The head's turner is rotated about its pivot, droop about X then sway about Z, and
            // the result is written over its current local matrix.
            info.writeTurned(turned, info.turnedAboutPivot(turned, info.localMatrix(turned, m),
                new Matrix4f().rotationX(sign * (float) a.droop).rotateZ((float) a.headSway)));
            posed = true;
        }
        // The leg stance bits (0x04 left, 0x08 right).
        int limp = a.stance & 0x0c;
        if (a.lift >= 1e-3 && limp != 0) {
            float yaw = a.entity.yBodyRot * (float) (Math.PI / 180);
            Vector3d fwd = new Vector3d(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vector3d right = new Vector3d(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            Vector3d torso = a.rig.root.body.pos;
            for (int sideBit : new int[]{0x04, 0x08}) {
                if ((limp & sideBit) == 0) continue;
                boolean wantRight = sideBit == 0x08;
                // Picks the rearmost top-level leg on the wanted side: the side comes from the
                // sign along right, and the smallest projection on forward wins.
                Bone leg = null;
                double best = Double.MAX_VALUE;
                for (Bone b : a.rig.bones) {
                    // Top-level legs only, on the wanted side; the rearmost one wins.
                    if (b.role != Bone.Role.LEG || b.isDetached() || b.shattered) continue;
                    if (b.parent != null && b.parent.role == Bone.Role.LEG) continue;
                    Vector3d rel = new Vector3d(b.body.pos).sub(torso);
                    if ((rel.dot(right) > 0) != wantRight) continue;
                    double along = rel.dot(fwd);
                    if (along < best) {
                        best = along;
                        leg = b;
                    }
                }
                if (leg == null) continue;
                int legs = 0;
                // Counts top-level legs. With two or fewer, the lift drops to 35% and every leg
                // counts as hind.
                for (Bone b : a.rig.bones) legs += (b.role == Bone.Role.LEG && (b.parent == null || b.parent.role != Bone.Role.LEG)) ? 1 : 0;
                double lift = legs <= 2 ? a.lift * 0.35 : a.lift;
                // A hind leg swings by +lift and a front leg by −0.8 × lift. Example: two legs at
                // lift 0.5 give 0.175 rad.
                boolean hind = best <= 0 || legs <= 2;
                // Rotate the leg about its turn point from its bind rotation, blended over the current pose.
                Matrix4f now = info.localMatrix(leg.part, new Matrix4f());
                Vector3f turn = info.turnPoint(leg.part, new Vector3f());
                Vector3f at = now.transformPosition(new Vector3f(turn));
                Matrix4f bind = info.bindLocal(leg.part, new Matrix4f()).setTranslation(0, 0, 0);
                float angle = sign * (float) (hind ? lift : -lift * 0.8);
                // The bind rotation without its translation, turned by angle about the point where
                // the leg's turn point now sits, then blended 85% over the current pose.
                Matrix4f held = new Matrix4f().translation(at).rotateX(angle).mul(bind)
                    .translate(-turn.x, -turn.y, -turn.z);
                info.writeLocal(leg.part, PoseMath.blend(now, held, 0.85f, new Matrix4f()));
                posed = true;
            }
        }
        return posed;
    }

    private static void makeSubtreeDynamic(Active a, Bone bone, double limpness, double now) {
        makeSubtreeDynamic(a, bone, limpness, now, RECOVER);
    }

    /** Let a bone and its subtree fly, each child a bit less limp than its parent. */
    static void makeSubtreeDynamic(Active a, Bone bone, double limpness, double now, double recover) {
        a.makeDynamic(bone.body, limpness, now, recover);
        for (Bone child : a.rig.childrenOf(bone)) {
            makeSubtreeDynamic(a, child, limpness * 0.6, now, recover);
        }
    }

    /** The bone a hit lands on: by the hit's part hint when it names one, else by ray or nearest body. */
    @Nullable
    static Bone pickBone(Active a, HitInfo hit, Vector3d point, Vector3d dir) {
        Rig rig = a.rig;
        // A head hint on a rig without a head falls through to the switch, where HEAD maps to no
        // role.
        if (hit.hint() == PartHint.HEAD) {
            Bone head = rig.firstWithRole(Bone.Role.HEAD);
            if (head != null) return head;
        }
        Bone.Role want;
        switch (hit.hint()) {
            case ARM:
                want = Bone.Role.ARM;
                break;
            case LEG:
                want = Bone.Role.LEG;
                break;
            case TORSO:
                want = Bone.Role.TORSO;
                break;
            default:
                want = null;
                break;
        }
        // A torso hint picks the root unless a neck-named torso bone lies nearer the point.
        if (want == Bone.Role.TORSO) {
            // The root, or a neck bone closer to the point.
            Bone best = rig.root;
            double bestD = rig.root.body.distanceTo(point);
            for (Bone b : rig.bones) {
                if (b.role == Bone.Role.TORSO && Bone.isNeckName(b.name)) {
                    double d = b.body.distanceTo(point);
                    if (d < bestD) {
                        bestD = d;
                        best = b;
                    }
                }
            }
            return best;
        }
        // Other role hints pick the nearest bone of that role, but only when the rig has one;
        // otherwise the search falls through to ray and nearest body.
        if (want != null && rig.firstWithRole(want) != null) {
            Bone best = null;
            double bestD = Double.MAX_VALUE;
            for (Bone b : rig.bones) {
                double d = b.body.distanceTo(point);
                if (b.role == want && d < bestD) {
                    bestD = d;
                    best = b;
                }
            }
            return best;
        }
        // Heads are excluded only when the hint asks for it; bodies with no bone stay allowed.
        Predicate<RigidBody> allowed = candidate -> {
            Bone bone = rig.boneOf(candidate);
            return !hit.hint().excludesHead() || bone == null || bone.role != Bone.Role.HEAD;
        };
        RigidBody body = null;
        // A ray is cast only for ray-kind hits with an origin. A miss falls back to the body
        // nearest the point, and a body without a bone yields null.
        if (hit.rayOrigin() != null && hit.kind().isRay()) {
            Vector3d origin = new Vector3d(hit.rayOrigin().x, hit.rayOrigin().y, hit.rayOrigin().z);
            body = rig.ragdoll.raycast(origin, dir, null, allowed);
        }
        if (body == null) body = rig.ragdoll.closestBody(point, allowed);
        return body == null ? null : rig.boneOf(body);
    }

    /** Build a live rig from the entity's latest pose; null when there is none or it is too small. */
    @Nullable
    static Active create(LivingEntity entity, RagdollProfile profile, double now) {
        Vector3d origin = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        // The latest pose snapshot at the entity's position; with none there is nothing to build
        // from.
        PoseSnapshot cur = PoseWatch.latest(entity, origin, now);
        if (cur == null) return null;
        Rig rig;
        try {
            rig = SkeletonBuilder.build(cur, null, profile);
        } catch (RuntimeException e) {
            // A build failure is logged through LogOnce and the hit goes unclaimed instead of
            // propagating.
            LogOnce.warn("building a live ragdoll rig", e);
            return null;
        }
        // A rig needs at least two bones; a lone root has nothing to swing.
        if (rig == null || rig.bones.size() < 2) return null;
        Active a = new Active(entity, rig, now);
        // The upright reading comes from the freshly built torso body, so uprightNow is not needed
        // on the first pose.
        a.upright = uprightBody(entity, rig.root.body);
        return a;
    }

    /** Whether a biped's torso body reads upright from its own axes. */
    static boolean uprightBody(LivingEntity entity, RigidBody torso) {
        // The same test as uprightNow, but read from the physics body's own rotation instead of
        // the animated mesh.
        if (BodyPlans.forEntity(entity) != BodyPlan.BIPED) return false;
        Vector3d h = torso.halfExtents;
        Vector3d x = torso.rot.transform(new Vector3d(h.x, 0, 0));
        Vector3d y = torso.rot.transform(new Vector3d(0, h.y, 0));
        Vector3d z = torso.rot.transform(new Vector3d(0, 0, h.z));
        return HitReactionMath.uprightAxes(new double[]{x.x, x.y, x.z}, new double[]{y.x, y.y, y.z},
            new double[]{z.x, z.y, z.z});
    }

    /** Bones still attached, whole and enabled. */
    static int liveBones(Rig rig) {
        int n = 0;
        for (Bone b : rig.bones) {
            if (!b.shattered && !b.isDetached() && !b.body.disabled) n++;
        }
        return n;
    }

    /** At most two top-level legs; never a warden. */
    private static boolean twoLegged(Corpse c) {
        // Wardens are excluded outright. Otherwise only top-level legs count, not legs hanging
        // under another leg.
        if ((Object) c.entity instanceof Warden) return false;
        int legs = 0;
        for (Bone b : c.rig.bones) {
            if (b.role == Bone.Role.LEG && (b.parent == null || b.parent.role != Bone.Role.LEG)) legs++;
        }
        return legs <= 2;
    }

    /** Step every rig that has pose targets. */
    static void stepAll(XpbdSolver solver, CollisionWorld world, double dt, SolverSettings settings, int stepsLeft) {
        double now = RenderState.now();
        for (Active a : ACTIVE.values()) {
            if (!a.hasTargets) continue;
            // Health as a fraction of max health; a max of zero counts as full health.
            float health = a.entity.getMaxHealth() > 0f ? a.entity.getHealth() / a.entity.getMaxHealth() : 1f;
            stepRig(a, solver, world, dt, settings, stepsLeft, now, health);
        }
    }

    /**
     * Step one rig: set each dynamic bone's drive from health, limpness, weakness and the
     * get-up, move the kinematic bones toward their targets, and run the solver.
     */
    static void stepRig(Active a, XpbdSolver solver, CollisionWorld world, double dt, SolverSettings settings,
                        int stepsLeft, double now, double health) {
        // The base drive runs from 0.35 at zero health to 1 at full. Example: health 0.5 gives
        // 0.675.
        double base = 0.35 + 0.65 * Math.max(0, Math.min(1, health));
        double tone = a.groggyTone(now);
        boolean rising = a.rising(now);
        double rise = a.rise(now);
        boolean flinching = a.flinching(now);
        for (RigidBody b : a.dynamic) {
            double[] l = a.limp.get(b);
            double limp = l == null ? 0 : l[1] * (1 - recovery(now - l[0], l[2]));
            Double weak = a.weakParts.get(b);
            // The drive is floored at 0.02 so no bone goes fully limp. Example: base 0.675,
            // limpness 0.3, tone 1 and weakness 0.6 give 0.675 × 0.7 × 0.4 ≈ 0.19.
            b.driveStrength = Math.max(0.02, base * (1 - limp) * tone * (weak == null ? 1 : 1 - weak));
            // Sets the solver's damping flag to −1 while rising or flinching and to 1 otherwise.
            b.driveDamping = rising || flinching ? -1 : 1;
            Quaterniond lying = a.lyingRot == null || b.index >= a.lyingRot.length ? null : a.lyingRot[b.index];
            // A smooth rise takes the limb drive rotation and a minimum strength from SmoothGetUp.
            if (rising && lying != null && a.smooth) {
                SmoothGetUp.limbDrive(a, b, lying, now, b.driveRot);
                b.driveStrength = Math.max(b.driveStrength, SmoothGetUp.riseStrength(a, now));
            } else if (rising && lying != null) {
                // A plain rise keeps every limb at a drive strength of at least 0.3, so weak tone
                // cannot leave it lying.
                lying.slerp(a.targetRot[b.index], rise, b.driveRot); // from lying toward the pose as the rise goes
                b.driveStrength = Math.max(b.driveStrength, 0.3);
            } else {
                b.driveRot.set(a.targetRot[b.index]);
                // Outside the rise, a smooth rig also scales each drive by SmoothGetUp.legPace,
                // keeping the 0.02 floor.
                if (a.smooth) b.driveStrength = Math.max(0.02, b.driveStrength * SmoothGetUp.legPace(a, b, now));
            }
        }
        if (a.groggy(now) && !rising && now >= a.nextSway) { // idle sway while groggy, not while rising
            // The next sway comes 0.5 to 1.2 s later about a random horizontal axis. Its spin of
            // (1 to 2) × (1 − tone) × 1.6 rad/s shrinks as the tone recovers.
            a.nextSway = now + 0.5 + Math.random() * 0.7;
            double ang = Math.random() * Math.PI * 2;
            a.advanceJolt(now);
            a.jolt(new Vector3d(Math.cos(ang), 0, Math.sin(ang)), (1 + Math.random()) * (1 - tone) * 1.6);
        }
        // The kinematic target is written into kinPos and kinRot, not the live pose. With
        // stepsLeft at 4, 3, 2 and 1 the fractions 1/4, 1/3, 1/2 and 1 cover equal quarters of the
        // starting gap and end exactly on the target.
        for (RigidBody b : a.rig.ragdoll.bodies) {
            if (b.kinematic) {
                // Move an even share of the remaining way toward the target each step.
                b.pos.lerp(a.targetPos[b.index], 1.0 / stepsLeft, b.kinPos);
                b.rot.slerp(a.targetRot[b.index], 1.0 / stepsLeft, b.kinRot);
            }
        }
        solver.step(a.rig.ragdoll, world, dt, settings);
        // On a guard result of 2 every body is reset to its target and the render snapshot
        // refreshed. lastPosed becomes negative infinity, so the next tick evicts the rig.
        if (PhysicsGuard.check(a.rig.ragdoll) == 2) {
            // Blew up: put every body back at its target, at rest.
            for (RigidBody b : a.rig.ragdoll.bodies) {
                b.pos.set(a.targetPos[b.index]);
                b.rot.set(a.targetRot[b.index]);
                b.vel.zero();
                b.angVel.zero();
                b.snapshotForRender();
            }
            a.lastPosed = Double.NEGATIVE_INFINITY;
        }
    }

    /** Evict faded, dead, removed or idle rigs, and keep legs still right after a rise. */
    static void tick(double now) {
        Iterator<Active> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Active a = it.next();
            // Reads as (faded and no jolt and no stance) or dead or removed or not posed for over
            // a second. A stance therefore keeps a faded rig alive.
            if (a.weight(now) <= 0f && !a.joltActive() && a.stance == 0 || !a.entity.isAlive() || a.entity.isRemoved() || now - a.lastPosed > 1.0) {
                it.remove();
                continue;
            }
            // Covers the whole rise, where sinceRisen is negative, plus STILL_LEGS_AFTER seconds
            // after it.
            if (a.groggyEnd > 0 && a.sinceRisen(now) < STILL_LEGS_AFTER) {
                RagdollManager.stillLegs(a.entity);
            }
        }
    }

    /**
     * After the animation posed the mesh: if a rig drives this mob, write its pose over the
     * mesh. Returns true when the rig has dynamic bones.
     */
    static boolean onPosed(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
        // A rig stored under an equal but different entity must not decorate this one.
        Active a = ACTIVE.get(entity);
        if (a != null && a.entity != entity) {
            ACTIVE.remove(entity);
            a = null;
        }
        // The wounded stance read from the client side; 0 means none.
        int stance = Wounded.clientStance(entity);
        // A living wounded mob without a rig gets one.
        if (a == null && stance != 0 && entity.isAlive()) {
            RagdollProfile profile = RagdollProfiles.forType(entity.getType());
            // Non-ragdoll mobs and those limited to a dead body get no rig for their stance.
            if (profile.mode != RagdollProfile.Mode.RAGDOLL || RagdollManager.onlyDeadBody(entity)) return false;
            a = create(entity, profile, RenderState.frameTime);
            if (a != null) {
                ACTIVE.put(entity, a);
                trimRigs();
                if (!ACTIVE.containsKey(entity)) a = null; // trimmed right away
            }
        }
        if (a == null) return false;
        boolean half = halfRagdolls();
        // With half-ragdolls off, loose bones are let go on a rig without a get-up, or once the
        // groggy window is over and the weight has faded.
        if (!half && !a.dynamic.isEmpty() && (a.groggyEnd <= 0 || !a.groggy(RenderState.frameTime) && a.weight(RenderState.frameTime) <= 0f))
            a.letGo();
        Set<Object> gunArms = GunHold.heldArms(entity, a.rig.info);
        Set<Object> hang = gunArms.isEmpty() ? Set.of() : GunHold.hangingArms(entity, a.rig.info);
        // The gun hang bits, or −1 with no gun, are compared with stanceGun to notice a change of
        // grip.
        int gun = gunArms.isEmpty() ? -1 : GunHold.hangBits(stance, GunHold.gunInRight(entity));
        // The stance is reapplied when it changes, or while one holds when the loose mode or the
        // gun hang bits no longer match.
        if (a.stance != stance || stance != 0 && a.stanceLoose != half || stance != 0 && a.stanceGun != gun)
            applyStance(a, stance, half, RenderState.frameTime, gunArms, hang);
        a.stanceGun = gun;
        // Which arms the gun takes back from physics depends on whether the rig is still getting
        // up.
        keepOnGun(a, GunHold.onGunArms(entity, a.rig.info, gettingUp(a, RenderState.frameTime)));
        updateLean(a, RenderState.frameTime);
        SmoothGetUp.updateSway(a, RenderState.frameTime);
        // A rig built for another model instance cannot pose this one.
        if (info != a.rig.info) {
            ACTIVE.remove(entity);
            return false;
        }
        // Stamped only once the model matches, so tick's one-second idle check evicts rigs that
        // stop being posed.
        a.lastPosed = RenderState.frameTime;

        PoseRestore.saveOnce(info);
        PoseRestore.markPosed(info);
        // alpha is the physics interpolation factor used to read each body's render pose.
        pose(a, info, entityFrame, RagdollManager.get().alpha);
        return !a.dynamic.isEmpty();
    }

    /**
     * Take the animated pose (with flat stance and jolt applied) as the rig's targets, then
     * write the dynamic bodies back onto the mesh, blended by the pose weight.
     */
    static void pose(Active a, PoseModel info, Matrix4f entityFrame, double alpha) {
        Rig rig = a.rig;
        // The spring is brought to frame time first so joltActive sees its current size.
        a.advanceJolt(RenderState.frameTime);
        Map<Object, Matrix4f> anim = new IdentityHashMap<>();
        // Fills anim with each part's view-space matrix; the code below multiplies by viewInv to
        // get camera-relative world frames.
        info.computeWorld(null, entityFrame, anim);
        if (a.upright == null) a.upright = uprightNow(a, anim);
        // The flat stance writes local matrices, so the world matrices are recomputed before they
        // are read as targets.
        if (poseFlatStance(a, info)) {
            anim.clear();
            info.computeWorld(null, entityFrame, anim);
        }
        if (a.joltActive()) {
            applyJolt(a, info, entityFrame, anim);
            anim.clear();
            info.computeWorld(null, entityFrame, anim); // recompute against the jolted pose
        }

        Matrix4f view = RenderState.view, viewInv = RenderState.viewInv;
        // The root body's target, camera-relative.
        Matrix4f refTarget = null;
        Vector3d rootShift = null;
        for (Bone bone : rig.bones) {
            Matrix4f partView = anim.get(bone.part);
            Rig.Binding binding = rig.bindings.get(bone.part);
            if (partView == null || binding == null) continue;
            // The body's camera-relative frame from the part's view matrix and the inverse of its
            // binding. Adding the camera position below gives the absolute target.
            Matrix4f body = new Matrix4f(viewInv).mul(partView).mul(new Matrix4f(binding.rel()).invert());
            Vector3f t = body.getTranslation(new Vector3f());
            Quaternionf q = PoseMath.rotationOf(body, new Quaternionf());
            int i = bone.body.index;
            Vector3d pos = new Vector3d(RenderState.cam).add(t.x, t.y, t.z);
            if (bone == rig.root) {
                // The root target is kept camera-relative for the correction matrix below.
                refTarget = new Matrix4f().translationRotate(t.x, t.y, t.z, q);
            }
            boolean rising = a.rising(RenderState.frameTime);
            // The root target jumped more than 2 blocks: move the whole rig along with it.
            if (bone == rig.root && !rising && a.hasTargets && pos.distanceSquared(a.targetPos[i]) > 4.0) {
                rootShift = new Vector3d(pos).sub(a.targetPos[i]);
            }
            // A smooth rise lets SmoothGetUp write the root target outright and skips the default
            // assignment.
            if (bone == rig.root && rising && a.smooth) {
                SmoothGetUp.rootTarget(a, pos, new Quaterniond(q.x, q.y, q.z, q.w),
                    RenderState.frameTime, a.targetPos[i], a.targetRot[i]);
                continue;
            }
            if (bone == rig.root && rising) {
                // A plain rise moves the root target from the lying pose to the animated one by
                // the smoothstep progress.
                double r = a.rise(RenderState.frameTime);
                a.targetPos[i].set(a.riseFromPos).lerp(pos, r);
                a.targetRot[i].set(a.riseFromRot).slerp(new Quaterniond(q.x, q.y, q.z, q.w), r);
            } else {
                a.targetPos[i].set(pos);
                a.targetRot[i].set(q.x, q.y, q.z, q.w);
            }
        }
        if (rootShift != null) {
            for (RigidBody b : rig.ragdoll.bodies) {
                b.pos.add(rootShift);
                b.renderPrevPos.add(rootShift); // shift the interpolation base too
            }
        }
        a.hasTargets = true;
        float weight = a.weight(RenderState.frameTime);
        // Only targets are refreshed when there is no root target, the weight has faded, or
        // nothing is loose.
        if (refTarget == null || weight <= 0f || a.dynamic.isEmpty()) return;
        boolean risingNow = a.rising(RenderState.frameTime);
        // Outside the rise, the physics pose is carried so its root lands on the animated root.
        Matrix4f correction = risingNow ? new Matrix4f()
            : new Matrix4f(refTarget).mul(relCam(rig.root.body, alpha).invert());
        double risen = a.sinceRisen(RenderState.frameTime);
        boolean settlingIn = !risingNow && risen >= 0 && risen < SETTLE_IN; // ease the correction in right after the rise
        // Blends from the identity to the full correction over SETTLE_IN. Example: 0.05 s after
        // the rise gives halfway.
        if (settlingIn) PoseMath.blend(new Matrix4f(), correction, (float) (risen / SETTLE_IN), correction);
        boolean rootFromPhysics = risingNow || settlingIn;
        Map<RigidBody, Matrix4f> bodyView = new IdentityHashMap<>();
        Map<Object, Matrix4f> actual = new IdentityHashMap<>();
        Matrix4f hidden = new Matrix4f();
        // A part whose parent has no entry in actual yet is skipped, so info.all must list parents
        // before children.
        for (Object part : info.all) {
            Object parent = info.parent.get(part);
            Matrix4f parentActual = parent == null
                ? new Matrix4f(entityFrame).mul(info.hiddenTransform(part, hidden)) : actual.get(parent);
            if (parentActual == null) continue;
            Rig.Binding binding = rig.bindings.get(part);
            Matrix4f local = info.localMatrix(part, new Matrix4f());
            // Physics overrides a part only when it is bound, is not a fixed root, and its body is
            // loose, or it is the root while the root comes from physics.
            if (binding != null && (parent != null || !info.fixedRoot(part))
                && (a.dynamic.contains(binding.body()) || rootFromPhysics && binding.body() == rig.root.body)) {
                // Cached per body, since several parts can be bound to the same body.
                Matrix4f bodyM = bodyView.computeIfAbsent(binding.body(),
                    rb -> new Matrix4f(view).mul(correction).mul(relCam(rb, alpha)));
                Matrix4f target = new Matrix4f(bodyM).mul(binding.rel());
                // The physics target expressed in the parent's actual frame, blended with the
                // animated local by the weight when it is below 1.
                Matrix4f physLocal = new Matrix4f(parentActual).invert().mul(target);
                if (weight < 1f) PoseMath.blend(local, physLocal, weight, physLocal);
                local = physLocal;
                info.writeLocal(part, local);
            }
            // actual accumulates each part's resulting world matrix, whether or not physics
            // overrode it, for its children to build on.
            actual.put(part, new Matrix4f(parentActual).mul(local));
        }
    }

    /**
     * Turn the animated mesh by the jolt, sway and lean about a torso pivot: its lower end
     * when upright, its centre when flat. Leg parts keep their animated transform.
     */
    private static void applyJolt(Active a, PoseModel info, Matrix4f entityFrame,
                                  Map<Object, Matrix4f> anim) {
        Rig rig = a.rig;
        Matrix4f torsoView = anim.get(rig.root.part);
        Rig.Binding rootBinding = rig.bindings.get(rig.root.part);
        if (torsoView == null || rootBinding == null) return;
        Matrix4f torsoBody = new Matrix4f(torsoView).mul(new Matrix4f(rootBinding.rel()).invert());
        Vector3d half = rig.root.body.halfExtents;
        Vector3f up = new Vector3f(0, (float) half.y, 0);
        Vector3f upEnd = torsoBody.transformPosition(new Vector3f(up), new Vector3f());
        Vector3f downEnd = torsoBody.transformPosition(new Vector3f(up).negate(), new Vector3f());
        Matrix4f viewInv = RenderState.viewInv;
        // Compares the world heights of the torso box's two ends to find which is lower.
        boolean firstLower = viewInv.transformPosition(new Vector3f(upEnd)).y
            < viewInv.transformPosition(new Vector3f(downEnd)).y;
        boolean upright = !flat(a);
        // An upright body turns about its lower end, like the hips; a flat one turns about its
        // centre.
        Vector3f pivot = upright ? (firstLower ? upEnd : downEnd)
            : new Vector3f(upEnd).add(downEnd).mul(0.5f);
        Quaternionf turn = new Quaternionf();
        double joltSize = a.joltAngle.length();
        if (joltSize > 1e-5) {
            // The jolt, sway and lean are world-space rotation vectors. Each axis is carried into
            // view space and the three turns are composed jolt, then sway, then lean.
            Vector3f joltAxis = RenderState.view.transformDirection(new Vector3f(
                (float) (a.joltAngle.x / joltSize),
                (float) (a.joltAngle.y / joltSize),
                (float) (a.joltAngle.z / joltSize)), new Vector3f()).normalize();
            turn.rotateAxis((float) joltSize, joltAxis);
        }
        double swayAngle = a.sway.length();
        if (swayAngle > 1e-5) {
            Vector3f swayAxis = RenderState.view.transformDirection(new Vector3f(
                (float) (a.sway.x / swayAngle),
                (float) (a.sway.y / swayAngle),
                (float) (a.sway.z / swayAngle)), new Vector3f()).normalize();
            turn.mul(new Quaternionf().rotateAxis((float) swayAngle, swayAxis));
        }
        double leanAngle = a.lean.length();
        if (leanAngle > 1e-5) {
            Vector3f leanAxis = RenderState.view.transformDirection(new Vector3f(
                (float) (a.lean.x / leanAngle),
                (float) (a.lean.y / leanAngle),
                (float) (a.lean.z / leanAngle)), new Vector3f()).normalize();
            turn.mul(new Quaternionf().rotateAxis((float) leanAngle, leanAxis));
        }
        // r rotates about the pivot: translate to it, turn, translate back.
        Matrix4f r = new Matrix4f().translation(pivot).rotate(turn)
            .translate(-pivot.x, -pivot.y, -pivot.z);
        Map<Object, Matrix4f> actual = new IdentityHashMap<>();
        Matrix4f hidden = new Matrix4f();
        for (Object part : info.all) {
            Matrix4f w = anim.get(part);
            if (w == null) continue;
            Object parent = info.parent.get(part);
            Matrix4f parentActual = parent == null
                ? new Matrix4f(entityFrame).mul(info.hiddenTransform(part, hidden))
                : actual.get(parent);
            if (parentActual == null) continue;
            // A fixed root part keeps its own local matrix and is never turned.
            if (parent == null && info.fixedRoot(part)) {
                actual.put(part, new Matrix4f(parentActual).mul(info.localMatrix(part, new Matrix4f())));
                continue;
            }
            Rig.Binding binding = rig.bindings.get(part);
            Bone owner = binding == null ? null : rig.boneOf(binding.body());
            // Parts whose bound body belongs to a leg keep their animated world matrix, so the
            // feet stay planted while the body above them turns.
            boolean planted = owner != null && owner.role == Bone.Role.LEG;
            Matrix4f desired = planted ? new Matrix4f(w) : new Matrix4f(r).mul(w);
            // Each part's local is rewritten relative to its parent's new world matrix, so the
            // turn reaches every non-leg part without being applied twice.
            info.writeLocal(part, new Matrix4f(parentActual).invert().mul(desired));
            actual.put(part, desired);
        }
    }

    private static Matrix4f relCam(RigidBody body, double alpha) {
        // The body's pose interpolated by alpha and shifted to be camera-relative, then narrowed
        // to float for the render matrices.
        Vector3d p = body.renderPos(alpha, new Vector3d());
        Quaterniond q = body.renderRot(alpha, new Quaterniond());
        return new Matrix4f().translationRotate(
            (float) (p.x - RenderState.cam.x), (float) (p.y - RenderState.cam.y), (float) (p.z - RenderState.cam.z),
            new Quaternionf((float) q.x, (float) q.y, (float) q.z, (float) q.w));
    }
}
