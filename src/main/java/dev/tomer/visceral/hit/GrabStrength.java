/*
 * Pure math for grabbing. Weights come from box size and knockback resistance, and a strength
 * level sets hand capacity. The capacity-to-weight ratio then drives ragdolling, tug, throw and
 * push speeds, strain, following and dragging. Callers derive the ratio once with ratio and feed
 * it to the other methods, which clamp their inputs so out-of-range ratios stay bounded. The two
 * frame helpers rotate offsets about the vertical axis between world space and a mob's body space.
 */
package dev.tomer.visceral.hit;

/**
 * Grab strength levels and the math of holding, pushing and dragging bodies.
 */
public final class GrabStrength {
    /** Highest strength level. */
    public static final int MAX_LEVEL = 255;

    /** Push speed multiplier over the launch speed. */
    public static final double PUSH = 2.0;
    /** Highest push speed. */
    public static final double PUSH_MOST = 20.0;
    /** Ticks between pushes. */
    public static final int PUSH_COOLDOWN = 10;
    /** Lift added to the look direction of a push. */
    public static final double PUSH_LIFT = 0.2;
    /** Rise of a push on a standing body. */
    public static final double SHOVE_LIFT = 0.35;
    /** Ratio at which a push floors the body. */
    public static final double PUSH_FLOORS = 1.0;
    /** A player's weight: 0.6 x 0.6 x 1.8. */
    public static final double PLAYER_WEIGHT = 0.648;
    /** Bodies up to this multiple of a player's weight count as player-sized. */
    public static final double PLAYER_SIZED = 1.25;
    /** Highest gentle push speed. */
    public static final double GENTLE_MOST = 3.5;
    /** Gentle push factor for a body held at its head. */
    public static final double HEAD_SHARE = 0.5;
    /** Share of the body's height from which a hold counts as at the head. */
    public static final double HEAD_FROM = 0.75;
    /** Stagger length of a body hit. */
    public static final double STAGGER_SECONDS = 0.6;
    /** Stagger length of a head hit. */
    public static final double HEAD_STAGGER_SECONDS = 0.35;
    /** Rise that takes a held body off its feet. */
    public static final double LIFT = 0.5;
    /** Pull distance that takes a body off its feet when the hand moves fast enough. */
    public static final double YANK_DISTANCE = 0.6;
    /** Hand speed needed for a {@link #YANK_DISTANCE} pull. */
    public static final double YANK_SPEED = 5.0;
    /** Lowest ratio at which a hold strains. */
    public static final double MIN_TAKEDOWN = 0.45;
    /** Cap on the ratio used for strain. */
    public static final double IMMEDIATE = 2.5;
    public static final double TAKEDOWN = 1.0;
    public static final double FIRM = 0.6;

    private GrabStrength() {}

    /**
     * A body's weight: its box volume ({@code width * width * height}), scaled from 1x
     * with no knockback resistance up to 3x with full resistance.
     */
    public static double weight(double width, double height, double kbResistance) {
        // Resistance is clamped to [0, 1] and volume floored at 0.001; 0.6 wide and 1.8 tall with
        // none gives 0.648, exactly PLAYER_WEIGHT, and full resistance triples it to 1.944.
        double kbr = Math.max(0.0, Math.min(1.0, kbResistance));
        return Math.max(0.001, width * width * height) * (1.0 + 2.0 * kbr);
    }

    /** Strength level from an effect amplifier: {@code amplifier + 1}, clamped to [0, MAX_LEVEL]. */
    public static int level(int amplifier) {
        // The long arithmetic keeps an amplifier of Integer.MAX_VALUE from wrapping negative
        // before the clamp; amplifier 0 gives level 1.
        return (int) Math.max(0L, Math.min((long) MAX_LEVEL, (long) amplifier + 1L));
    }

    /**
     * Strength level of an effect: 0 when absent, {@link #MAX_LEVEL} for a negative
     * amplifier, otherwise {@link #level}.
     */
    public static int levelOf(boolean dominant, int amplifier) {
        if (!dominant) return 0;
        return amplifier < 0 ? MAX_LEVEL : level(amplifier);
    }

    /** Hand capacity in weight units at this level. */
    public static double capacity(int level) {
        // Negative levels read as 0 and levels past MAX_LEVEL clamp in the default branch; level 4
        // gives 50 and level 5 gives 100.
        return switch (Math.max(0, level)) {
            case 0 -> 0.35;
            case 1 -> 1.0;
            case 2 -> 4.0;
            case 3 -> 25.0;
            // Doubles with every level past 3.
            default -> 25.0 * java.lang.Math.pow(2, Math.min(MAX_LEVEL, level) - 3);
        };
    }

    /** How the hands' capacity at this level compares to the body's weight. */
    public static double ratio(double weight, int level) {
        // Weight is floored at 0.001 so the ratio stays finite; a player-weight body of 0.648
        // gives about 0.54 at level 0 and 1.54 at level 1, so only level 1 and up can ragdoll it.
        return capacity(level) / Math.max(0.001, weight);
    }

    /** Whether the hands are strong enough to ragdoll the body. */
    public static boolean canRagdoll(double ratio) {
        return ratio >= 1.0;
    }

    /** How firmly a held body follows the hand, in [0, 1]: the ratio squared, capped at 1. */
    public static double tugFactor(double ratio) {
        // Ratio 0.5 gives 0.25, so weak hands tug much less than in proportion.
        double r = Math.max(0.0, Math.min(1.0, ratio));
        return r * r;
    }

    /** Launch speed of a throw, growing with the ratio and capped at 16. */
    public static double launchSpeed(double ratio) {
        // Ratio 1 gives 4; the 0.6 power grows slowly and reaches the 16 cap near ratio 10.
        return Math.max(0.0, Math.min(16.0, 4.0 * Math.pow(Math.max(0.0, ratio), 0.6)));
    }

    /** Push speed: twice the launch speed, capped at {@link #PUSH_MOST}. */
    public static double pushSpeed(double ratio) {
        // Since launch caps at 16, doubling could reach 32, so PUSH_MOST holds it at 20 from about
        // ratio 4.6 up.
        return Math.min(PUSH_MOST, 2.0 * launchSpeed(ratio));
    }

    /** Whether a push is strong enough to floor the body. */
    public static boolean pushFloors(double ratio) {
        return ratio >= 1.0;
    }

    /**
     * The unit push direction from a look vector. A standing body is pushed level along
     * the look with a {@link #SHOVE_LIFT} rise; otherwise the look gets a {@link #PUSH_LIFT}
     * lift. Returns {dx, dy, dz}.
     */
    public static double[] pushDir(double lookX, double lookY, double lookZ, boolean standing) {
        // A standing push ignores the look's pitch: the flat look is normalized and given a fixed
        // 0.35 rise; otherwise 0.2 is added to the look's own rise.
        double dy = standing ? SHOVE_LIFT : lookY + PUSH_LIFT;
        double hx = lookX, hz = lookZ;
        if (standing) {
            double h = Math.sqrt(lookX * lookX + lookZ * lookZ);
            // A look straight up or down has no flat part, so the flat direction becomes zero and
            // a standing push goes straight up.
            hx = h > 1.0E-4 ? lookX / h : 0.0;
            hz = h > 1.0E-4 ? lookZ / h : 0.0;
        }
        double len = Math.sqrt(hx * hx + dy * dy + hz * hz);
        // A vanishing vector falls back to straight up rather than dividing by zero; standing with
        // flat look (1, 0) gives about (0.944, 0.330, 0).
        return len < 1.0E-9 ? new double[]{0, 1, 0} : new double[]{hx / len, dy / len, hz / len};
    }

    /** Whether a body weighs no more than {@link #PLAYER_SIZED} times a player. */
    public static boolean playerSized(double weight) {
        // 0.81 is PLAYER_WEIGHT 0.648 times PLAYER_SIZED 1.25.
        return weight <= 0.81;
    }

    /** Whether the held point is high enough on the body to count as the head. */
    public static boolean atHead(double share) {
        return share >= HEAD_FROM;
    }

    /**
     * A gentle push speed with the head brake applied.
     *
     * @param push the push speed, capped at {@link #GENTLE_MOST}
     * @param head whether the body is held at its head
     */
    public static double gentleSpeed(double push, boolean head) {
        // Negative pushes become 0; a push of 5 at the head gives 3.5 times 0.5, which is 1.75.
        return Math.min(Math.max(0.0, push), GENTLE_MOST) * (head ? HEAD_SHARE : 1.0);
    }

    /** How long a hit staggers, shorter at the head. */
    public static double staggerSeconds(boolean head) {
        return head ? HEAD_STAGGER_SECONDS : STAGGER_SECONDS;
    }

    /** How far a grab carries a body at this level, relative to base hands. */
    public static double carryScale(int level) {
        // As with capacity, negative levels read as 0 and the exponent stops at MAX_LEVEL; level 4
        // gives 4.64.
        return switch (Math.max(0, level)) {
            case 0 -> 1.0;
            case 1 -> 1.5;
            case 2 -> 2.2;
            case 3 -> 3.2;
            // Grows by 1.45 with every level past 3.
            default -> 3.2 * java.lang.Math.pow(1.45, Math.min(MAX_LEVEL, level) - 3);
        };
    }

    /**
     * The share of a hold that counts: plain hands (level 0, no hero, normal scale) are
     * limited to {@code share}, clamped to [0.1, 1]; anything else holds fully.
     */
    public static double plainShare(int level, boolean hero, double scale, double share) {
        // Plain means level 0 or below, no hero, and scale within 0.001 of 1; share 0.05 there
        // gives 0.1, while level 1 always gives 1.
        boolean plain = level <= 0 && !hero && Math.abs(scale - 1) < 1.0e-3;
        return plain ? Math.max(0.1, Math.min(1, share)) : 1.0;
    }

    /**
     * Whether a pull takes the body off its feet: lifted by {@link #LIFT}, pulled 1.2 away,
     * or pulled {@link #YANK_DISTANCE} away by a hand moving at {@link #YANK_SPEED}.
     */
    public static boolean takesOffFeet(double up, double away, double handSpeed) {
        // Any one condition is enough: a 0.8 pull at hand speed 6 takes the body off its feet,
        // while the same pull at speed 4 does not.
        return up >= LIFT || away >= 1.2 || (away >= YANK_DISTANCE && handSpeed >= YANK_SPEED);
    }

    /**
     * How fast a hold strains: nothing below a {@link #MIN_TAKEDOWN} ratio; otherwise it
     * grows with how far and how high the body is pulled, times the cube of the ratio
     * (capped at {@link #IMMEDIATE}).
     */
    public static double strainRate(double ratio, double up, double away) {
        // Pulls count only beyond 0.3 away and 0.2
        // up, with rise counting double, so ratio 1 pulled 1.3 away gives 1.5 and ratio 3, capped
        // to 2.5, gives 23.4375.
        if (ratio < MIN_TAKEDOWN) return 0.0;
        double pull = Math.max(0.0, away - 0.3) + 2.0 * Math.max(0.0, up - 0.2);
        double r = Math.min(ratio, IMMEDIATE);
        return 1.5 * pull * r * r * r;
    }

    /** The strain charge: climbs with a rate above 0.05, otherwise bleeds off at 0.5 per unit of dt. */
    public static double strain(double fuel, double rate, double dt) {
        // A rate at or below 0.05 counts as no strain, and the charge never drops below 0.
        return rate > 0.05 ? fuel + rate * dt : Math.max(0.0, fuel - 0.5 * dt);
    }

    /** How closely a held body follows the hand, from 0.15 up to 1 as the ratio grows. */
    public static double followFactor(double ratio) {
        // Ratio 0 gives 0.15, ratio 0.5 gives 0.575, and from ratio 1 up the result is 1.
        return Math.max(0.15, Math.min(1.0, 0.15 + 0.85 * Math.max(0.0, ratio)));
    }

    /** How fast a body is dragged toward the hand, per second: grows with distance, capped at 3.5, slowed by a weak ratio. */
    public static double dragSpeed(double ratio, double away) {
        double r = Math.max(0.0, Math.min(1.0, ratio));
        // Distance 2 at ratio 1 gives the 3.5 cap; the same distance at ratio 0.25 gives 3.5 times
        // 0.125, which is 0.4375.
        return Math.min(Math.max(0.0, away) * 2.5, 3.5) * Math.pow(r, 1.5);
    }

    /**
     * The combined drag of several hands on one body. Each hand pulls along its flat
     * {x, z} offset; the sum is capped at the drag of the summed ratios over the farthest
     * offset. Returns {x, z} per tick.
     */
    public static double[] dragTogether(double[][] flat, double[] ratio) {
        // flat and ratio are read at the same indices, so ratio must be at least as long as flat.
        double x = 0.0;
        double z = 0.0;
        double all = 0.0;
        double far = 0.0;
        for (int i = 0; i < flat.length; i++) {
            double away = Math.hypot(flat[i][0], flat[i][1]);
            all += ratio[i];
            far = Math.max(far, away);
            // A hand at the body's centre still adds its ratio and distance but no direction,
            // which avoids a division by zero.
            if (away >= 1.0E-6) {
                // Dividing by 20 turns a per-second speed into a per-tick one.
                double speed = dragSpeed(ratio[i], away) / 20.0;
                x += flat[i][0] / away * speed;
                z += flat[i][1] / away * speed;
            }
        }
        // dragSpeed clamps the summed ratio to 1, so two ratio-1 hands 2 away in one direction
        // give 0.175 per tick each, 0.35 together, and are scaled back to 0.175.
        double most = dragSpeed(all, far) / 20.0;
        double len = Math.hypot(x, z);
        if (len > most && len > 1.0E-9) {
            x *= most / len;
            z *= most / len;
        }
        return new double[]{x, z};
    }

    /** Rotates a world offset into a mob's body frame. */
    public static double[] toMobFrame(double x, double y, double z, float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // A rotation about the vertical axis that toWorldFrame exactly undoes; at yaw 90, world
        // (1, 0, 0) becomes (0, 0, -1) and back.
        return new double[]{x * cos + z * sin, y, -x * sin + z * cos};
    }

    /** Rotates an offset in a mob's body frame back into the world. */
    public static double[] toWorldFrame(double x, double y, double z, float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        return new double[]{x * cos - z * sin, y, x * sin + z * cos};
    }
}
