/*
 * Drives a ragdoll from its lying pose through a chosen get-up to standing. begin must run first:
 * it arms the Active record with the smooth flag, the stagger choice, the groggy deadline and a
 * mask of leg bodies. The first rootTarget call lazily runs decide, which fixes the stages, roll
 * turn, lift scale, hip drop and per-body kneel pitches. After that, rootTarget and limbDrive map
 * the time since groggyStart to a stage and its progress, then slerp between lying, kneeling and
 * standing targets. riseStrength, legPace and updateSway feed the posture drive's strength, the
 * leg pace and the after-standing sway from the same clock.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Smooth get-up for a rising ragdoll: the stage machine picks a get-up style (roll to the knees,
 * push up, sit up), drives the root and limbs through it, and afterwards a groggy sway can
 * stagger the legs. All state it touches lives on the Active record, never on the shared Rig.
 */
final class SmoothGetUp {

    private SmoothGetUp() {}

    /** Forward lean of the torso while kneeling. */
    private static final double TORSO_LEAN = Math.toRadians(25);
    /** Biped crawl: the back leg's hip bend and the front leg's. */
    private static final double BACK_LEG = Math.toRadians(62);
    private static final double FRONT_LEG = Math.toRadians(-48);
    /** A quadruped folds its legs this far, front and back the opposite way. */
    private static final double FOLD_LEG = Math.toRadians(50);
    /**
     * Pitch of a biped's arms while kneeling, used for both arms.
     */
    private static final double ARM_REACH = Math.toRadians(-35);
    /** sitting up: legs stretch out, arms brace */
    private static final double SIT_LEG = Math.toRadians(-80);
    private static final double SIT_ARM = Math.toRadians(30);
    /** sitting up leans slightly back */
    private static final double SIT_LEAN = Math.toRadians(-10);

    /** how far a pushing-up body lifts through its first stage, as a fraction of its lift scale */
    private static final double PUSH_LIFT = 0.18;
    /** how far a pushing-up body turns toward the kneeling pose during its first stage */
    private static final double PUSH_TURN = 0.35;

    /**
     * A single unseeded generator shared by every get-up, so style, side and sound pitch differ
     * from run to run.
     */
    private static final Random RANDOM = new Random();

    /** torso longest side the lift scale is gauged against */
    private static final double ZOMBIE_TORSO = 0.75;

    /** Arm a corpse for smooth mode as it rises. */
    static void begin(ActiveRagdolls.Active a, double now) {
        boolean player = a.entity instanceof Player;
        float max = a.entity.getMaxHealth();
        // A body with non-positive max health counts as full health, which avoids dividing by
        // zero.
        double health = max > 0 ? a.entity.getHealth() / max : 1.0;
        a.smooth = true;
        a.staggers = GetUpStages.staggers(player, health);
        double rise = riseSeconds(a);
        // The groggy window runs past the rise by 1 s when staggering and 0.4 s otherwise. For
        // example, a player with time factor 1 gets 1.6 + 1.0 = 2.6 s.
        a.groggyEnd = now + rise + (a.staggers ? 1.0 : 0.4);
        a.nextSway = Double.MAX_VALUE; // sway bursts start at the standing transition
        int bodies = a.rig.ragdoll.bodies.size();
        // Marks every body whose bone descends from a root-attached leg, the leg itself included,
        // so legPace can test a body by index. Body indices outside the array are skipped.
        a.legBody = new boolean[bodies];
        for (Bone b : a.rig.bones) {
            Bone root = topOf(a.rig, b);
            if (root != null && root.role == Bone.Role.LEG && b.body.index < bodies && b.body.index >= 0) {
                a.legBody[b.body.index] = true;
            }
        }
    }

    /** How far the standing root has to drop while the legs fold: the larger of the two legs' drops. */
    static double kneelHipDrop(double legLen, double aBack, double aFront) {
        // This takes the larger cosine, so the drop follows the less-bent leg. For example, legLen
        // 1 with 62° and -48° gives cosines 0.469 and 0.669, and a drop of 0.331.
        double fold = Math.max(Math.cos(Math.abs(aBack)), Math.cos(Math.abs(aFront)));
        return Math.max(0.0, legLen * (1.0 - fold));
    }

    /**
     * Scales the get-up lift to the torso's size relative to a zombie's, clamped to 0.2..1.
     *  torsoLong - the torso's longest side (blocks)
     */
    static double liftScale(double torsoLong) {
        // For example, torsoLong 0.75 gives 1.0, 0.3 gives 0.4, and 0.1 gives 0.133, which is
        // raised to 0.2.
        return Math.max(0.2, Math.min(1.0, torsoLong / ZOMBIE_TORSO));
    }

    /** Seconds for a body to get up, scaled by its size. */
    static double riseSeconds(ActiveRagdolls.Active a) {
        // sinceStanding and begin both call this, and it is re-evaluated each time, so they follow
        // the current BodySize.timeFactor.
        double base = a.entity instanceof Player ? 1.6 : 1.3;
        return base * BodySize.timeFactor(a.entity);
    }

    /** Pick the get-up: which way the body lies decides whether it is on its back, and (when getUpStyles
     * is on, and never for players) the style is picked at random. Also computes the roll turn, the lift,
     * the hip drop and the per-body kneeling pitches. */
    private static void decide(ActiveRagdolls.Active a, Quaterniond standRot) {
        Rig rig = a.rig;
        Vector3d fwd = forward(a);
        // Which way the lying body faces, relative to the standing frame.
        Quaterniond inv = new Quaterniond(standRot).conjugate();
        // The standing-frame forward is mapped back to body-local by the inverse stand rotation,
        // then into the lying orientation. The result is where the body's front points while it
        // lies.
        Vector3d lyingFront = a.riseFromRot.transform(inv.transform(new Vector3d(fwd)));
        Vector3d lyingUp = a.riseFromRot.transform(inv.transform(new Vector3d(0, 1, 0)));
        List<Bone> legs = new ArrayList<>();
        double legLen = 0;
        // Only intact legs attached directly to the root count. legLen is the longest full side of
        // the longest such leg.
        for (Bone c : rig.childrenOf(rig.root)) {
            if (c.role == Bone.Role.LEG && !c.shattered && !c.isDetached()) {
                legs.add(c);
                Vector3d h = c.body.halfExtents;
                legLen = Math.max(legLen, 2.0 * Math.max(h.x, Math.max(h.y, h.z)));
            }
        }
        // A body with one or two legs is a biped; a body with no legs counts as a quadruped.
        a.biped = !legs.isEmpty() && legs.size() <= 2;
        // A biped is on its back when its front points up by more than 0.35. Any other body is on
        // its back when its up points down by the same margin.
        boolean onBack = a.biped ? lyingFront.y > 0.35 : lyingUp.y < -0.35;

        boolean player = a.entity instanceof Player;
        // Players never get random styles; they always get the fixed stage parameters below.
        boolean variety = !player && (Boolean) VisceralConfig.CLIENT.getUpStyles.get();
        GetUpStages.Style style = GetUpStages.choose(onBack, a.biped, variety, RANDOM.nextDouble());
        a.stages = variety
            ? new GetUpStages(false, style, RANDOM.nextDouble() * 2 - 1,
                RANDOM.nextDouble() * Math.PI * 2, RANDOM.nextBoolean())
            : new GetUpStages(player, style, 0, 0, true);
        // The roll turn is reset so non-roll styles, and degenerate roll axes, keep no leftover
        // turn.
        a.rollTurn.identity();
        // The get-up sound plays with a pitch between 0.85 and 1.15.
        Sounds.play(rig.root.body.pos, "body.getup", 0.35F, 0.85F + RANDOM.nextFloat() * 0.3F);

        if (style == GetUpStages.Style.ROLL_TO_KNEES) {
            // A biped turns about its lying up axis until its front faces down; a quadruped turns
            // about its front axis until its up faces up.
            Vector3d axis = a.biped ? lyingUp : lyingFront;
            Vector3d from = a.biped ? lyingFront : lyingUp;
            Vector3d to = a.biped ? new Vector3d(0, -1, 0) : new Vector3d(0, 1, 0);
            // If the roll axis is near zero length, the roll turn is left at identity.
            if (axis.lengthSquared() > 1e-6) {
                axis.normalize();
                // Project both onto the plane perpendicular to the roll axis, then measure the
                // signed turn about the axis.
                Vector3d pf = new Vector3d(from).fma(-axis.dot(from), axis);
                Vector3d pt = new Vector3d(to).fma(-axis.dot(to), axis);
                if (pf.lengthSquared() > 1e-6 && pt.lengthSquared() > 1e-6) {
                    pf.normalize();
                    pt.normalize();
                    // atan2 of the signed sine (axis · (pf × pt)) and the cosine gives the turn in
                    // (-π, π], so the roll takes the shorter way. For example, perpendicular
                    // vectors give ±π/2.
                    double turn = Math.atan2(axis.dot(new Vector3d(pf).cross(pt)), pf.dot(pt));
                    a.rollTurn.fromAxisAngleRad(axis.x, axis.y, axis.z, turn);
                }
            }
        }

        // Lift scaled to the torso; a body grown past normal size is gauged at its unscaled torso
        // and then scaled back up.
        Vector3d th = rig.root.body.halfExtents;
        double torsoLong = 2.0 * Math.max(th.x, Math.max(th.y, th.z));
        double size = BodySize.scale(a.entity);
        // For example, size 2 with torsoLong 3 gives liftScale(1.5) = 1.0, times 2 = 2.0. At size
        // 1 or less the scale stays within 0.2..1.
        a.liftScale = size > 1.0 ? liftScale(torsoLong / size) * size : liftScale(torsoLong);

        // How far the standing root drops for the kneeling (or sitting) pose.
        boolean sits = style == GetUpStages.Style.SIT_UP;
        // A sitting body drops 0.9 of a leg length. A quadruped's symmetric ±50° fold drops legLen
        // * (1 - cos 50°), about 0.357 of a leg length.
        a.hipDrop = sits ? legLen * 0.9 : a.biped
            ? kneelHipDrop(legLen, BACK_LEG, FRONT_LEG) : kneelHipDrop(legLen, FOLD_LEG, -FOLD_LEG);

        // Per-body target pitches, keyed by ragdoll body index so the drive needs no name lookups.
        int bodies = rig.ragdoll.bodies.size();
        // Bodies whose bone has no root-attached ancestor, the root's own body among them, keep
        // pitch 0.
        a.kneelPitch = new double[bodies];
        // The leading leg is picked once, so every bone under one leg gets the same pitch.
        Bone frontLeg = null;
        if (a.biped) {
            String lead = a.stages.leftLeads() ? "left" : "right";
            // The leading leg is matched by "left" or "right" in its lowercased name, and the last
            // match wins. With no match, the first leg leads.
            for (Bone leg : legs) if (leg.name.toLowerCase(Locale.ROOT).contains(lead)) frontLeg = leg;
            if (frontLeg == null) frontLeg = legs.get(0);
        }
        for (Bone b : rig.bones) {
            int idx = b.body.index;
            Bone root = topOf(rig, b);
            if (idx < 0 || idx >= bodies || root == null) continue;
            double pitch;
            if (sits) {
                pitch = root.role == Bone.Role.LEG ? SIT_LEG
                    : root.role == Bone.Role.ARM ? SIT_ARM : SIT_LEAN * 0.6;
            } else if (root.role == Bone.Role.LEG) {
                // A biped crawls with one leg forward and one back.
                // A quadruped folds front and back legs opposite ways.
                if (a.biped) pitch = (root == frontLeg) ? FRONT_LEG : BACK_LEG;
                else {
                    // A quadruped leg's sign comes from its offset from the root along the facing:
                    // legs ahead fold +50° and legs behind fold -50°.
                    double relFwd = new Vector3d(root.body.pos).sub(rig.root.body.pos).dot(fwd);
                    pitch = relFwd > 0 ? FOLD_LEG : -FOLD_LEG;
                }
            } else if (a.biped && root.role == Bone.Role.ARM) {
                // both arms reach forward
                pitch = ARM_REACH;
            } else {
                // head, torso chain, and a quadruped's arms: lean along with the spine
                pitch = a.biped ? TORSO_LEAN * 0.6 : 0.0;
            }
            a.kneelPitch[idx] = pitch;
        }
    }

    /**
     * The root's target this step: the picked stages carry the root from its lying pose through
     * the first stage (roll or push), onto the knees, then up to standing.
     */
    static void rootTarget(ActiveRagdolls.Active a, Vector3d standPos, Quaterniond standRot,
                           double now, Vector3d dstPos, Quaterniond dstRot) {
        if (a.stages == null) decide(a, standRot);
        GetUpStages stages = a.stages;
        double t = now - a.groggyStart;
        double progress = stages.progress(t);
        boolean pushes = stages.style() == GetUpStages.Style.PUSH_UP;

        // Per-style kneel stance: a sitting body leans back slightly, the rest lean forward.
        double kneelLean = stages.style() == GetUpStages.Style.SIT_UP ? SIT_LEAN : TORSO_LEAN;
        // A biped's lean is applied about the horizontal pitch axis before standRot, that is, in
        // world frame. A quadruped kneels level.
        Quaterniond kneelRot = a.biped
            ? new Quaterniond().fromAxisAngleRad(pitchAxis(a), kneelLean).mul(standRot)
            : new Quaterniond(standRot);
        // A push-up turns only 35% of the way toward the kneeling pose. The other styles apply the
        // roll turn to the lying rotation.
        Quaterniond kneel = pushes
            ? new Quaterniond(a.riseFromRot).slerp(kneelRot, PUSH_TURN)
            : new Quaterniond(a.rollTurn).mul(a.riseFromRot);
        // For styles other than push-up, kneelPos is the riseFromPos object itself. It is only
        // read, and dstPos.set copies it.
        Vector3d kneelPos = pushes
            ? new Vector3d(a.riseFromPos).add(0, PUSH_LIFT * a.liftScale, 0)
            : a.riseFromPos;
        // The standing position lowered by the hip drop.
        Vector3d hipPos = new Vector3d(standPos).sub(0, a.hipDrop, 0);

        switch (stages.stageAt(t)) {
            case ROLL:
                if (pushes) {
                    // The torso lifts as it pushes up - no roll.
                    dstPos.set(a.riseFromPos).lerp(kneelPos, progress);
                } else {
                    // A small sine-shaped lift across the roll.
                    dstPos.set(a.riseFromPos)
                        .add(0, 0.06 * a.liftScale * Math.sin(Math.PI * progress), 0);
                }
                // The slerp writes into dstRot, leaving riseFromRot unchanged for later steps.
                a.riseFromRot.slerp(kneel, progress, dstRot);
                break;
            case KNEEL:
                // Going up: rise first, move across later. Going down: move across first.
                double te = hipPos.y > kneelPos.y ? progress * progress : Math.sqrt(progress);
                double rose = hipPos.y > kneelPos.y ? Math.sqrt(progress) : progress * progress;
                dstPos.set(Mth.lerp(te, kneelPos.x, hipPos.x), Mth.lerp(rose, kneelPos.y, hipPos.y),
                    Mth.lerp(te, kneelPos.z, hipPos.z));
                kneel.slerp(kneelRot, progress, dstRot);
                break;
            default:
                // Every stage other than ROLL and KNEEL is treated as the final rise from the hip
                // height to standing.
                dstPos.set(hipPos).lerp(standPos, progress);
                kneelRot.slerp(standRot, progress, dstRot);
                break;
        }
    }

    /**
     * A limb driven through the get-up: it turns with the root's roll (or toward the kneeling
     * pose for a push-up), then pitches into its kneeling bend and settles to its standing pose.
     */
    static void limbDrive(ActiveRagdolls.Active a, RigidBody body, Quaterniond dead, double now,
                          Quaterniond dstRot) {
        GetUpStages stages = a.stages;
        // Until decide has run, or for a body past the pitch array, the limb simply holds its dead
        // pose.
        if (stages == null || a.kneelPitch == null || body.index >= a.kneelPitch.length) {
            dstRot.set(dead);
            return;
        }
        double t = now - a.groggyStart;
        double progress = stages.progress(t);
        Quaterniond targetRot = a.targetRot[body.index];
        // The kneel pitch is applied before the standing target, that is, about the world-frame
        // pitch axis. A positive angle tilts the body toward its facing.
        Quaterniond kneel = new Quaterniond().fromAxisAngleRad(pitchAxis(a), a.kneelPitch[body.index])
            .mul(targetRot);
        // A push-up limb goes 40% toward kneeling in the first stage. Otherwise it turns with the
        // root's roll.
        Quaterniond raised = stages.style() == GetUpStages.Style.PUSH_UP
            ? new Quaterniond(dead).slerp(kneel, 0.4)
            : new Quaterniond(a.rollTurn).mul(dead);

        // Each stage starts where the previous one ends (dead, raised, kneel, target), so the limb
        // never jumps at a stage boundary.
        switch (stages.stageAt(t)) {
            case ROLL:
                dead.slerp(raised, progress, dstRot);
                break;
            case KNEEL:
                raised.slerp(kneel, progress, dstRot);
                break;
            default:
                kneel.slerp(targetRot, progress, dstRot);
                break;
        }
    }

    /**
     * How strongly the posture drive holds the body this step: weaker (0.25) during the roll stage
     * of a rolling style, 0.4 otherwise.
     */
    static double riseStrength(ActiveRagdolls.Active a, double now) {
        // Only rolling styles weaken the drive, and only while their ROLL stage lasts.
        boolean rollTrickIn = a.stages != null && a.stages.rolls()
            && a.stages.stageAt(now - a.groggyStart) == GetUpStages.Stage.ROLL;
        return rollTrickIn ? 0.25 : 0.4;
    }

    /** Seconds since the standing transition: negative means still getting up. */
    static double sinceStanding(ActiveRagdolls.Active a, double now) {
        // For example, a player with time factor 1 reads zero 1.6 s after groggyStart.
        return (now - a.groggyStart) - riseSeconds(a);
    }

    /** Leg-motor pace multiplier for this body: staggering leg bodies follow the stagger step pace,
     * everything else runs at 1.
     *  body - the ragdoll body being driven */
    static double legPace(ActiveRagdolls.Active a, RigidBody body, double now) {
        // Bodies that are not staggering, not legs, or out of range always run at pace 1.
        if (!a.staggers || a.legBody == null || body.index < 0 || body.index >= a.legBody.length
            || !a.legBody[body.index]) return 1.0;
        return GetUpStages.stepPace(sinceStanding(a, now));
    }

    /** Update the groggy sway: staggering bodies sway along their facing; otherwise zero sway. */
    static void updateSway(ActiveRagdolls.Active a, double now) {
        // The sway is zeroed every call while inactive, so no old sway is left behind.
        if (!a.smooth || !a.staggers) {
            a.sway.zero();
            return;
        }
        double sinceStand = sinceStanding(a, now);
        // If decide has not run yet, the sway phase falls back to 0.
        double mag = GetUpStages.staggerSway(sinceStand, a.stages == null ? 0.0 : a.stages.swayPhase());
        // The sway is horizontal, along the body's facing, scaled by the stagger magnitude.
        a.sway.set(forward(a)).mul(mag);
    }

    private static Vector3d forward(ActiveRagdolls.Active a) {
        // the direction the entity's body faces
        float yaw = a.entity.yBodyRot * ((float) Math.PI / 180F);
        return new Vector3d(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    private static Vector3d pitchAxis(ActiveRagdolls.Active a) {
        // This is up crossed with forward: for forward (0,0,1) it is (1,0,0). A positive rotation
        // about it tilts up toward forward.
        return new Vector3d(0, 1, 0).cross(forward(a)).normalize();
    }

    /** Climb a bone's parent links to its ancestor attached directly to the root; null for the root itself. */
    private static Bone topOf(Rig rig, Bone bone) {
        Bone cur = bone;
        // The guard caps the climb at 32 links, so an over-long or looping parent chain still
        // ends.
        int guard = 0;
        while (cur.parent != null && cur.parent != rig.root && guard++ < 32) cur = cur.parent;
        // Returns null for the root, and for a bone whose chain ends without reaching the root.
        return (cur == rig.root || cur.parent == null) ? null : cur;
    }
}
