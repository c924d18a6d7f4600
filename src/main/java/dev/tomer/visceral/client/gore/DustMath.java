/*
 * Pure static arithmetic for the death-dust dissolve, with no state kept between calls.
 * crumbleSeconds sizes a dissolve with seconds, then asks paced to lengthen it until alivePeak
 * fits the share that cubeBudget gives each body, capped by longest. Callers then feed that length
 * and the lead hold to goneBy and ashBy to learn how many texels have vanished or greyed by a
 * given time. ash, scale, average and colour build packed 0xRRGGBB colours, while wind, lift,
 * curl, alpha and life shape the particles.
 */
package dev.tomer.visceral.client.gore;

/**
 * The death-dust dissolve's pacing and colour.
 *
 * <p>{@link #seconds} grows a dissolve with its size. {@link #cubeBudget} shares the live-cube cap
 * evenly between the bodies dissolving at once, and {@link #paced} stretches a dissolve until the
 * peak number of cubes it holds alive fits that share.
 *
 * <p>{@link #goneBy} works from the same numbers, so the pixels stay in step with the bursts that
 * emit them.
 */
public final class DustMath {
    /**
     * The live cubes shared by every dissolving body.
     */
    public static final int LIVE_CUBES = 12000;

    /**
     * The smallest share any one body gets, and the size below which a dissolve does not lengthen.
     */
    public static final int MIN_BODY_CUBES = 1500;

    /**
     * The material tone everything settles to.
     */
    public static final int ASH = 0x7A736C;

    private DustMath() {
    }

    /**
     * What one body may hold: an even share of {@link #LIVE_CUBES} among the bodies crumbling,
     * never less than {@link #MIN_BODY_CUBES}.
     */
    public static int cubeBudget(int crumbling) {
        // Math.max(1, crumbling) keeps zero or negative counts from dividing by zero and treats
        // them as one body. Example: 4 bodies get 12000 / 4 = 3000 each. 10 bodies would get 1200,
        // which the floor lifts to 1500, so the shares can add up to more than LIVE_CUBES.
        return Math.max(MIN_BODY_CUBES, LIVE_CUBES / Math.max(1, crumbling));
    }

    /**
     * Scales the mean emission rate in both alivePeak and paced, so the two stay consistent.
     */
    static final double PEAK_RATE = 1.325;
    /**
     * Multiplier on life(seconds), giving the longest a cube stays alive in the same product.
     */
    static final double LONGEST_LIFE = 1.25;

    /**
     * The most cubes a dissolve of this size over this many seconds can hold alive at once.
     */
    public static double alivePeak(int voxels, double seconds) {
        if (voxels <= 0) {
            return 0;
        }
        // The rate is cubes emitted per second, and the seconds floor keeps it finite. Rate times
        // the longest life is the count alive at the peak, and it can never exceed the voxels
        // themselves. Example: 3000 voxels over 2 s give a rate of 1987.5 and a life of 1.7, so
        // 1987.5 * 1.7 * 1.25 ≈ 4223, which the min caps at 3000.
        double rate = voxels / Math.max(1.0e-6, seconds) * PEAK_RATE;
        return Math.min(voxels, rate * life(seconds) * LONGEST_LIFE);
    }

    /**
     * Stretches {@code seconds} until the alive peak fits {@code budget}: a few direct solves
     * first, then 5% steps until it fits.
     */
    public static double paced(double seconds, int voxels, int budget) {
        double s = Math.max(0.001, seconds);
        for (int guard = 0; guard < 8 && alivePeak(voxels, s) > budget; guard++) {
            // Solves alivePeak = budget for s, using life at the current s. Because life rises
            // with s, one solve can still overshoot, so it repeats up to eight times. Example:
            // 3000 voxels, budget 1500 and s 2 give 3000 * 1.325 * 1.7 * 1.25 / 1500 ≈ 5.63.
            s = voxels * PEAK_RATE * life(s) * LONGEST_LIFE / Math.max(1, budget);
        }
        // alivePeak falls as s grows, because life rises more slowly than s. The 0.01% tolerance
        // absorbs rounding left over from the direct solves.
        while (alivePeak(voxels, s) > budget * 1.0001) {
            s *= 1.05;
        }
        return s;
    }

    /**
     * How long a body takes to crumble: its own size-scaled length, stretched toward the length
     * that fits its share of the budget, but never past {@link #longest}.
     */
    public static double crumbleSeconds(double base, int voxels, int crumbling) {
        double own = seconds(base, voxels);
        // The result is never shorter than the size-scaled length. If own already exceeds
        // longest(base), own wins. Example: base 1, 6000 voxels and 4 bodies give own 1.4 and a
        // budget of 3000. paced runs past 2, so the result is 2.
        return Math.max(own, Math.min(longest(base), paced(own, voxels, cubeBudget(crumbling))));
    }

    /**
     * The longest a dissolve may be stretched to: twice its base.
     */
    public static double longest(double base) {
        return 2.0 * Math.max(0.0, base);
    }

    /**
     * How long a dissolve of {@code texels} takes, from the {@code base} a material runs at. It
     * grows by a fifth per doubling past {@link #MIN_BODY_CUBES}, up to twice the base.
     */
    public static double seconds(double base, int texels) {
        // Example: 6000 texels is two doublings past 1500, so the length is base * 1.4. From 48000
        // texels (five doublings) the factor is capped at 2.
        double doublings = texels <= MIN_BODY_CUBES ? 0.0 : Math.log(texels / (double) MIN_BODY_CUBES) / Math.log(2.0);
        return base * Math.min(2.0, 1.0 + 0.2 * doublings);
    }

    /**
     * The hold before anything moves: a fifth of the dissolve, kept between 0.4 and 1.5.
     */
    public static double lead(double seconds) {
        // Example: 1 s gives 0.2, which is raised to 0.4. 10 s gives 2, which is capped at 1.5.
        return Math.max(0.4, Math.min(1.5, seconds * 0.2));
    }

    /**
     * Dissolve progress eased by a blend of linear and smoothstep, clamped to [0, 1], with
     * {@code eased(0)=0} and {@code eased(1)=1}.
     */
    public static double eased(double p) {
        double x = Math.max(0.0, Math.min(1.0, p));
        double smooth = x * x * (3.0 - 2.0 * x);
        // Smoothstep is flat at both ends, and the 35% linear part keeps the slope at 0.35 there,
        // so motion eases without stalling. Example: p 0.25 gives smooth 0.15625, and 0.0875 +
        // 0.1016 ≈ 0.189.
        return 0.35 * x + 0.65 * smooth;
    }

    /**
     * How many of {@code n} texels are gone after {@code t}, given the hold and length above.
     * 0 for the whole hold, {@code n} once the dissolve has run, eased in between.
     */
    public static int goneBy(double t, double lead, double seconds, int n) {
        if (t <= lead || n <= 0) {
            return 0;
        }
        // At p of 1 or more the return is n exactly, with no rounding involved. Example: lead 0.4,
        // seconds 2, t 0.9 and n 100 give p 0.25 and round(18.9) = 19.
        double p = (t - lead) / Math.max(1.0e-6, seconds);
        if (p >= 1.0) {
            return n;
        }
        return Math.max(0, Math.min(n, (int) Math.round(eased(p) * n)));
    }

    /**
     * How many of {@code n} texels have turned to ash after {@code t}: {@link #goneBy}, running up
     * to one hold ahead of it.
     */
    public static int ashBy(double t, double lead, double seconds, int n) {
        // goneBy at t + lead moves the ash front one hold earlier, so ash begins once t passes 0
        // while removal waits for t to pass lead. The max keeps ash at or ahead of removal.
        return Math.max(goneBy(t, lead, seconds, n), goneBy(t + lead, lead, seconds, n));
    }

    /**
     * The whole length of a dissolve, hold included.
     */
    public static double total(double lead, double seconds) {
        return lead + seconds;
    }

    /**
     * How light or dark a voxel settles: the base tone scaled by the luminance of the texel it
     * came from (mid grey when {@code texel} is negative), plus a little hashed grain.
     */
    public static int ash(int base, int texel, int hash) {
        double lum = 0.5;
        if (texel >= 0) {
            int r = (texel >> 16) & 0xff;
            int g = (texel >> 8) & 0xff;
            int b = texel & 0xff;
            // Luminance of the texel in 0..1. A negative texel, meaning its top bit is set, skips
            // this and stays at 0.5.
            lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        }
        // >>> 24 keeps the top byte of the mixed hash, 0..255, which maps to a grain of
        // -0.06..+0.06.
        double grain = ((((hash * 0x9E3779B1) >>> 24) / 255.0) - 0.5) * 0.12;
        // The factor runs from about 0.66 for black with low grain to about 1.34 for white with
        // high grain.
        double factor = 0.72 + 0.56 * lum + grain;
        return scale(base, factor);
    }

    /**
     * {@code rgb} brightened or dimmed by {@code factor}, each channel clamped so nothing wraps.
     */
    public static int scale(int rgb, double factor) {
        // Each channel is rounded before it is clamped, so factors above 1 brighten until the
        // channel saturates at 255.
        int r = clamp((int) Math.round(((rgb >> 16) & 0xff) * factor));
        int g = clamp((int) Math.round(((rgb >> 8) & 0xff) * factor));
        int b = clamp((int) Math.round((rgb & 0xff) * factor));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The mean colour of {@code count} samples from their channel sums, black when there are none.
     */
    public static int average(long r, long g, long b, int count) {
        if (count <= 0) {
            return 0;
        }
        // Each mean is truncated by long division, then clamped to 0..255.
        return (clamp((int) (r / count)) << 16) | (clamp((int) (g / count)) << 8) | clamp((int) (b / count));
    }

    /**
     * A colour written as {@code #rrggbb} (the {@code #} optional), or {@code fallback} when it is
     * missing or malformed.
     */
    public static int colour(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        String t = text.trim();
        if (t.startsWith("#")) {
            t = t.substring(1);
        }
        // Exactly six hex digits are required, so three-digit forms and an alpha byte fall back.
        // Six digits always parse within int range.
        if (!t.matches("[0-9a-fA-F]{6}")) {
            return fallback;
        }
        return Integer.parseInt(t, 16);
    }

    /**
     * World xz offset for a wind at compass {@code degrees} and {@code strength}: 0 points to -z,
     * 90 to +x.
     */
    public static double[] wind(double degrees, double strength) {
        double radians = Math.toRadians(degrees);
        // Sine goes on x and negative cosine on z. Example: 90 degrees at strength 2 gives about
        // (2, 0).
        return new double[]{Math.sin(radians) * strength, -Math.cos(radians) * strength};
    }

    /**
     * The upward kick a dissolving cube is given, growing with wind strength up to 4.
     */
    public static double lift(double strength) {
        // Example: strength 1 gives 0.30, and any strength of 4 or more gives 0.54.
        return 0.22 + 0.08 * Math.min(4.0, strength);
    }

    /**
     * The curl given to a dissolving cube, growing with wind strength up to 4.
     */
    public static double curl(double strength) {
        // Example: strength 1 gives 0.28, and any strength of 4 or more gives 0.64.
        return 0.16 + 0.12 * Math.min(4.0, strength);
    }

    /**
     * A wisp's opacity: full for the first 30% of its life, then smoothstepped down to zero.
     */
    public static float alpha(float age, float life) {
        // Example: age 0.65 of life 1 gives x 0.5 and an alpha of 0.5.
        if (life <= 0.0F || age >= life) {
            return 0.0F;
        }
        float u = age / life;
        if (u <= 0.3F) {
            return 1.0F;
        }
        float x = (u - 0.3F) / 0.7F;
        return 1.0F - x * x * (3.0F - 2.0F * x);
    }

    /**
     * A particle's life for a dissolve of this length, between 1.6 and 4.
     */
    public static float life(double seconds) {
        // Also feeds alivePeak and paced, so particle life and dissolve pacing move together.
        // Example: 2 s gives 1.7. The floor holds up to 1.6 s, and the cap of 4 holds from 11.2 s.
        return (float) Math.max(1.6, Math.min(4.0, 1.2 + seconds * 0.25));
    }

    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
