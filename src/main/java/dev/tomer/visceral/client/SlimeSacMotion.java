/*
 * Computes, as pure functions of a seed and time, where each body trapped in a slime sac sits and
 * how the sac's skin deforms. at() turns seeded values into a repeating shove cycle for one body:
 * a drift around its home spot from SlimeSplit.home, a burst toward the wall, a horizontal clamp,
 * and a smoothstep blend back home before the hold ends. Shape holds sag, lean and up to four
 * bulges; callers reset the bulges with clearBulges, add them with bulge, then call apply on each
 * surface point. The only state is what sits in the Trapped and Shape objects the caller owns.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.SlimeTear;
import dev.tomer.visceral.hit.SlimeSplit;

/**
 * Motion of bodies trapped inside a slime sac, and the deformed shape of the sac itself.
 * Pure maths over the sac's local frame (+y up).
 */
final class SlimeSacMotion {

    /** Fraction of the inner half-width a trapped body may move in, and how far its radius is
     *  squeezed while it is held. */
    static final double SQUEEZE = 0.72;
    /** Fraction of the sac's height kept clear below a trapped body. */
    private static final double WALL = 0.14;

    private SlimeSacMotion() {}

    /** Where a trapped body is: centre (sac-local, +y up), its radius, how hard it presses on the
     *  wall, its spin, its stretch, and the index of the shove it is in. */
    static final class Trapped {
        double x;
        double y;
        double z;
        double radius;
        double push;
        double yaw;
        double stretch;
        int shove;
    }

    /**
     * Fills {@code out} with where trapped body {@code index} (of {@code size}) is {@code t}
     * seconds in. It drifts around its home spot and periodically shoves toward the wall; over the
     * last 0.7 seconds before {@code hold} it eases back to its home spot at full size.
     */
    static void at(Trapped out, long seed, int index, int size, double width, double height, double t, double hold) {
        double radius = width * 0.5;
        double room = radius * SQUEEZE;
        double blob = width * 0.25 * SQUEEZE;
        double[] home = SlimeSplit.home(index, size);
        // Each body gets its own period (0.65 plus 0.7 times a seeded value) and phase offset, so
        // bodies shove out of step; the whole part of loops is the shove index and the fraction is
        // the place within it, e.g. t 2.0, period 1.0, phaseOff 0.3 gives loops 2.3, shove 2, u
        // 0.3.
        double period = 0.65 + 0.7 * unit(seed, index, 0, 0);
        double phaseOff = unit(seed, index, 0, 1);
        double loops = t / period + phaseOff;
        int shove = (int) Math.floor(loops);
        double u = loops - shove;
        // Each shove pushes out during the first 0.55 of its period, then rests.
        double burst = u < 0.55 ? square(Math.sin(Math.PI * u / 0.55)) : 0.0;
        // Heading and height are seeded by the shove index, so each shove picks a new direction
        // that stays fixed for that shove.
        double dir = unit(seed, index, shove, 2) * Math.PI * 2;
        double updown = unit(seed, index, shove, 3);
        // With width 1 the room is 0.36 and the blob is 0.18, so a shove reaches 0.18 from the
        // drifted spot; clamping at 0 stops a negative reach from pushing the body inward.
        double reach = Math.max(0.0, room - blob);
        double floor = height * WALL * 0.9;
        // The ceiling never drops below the floor, so a squat sac keeps a shove's height at the
        // floor rather than inverting it.
        double ceiling = Math.max(floor, height * 0.86 - blob * 2.0);
        // Small drift around the home spot plus the shove toward the wall.
        double x = home[0] * 0.8 + Math.sin(t * 1.3 + phaseOff * 6.0) * width * 0.03 + Math.cos(dir) * reach * burst;
        double z = home[1] * 0.8 + Math.cos(t * 1.1 + phaseOff * 9.0) * width * 0.03 + Math.sin(dir) * reach * burst;
        double y = floor + (ceiling - floor) * updown * burst;
        // Keep the body inside the sac horizontally.
        double reachedXZ = Math.sqrt(x * x + z * z);
        // With width 1 this limit is 0.36 − 0.072 = 0.288; the 0.001 floor keeps the limit
        // positive, so the scale below only runs for a nonzero reachedXZ.
        double keepHalf = Math.max(0.001, room - blob * 0.4);
        if (reachedXZ > keepHalf) {
            x *= keepHalf / reachedXZ;
            z *= keepHalf / reachedXZ;
        }
        // blend stays 0 until 0.7 s before hold and reaches 1 at hold, e.g. with hold 5 and t 4.65
        // the input is 0.5 and blend is 0.5; position, size, push and stretch all ease by this one
        // value.
        double blend = smoothstep((t - (hold - 0.7)) / 0.7);
        out.x = x + (home[0] - x) * blend;
        out.y = y + (0.5 - y) * blend;
        out.z = z + (home[1] - z) * blend;
        // The radius grows from 0.18·width while squeezed to 0.25·width once fully blended home.
        out.radius = width * 0.25 * (SQUEEZE + 0.28 * blend);
        // Push rests at 0.3, rises to 1.0 at full burst, and fades to 0 as the body settles home.
        out.push = (0.3 + 0.7 * burst) * (1.0 - blend);
        // Steady spin, plus a little extra while it shoves.
        out.yaw = phaseOff * Math.PI * 2 + t * (unit(seed, index, 0, 4) - 0.5) * 1.6 + dir * burst * 0.2;
        out.stretch = 1.0 + 0.22 * burst * (1.0 - blend);
        out.shove = shove;
    }

    private static double square(double v) {
        return v * v;
    }

    /**
     * Clamps to [0, 1], then applies 3x² − 2x³, which has zero slope at both ends; 0.5 maps to
     * 0.5.
     */
    static double smoothstep(double t) {
        double x = Math.max(0.0, Math.min(1.0, t));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * The salt separates the seeded streams used for period (0), phase (1), heading (2), height
     * (3) and spin (4) from one another.
     */
    private static double unit(long seed, int index, int shove, int salt) {
        return SlimeTear.smooth(index * 7 + salt * 13, shove, salt, seed);
    }

    /**
     * The shape of the sac: sag flattens it and spreads its bottom, lean tilts its top, and up to
     * four bulges push the skin outward around trapped bodies.
     */
    static final class Shape {
        /** Height and width default to 1 because both are used as divisors. */
        double sag;
        double leanX;
        double leanZ;
        double height = 1.0;
        double width = 1.0;
        private final double[] bx = new double[4];
        private final double[] by = new double[4];
        private final double[] bz = new double[4];
        private final double[] reach = new double[4];
        private final double[] amount = new double[4];
        private int bulges;

        void clearBulges() {
            bulges = 0;
        }

        /**
         * Calls past the fourth bulge, or with weight 0.01 or less, are ignored; a bulge's reach
         * is 1.8 ragHalf and its strength is weight·ragHalf·0.55.
         */
        void bulge(double x, double y, double z, double ragHalf, double weight) {
            if (bulges >= bx.length || weight <= 0.01) {
                return;
            }
            bx[bulges] = x;
            by[bulges] = y;
            bz[bulges] = z;
            reach[bulges] = ragHalf * 1.8;
            amount[bulges] = weight * ragHalf * 0.55;
            bulges++;
        }

        /** Writes the shaped position of a sac surface point into {@code out}. */
        void apply(double x, double y, double z, float[] out) {
            double above = Math.max(0.0, Math.min(1.0, y / height));
            // The widening is 1 + 1.2·sag at the bottom and 1 + 0.25·sag at the top, so a sagging
            // sac spreads most at its base.
            double spread = 1.0 + sag * (0.25 + 0.95 * (1.0 - above) * (1.0 - above));
            // Points nearer the axis sink further, so the sagging top dips in the middle.
            double side = (x * x + z * z) / Math.max(0.000001, width * width * 0.5);
            double px = x * spread + leanX * above;
            double py = y * (1.0 - sag) - sag * height * 0.4 * above * Math.min(1.0, side);
            double pz = z * spread + leanZ * above;
            for (int b = 0; b < bulges; b++) {
                double dx = x - bx[b];
                double dy = y - by[b];
                double dz = z - bz[b];
                double d2 = dx * dx + dy * dy + dz * dz;
                double q = d2 / (reach[b] * reach[b]);
                // Since f times the distance is amount/(1+q²), each point moves straight away from
                // the bulge centre by about amount near the centre and amount/2 at distance reach;
                // the 0.0001 keeps the divisor nonzero at the centre itself.
                double f = amount[b] / (1.0 + q * q) / Math.sqrt(d2 + 0.0001);
                px += dx * f;
                py += dy * f;
                pz += dz * f;
            }
            // Nothing moves a vertex below the ground plane.
            out[0] = (float) px;
            out[1] = (float) Math.max(0.0, py);
            out[2] = (float) pz;
        }
    }
}
