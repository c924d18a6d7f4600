/*
 * Which way a melee swing sweeps, and the push it gives the body it meets. A Swing is the sweep in
 * the attacker's frame: lateral to the attacker's right (negative: toward the left) and vertical
 * upward, both zero for a thrust. It is read from the blade's or hand's travel against the body's
 * facing, or from an Epic Fight or Better Combat animation name. The push follows the blade's
 * travel but never draws a body toward its wielder: the part of the travel pointing back at the
 * wielder is dropped and a little of the way out from the wielder is added. A swing that is
 * followed (a sampled blade path) lands where the blade first enters the body's boxes.
 */
package dev.tomer.visceral.hit;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The sweep of a melee swing and the way it pushes. */
public final class SwingDirection {
    private SwingDirection() {}

    /** A sweep in the attacker's frame: lateral to its right, vertical upward. */
    public record Swing(double lateral, double vertical) {}

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** How much of the way out from the wielder each push carries. */
    private static final double AWAY_SHARE = 0.25;

    /** Time slices and blade points a followed swing is scanned at for its contact. */
    private static final int CONTACT_STEPS = 6;

    /** Below this share of the travel, the sweep counts as none and the stroke is a thrust. */
    private static final double THRUST_SHARE = 0.35;

    /**
     * The push of a blade travelling along {@code travel} on a body lying {@code away} (flat, unit
     * or zero) from its wielder.
     */
    public static Vec3 physicalPush(Vec3 travel, Vec3 away) {
        double back = travel.dot(away);
        // A blade sweeping back toward the wielder still only pushes sideways and out.
        Vec3 d = (back < 0 ? travel.subtract(away.scale(back)) : travel).add(away.scale(AWAY_SHARE));
        if (d.lengthSqr() > 1.0E-8) return d.normalize();
        return away.lengthSqr() > 1.0E-8 ? away : travel;
    }

    /** Where a followed swing's blade first enters the target's boxes, or its slightly grown bounding box; null if it never does. */
    @Nullable
    public static BladeCut.Contact contact(LivingEntity target, @Nullable BladeCut cut) {
        if (cut == null) return null;
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(target);
        AABB loose = target.getBoundingBox().inflate(0.05);
        Predicate<Vec3> in = boxes != null && !boxes.isEmpty() ? p -> HitShapes.contains(boxes, p) : loose::contains;
        return cut.contact(in, CONTACT_STEPS);
    }

    /**
     * A followed blow placed where its blade meets the body and pushed along the blade's motion
     * there; without a contact it keeps its point and pushes along the cut's travel.
     */
    public static HitInfo alongBlade(HitInfo aimed, LivingEntity target, LivingEntity attacker, BladeCut cut) {
        BladeCut.Contact c = contact(target, cut);
        Vec3 away = away(attacker, target);
        if (c != null && c.tangent().lengthSqr() > 1.0E-8) {
            Vec3 t = c.tangent().normalize();
            // The ray starts one block back along the blade's travel from the contact.
            return aim(aimed, c.point(), physicalPush(t, away), c.point().subtract(t), cut);
        }
        Vec3 travel = cut.travel();
        if (travel == null || travel.lengthSqr() < 1.0E-8) return aimed.withCut(cut);
        return aim(aimed, aimed.point(), physicalPush(travel.normalize(), away), aimed.rayOrigin(), cut);
    }

    /** A blow placed on the body nearest {@code at} and pushed along the hand's travel, when it moved. */
    public static HitInfo byHand(HitInfo aimed, LivingEntity target, LivingEntity attacker, Vec3 at,
                                 @Nullable Vec3 travel, BladeCut cut) {
        Vec3 point = HitShapes.closestOnBody(target, at);
        Vec3 dir = travel != null && travel.lengthSqr() > 1.0E-8
                ? physicalPush(travel.normalize(), away(attacker, target)) : aimed.direction();
        return aim(aimed, point, dir, point.subtract(dir), cut);
    }

    /**
     * The sweep of a travel seen from a body facing {@code forward}: null when it did not move,
     * a thrust (0, 0) when it went mostly straight ahead.
     */
    @Nullable
    public static Swing fromTravel(@Nullable Vec3 travel, Vec3 forward) {
        if (travel == null || travel.lengthSqr() < 1.0E-8) return null;
        Vec3 f = new Vec3(forward.x, 0, forward.z);
        f = f.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : f.normalize();
        Vec3 right = f.cross(UP).normalize();
        double lateral = travel.dot(right);
        double vertical = travel.y;
        double sweep = Math.sqrt(lateral * lateral + vertical * vertical);
        // For example, a travel of (0.1, 0, 1) facing +z sweeps 0.1 of 1: a thrust.
        if (sweep < THRUST_SHARE * travel.length()) return new Swing(0, 0);
        return new Swing(lateral / sweep, vertical / sweep);
    }

    /**
     * The swing an Epic Fight animation plays, by the words in its name, else by its combo step
     * (the digit ending "auto1", "auto2", ...), else a side cut. Mirrored when {@code invert}.
     */
    public static Swing fromEpicFight(@Nullable String animation, boolean invert) {
        Swing s = named(animation);
        if (s == null) {
            int step = comboStep(animation);
            double[] v = step > 0 ? VanillaArc.swing(step - 1, false) : new double[]{-1.0, -0.1};
            s = new Swing(v[0], v[1]);
        }
        return invert ? new Swing(-s.lateral(), s.vertical()) : s;
    }

    /** The swing a Better Combat animation plays, by the words in its name; null when the name says none. */
    @Nullable
    public static Swing fromBetterCombat(@Nullable String animation, boolean invert) {
        Swing s = named(animation);
        return s == null || !invert ? s : new Swing(-s.lateral(), s.vertical());
    }

    /** A melee hit turned to push along the swing, as thrown along the viewer's look. */
    public static HitInfo apply(HitInfo hit, LivingEntity target, Vec3 view, Swing swing) {
        Vec3 f = view.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : view.normalize();
        Vec3 right = f.cross(UP);
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 trueUp = right.cross(f).normalize();
        Vec3 sweep = right.scale(swing.lateral()).add(trueUp.scale(swing.vertical()));
        // The sweep leads, with a little of the look mixed in; a thrust goes along the look.
        Vec3 travel = sweep.lengthSqr() < 1.0E-6 ? f : sweep.normalize().scale(0.85).add(f.scale(0.3)).normalize();
        Vec3 away = new Vec3(f.x, 0, f.z);
        away = away.lengthSqr() < 1.0E-6 ? Vec3.ZERO : away.normalize();
        return aim(hit, hit.point(), physicalPush(travel, away), hit.rayOrigin(), hit.cut());
    }

    /** The swing a name's words tell: a thrust, an upward or downward cut, or a side cut from the right or left. */
    @Nullable
    private static Swing named(@Nullable String animation) {
        if (animation == null) return null;
        String a = animation.toLowerCase(Locale.ROOT);
        if (any(a, "stab", "thrust", "pierce", "poke", "lunge")) return new Swing(0, 0);
        if (any(a, "uppercut", "upward", "rising")) return new Swing(0, 1);
        if (any(a, "vertical", "overhead", "slam", "smash", "chop")) return new Swing(0, -1);
        if (any(a, "horizontal", "slash", "swing", "spin", "sweep", "cleave")) return new Swing(a.contains("left") ? 1 : -1, -0.1);
        return null;
    }

    /** The combo step a name ends in after "auto", or 0. */
    private static int comboStep(@Nullable String animation) {
        if (animation == null) return 0;
        int at = animation.toLowerCase(Locale.ROOT).lastIndexOf("auto");
        if (at < 0 || at + 4 >= animation.length() || !Character.isDigit(animation.charAt(at + 4))) return 0;
        return Character.digit(animation.charAt(at + 4), 10);
    }

    private static boolean any(String text, String... words) {
        for (String w : words) if (text.contains(w)) return true;
        return false;
    }

    /** The flat way from the wielder to the body, or zero when they stand on one column. */
    private static Vec3 away(LivingEntity attacker, LivingEntity target) {
        Vec3 a = target.position().subtract(attacker.position());
        a = new Vec3(a.x, 0, a.z);
        return a.lengthSqr() < 1.0E-6 ? Vec3.ZERO : a.normalize();
    }

    private static HitInfo aim(HitInfo h, Vec3 point, Vec3 dir, @Nullable Vec3 origin, @Nullable BladeCut cut) {
        return new HitInfo(point, dir, origin, h.kind(), h.hint(), h.damage(), h.knockback(), h.projectileSpeed(),
                h.weapon(), h.burning(), cut, h.calibre(), h.woundSize());
    }
}
