/*
 * Pure, stateless rules for a sand hammer. `key` turns the hold state into WAIT, LOOSE or HAMMER,
 * and `keeps` decides whether a formed hammer survives. `scale` maps a stored amount to a size
 * from one up toward MAX_SCALE. Damage, reach, weight, heft, the model property and flinging are
 * all derived from that size, and most treat sizes below one as one. `strike` samples directions
 * across an arc and points along the haft against a body test, returning the first contact with
 * its tangential velocity, or else the full-reach miss nearest a given point.
 */
package dev.tomer.visceral.chem;

import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/**
 * The sand hammer's rules: when a held key becomes the hammer, how stored sand sizes it, and how a
 * swing finds what it hits.
 */
public final class SandHammerRules {

    /** What the held key means this tick. */
    public enum Key {
        /** Held, but not yet long enough for the hammer to form. */
        WAIT,
        /** Not forming a hammer: released early, or the hold was let go. */
        LOOSE,
        /** Held long enough: the hammer forms. */
        HAMMER;
    }

    /** Ticks the key must be held before the hammer forms. */
    public static final int HOLD_TICKS = 8;
    public static final int FORM_TICKS = 24;
    public static final int DISSOLVE_TICKS = 16;
    /** Damage of an unscaled hammer. */
    public static final double DAMAGE = 8.0;
    public static final double SPEED = -3.1;
    public static final int HEAT_GLASS = 6;
    /** The largest scale a hammer grows to. */
    public static final double MAX_SCALE = 2.5;
    /** Stored amount that sets how fast the scale rises toward its maximum. */
    public static final double GROW_PER = 500.0;
    /** Extra share of damage per unit of scale above one. */
    static final double DAMAGE_PER_SIZE = 0.4;
    /** Extra reach per unit of scale above one. */
    public static final double HEAD_FROM_GRIP = 1.1;
    /** Reach bonus of an unscaled hammer. */
    public static final double BASE_REACH = 0.5;
    public static final double ARM = 0.6;
    /** Angular speed of the head, used for a strike's velocity. */
    public static final double SWING_DEG_PER_SECOND = 540.0;
    /** Degrees either side of the aim line a swing covers. */
    static final double HALF_ARC = 75.0;
    /** Directions sampled across the arc. */
    static final int ARC_SAMPLES = 31;
    /** Points sampled along the haft, from grip to head. */
    static final int ALONG_SAMPLES = 7;

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private SandHammerRules() {
    }

    /**
     * Precedence matters here: loose overrides everything, and a hold of HOLD_TICKS forms the
     * hammer even if down is already false. For example, held 8 with down false gives HAMMER,
     * while held 7 with down true gives WAIT.
     */
    public static Key key(boolean down, int held, boolean loose) {
        if (loose) {
            return Key.LOOSE;
        }
        if (held >= HOLD_TICKS) {
            return Key.HAMMER;
        }
        return down ? Key.WAIT : Key.LOOSE;
    }

    /**
     * The built hammer only stays while it is formed, its owner's, in the main hand, still sand,
     * not let go, and its holder alive.
     */
    public static boolean keeps(boolean formed, boolean ownersOwn, boolean inMainHand,
                                boolean sand, boolean loose, boolean alive) {
        return formed && ownersOwn && inMainHand && sand && !loose && alive;
    }

    /**
     * Stored sand to size: one when nothing is stored, rising toward {@link #MAX_SCALE}.
     */
    public static double scale(double stored) {
        // Written as a negated test so that NaN, zero and negative amounts all fall through to the
        // unscaled size.
        if (!(stored > 0)) {
            return 1.0;
        }
        // The size approaches MAX_SCALE exponentially but never reaches it for a finite amount.
        // For example, a stored amount of 500 gives 1 + 1.5·(1 − e⁻¹) ≈ 1.95.
        return 1.0 + (MAX_SCALE - 1.0) * (1.0 - Math.exp(-stored / GROW_PER));
    }

    /** The damage of a swing at this scale. */
    public static double damage(double scale) {
        // At scale 2.5 this gives 8·(1 + 0.4·1.5) = 12.8. Any scale at or below one gives the base
        // 8.
        return DAMAGE * (1.0 + DAMAGE_PER_SIZE * (Math.max(1.0, scale) - 1.0));
    }

    /** Extra reach at this scale. */
    public static double reachBonus(double scale) {
        // An unscaled hammer gets 0.5, and scale 2.5 gets 0.5 + 1.1·1.5 = 2.15.
        return BASE_REACH + HEAD_FROM_GRIP * (Math.max(1.0, scale) - 1.0);
    }

    /** A weight grown with scale, to the power 1.2. */
    public static double weight(double weight, double scale) {
        // For example, scale 2 multiplies the weight by 2^1.2 ≈ 2.30.
        return weight * Math.pow(Math.max(1.0, scale), 1.2);
    }

    /** Heft: how much heavier the swing is at this scale. */
    public static double heft(double scale) {
        // Heft runs from 1.0 unscaled to 1.9 at scale 2.5.
        return 1.0 + 0.6 * (Math.max(1.0, scale) - 1.0);
    }

    /** Scale as a model property: 0 unscaled, 1 at {@link #MAX_SCALE}. */
    public static float sizeProperty(double scale) {
        // The 1.5 divisor is a literal equal to MAX_SCALE minus one, so changing MAX_SCALE alone
        // does not rescale this property. For example, scale 1.75 maps to 0.5.
        return (float) Math.max(0.0, Math.min(1.0, (scale - 1.0) / 1.5));
    }

    /** A big, well-charged swing flings what it hits, unless that is a boss. */
    public static boolean flings(double scale, double charge, boolean boss) {
        // Scale 1.6 is first reached at a stored amount of about 255, since 1 − e^(−x/500) must
        // equal 0.4.
        return !boss && scale >= 1.6 && charge >= 0.9;
    }

    /** How fast a flung target leaves, growing with scale. */
    public static double flingSpeed(double scale) {
        // Fling speed runs from 0.45 unscaled to 0.975 at scale 2.5.
        return 0.45 + 0.35 * (Math.max(1.0, scale) - 1.0);
    }

    /** One sweep's answer: where the blow landed, how fast the haft was moving there, how far
        along the haft it landed as a share of the head's reach, and whether a body was touched. */
    public record Strike(Vec3 point, Vec3 velocity, double share, boolean touched) {}

    /**
     * How this swing meets the world. The head sweeps an arc in the plane of the aim and the
     * sweep direction:
     * <pre>
     *     dir(a) = cos(a)·forward + sin(a)·sweep        a ∈ ±HALF_ARC
     * </pre>
     * Along each direction, points are read down the haft:
     * <pre>
     *     reach_k = grip + (head − grip)·k/(ALONG_SAMPLES − 1)
     * </pre>
     * k descending, so the farthest point inside a body answers. The first direction that touches
     * a body is where the blow lands. When nothing is touched, the head position closest to
     * {@code nearest} is returned at full reach.
     *
     * @param body    whether a point is inside a body
     * @param nearest the closest any body stands to the head, for a miss to land somewhere
     */
    public static Strike strike(Vec3 shoulder, Vec3 toward, Vec3 sweep,
                                double grip, double head, Predicate<Vec3> body, Vec3 nearest) {
        // The two axes: forward is the aim; sweep is the side, made perpendicular to it.
        Vec3 f = toward.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1) : toward.normalize();
        // Removes the part of sweep that lies along the aim, leaving only the sideways component.
        Vec3 sw = sweep.subtract(f.scale(sweep.dot(f)));
        // If sweep was parallel to the aim or zero, the side axis falls back to the aim crossed
        // with straight up.
        sw = sw.lengthSqr() < 1.0e-9 ? f.cross(new Vec3(0, 1, 0)) : sw;
        // If the aim is vertical, that cross product is zero too, so the x axis is used instead.
        // Otherwise the result is normalised to a unit vector.
        sw = sw.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : sw.normalize();
        // Converted to radians per second, so omega times a radius gives a linear speed in units
        // per second.
        double omega = Math.toRadians(SWING_DEG_PER_SECOND);
        // The closest miss so far, used when nothing is touched.
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        double bestA = 0;
        for (int s = 0; s < ARC_SAMPLES; s++) {
            // With 31 samples over ±75 degrees, the steps are 5 degrees apart: s = 0 gives −75, s
            // = 15 gives 0 and s = 30 gives +75. Scanning therefore starts on the negative-sweep
            // side.
            double a = Math.toRadians(-HALF_ARC + 2 * HALF_ARC * s / (ARC_SAMPLES - 1));
            Vec3 dir = f.scale(Math.cos(a)).add(sw.scale(Math.sin(a)));
            // From the head inward toward the grip, so the farthest point inside a body wins.
            for (int k = ALONG_SAMPLES - 1; k >= 0; k--) {
                // k = 6 lands at the head and k = 0 at the grip. For example, with grip 0.5 and
                // head 2, the samples are 0.25 apart.
                double r = grip + (head - grip) * k / (ALONG_SAMPLES - 1);
                Vec3 p = shoulder.add(dir.scale(r));
                // The first contact ends the whole search, so among directions that touch, the one
                // nearest −HALF_ARC wins.
                if (body.test(p)) {
                    // The derivative of dir with respect to the angle, which is a unit vector
                    // perpendicular to dir in the swing plane.
                    Vec3 tangent = f.scale(-Math.sin(a)).add(sw.scale(Math.cos(a)));
                    // The share is the fraction of head reach: 1 at the head, and grip/head at the
                    // grip.
                    return new Strike(p, tangent.scale(omega * r), r / head, true);
                }
            }
            // On a miss, only the full-reach tip of each direction is compared against nearest.
            Vec3 tip = shoulder.add(dir.scale(head));
            double d = tip.distanceToSqr(nearest);
            // The comparison is strict, so on a tie the earlier angle is kept.
            if (d < bestD) {
                bestD = d;
                best = tip;
                bestA = a;
            }
        }
        Vec3 tangent = f.scale(-Math.sin(bestA)).add(sw.scale(Math.cos(bestA)));
        // A miss always reports full reach, so its share is 1 and its speed is omega times head.
        return new Strike(best, tangent.scale(omega * head), 1.0, false);
    }
}
