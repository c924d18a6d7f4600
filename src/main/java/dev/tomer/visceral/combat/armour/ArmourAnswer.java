/*
 * Stateless maths behind the armour hit response. reflect bounces a strike off a surface normal,
 * sparks and pitch read a strike's damage, and streak eases one streak over its life. glint and
 * specular shade a plate, and Budget rate-limits by handing out tokens. None of the static methods
 * share state; each Budget instance keeps its own token count and last time.
 */
package dev.tomer.visceral.combat.armour;

/**
 * Pure-logic helpers for the armour hit response, free of renderer and Minecraft types: spark reflection
 * ({@link #reflect}), spark count ({@link #sparks}), strike pitch ({@link #pitch}), streak easing
 * ({@link #streak}), glint and specular shading ({@link #glint}, {@link #specular}) and a token-bucket
 * budget ({@link Budget}).
 */
public final class ArmourAnswer {
    private ArmourAnswer() {}

    /** The armour material, with whether it is metal and its base strike pitch. */
    public enum Material {
        LEATHER(false, 0.8F),
        CHAIN(true, 1.2F),
        GOLD(true, 1.3F),
        IRON(true, 1.05F),
        DIAMOND(true, 1.6F),
        NETHERITE(true, 0.65F);

        /** True for a metal plate; false for leather. */
        public final boolean metal;

        /** Base pitch of a strike on this material. */
        public final float pitch;

        Material(boolean metal, float pitch) { this.metal = metal; this.pitch = pitch; }

        /** Material by ordinal, or {@link #LEATHER} if out of range. */
        public static Material byOrdinal(int i) {
            Material[] all = values();
            // Any index outside 0..5, negative included, falls back to LEATHER rather than
            // throwing.
            return i >= 0 && i < all.length ? all[i] : LEATHER;
        }
    }

    // --------------------------------------------------------------- spark reflection

    /**
     * The outgoing direction of an incoming strike bouncing off the surface it hit: the mirror
     * {@code d - 2(d·n)n}, pushed outward so it leaves the surface at least {@code 0.2} along the normal.
     *
     * <p>A zero normal gives {@code (0,1,0)}; a zero incoming direction gives the normal.
     *
     * @return a unit {@code {x,y,z}}
     */
    public static double[] reflect(double dx, double dy, double dz, double nx, double ny, double nz) {
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-9) return new double[]{0, 1, 0};
        // Both vectors are normalised first, so the 0.2 floor below is measured against unit
        // length.
        nx /= nl; ny /= nl; nz /= nl;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 1e-9) return new double[]{nx, ny, nz};
        dx /= dl; dy /= dl; dz /= dl;
        double dot = dx * nx + dy * ny + dz * nz;
        double rx = dx - 2 * dot * nx, ry = dy - 2 * dot * ny, rz = dz - 2 * dot * nz;
        double out = rx * nx + ry * ny + rz * nz;
        // out falls below 0 when d already pointed away from the surface, since its mirror then
        // points in. The push sets the normal component to exactly 0.2 before the final
        // normalisation: d ≈ (0.999, -0.05, 0) on n = (0, 1, 0) mirrors to out ≈ 0.05 and is
        // lifted to y = 0.2.
        if (out < 0.2) {                               // too close to grazing, or inward of the surface
            rx += (0.2 - out) * nx; ry += (0.2 - out) * ny; rz += (0.2 - out) * nz;
        }
        double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
        return rl < 1e-9 ? new double[]{nx, ny, nz} : new double[]{rx / rl, ry / rl, rz / rl};
    }

    // --------------------------------------------------------------- strike reading → count / pitch

    /**
     * The spark count of one strike, read from its damage.
     *
     * @return a whole count in {@code [4,14]}
     */
    public static int sparks(double damage) {
        // Four sparks plus 0.8 per point of damage, rounded: damage 5 gives 8, damage 12.5 or more
        // reaches the cap of 14, and negative damage gives 4.
        return (int) Math.max(4, Math.min(14, Math.round(4 + Math.max(0, damage) * 0.8)));
    }

    /**
     * The strike's pitch: the material's pitch, scaled from {@code 1.06} for a light hit down to
     * {@code 0.94} at 20 damage or more.
     *
     * @return the pitch in {@code [0.5, 2.0]}
     */
    public static float pitch(Material m, double damage) {
        double heavy = Math.max(0, Math.min(1, damage / 20.0));   // 0 for no damage, 1 from 20 on
        // At 10 damage heavy is 0.5 and the factor is 1.0, so IRON keeps 1.05. Across the listed
        // materials the result runs from 0.611 (NETHERITE, heavy) to 1.696 (DIAMOND, light),
        // inside the clamp.
        return (float) Math.max(0.5, Math.min(2.0, m.pitch * (1.06 - 0.12 * heavy)));
    }

    // --------------------------------------------------------------- streak easing

    /**
     * The span and brightness of one streak {@code age} seconds into its {@code life}. The head moves out
     * at {@code speed} up to {@code range}; the tail follows {@code length} behind; brightness fades
     * quadratically to zero.
     *
     * @return {@code {tail, head, brightness}}, or {@code null} outside {@code [0, life)} (or for a NaN age)
     */
    public static double[] streak(double age, double life, double speed, double length, double range) {
        // A life of zero or less returns null for any age.
        if (!(age < 0) && !(age >= life) && !(life <= 0)) {
            double head = Math.min(range, speed * age);
            // The tail trails the head's unclamped position by length, so once the head stops at
            // range the tail keeps advancing and the streak shrinks toward zero. Example: speed
            // 10, age 0.2, length 1, range 1.5 and life 0.5 give head 1.5, tail 1 and brightness
            // 0.6² = 0.36.
            double tail = Math.max(0, Math.min(head, speed * age - length));
            double c = 1 - age / life;
            return new double[]{tail, head, c * c};
        }
        return null;
    }

    /**
     * Glint brightness from how dented the plate is: none for no dent, {@code 1.0} up to {@code 0.25},
     * {@code 0.6} up to {@code 0.5}, and {@code 0.2} beyond.
     */
    public static float glint(float dent) {
        // A dent of exactly 0.25 or 0.5 takes the brighter band.
        if (dent <= 0f) return 0f;
        if (dent <= 0.25f) return 1.0f;
        if (dent <= 0.5f) return 0.6f;
        return 0.2f;
    }

    /**
     * Blinn-Phong specular term (exponent 12) for normal {@code n} at view-space position {@code p}, with
     * a fixed light direction.
     */
    public static float specular(float nx, float ny, float nz, float px, float py, float pz) {
        double vl = Math.sqrt(px * px + py * py + pz * pz);
        // The view vector points from p back to the eye at the origin; for p at the origin it
        // defaults to (0, 0, 1).
        double vx = vl < 1e-6 ? 0.0 : -px / vl;
        double vy = vl < 1e-6 ? 0.0 : -py / vl;
        double vz = vl < 1e-6 ? 1.0 : -pz / vl;
        double lx = 0.3;
        double ly = 0.8;
        double lz = 0.52;
        double hx = lx + vx;
        double hy = ly + vy;
        double hz = lz + vz;
        double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (hl < 1e-6) return 0f;
        // n is used as given, so a normal that is not unit length scales d before the exponent; a
        // surface turned away from the half vector gets no highlight.
        double d = (nx * hx + ny * hy + nz * hz) / hl;
        return d <= 0.0 ? 0f : (float) Math.pow(d, 12.0);
    }

    // --------------------------------------------------------------- presence gate

    /**
     * A token bucket: holds up to {@code capacity} tokens, refilled at {@code perSecond}, and grants whole
     * tokens on request.
     */
    public static final class Budget {
        private final double capacity;
        private final double perSecond;
        private double tokens;
        private double last = Double.NaN;

        /** A bucket that starts full. */
        public Budget(double capacity, double perSecond) {
            this.capacity = capacity;
            this.perSecond = perSecond;
            // Each bucket starts full.
            this.tokens = capacity;
        }

        /**
         * Spend up to {@code want} tokens at time {@code now} (refilling first at the rate earned since
         * the last call) and return the count actually granted. A call whose {@code now} does not move
         * forward refills nothing.
         */
        public int take(int want, double now) {
            // Refill and last both move only when now advances, so an earlier now neither refills
            // nor rewinds the time the next refill is measured from. The first call, with last
            // still NaN, only sets the clock.
            if (!Double.isNaN(last) && now > last) {
                tokens = Math.min(capacity, tokens + (now - last) * perSecond);
            }
            if (Double.isNaN(last) || now > last) last = now;
            // Only whole tokens are granted and the fraction stays in the bucket; a negative want
            // grants 0. Example: capacity 10, perSecond 2 and 3 tokens at time 1, then take(5,
            // 2.5) refills to 6, grants 5 and leaves 1.
            int granted = (int) Math.max(0, Math.min(want, Math.floor(tokens)));
            tokens -= granted;
            return granted;
        }
    }
}
