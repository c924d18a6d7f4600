/*
 * Tips the drawn body of an entity that has lost or lamed legs, and poses its legs, head and wings
 * to match. bodyRotation screens each draw, then tip asks GaitPose for a target, eases a
 * per-entity State toward it once per frame, and translates and rotates the PoseStack. poseLegs
 * reads that same State later in the frame to write the held, lame and wing parts and the head
 * counter-tip. It also measures the floor lift, which the next tip adds to its translation. tip
 * must therefore run first in a frame: poseLegs does nothing unless the State carries this frame's
 * number and model.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.client.skeleton.BakedPartNames;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.Gait;
import dev.tomer.visceral.compat.citadel.CitadelInfo;
import dev.tomer.visceral.platform.Dims;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tips the drawn body of an entity that lost or lamed legs onto the limbs it still has, and holds the
 * drawn legs, head and wings to match.
 **/
public final class LegLossGait {
    private LegLossGait() {
    }

    /** Settle time constant of the tip, in seconds. */
    private static final double SETTLE = 0.25;
    /** Pitch, in radians, a lame leg is held at. */
    static final double LAME_TRAIL = 0.55;

    /**
     * Per-entity eased values. frame makes the easing run only once per frame, however often the
     * entity is drawn. time below zero means the state has never been eased.
     */
    private static final class State {
        double pitch, roll;
        double ty, tz;
        /**
         * Held pitch per leg, indexed by Corner ordinal.
         */
        final double[] leg = new double[4];
        double legRoll;
        double wing;
        double hold, lameHold;
        double lift;
        double time = -1;
        long frame = -1;
        /** The corners lost when the state was last tipped. */
        Set<BodyPlan.Corner> lost = Set.of();
        /**
         * Replaced only when a non-empty lame set arrives, so the last lame legs stay known while
         * lameHold eases back to zero.
         */
        Set<BodyPlan.Corner> lame = Set.of();
        /** Whether the legs are read as four corners or as a left and right pair. */
        boolean fourLegged;
        /** Pins the state to one model's parts: poseLegs verifies it before touching anything. */
        Object model;
    }

    /**
     * Entries are removed once the tip settles under a normal gait, when the plan has no gait or
     * the entity is posed elsewhere, or by clear.
     */
    private static final Map<LivingEntity, State> STATES = EntityMaps.weakIdentity();

    /** Tips the drawn body of an entity whose legs are lost or lame. */
    public static void bodyRotation(LivingEntity entity, EntityModel<?> model, PoseStack pose, float pt) {
        // The tip applies only to the entity's own normal draw, or to a corpse draw of a
        // knocked-down body getting up. Dead and sleeping entities are never tipped.
        boolean ownDraw = RenderState.mode == RenderState.Mode.NORMAL;
        boolean gettingUp = RenderState.mode == RenderState.Mode.CORPSE
                && RenderState.corpse != null && RenderState.corpse.knockdown;
        if ((!ownDraw && !gettingUp) || !entity.isAlive() || entity.isSleeping()) return;
        State s = STATES.get(entity);
        int mask = Combat.gaitMask(entity);
        // The state is kept until the tip has settled flat again, so an emptied mask eases back instead of
        // snapping upright in one frame.
        if (mask == 0 && s == null) return;
        Safe.run("leg-loss gait", () -> tip(entity, model, pose, pt, mask));
    }

    private static void tip(LivingEntity entity, EntityModel<?> model, PoseStack pose, float pt, int mask) {
        BodyPlan plan = BodyPlans.forEntity(entity);
        // Plans without a gait, and entities another mod poses, are not tipped.
        if (!plan.hasGait() || PoseHooks.externallyPosed(entity)) {
            STATES.remove(entity);
            return;
        }

        // Citadel models get their own reader; everyone else is read off the baked geometry.
        PoseModel info = CitadelInfo.isCitadel(model) ? CitadelInfo.of(model) : ModelInfo.of(model);
        // With no part reader nothing is drawn tipped this frame, but any existing state is kept.
        if (info == null) return;

        // The model decides which body is actually drawn.
        LegLayout layout = LegLayout.of(info);
        boolean four = plan == BodyPlan.QUADRUPED;
        // four comes from the entity's plan, while drawn is what the model's legs look like. A
        // drawing that is neither quadruped nor two-legged gets the NORMAL gait, so its target is
        // upright and the state eases flat and is dropped.
        BodyPlan drawn = layout.plan(four);

        Gait gait = Gait.of(plan, mask, false);
        // Only quadruped and two-legged drawings are tipped.
        if (drawn != BodyPlan.QUADRUPED && drawn != BodyPlan.TWO_LEGGED) gait = Gait.NORMAL;

        // A two-legged body only counts its leg bits.
        int legBits = BodyRegion.LEFT_LEG.bit() | BodyRegion.RIGHT_LEG.bit();
        // Outside quadrupeds, mask bits other than the two legs are cleared before corners are
        // read.
        Set<BodyPlan.Corner> lost = BodyPlan.Corner.lost(four ? mask : mask & legBits);
        // Lame legs that are also lost are left out.
        int lameMask = Combat.lameLegs(entity) & ~Combat.lostLimbs(entity);
        Set<BodyPlan.Corner> lame = BodyPlan.Corner.lost(four ? lameMask : lameMask & legBits);
        // Standing height from the type's dimensions, times the entity's scale, is passed to the
        // layout for leg measuring.
        double standing = Dims.height(entity.getType().getDimensions()) * entity.getScale();
        GaitPose.Legs legs = layout.measure(info, four, standing);
        double phase = entity.walkAnimation.position(pt) * 0.6662;
        // Walk speed is capped at 1 so a fast walk does not exaggerate the gait.
        double amount = Math.min(1.0, entity.walkAnimation.speed(pt));
        GaitPose.Pose target = GaitPose.of(gait, lost, legs, phase, amount, RenderState.frameTime);

        State s = STATES.computeIfAbsent(entity, e -> new State());
        if (s.frame != RenderState.frame) {
            // dt is capped at 0.1 s, so a stall eases at most that far. A state never eased before
            // gets dt 0; for an older entity this makes k zero, so easing starts on the next
            // frame.
            double dt = s.time < 0 ? 0 : Math.min(0.1, RenderState.frameTime - s.time);
            // The first frame of a freshly spawned entity snaps to the target; otherwise the tip eases in
            // with the SETTLE time constant.
            double k = s.time < 0 && entity.tickCount < 5 ? 1 : 1 - Math.exp(-dt / SETTLE);
            s.time = RenderState.frameTime;
            s.frame = RenderState.frame;

            // Worked numbers: at 60 fps, dt is about 0.0167, so k = 1 - exp(-0.0667), about 0.064.
            // After a 0.1 s stall, k is about 0.33, so a target pitch of 1.0 from 0 moves to 0.33.
            s.pitch += (target.pitch() - s.pitch) * k;
            s.roll += (target.roll() - s.roll) * k;
            s.ty += (target.ty() - s.ty) * k;
            s.tz += (target.tz() - s.tz) * k;
            // The grip eases in and out like the tip.
            s.hold += ((target.holdsLegs() ? 1 : 0) - s.hold) * k;
            // The leg angles only follow the target while it holds them.
            for (int i = 0; i < 4; i++)
                if (target.holdsLegs()) s.leg[i] += (target.legPitch()[i] - s.leg[i]) * k;

            s.legRoll += (target.legRoll() - s.legRoll) * k;
            // Lameness eases separately, including on release.
            s.lameHold += ((lame.isEmpty() ? 0 : 1) - s.lameHold) * k;
            // The wing flap eases three times faster.
            s.wing += (target.wingFlap() - s.wing) * Math.min(1, k * 3);
        }
        // These are refreshed on every draw, not only on the first draw of a frame, so poseLegs
        // sees the current model and corners.
        s.model = info.model;
        s.fourLegged = four;
        s.lost = lost;
        if (!lame.isEmpty()) s.lame = lame;

        // Removal needs the NORMAL gait and a summed pitch, roll, offsets and hold below 1e-3.
        // legRoll, wing and lameHold are not part of that sum.
        if (gait == Gait.NORMAL && Math.abs(s.pitch) + Math.abs(s.roll) + Math.abs(s.ty) + Math.abs(s.tz)
                + s.hold < 1e-3) {
            STATES.remove(entity);
            return;
        }

        // s.lift was set by poseLegs on an earlier frame. A corpse getting up gets no lift.
        double lift = RenderState.mode == RenderState.Mode.NORMAL ? s.lift : 0;
        // Translate first so the tip rotates about the moved origin.
        pose.translate(0.0F, (float) (s.ty + lift), (float) s.tz);
        // Pitch about X is applied before roll about Z, so the roll acts in the already pitched
        // frame.
        pose.mulPose(Axis.XP.rotation((float) s.pitch));
        pose.mulPose(Axis.ZP.rotation((float) s.roll));
    }

    /**
     * The tip's {pitch, roll, ty + lift, tz} as last drawn, or null before the first frame.
     */
    @Nullable
    public static double[] drawnTip(LivingEntity entity) {
        State s = STATES.get(entity);
        // Null both before the first eased frame and after the state has been removed. Each call
        // returns a new array.
        if (s == null || s.time < 0) return null;
        return new double[]{s.pitch, s.roll, s.ty + s.lift, s.tz};
    }

    /**
     * How far the tipped body has to be lifted so the corners of the shown parts of its remaining legs
     * stay above the floor.
     */
    private static double floorLift(PoseModel info, State s) {
        // Y-up models get no floor lift.
        if (info.yUp()) return 0;
        // The probe tip carries only pitch, roll and offsets, with zeroed leg angles and no hold.
        LegLayout layout = LegLayout.of(info);
        GaitPose.Pose tip = new GaitPose.Pose(s.pitch, s.roll, s.ty, s.tz, false,
                new double[4], 0, 0);
        java.util.List<double[]> points = new java.util.ArrayList<>();
        Matrix4f m = new Matrix4f();
        Vector3f c = new Vector3f();
        for (BodyPlan.Corner corner : BodyPlan.Corner.values()) {
            if (s.lost.contains(corner)) continue;
            // Two-legged bodies have no front corners here: the back corners map to the left and
            // right legs, and the front ones give no parts.
            java.util.List<Object> tops = s.fourLegged ? layout.corner(corner, true)
                    : (corner.front() ? java.util.List.of() : layout.legs(corner.left()));
            for (Object top : tops) {
                for (Object q : layout.drawnParts(info, top)) {
                    float[] b = info.bounds(q);
                    // Parts with no bounds, or hidden ones, add no points.
                    if (b == null || !info.isShown(q)) continue;
                    info.modelMatrix(q, false, m);
                    // All eight corners of the part's box.
                    for (int k = 0; k < 8; k++) {
                        // Bits of k pick min or max per axis: bit 0 for x, bit 1 for y, bit 2 for
                        // z. For example, k = 5 gives (b[3], b[1], b[5]).
                        m.transformPosition(
                                c.set((k & 1) == 0 ? b[0] : b[3], (k & 2) == 0 ? b[1] : b[4],
                                        (k & 4) == 0 ? b[2] : b[5]));
                        // Each corner is stored with x negated, y as 1.501 minus y, and z
                        // unchanged, in the form GaitPose.floorLift takes.
                        points.add(new double[]{-c.x, 1.501 - c.y, c.z});
                    }
                }
            }
        }
        return GaitPose.floorLift(tip, points);
    }

    /**
     * Poses the held legs, head and wings of a tipped entity, then updates its floor lift.
     */
    static void poseLegs(LivingEntity entity, PoseModel info) {
        State s = STATES.get(entity);
        // Only the model this frame's tip was computed for is posed.
        if (s == null || s.frame != RenderState.frame || s.model != info.model) return;
        holdLegs(info, s);

        // The lift snaps up to what is needed and eases down.
        double need = floorLift(info, s);
        // Worked numbers: need 0.2 over lift 0.1 jumps straight to 0.2. Need 0 under lift 0.2
        // gives 0.2 - 0.06 = 0.14, then 0.098, and so on.
        s.lift = need >= s.lift ? need : s.lift + (need - s.lift) * 0.30;
    }

    /**
     * Counter-tips the head, then writes the held, lame and flapping limbs onto the model's parts.
     */
    private static void holdLegs(PoseModel info, State s) {
        // The head is counter-tipped only when the body is pitched beyond 1e-3 and the model has a
        // head hint.
        if (Math.abs(s.pitch) > 1e-3 && info.headHint != null) {
            PoseRestore.saveOnce(info);
            PoseRestore.markPosed(info);
            Object head = info.turner(info.headHint);
            info.writeTurned(head, info.turnedAboutPivot(head, info.localMatrix(head, new Matrix4f()),
                    new Matrix4f().rotationX((float) CrawlHead.counterTip(s.pitch))));
        }

        // Nothing below is written while hold, wing and lame are all under 1e-3.
        if (s.hold < 1e-3 && s.wing < 1e-3 && s.lameHold < 1e-3) return;
        LegLayout layout = LegLayout.of(info);
        PoseRestore.saveOnce(info);
        PoseRestore.markPosed(info);
        Matrix4f now = new Matrix4f();
        Matrix4f held = new Matrix4f();
        Matrix4f bind = new Matrix4f();
        Vector3f at = new Vector3f();
        // Lost corners are skipped because they have no legs to hold.
        if (s.hold >= 1e-3) for (BodyPlan.Corner c : BodyPlan.Corner.values()) {
            if (s.lost.contains(c)) continue;
            java.util.List<Object> parts = s.fourLegged ? layout.corner(c, true)
                    : (c.front() ? java.util.List.of() : layout.legs(c.left()));
            for (Object part : parts) {
                info.localMatrix(part, now);
                now.getTranslation(at);
                // Only the bind rotation is kept, so the part stays where it currently sits.
                info.bindLocal(part, bind).setTranslation(0, 0, 0);
                // The hinge is taken from the baked part.
                Vector3f hip = bind.transformPosition(new Vector3f(layout.hipInPart(info, part)));
                // The held matrix starts at the part's current position, rotates about the hip by
                // the corner's pitch and then the shared leg roll, and ends with the bind
                // rotation.
                held.translation(at)
                        .translate(hip)
                        .rotateX((float) s.leg[c.ordinal()])
                        .rotateZ((float) s.legRoll)
                        .translate(-hip.x, -hip.y, -hip.z)
                        .mul(bind);
                // hold is clamped to 1 before blending from the current pose to the held one.
                info.writeLocal(part, PoseMath.blend(now, held, (float) Math.min(1, s.hold), new Matrix4f()));
            }
        }

        // Lame legs trail at a fixed pitch about the hip.
        if (s.lameHold >= 1e-3) for (BodyPlan.Corner c : s.lame) {
            java.util.List<Object> parts = s.fourLegged ? layout.corner(c, true)
                    : (c.front() ? java.util.List.of() : layout.legs(c.left()));
            for (Object part : parts) {
                info.localMatrix(part, now);
                now.getTranslation(at);
                info.bindLocal(part, bind).setTranslation(0, 0, 0);
                Vector3f hip = bind.transformPosition(new Vector3f(layout.hipInPart(info, part)));
                held.translation(at)
                        .translate(hip)
                        .rotateX((float) LAME_TRAIL)
                        .translate(-hip.x, -hip.y, -hip.z)
                        .mul(bind);
                // lameHold is scaled by 0.85, so even full lameness blends only 85% of the way to
                // the trailing pose.
                info.writeLocal(part, PoseMath.blend(now, held, (float) Math.min(1, s.lameHold * 0.85), new Matrix4f()));
            }
        }
        if (s.wing < 1e-3) return;
        for (Object wing : layout.wings) {
            // A wing whose part name contains "left", in any case, turns by the negative flap;
            // every other wing turns by the positive flap.
            boolean left = BakedPartNames.nameOf(info, wing).toLowerCase(java.util.Locale.ROOT).contains("left");
            info.writeLocal(wing, info.turnedAboutPivot(wing, info.localMatrix(wing, now),
                    new Matrix4f().rotationZ((float) (left ? -s.wing : s.wing))));
        }
    }

    /**
     * Drops every entity's state at once.
     */
    static void clear() {
        STATES.clear();
    }
}
