/*
 * Static maths that turns a player's size into every scaled quantity: a clamped dose step count
 * becomes a scale of 2^(steps × 0.5), eased per tick toward its target. Nearly every function
 * takes that effective scale and returns a factor or clamped value, and most guard non-positive or
 * non-finite input by falling back to the unscaled result. The class holds no state. The crater
 * functions chain together: depth and radius come from the impact, craterRim bends the radius by
 * angle, and craterCell uses that rim to decide each column. The walk and shake functions share
 * the walk-cycle frequency 0.6662 with legSwing and stepIndex.
 */
package dev.tomer.visceral.size;

import java.util.Random;

/**
 * Pure scale maths for custom player sizes. Most functions take the effective scale
 * {@code s}; at scale 1 they return 1 (or the unscaled base).
 */
public final class SizeMath {

    /** Doublings of size per dose: two doses double the size. */
    public static final double LOG2_PER_DOSE = 0.5;

    /**
     * With LOG2_PER_DOSE at 0.5 these bounds give scales from 2^-4 = 1/16 up to 2^5 = 32.
     */
    public static final int MIN_STEPS = -8;
    public static final int MAX_STEPS = 10;

    /** Real seconds one dose holds without a refresh. */
    public static final int DOSE_SECONDS = 300;
    /** How many doses' worth of timer can stack up. */
    public static final int MAX_STACKED_DOSES = 4;

    /** Share of the remaining log-size gap closed per tick - the grow/shrink animation. */
    public static final double EASE_SHARE = 0.08;
    /** Minimum per-tick move, in doublings, so easing always terminates in finite time. */
    public static final double EASE_MIN = 0.004;

    /** Above this scale the mass factor grows as s^1.5 instead of cubically. */
    public static final double MASS_EXACT_MAX = 8.0;
    /** Below this scale the mass factor follows s^1.5 too. */
    public static final double MASS_EXACT_MIN = 0.125;

    /** Lowest max health a scaled body can have. */
    public static final float MIN_HEALTH = 1f;

    public static final double PLOUGH_SCALE = 2.0;
    public static final double SMASH_SCALE = 1.5;

    /** Impact energy needed to break a block of hardness 1. */
    public static final double BREAK_JOULES = 12_000.0;
    public static final double GROUND_SHARE = 0.5;

    public static final double LEG_SHARE = 0.16;
    /** Cap on kick speed. */
    public static final double MAX_KICK = 3.0;
    /** Cap on throw speed. */
    public static final double MOST_THROW = 60.0;

    /** Scale from which a body takes paths as its own size. */
    public static final double PATH_OWN_SCALE = 6.0;

    public static final int MOST_CRATER_DEPTH = 1;
    /** How much the crater radius grows per unit of scale above 1. */
    static final double CRATER_SPREAD = 0.2;
    /** How uneven the carved rim is, as a fraction of the radius. */
    static final double RIM_WANDER = 0.18;

    /**
     * All members are static, so the class is never instantiated.
     */
    private SizeMath() {}

    /** Size multiplier for a step count: 2^(steps × LOG2_PER_DOSE), steps clamped. */
    public static double scale(int steps) {
        // Clamping first keeps the exponent in -4..5, so the result always lies in 1/16..32; for
        // example, steps 3 gives 2^1.5 ≈ 2.83.
        return Math.pow(2.0, clampSteps(steps) * LOG2_PER_DOSE);
    }

    public static int clampSteps(int steps) {
        return Math.max(MIN_STEPS, Math.min(MAX_STEPS, steps));
    }

    /** One dose away from 'steps' in direction 'dir' (-1 shrink, +1 grow) - never past the limits. */
    public static int dose(int steps, int dir) {
        // Integer.signum turns any positive dir into exactly one step and any negative dir into
        // minus one, while dir 0 returns the clamped count unchanged.
        return clampSteps(steps + Integer.signum(dir));
    }

    /**
     * Timer after receiving a dose: stacks up to MAX_STACKED_DOSES doses' worth. A negative
     * (unlimited) timer stays unlimited.
     */
    public static int stackTicks(int remainingTicks, int doseTicks) {
        // Every negative timer comes back as -1, whatever its value.
        if (remainingTicks < 0) return -1;
        // The sum is done in long so that a remaining count near Integer.MAX_VALUE cannot overflow
        // before the cap is applied.
        long stacked = (long) Math.max(0, remainingTicks) + Math.max(1, doseTicks);
        // Example: 20000 remaining plus a 6000-tick dose gives 26000, which is cut to the cap of 4
        // × 6000 = 24000.
        return (int) Math.min(stacked, (long) doseTicks * MAX_STACKED_DOSES);
    }

    /**
     * Move a live scale towards a target scale by a fixed share of the remaining log-distance
     * per tick, with a floor so it settles in finite time.
     */
    public static double ease(double current, double target) {
        // The scales are floored at 1e-6 so the logarithm never sees zero or a negative value, and
        // both are converted to base-2 logs so that the gap is measured in doublings.
        double cLog = Math.log(Math.max(1e-6, current)) / Math.log(2);
        double tLog = Math.log(Math.max(1e-6, target)) / Math.log(2);
        double gap = tLog - cLog;
        // Once the gap is within EASE_MIN the target itself is returned, so the value lands
        // exactly on it rather than approaching it forever.
        if (Math.abs(gap) <= EASE_MIN) return target;
        // Example: easing from 1 to 2 is a gap of 1 doubling, so the step is 0.08 and the result
        // is 2^0.08 ≈ 1.057. For a gap of 0.03 the share would be only 0.0024, so the 0.004 floor
        // takes over.
        double step = Math.max(EASE_MIN, Math.abs(gap) * EASE_SHARE);
        // Taking the minimum with the gap keeps a floor-sized step from overshooting the target.
        double next = cLog + Math.signum(gap) * Math.min(Math.abs(gap), step);
        return Math.pow(2.0, next);
    }

    /**
     * Weight factor: s^1.5 bend above {@link #MASS_EXACT_MAX} / below {@link #MASS_EXACT_MIN},
     * exact cubic between - so scale 1.0 gives exactly 1.0. Non-positive or non-finite
     * scales give 1.0.
     */
    public static double massFactor(double s) {
        if (s <= 0 || !Double.isFinite(s)) return 1.0;
        // Both bends are scaled to meet the cubic at their thresholds: s = 8 gives 512 on either
        // side. At s = 32 the factor is 512 × 4^1.5 = 4096 instead of the cubic 32768.
        if (s > MASS_EXACT_MAX) return Math.pow(MASS_EXACT_MAX, 3) * Math.pow(s / MASS_EXACT_MAX, 1.5);
        // At 0.125 both forms give 1/512. At 1/16 the factor is (1/512) × 0.5^1.5 ≈ 0.00069.
        if (s < MASS_EXACT_MIN) return Math.pow(MASS_EXACT_MIN, 3) * Math.pow(s / MASS_EXACT_MIN, 1.5);
        return s * s * s;
    }

    /** Max health follows surface area (s²). */
    public static double healthFactor(double s) {
        return s * s;
    }

    /** Max health scaled by {@link #healthFactor}, clamped between MIN_HEALTH and {@code cap}. */
    public static double maxHealth(double base, double s, double cap) {
        // The MIN_HEALTH bound is applied last, so it wins even when cap is below it. For example,
        // base 20 at s = 1/16 gives 20/256 ≈ 0.08, which is raised to 1.
        return Math.max(MIN_HEALTH, Math.min(cap, base * healthFactor(s)));
    }

    /** Movement speed factor: s^0.35. */
    public static double speedFactor(double s) {
        // There is no guard here: Math.pow with a negative base and a fractional exponent gives
        // NaN, so callers must pass a positive scale. At s = 32 the factor is 2^1.75 ≈ 3.36.
        return Math.pow(s, 0.35);
    }

    /** Jump strength factor: s^0.3. */
    public static double jumpFactor(double s) {
        return Math.pow(s, 0.3);
    }

    /** Reach grows linearly for giants and with the square root for small bodies. */
    public static double reachFactor(double s) {
        // Both branches give 1 at s = 1, so reach is continuous there; at s = 0.25 it is 0.5.
        return s >= 1.0 ? s : Math.sqrt(s);
    }

    /** Hand reach factor; 1.0 for non-positive or non-finite scales. */
    public static double handReach(double s) {
        if (s <= 0 || !Double.isFinite(s)) return 1.0;
        return reachFactor(s);
    }

    /** Throw factor: square root of the scale for giants, 1.0 otherwise. */
    public static double throwFactor(double s) {
        return s > 1.0 && Double.isFinite(s) ? Math.sqrt(s) : 1.0;
    }

    /** Scaled throw speed, clamped between 0 and MOST_THROW. */
    public static double throwSpeed(double base, double s) {
        // The cap applies after the square-root boost; for example, base 40 at s = 4 gives 80,
        // which is cut to 60.
        return Math.max(0.0, Math.min(MOST_THROW, base * throwFactor(s)));
    }

    /** Attack damage scales linearly with size. */
    public static double attackFactor(double s) {
        return s;
    }

    /** Step height scales linearly with size. */
    public static double stepFactor(double s) { return s; }

    /** Fall distance that counts for damage: giants divide it by their scale. */
    public static float hurtingFall(float distanceBlocks, double s) {
        // Example: a 12-block fall at scale 4 counts as 3 blocks.
        return s > 1.0 ? (float) (distanceBlocks / s) : distanceBlocks;
    }

    /** Share of fall damage taken: s² for small bodies, full otherwise. */
    public static float fallDamageShare(double s) {
        // Example: at scale 0.5 a body takes a quarter of the fall damage.
        return s < 1.0 ? (float) (s * s) : 1.0f;
    }

    /**
     * Fall height, in blocks, that counts as a smash: one block above the scaled jump apex,
     * never below 3.
     */
    public static double smashFall(double s) {
        if (!Double.isFinite(s) || s <= 0) return 3.0;
        // At scale 1 the jump apex is about 1.25 blocks, so 2.25 is raised to the floor of 3.
        return Math.max(3.0, jumpHeight(s) + 1.0);
    }

    /**
     * Apex of the vanilla jump, simulated tick by tick: initial 0.42 b/t scaled with the jump
     * factor, gravity 0.08 b/t² and vertical drag 0.98 after every tick's motion.
     */
    public static double jumpHeight(double effectiveScale) {
        // Invalid scales fall back to the unscaled jump speed instead of producing NaN in the
        // loop.
        double v = 0.42 * (Double.isFinite(effectiveScale) && effectiveScale > 0
            ? jumpFactor(effectiveScale) : 1.0);
        double height = 0;
        // Height is added before gravity and drag, matching the order given above, and the loop
        // stops at the first non-positive speed; the 200-tick limit only bounds the loop. At scale
        // 1 the sum reaches about 1.252 after six ticks.
        for (int tick = 0; tick < 200 && v > 0; tick++) {
            height += v;
            v = (v - 0.08) * 0.98;
        }
        return height;
    }

    /** Movement tolerance: s² for giants, capped at 1024; 1.0 otherwise. */
    public static double moveSlack(double effectiveScale) {
        // The cap of 1024 equals 32², the square of the largest scale that the step limits allow.
        return effectiveScale > 1.0 && Double.isFinite(effectiveScale)
            ? Math.min(1024.0, effectiveScale * effectiveScale) : 1.0;
    }

    /** Whether a body is big enough to take paths as its own size. */
    public static boolean pathsAsOwnSize(double effectiveScale) {
        return effectiveScale >= PATH_OWN_SCALE && Double.isFinite(effectiveScale);
    }

    /** Cells a body's width spans at its own scale; never fewer than one. */
    public static int ownCells(double width, double effectiveScale) {
        // Dividing by the scale measures the width in own-size cells. The 0.001 floor prevents
        // division by zero, and the +1 before flooring means any width under one own-size cell
        // still counts as one.
        return Math.max(1, (int) Math.floor(width / Math.max(0.001, effectiveScale) + 1.0));
    }

    /**
     * Clear height a giant's path needs at its own scale: {@code ceil(cells/s) + 1}, at least 3
     * and at most {@code cells}. Unchanged for scale 1 or below, or for 3 cells or fewer.
     */
    public static int pathHeight(int heightCells, double effectiveScale) {
        if (effectiveScale <= 1.0 || !Double.isFinite(effectiveScale) || heightCells <= 3) {
            return heightCells;
        }
        // Example: 10 cells at scale 2 gives ceil(5) + 1 = 6. Fifty-eight cells at scale 32 gives
        // ceil(1.81) + 1 = 3. The inner min keeps the result from exceeding the input.
        return Math.max(3, Math.min(heightCells, (int) Math.ceil(heightCells / effectiveScale) + 1));
    }

    /** Kinetic energy: E = ½mv², with negative mass treated as zero. */
    public static double energy(double massUnits, double speed) {
        return 0.5 * Math.max(0, massUnits) * speed * speed;
    }

    /** Impact energy needed to break a block; infinite for negative or non-finite hardness. */
    public static double breakCost(double hardness) {
        if (hardness < 0 || !Double.isFinite(hardness)) return Double.POSITIVE_INFINITY;
        // Hardness is floored at 0.1, so even hardness 0 costs 12000 × 0.1^1.5 ≈ 379 J, while
        // hardness 4 costs 12000 × 8 = 96000 J.
        return BREAK_JOULES * Math.pow(Math.max(0.1, hardness), 1.5);
    }

    /** Whether an impact with this energy breaks a block of the given hardness. */
    public static boolean breaks(double impactJoules, double hardness) {
        // An infinite cost from breakCost makes this false for any finite impact.
        return impactJoules >= breakCost(hardness);
    }

    /**
     * Kick speed: momentum split between the leg and the struck body, doubled for the
     * recoil, and capped at MAX_KICK.
     */
    public static double kickSpeed(double legMass, double targetMass, double swingSpeed) {
        // Flooring both masses at 1e-6 keeps the denominator positive. Equal masses pass the swing
        // speed straight through, and a much lighter target approaches twice the swing speed
        // before the cap.
        double m = Math.max(1e-6, legMass);
        return Math.min(MAX_KICK, Math.abs(swingSpeed) * 2.0 * m
            / (m + Math.max(1e-6, targetMass)));
    }

    /** Leg-swing angle (radians) for a walk-cycle position, speed and phase. */
    public static double legSwing(double walkPosition, double walkSpeed, double phase) {
        // The walk speed is clamped to 0..1, so the swing amplitude never exceeds 1.4 radians. The
        // 0.6662 frequency must match stepIndex, or footfalls would drift out of step with the
        // legs.
        return Math.cos(walkPosition * 0.6662 + phase) * 1.4 * Math.min(1.0, Math.max(0, walkSpeed));
    }

    /** Time scaling: square root of the scale, clamped between 0.5 and 6. */
    public static double timeFactor(double scale) {
        // Example: scale 1/16 gives 0.25, which is raised to 0.5, and scale 32 gives about 5.66;
        // the upper bound of 6 is reached only at scale 36.
        return Math.max(0.5, Math.min(6.0, Math.sqrt(Math.max(1e-6, scale))));
    }

    /**
     * Shove from a giant's foot on a body: grows with the cube root of the mass ratio,
     * shrinks with {@code contactFactor} (clamped to 0..1), capped at 0.35.
     */
    public static double footShove(double giantMass, double footMass, double contactFactor) {
        double ratio = Math.cbrt(Math.max(0, giantMass) / Math.max(0.001, footMass));
        double contact = 1.0 - Math.max(0, Math.min(1, contactFactor));
        // Example: a giant of mass 512 on a foot mass of 1 gives a cube-root ratio of 8, so the
        // shove is 0.24 at contactFactor 0 and 0 at contactFactor 1.
        return Math.max(0, Math.min(0.35, 0.03 * ratio * contact));
    }

    /**
     * Speed a giant's landing gives a body: scales with landing speed and the cube root of the
     * mass ratio, shrinks with the square of the contact share, capped at 1.5.
     */
    public static double shockSpeed(double giantMass, double targetMass, double landingSpeed,
                                    double contactFactor) {
        double ratio = Math.cbrt(Math.max(0, giantMass) / Math.max(0.001, targetMass));
        double contact = 1.0 - Math.max(0, Math.min(1, contactFactor));
        // Example: landing speed 40 with a mass ratio of 512 gives 2 × 0.25 × 8 = 4, which is cut
        // to 1.5 at contact 0. At contactFactor 0.5 it is 4 × 0.25 = 1.
        return Math.max(0, Math.min(1.5, landingSpeed / 20.0 * 0.25 * ratio * contact * contact));
    }

    /** Throw from a blow - below a 1.5× ratio it throws no one; capped at 40. */
    public static double blowThrow(double targetOverHitter) {
        // Example: a ratio of 8 throws at 6 × 2 = 12. The cap of 40 is reached once the ratio
        // passes about 296.
        return targetOverHitter > 1.5 ? Math.min(40.0, 6.0 * Math.cbrt(targetOverHitter)) : 0.0;
    }

    /**
     * The body-drop crater's depth, in blocks: from the cube root of the impact energy, capped
     * by the height, never less than one.
     */
    public static int craterDepth(double impactJoules, double effectiveScale) {
        // Every 200000 J of cube-root growth adds a block: 200000 J gives depth 1 and 1.6 million
        // J gives depth 2.
        int byEnergy = (int) Math.ceil(Math.cbrt(Math.max(0, impactJoules) / 200_000.0));
        int byScale = (int) Math.ceil(effectiveScale * 0.3);
        // The depth is the smaller of the energy and scale limits, then raised to 1. For example,
        // scale 4 allows ceil(1.2) = 2, so even a huge impact digs only 2 blocks.
        return Math.max(1, Math.min(Math.max(1, byScale), byEnergy));
    }

    /**
     * The crater footprint, in blocks from the body's centre column: the half width plus a
     * small margin, growing with scale above 1, never below half a block.
     */
    public static double craterRadius(double halfWidth, double effectiveScale) {
        double scale = Double.isFinite(effectiveScale) ? Math.max(1.0, effectiveScale) : 1.0;
        double half = Double.isFinite(halfWidth) ? Math.max(0.0, halfWidth) : 0.0;
        // Example: half width 0.3 at scale 1 gives 0.55, and half width 9.6 at scale 32 gives 9.6
        // + 0.25 + 6.2 = 16.05.
        return Math.max(0.5, half + 0.25 + CRATER_SPREAD * (scale - 1.0));
    }

    /**
     * The carved rim's radius along one horizontal angle (radians): {@code baseRadius} with a few
     * seeded harmonics folded in, so every seed gives a different shape. Stable for a given
     * (radius, angle, seed), and bounded to a ±{@link #RIM_WANDER} share of the radius.
     */
    public static double craterRim(double baseRadius, double angle, long seed) {
        // A fresh Random seeded the same way always yields the same three phases, which is what
        // makes the rim stable across calls for one seed.
        Random rng = new Random(seed);
        double p1 = rng.nextDouble() * Math.PI * 2.0;
        double p2 = rng.nextDouble() * Math.PI * 2.0;
        double p3 = rng.nextDouble() * Math.PI * 2.0;
        // The weights 0.5 + 0.3 + 0.2 sum to 1, so the wave stays within -1..1. The integer
        // harmonics 2, 3 and 5 make the outline close up seamlessly at a full turn.
        double wave = 0.5 * Math.sin(2.0 * angle + p1)
            + 0.3 * Math.sin(3.0 * angle + p2)
            + 0.2 * Math.sin(5.0 * angle + p3);
        return baseRadius * (1.0 + RIM_WANDER * wave);
    }

    /**
     * Is the column at horizontal offset ({@code dx}, {@code dz}) from the impact centre carved,
     * given the noise {@code seed}? Well inside the rim it is always carved, well outside never,
     * and within half a block of the rim a deterministic hash of the seed and column decides.
     */
    public static boolean craterCell(double dx, double dz, double baseRadius, long seed, int x, int z) {
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double rim = craterRim(baseRadius, Math.atan2(dz, dx), seed);
        // Inside the one-block band the chance of carving falls linearly from 1 at rim − 0.5 to 0
        // at rim + 0.5; exactly on the rim it is one half.
        if (horizontal <= rim - 0.5) return true;
        if (horizontal > rim + 0.5) return false;
        // Multiplication binds tighter than ^, so each coordinate is multiplied by its own
        // constant before being xored into the seed. The integer coordinates x and z identify the
        // column for the hash, while dx and dz supply its geometry.
        long h = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        // The top 53 bits times 2^-53 give a roll evenly spread over [0, 1).
        double roll = (h >>> 11) * 0x1.0p-53;
        return roll < (rim + 0.5 - horizontal);
    }

    /** How fully the movement input is followed: 1.0 up to 1.5×, then less per doubling. */
    public static double inputFollow(double scale) {
        if (scale <= 1.5) return 1.0;
        // Example: scale 4 is 2 doublings, giving 1/(1 + 1.2) ≈ 0.45. Just above 1.5 the value is
        // about 0.74, not 1.
        return 1.0 / (1.0 + 0.6 * Math.log(scale) / Math.log(2));
    }

    /** Heavier bodies turn slower too, above ×1.5. */
    public static double turnShare(double scale) {
        if (scale <= 1.5) return 1.0;
        // The 0.12 weight makes turning fall off five times more gently than input follow: scale 4
        // gives about 0.81 and scale 32 gives 0.625.
        return 1.0 / (1.0 + 0.12 * Math.log(scale) / Math.log(2));
    }

    /** Footfall shake at a given distance; none below ×2. */
    public static double stepShake(double scale, double distance) {
        if (scale < 2.0) return 0.0;
        double reach = scale * 8.0;
        double x = distance / reach;
        // The shake halves at a distance of scale × 8. For example, scale 4 gives 0.48 up close
        // and 0.24 at 32 blocks. The 2.5 cap applies from about scale 20.8.
        return Math.min(2.5, 0.12 * scale) / (1.0 + x * x);
    }

    /** Landing shake from scale and fall speed, fading with distance; none below ×1.5. */
    public static double landShake(double scale, double fallSpeed, double distance) {
        if (scale < 1.5) return 0.0;
        double reach = scale * 12.0;
        double x = distance / reach;
        // Example: scale 4 falling at speed 2 gives 0.4 up close, halved at 48 blocks. The cap of
        // 8 bounds very large or fast landings.
        return Math.min(8.0, 0.05 * scale * fallSpeed) / (1.0 + x * x);
    }

    /** Index of the current step in the walk cycle. */
    public static int stepIndex(double walkPosition) {
        // Each step spans π/0.6662 ≈ 4.72 units of walk position, one half period of legSwing's
        // cosine, so the index advances once per leg swing.
        return (int) Math.floor(walkPosition * 0.6662 / Math.PI);
    }

    /**
     * One tick of the walk cycle: returns {walkPosition, walkAnimationSpeed}. The speed eases
     * by 0.4 towards the distance {@code moved} per own-size block times 4, capped at 1.
     */
    public static double[] walk(double walkPosition, double walkAnimationSpeed,
                                double moved, double scale) {
        // Dividing by the scale measures the movement in own-size blocks: moving 0.25 per tick
        // gives a full target of 1 at scale 1, but only 0.25 at scale 4.
        double target = Math.min(1.0, moved / Math.max(0.001, scale) * 4.0);
        // The speed closes 40% of its gap each tick, so from 0 toward 1 it reads 0.4, then 0.64.
        // The position then advances by the new speed, not the old one.
        double speed = walkAnimationSpeed + (target - walkAnimationSpeed) * 0.4;
        return new double[]{walkPosition + speed, speed};
    }
}
