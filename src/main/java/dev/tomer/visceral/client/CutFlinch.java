/*
 * Decides whether a struck living mob gets a brief partial ragdoll and, if so, loosens its upper
 * limbs and kicks them. flinch runs a chain of gating checks on config, life state, profile,
 * camera distance, stance and body proportions. It then finds or creates the entity's
 * ActiveRagdolls entry, marks it partial and enforces the cap through keepNearest. Finally it
 * derives a horizontal direction and a delta-v and hands off to thrown. thrown frees the
 * qualifying bones, records flinch timing on the shared Active, rocks the body and applies
 * impulses only to the bodies it freed.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3d;

/**
 * A short partial-ragdoll flinch for a struck, living mob: its non-leg limbs go limp
 * (arms only when hanging at the side and not holding a gun) and are kicked along the
 * hit direction for the length of the flinch.
 */
final class CutFlinch {
    /** Maximum number of partial flinches kept at once; beyond it the one farthest
     *  from the camera is removed. */
    static final int MAX_RIGS = 8;

    /** Limpness passed to {@code makeDynamic} for the freed limbs. */
    private static final double LIMP = 0.97;
    /** Cap on the kick derived from the hit's delta-v. */
    private static final double MAX_KICK = 12.0;
    /** Fade time set on the ragdoll when a flinch starts. */
    private static final double FADE = 0.25;

    private CutFlinch() {}

    /**
     * Apply a flinch of {@code seconds} (scaled by config) to {@code entity}, or do nothing
     * when the mob does not qualify (half ragdolls off and not pushed, flinch too short,
     * ragdolls disabled, dead, already a corpse, posed externally, profile not ragdoll,
     * dead bodies only, past {@code lodDistance}, rig creation failed, groggy, not
     * standing, or not tall enough to balance on its hips).
     */
    static void flinch(LivingEntity entity, double seconds, double now) {
        // Flinch length scaled by config.
        double length = seconds * (Double) VisceralConfig.CLIENT.partialRagdollFlinch.get();
        // Most recent impact on this entity within half a second.
        ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), now, 0.5);
        // A push-kind hit lets the flinch through even when half ragdolls are switched off.
        boolean pushed = impact != null && impact.hit().kind() == HitKind.PUSH;
        // The length test uses the scaled value: with seconds 0.1 and a setting of 0.4 the length
        // is 0.04, so nothing happens.
        if (!(ActiveRagdolls.halfRagdolls() || pushed) || length <= 0.05
                || !(Boolean) VisceralConfig.CLIENT.ragdollsEnabled.get() || !entity.isAlive()
                || RagdollManager.get().corpseOf(entity) != null
                || PoseHooks.externallyPosed(entity)) {
            return;
        }
        RagdollProfile profile = RagdollProfiles.forType(entity.getType());
        // Compared against the squared camera distance, so no square root is taken: lodDistance 32
        // allows up to 1024.
        double lod = ((Integer) VisceralConfig.CLIENT.lodDistance.get()).intValue();
        if (profile.mode != RagdollProfile.Mode.RAGDOLL
                || RagdollManager.onlyDeadBody(entity)
                || entity.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z) > lod * lod) {
            return;
        }
        ActiveRagdolls.Active active = ActiveRagdolls.get(entity);
        if (active == null) {
            // The new rig is stored only when creation succeeds, so later hits on the same entity
            // reuse it instead of building another.
            active = ActiveRagdolls.create(entity, profile, now);
            if (active == null) {
                return; // rig creation failed
            }
            ActiveRagdolls.put(entity, active);
        }
        if (active.groggy(now)) {
            return; // already groggy
        } else if (active.stance != 0) {
            return; // not standing
        }
        if (!balancesOnHips(active)) {
            return; // too squat to balance on the hips
        }
        // Set before keepNearest so that this rig is counted among the partial ragdolls it checks.
        active.partial = true;
        if (!keepNearest(active)) {
            return; // over the cap and this one was the farthest from the camera
        }
        // Horizontal impulse direction: from the hit when one was seen, else the drawn facing.
        Vector3d dir = impact == null ? new Vector3d()
                : new Vector3d(impact.hit().direction().x, 0, impact.hit().direction().z);
        if (dir.lengthSquared() < 1.0E-6) {
            // The yaw is converted from degrees: yaw 0 gives (0, 0, -1) and yaw 90 gives (1, 0,
            // 0).
            float yaw = (float) active.drawnYaw() * Mth.DEG_TO_RAD;
            dir.set(Mth.sin(yaw), 0, -Mth.cos(yaw));
        }
        double dv = impact == null ? 4 : RagdollManager.deltaV(impact.hit()); // fallback without an impact
        // Scaled again by the mob's push factor before it feeds the kick speed in thrown.
        dv *= MobGrabs.pushFactor(entity);
        // Strength relative to the 0.6 reference setting.
        double strength = (Double) VisceralConfig.CLIENT.hitReactionStrength.get() / 0.6;
        thrown(active, length, dir, dv, strength, now);
    }

    /**
     * Make the non-leg limbs of {@code active} limp for {@code length} seconds and kick them
     * along {@code dir} with a speed derived from {@code dv} and {@code strength}.
     */
    static void thrown(ActiveRagdolls.Active active, double length, Vector3d dir, double dv,
            double strength, double now) {
        // The held-arm set is computed here from the entity and the rig info, so callers that
        // already have it can use the overload instead.
        thrown(active, length, dir, dv, strength, now, GunHold.heldArms(active.entity, active.rig.info));
    }

    /** {@link #thrown(ActiveRagdolls.Active, double, Vector3d, double, double, double)}
     *  with an explicit held-arm set ({@link GunHold#heldArms}). */
    static void thrown(ActiveRagdolls.Active active, double length, Vector3d dir, double dv,
            double strength, double now, Set<Object> gunArms) {
        Rig rig = active.rig;
        List<RigidBody> loose = new ArrayList<>();
        for (Bone bone : rig.bones) {
            // Bones with no limb are skipped along with legs, disabled bodies and detached bones.
            Bone limb = ActiveRagdolls.limbOf(rig, bone);
            if (limb == null || limb.role == Bone.Role.LEG || bone.body.disabled || bone.isDetached()
                    // Legs stay posed; arms only go limp when hanging at the side
                    // and not holding a gun.
                    || (limb.role == Bone.Role.ARM && (!ActiveRagdolls.hangsAtSide(active, limb)
                            || GunHold.holds(gunArms, limb.part)))) {
                continue;
            }
            // Only the bodies collected here receive the impulse below; the posed bones get just
            // the whole-body rock.
            active.makeDynamic(bone.body, LIMP, now, length);
            loose.add(bone.body);
        }
        // Record the flinch state.
        active.advanceJolt(now);
        active.flinchStart = now;
        active.flinchSeconds = length;
        active.flinchStiffness = HitReactionMath.flinchStiffness(length);
        // Cover the flinch, keeping any hold time left from the last hit.
        active.hold = Math.max(Math.max(0, active.lastHit + active.hold - now), length + 0.15);
        active.fade = FADE;
        active.struck(now);
        // The direction is normalized so that the kick alone sets the magnitude. With dv 5 and
        // strength 1 the kick is min(7, 12) × 0.8 = 5.6.
        dir.normalize();
        // Kick speed capped at MAX_KICK and scaled by strength.
        double kick = Math.min(dv * 1.4, MAX_KICK) * Math.max(0, Math.min(1.5, 0.8 * strength));
        // Rock the body about the horizontal axis perpendicular to the hit.
        active.jolt(new Vector3d(0, 1, 0).cross(dir),
                HitReactionMath.spinFor(HitReactionMath.flinchRock(kick), active.flinchStiffness));
        // The lift is added after the rock axis is taken, so that axis stays horizontal; the push
        // vector's length becomes about 1.03.
        dir.add(0, 0.25, 0); // a little lift
        for (RigidBody body : loose) {
            // A fresh array is built for each body because keepOutOfBody works on it in place, and
            // one limb's adjustment must not carry over to the next.
            double[] push = {dir.x, dir.y, dir.z};
            // Keep the push from driving the limb into the body.
            HitReactionMath.keepOutOfBody(push, body.pos.x - rig.root.body.pos.x,
                    body.pos.z - rig.root.body.pos.z);
            // The impulse is proportional to each limb's mass, so light and heavy limbs are thrown
            // alike.
            body.applyImpulse(body.pos, new Vector3d(push[0], push[1], push[2]).mul(kick * body.mass * 0.7));
        }
    }

    /**
     * For example, a width of 0.6 needs a height of at least 0.9, and the rig needs three or more
     * bones.
     */
    private static boolean balancesOnHips(ActiveRagdolls.Active active) {
        LivingEntity entity = active.entity;
        return entity.getBbHeight() >= entity.getBbWidth() * 1.5 && active.rig.bones.size() >= 3;
    }

    /**
     * Enforce {@link #MAX_RIGS}: when more partial ragdolls are active than allowed, remove
     * the one farthest from the camera. Returns {@code false} when that one was
     * {@code active} itself.
     */
    private static boolean keepNearest(ActiveRagdolls.Active active) {
        int count = 0;
        ActiveRagdolls.Active farthest = null;
        // Starting at -1 means the first partial ragdoll always becomes the farthest, since
        // squared distances are never negative.
        double far = -1;
        for (ActiveRagdolls.Active ragdoll : ActiveRagdolls.all()) {
            if (!ragdoll.partial) {
                continue;
            }
            count++;
            double dist = ragdoll.entity.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z);
            if (dist > far) {
                far = dist;
                farthest = ragdoll;
            }
        }
        // Nothing is removed while the count is within the cap.
        if (count <= MAX_RIGS || farthest == null) {
            return true;
        }
        ActiveRagdolls.remove(farthest.entity);
        // When the removed rig is the caller's own, the flinch is abandoned.
        return farthest != active;
    }
}
