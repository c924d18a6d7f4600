/*
 * The six body regions a blow can land on. Lost, lame and ruined limb masks hold one bit per limb
 * through bit(): LEFT_ARM 1, RIGHT_ARM 2, LEFT_LEG 4, RIGHT_LEG 8; head and torso have no bit, so
 * masks of these bits fit in the low four bits that packets and Gait read. limbIndex is the
 * limb's 5-bit slot in LimbCut's packed cut levels. classify names the region a hit lands on from
 * the body's boxes, or from the hit's height and side when there are none.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.PartHint;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** A part of the body, in a fixed order that packets send as ordinals. */
public enum BodyRegion {
    HEAD, TORSO, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG;

    /** How far from its origin a shot is traced into the boxes. */
    private static final double TRACE = 64.0;

    public boolean isLimb() {
        return ordinal() >= LEFT_ARM.ordinal();
    }

    public boolean isArm() {
        return this == LEFT_ARM || this == RIGHT_ARM;
    }

    public boolean isLeg() {
        return this == LEFT_LEG || this == RIGHT_LEG;
    }

    /** The limb's place in the packed cut levels, 0..3; -1 for head and torso. */
    public int limbIndex() {
        return ordinal() - LEFT_ARM.ordinal();
    }

    /** The limb's bit in the lost-limb masks; 0 for head and torso. */
    public int bit() {
        return isLimb() ? 1 << limbIndex() : 0;
    }

    /** The aim hint a hit on this region carries. */
    public PartHint hint() {
        return this == HEAD ? PartHint.HEAD : this == TORSO ? PartHint.TORSO : isArm() ? PartHint.ARM : PartHint.LEG;
    }

    /** Whether the body is built like a man: two arms and two legs on an upright frame. */
    public static boolean isHumanoid(LivingEntity e) {
        return BodyPlans.forEntity(e) == BodyPlan.BIPED;
    }

    /**
     * The region a hit lands on: the box its ray enters, else the box nearest its point. Players
     * and humanoids without boxes are measured against the man shape; any other body without
     * boxes goes by height and side. Null when no box is left to take the hit.
     */
    @Nullable
    public static BodyRegion classify(LivingEntity e, HitInfo hit) {
        boolean noHead = hit.hint().excludesHead();
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
        if (boxes == null && (e instanceof Player || isHumanoid(e))) boxes = HitShapes.manShape(e);
        if (boxes == null || boxes.isEmpty()) return byHeight(e, hit.point(), noHead);
        if (hit.rayOrigin() != null) {
            HitShapes.Hit h = HitShapes.trace(boxes, hit.rayOrigin(), hit.direction(), TRACE, noHead);
            if (h != null) return h.region();
        }
        BodyRegion best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (BodyRegion r : values()) {
            if (noHead && r == HEAD) continue;
            double d = HitShapes.distanceTo(boxes, hit.point(), r);
            if (d < bestD) {
                bestD = d;
                best = r;
            }
        }
        return best;
    }

    /** Head in the top quarter, legs in the lowest LEG_SHARE, each leg on its own side. */
    static BodyRegion byHeight(LivingEntity e, Vec3 point, boolean noHead) {
        double up = (point.y - e.getY()) / Math.max(1.0E-3, e.getBbHeight());
        if (up >= 0.75 && !noHead) return HEAD;
        if (up >= Stumps.LEG_SHARE) return TORSO;
        // The body's left, +x at yaw 0, as the placed shapes have it.
        double yaw = Math.toRadians(e.yBodyRot);
        double left = (point.x - e.getX()) * Math.cos(yaw) + (point.z - e.getZ()) * Math.sin(yaw);
        return left >= 0 ? LEFT_LEG : RIGHT_LEG;
    }
}
