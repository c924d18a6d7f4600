/*
 * Pure arithmetic for heavy bodies meeting blocks. plough pays each block's break cost, doubled by
 * drain, out of the body's kinetic energy until the energy, the count cap or the veto runs out,
 * and speedAfter turns what is left back into speed. crashed and lost measure the speed a stop
 * took away, and damage maps that lost speed to hurt scaled by size.
 */
package dev.tomer.visceral.size;

import java.util.function.IntPredicate;

import net.minecraft.world.phys.Vec3;

/**
 * What blocks cost a heavy body crashing through them: breaking is paid
 * out of the body's kinetic energy, and the speed lost in a crash turns
 * into damage.
 *
 * <p>Pure functions only.
 */
public final class ImpactMath {
    private ImpactMath() {}

    /** Below this speed a stop is not a crash. */
    public static final double MIN_SPEED = 6.0;

    /** Mass from which a body breaks blocks whatever its scale. */
    public static final double HEAVY_KG = 680.0;

    /** Share of the energy spent on breaking that goes into the block. */
    public static final double BLOCK_SHARE = 0.5;

    /** Lost speed below which a crash does no damage. */
    public static final double HURT_FROM = 4.0;

    /** How fast the damage grows above {@link #HURT_FROM}. */
    public static final double HURT_RATE = 0.35;

    public static final float MAX_DAMAGE = 12.0f;

    /** Share of its speed a body must lose for a stop to count as a crash ({@link #crashed}). */
    public static final double STOP_SHARE = 0.5;

    /** Whether a body is heavy or big enough to break blocks. */
    public static boolean breaker(double massKg, double scale) {
        // Either test is enough: a 700 kg body at scale 1, or any mass at scale 1.5.
        return massKg >= HEAVY_KG || scale >= 1.5;
    }

    /** Energy a body spends breaking a block of this cost. */
    public static double drain(double cost) {
        // Only half the spent energy goes into the block, so the body pays double: cost 100 drains
        // 200 J.
        return cost / BLOCK_SHARE;
    }

    /** Speed left after spending energy. A negative spend is no gift. */
    public static double speedAfter(double massKg, double speed, double joules) {
        double left = SizeMath.energy(massKg, speed) - Math.max(0.0, joules);
        // Inverts ½mv²: mass 1000 with 50000 J left gives speed 10. Spent energy or a non-positive
        // mass gives 0.
        return left <= 0.0 || massKg <= 0.0 ? 0.0 : Math.sqrt(2.0 * left / massKg);
    }

    /** The speed whose energy was lost going from {@code before} to {@code after}. */
    public static double lost(double before, double after) {
        double b = Math.max(0.0, before);
        // after is clamped into [0, before]. For example, before 10 and after 6 give sqrt(100 −
        // 36) = 8.
        double a = Math.max(0.0, Math.min(b, after));
        return Math.sqrt(b * b - a * a);
    }

    /**
     * Damage from lost speed: a power curve above {@link #HURT_FROM},
     * capped at {@link #MAX_DAMAGE} and scaled by size.
     */
    public static float damage(double lost, double scale) {
        // NaN also fails this test and gives no damage.
        if (!(lost > HURT_FROM)) return 0.0f;
        // Lost speed 8 gives 0.35·4^1.5 = 2.8. The cap of 12 is reached near lost speed 14.56, and
        // it applies before the size factor, so the result is at most 12 times sizeShare.
        double base = Math.min(MAX_DAMAGE, HURT_RATE * Math.pow(lost - HURT_FROM, 1.5));
        return (float) (base * sizeShare(scale));
    }

    /** The health factor of this scale; 1 for a scale that isn't positive and finite. */
    public static double sizeShare(double scale) {
        return scale > 0.0 && Double.isFinite(scale) ? SizeMath.healthFactor(scale) : 1.0;
    }

    /** What ploughing left: blocks broken, whether the body was stopped, and its speed after. */
    public record Plough(int broken, boolean blocked, double speed) {}

    public static Plough plough(double massKg, double scale, double speed,
                                double[] costs, int most) {
        // Same as the full overload, with every block allowed.
        return plough(massKg, scale, speed, costs, most, i -> true);
    }

    /**
     * Breaks blocks in order, at most {@code most}, while the energy lasts
     * and {@code broke} allows each; the first one that can't be broken
     * stops the body.
     */
    public static Plough plough(double massKg, double scale, double speed,
                                double[] costs, int most, java.util.function.IntPredicate broke) {
        // nothing in the way
        if (costs.length == 0) return new Plough(0, false, speed);
        // A body too light and small to break anything is stopped by the first block with its
        // speed unchanged.
        if (!breaker(massKg, scale)) return new Plough(0, true, speed);
        double left = SizeMath.energy(massKg, speed);
        double spent = 0.0;
        int broken = 0;
        boolean blocked = false;
        // broken advances with i, so it counts the blocks paid for. When the most cap ends the
        // loop first, blocked stays false even though blocks remain.
        for (int i = 0; i < costs.length && broken < most; i++, broken++) {
            double d = drain(costs[i]);
            // The veto is asked only once the energy is known to suffice; a veto stops the body
            // just as running out of energy does.
            if (d <= left - spent && broke.test(i)) spent += d;
            else { blocked = true; break; }
        }
        return new Plough(broken, blocked, speedAfter(massKg, speed, spent));
    }

    /**
     * Speed lost along the former direction of motion, when the body was
     * going at least {@link #MIN_SPEED} and lost at least {@link #STOP_SHARE}
     * of it; 0 otherwise.
     */
    public static double crashed(Vec3 before, Vec3 now) {
        double speed = before.length();
        if (speed < MIN_SPEED) return 0.0;
        // The new velocity is projected onto the old direction and floored at 0, so bouncing back
        // counts as losing all speed. Before (10,0,0) and now (3,0,4) give on = 3 and lost = 7,
        // which is at least 5, so 7.
        double on = Math.max(0.0, now.dot(before) / speed);
        double lost = speed - on;
        return lost >= speed * STOP_SHARE ? lost : 0.0;
    }

    /** Normal speed removed, tangential speed scaled by {@code along}. */
    public static Vec3 inelastic(Vec3 v, Vec3 n, double along) {
        // n must be unit length for v.dot(n) to remove exactly the normal part. For example, v
        // (3,−4,0), n (0,1,0) and along 0.5 give (1.5,0,0).
        return v.subtract(n.scale(v.dot(n))).scale(Math.max(0.0, along));
    }
}
