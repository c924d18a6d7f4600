/*
 * Turns one blow into a list of blood drops, each holding a start point, a velocity, stain and
 * particle sizes, a kind and a tick, without touching the world. hit chooses between a gunshot
 * path (a spray started inside the body plus a back mist) and weapon, which maps each weapon class
 * onto calls to spray and burst. gun maps an integer kind onto the same builders or onto spurt.
 * Every builder appends to a list the caller owns and draws from a Random made by stream, so the
 * same seed always yields the same drops, while count and burstCount turn strength and a Counts
 * budget into drop numbers.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.client.gore.SprayShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Pure blood-spray geometry. */
public final class SprayPlan {
    /** Particle kind: 0 droplet, 1 mist, 2 back spray, 3 burst. */
    public static final int NORMAL = 0, MIST = 1, BACK = 2, BURST = 3;
    /** Upper bound on the drops of one spray before the share is applied. */
    public static final int CAP = 140;
    /** Drop share used by the server fallback. */
    public static final double SERVER_SHARE = 1.35;
    /** Declared gun blood kinds; any other value produces no drops. */
    public static final int GUN_BULLET = 0, GUN_SLASH = 1, GUN_CHOP = 2, GUN_BLUNT = 3, GUN_BURST = 4, GUN_SPURT = 5, GUN_POOL = 6;

    private SprayPlan() {}

    /**
     * Immutable drop: start position, initial velocity, stain and particle size, kind (NORMAL,
     * MIST, BACK or BURST) and the tick it belongs to, which only spurt sets above zero.
     */
    public static final class Drop {
        public final double x, y, z, vx, vy, vz;
        public final float stain, size;
        public final int kind, tick;

        public Drop(double x, double y, double z, double vx, double vy, double vz,
                    float stain, float size, int kind, int tick) {
            this.x = x; this.y = y; this.z = z;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.stain = stain; this.size = size;
            this.kind = kind; this.tick = tick;
        }

        public float texels() {
            // Stain is scaled by 4.2 and clamped to 0.45–2.2: a stain of 0.3 gives 1.26, 0.1 gives
            // 0.42 raised to 0.45, and 0.6 gives 2.52 cut to 2.2.
            return (float) Math.max(0.45, Math.min(2.2, stain * 4.2));
        }

        /**
         * Mist counts 0.45, back spray 0.5, and droplets and bursts 0.75.
         */
        public float amount() { return kind == MIST ? 0.45f : kind == BACK ? 0.5f : 0.75f; }
    }

    public enum Weapon { BLADE, CHOP, BLUNT, PIERCE, OTHER }

    /**
     * Drop budget: low switches count to its linear formula and burstCount to a third, amount and
     * share both multiply drop numbers, and spread widens the spray cone.
     */
    public record Counts(boolean low, double amount, double share, double spread) {
        /** Server fallback budget. */
        public static Counts server(double mobAmount) { return new Counts(false, mobAmount, SERVER_SHARE, 1.0); }
    }

    /** Plans one hit: a gunshot sprays from inside the body plus a back mist; anything else goes by weapon class. */
    public static List<Drop> hit(long seed, double px, double py, double pz,
                                 double dx, double dy, double dz, double strength, Weapon weapon,
                                 boolean gun, double depth, Counts c) {
        List<Drop> out = new ArrayList<>();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The gunshot path runs only with a positive depth; a gun hit with depth 0 falls through
        // to the weapon class.
        if (gun && depth > 0.0) {
            double nx = 0.0, ny = 0.0, nz = 1.0;
            // A zero, tiny or non-finite direction keeps the default +z axis, so the entry offset
            // and the back mist always get a unit direction.
            if (len > 0.001 && Double.isFinite(len)) { nx = dx / len; ny = dy / len; nz = dz / len; }
            // The main spray starts depth blocks inside the body along the shot and is ten percent
            // stronger than the hit.
            spray(stream(seed, 0), px + nx * depth, py + ny * depth, pz + nz * depth,
                nx, ny, nz, strength * 1.1, c.spread, count(strength * 1.1, c.low, c.amount, c.share), out);
            // Back mist count, e.g. strength 12 and share 1.35: (3 + 2) × 1.35 = 6.75, truncated
            // to 6; never fewer than one drop.
            backMist(stream(seed, 1), px, py, pz, nx, ny, nz, Math.max(1, (int) ((3.0 + strength / 6.0) * c.share)), out);
            return out;
        }
        weapon(seed, px, py, pz, dx, dy, dz, strength, weapon, c, out);
        return out;
    }

    public static void weapon(long seed, double px, double py, double pz,
                              double dx, double dy, double dz, double strength, Weapon weapon, Counts c,
                              List<Drop> out) {
        // Each sub-spray draws from its own stream part, so the parts of one hit stay reproducible
        // and extra draws in one do not shift another.
        switch (weapon) {
            case BLADE -> {
                // Sideways fan: the hit direction crossed with up, thrown to a random side.
                double sx = dy * 0 - dz * 1, sy = dz * 0 - dx * 0, sz = dx * 1 - dy * 0;
                // With up as (0,1,0) the cross product reduces to (-dz, 0, dx), a horizontal
                // vector perpendicular to the hit.
                double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                // A vertical hit has no horizontal cross product, so the fan falls back to the x
                // axis.
                if (sl < 0.001) { sx = 1; sy = 0; sz = 0; } else { sx /= sl; sy /= sl; sz /= sl; }
                if (stream(seed, 2).nextBoolean()) { sx = -sx; sy = -sy; sz = -sz; }
                // The fan axis leans forward by 0.4 of the unnormalised hit direction, so a longer
                // direction vector tilts it further forward.
                double ax = sx + dx * 0.4, ay = sy + dy * 0.4, az = sz + dz * 0.4;
                spray(stream(seed, 0), px, py, pz, ax, ay, az, strength * 1.1, c.spread,
                    count(strength * 1.1, c.low, c.amount, c.share), out);
                // A weaker forward streak along the hit direction.
                spray(stream(seed, 1), px, py, pz, dx, dy, dz, strength * 0.5, c.spread,
                    count(strength * 0.5, c.low, c.amount, c.share), out);
            }
            // Raises the direction by 0.35 of its own length so the chop throws upward; for a zero
            // direction the tiny lift still fails the length check in spray, which then sprays
            // straight up.
            case CHOP -> spray(stream(seed, 0), px, py, pz, dx, dy + 0.35 * Math.max(1e-6, Math.sqrt(dx * dx + dy * dy + dz * dz)), dz,
                strength * 1.5, c.spread, count(strength * 1.5, c.low, c.amount, c.share), out);
            case BLUNT -> {
                spray(stream(seed, 0), px, py, pz, dx, dy, dz, strength * 0.6, c.spread,
                    count(strength * 0.6, c.low, c.amount, c.share), out);
                // Besides the weakened forward spray, a slow radial burst: strength 4 gives 4 + 6
                // = 10 before burstCount applies the budget.
                burst(stream(seed, 1), px, py, pz, 0.2, burstCount((int) (4 + strength * 1.5), c), out);
            }
            // PIERCE and OTHER spray along the hit at full strength.
            default -> spray(stream(seed, 0), px, py, pz, dx, dy, dz, strength, c.spread,
                count(strength, c.low, c.amount, c.share), out);
        }
    }

    /**
     * Full budgets take their base from SprayShape.drops, low ones use 4 + 1.5 × strength; amount
     * scales the base and CAP limits it before share applies, so share can lift the result past
     * CAP. Example, low, strength 4, amount 1, share 1.35: base 10, n 10, 13.5 truncated to 13. A
     * negative amount or share counts as zero, and the result is never below 2.
     */
    public static int count(double strength, boolean low, double amount, double share) {
        double base = low ? 4 + strength * 1.5 : SprayShape.drops(strength);
        int n = (int) Math.min(base * Math.max(0.0, amount), CAP);
        return Math.max(2, (int) (n * Math.max(0.0, share)));
    }

    static Random stream(long seed, int part) {
        // One Random per part of a seed; hit and weapon use parts 0–2, spurt uses part 3.
        return new Random(seed * -7046029254386353131L + part * 7146057691288625177L + 0x5DEECE66DL);
    }

    /** Derives the spray seed from a blow seed. */
    public static long sprayed(int blowSeed) { return blowSeed * 0x2545F4914F6CDD1DL ^ 0x27BB2EE687B0B0FDL; }

    // ── declared-gun family ──────────────────────────────────────────────

    /** Whether a shot counts as a gunshot: hitscan, or a projectile faster than 80. */
    public static boolean gun(boolean hitscan, boolean projectile, float projectileSpeed) {
        // && binds tighter than ||, so hitscan alone is enough, while a projectile also needs a
        // speed above 80.
        return hitscan || projectile && projectileSpeed > 80f;
    }

    /** The gunshot's entry depth, clamped to 0.3–1.2. */
    public static double depth(double width) { return Math.max(0.3, Math.min(1.2, width)); }

    /** A pulsing stream that weakens over the given ticks; each drop carries the tick it belongs to. */
    public static List<Drop> spurt(long seed, double px, double py, double pz,
                                   double dx, double dy, double dz, int ticks, double share) {
        Random r = stream(seed, 3);
        List<Drop> out = new ArrayList<>();
        // Zero or negative ticks still give one tick of drops.
        int total = Math.max(1, ticks);
        for (int t = 0; t < total; t++) {
            // left counts down to 0 on the last tick, so life falls from (total − 1)/total to 0;
            // with 56 ticks the first tick has life 55/56, and the last gets a single drop at
            // pulse 0.55.
            int left = total - 1 - t;
            double life = (double) left / total;   // strongest early, sagging toward the end
            double pulse = 0.55 + 0.45 * Math.sin(left * 0.9);   // non-monotonic pulses
            int n = 1 + (int) (2.5 * life * pulse);   // 1–3 drops per tick
            // One share roll per tick, so a tick's extra drops are kept or dropped together.
            double keep = r.nextDouble();
            for (int i = 0; i < n; i++) {
                double s = (0.12 + 0.18 * life) * pulse;
                // The gaussians are drawn even for drops that share discards, so the random
                // sequence, and with it later ticks, does not depend on share.
                double gx = r.nextGaussian() * 0.03, gy = r.nextGaussian() * 0.03 + 0.03, gz = r.nextGaussian() * 0.03;
                if (i == 0 || keep < share) {   // the first drop of a tick always stays, the rest only by share
                    out.add(new Drop(px, py, pz, dx * s + gx, dy * s + gy, dz * s + gz, 0.3f, 1.0f, NORMAL, t));
                }
            }
        }
        return out;
    }

    public static List<Drop> gun(long seed, double px, double py, double pz,
                                 double lx, double ly, double lz, int kind, double force, double spread, double amount, double share) {
        // Short form with a base budget of 1 and the full rather than the low budget.
        return gun(seed, px, py, pz, lx, ly, lz, kind, force, spread, amount, 1.0, share, false);
    }

    /** {@code base} is the budget before {@code amount} scales it. */
    public static List<Drop> gun(long seed, double px, double py, double pz,
                                 double lx, double ly, double lz, int kind, double force, double spread, double amount,
                                 double base, double share, boolean low) {
        List<Drop> out = new ArrayList<>();
        // Non-finite inputs fall back to defaults, the rest are clamped.
        force = Double.isFinite(force) ? Math.max(0, Math.min(40, force)) : 9;
        // Example: a NaN force becomes 9 and 55 becomes 40; a negative spread becomes 0 and an
        // infinite amount becomes 1.
        spread = Double.isFinite(spread) ? Math.max(0, Math.min(5, spread)) : 1;
        amount = Double.isFinite(amount) ? Math.max(0, Math.min(5, amount)) : 1;
        // c folds amount into the budget for the weapon paths; b keeps base alone because burst
        // and pool already multiply amount into their raw count, so amount is not applied twice.
        Counts c = new Counts(low, base * amount, share, spread);
        Counts b = new Counts(low, base, share, spread);
        switch (kind) {
            case GUN_BULLET -> weapon(seed, px, py, pz, lx, ly, lz, force, Weapon.PIERCE, c, out);
            case GUN_SLASH -> weapon(seed, px, py, pz, lx, ly, lz, force, Weapon.BLADE, c, out);
            case GUN_CHOP -> weapon(seed, px, py, pz, lx, ly, lz, force, Weapon.CHOP, c, out);
            case GUN_BLUNT -> weapon(seed, px, py, pz, lx, ly, lz, force, Weapon.BLUNT, c, out);
            // Burst speed grows with force and spread: force 9 and spread 1 give 0.05 + 0.18 =
            // 0.23, with a count of (8 + 18) × amount, rounded.
            case GUN_BURST -> burst(stream(seed, 0), px, py, pz, 0.05 + force * 0.02 * spread,
                burstCount((int) Math.round((8 + force * 2) * amount), b), out);
            case GUN_SPURT -> {
                // Sprays away from the horizontal look direction with a fixed 0.6 lift; because dy
                // is 0.6 the length is never below 0.6 and the division never divides by zero.
                // Force 9 gives round(20 + 36) = 56 ticks.
                double dx = -lx, dy = 0.6, dz = -lz, l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                out.addAll(spurt(seed, px, py, pz, dx / l, dy / l, dz / l, (int) Math.round(20 + force * 4), share));
            }
            // A slow, low-speed spread of 10 × amount drops, rounded.
            case GUN_POOL -> burst(stream(seed, 0), px, py, pz, 0.08, burstCount((int) Math.round(10 * amount), b), out);
            default -> {}      // unknown kinds produce no drops
        }
        return out;
    }

    public static int burstCount(int n, Counts c) {
        // Low budgets keep a third, never fewer than 2, so 10 becomes 3; amount and share then
        // scale that, e.g. 3 × 1 × 1.35 = 4.05 gives 4, and the result is at least 1.
        if (c.low) n = Math.max(2, n / 3);
        return (int) Math.max(1, n * c.amount * c.share);
    }

    public static void spray(Random r, double px, double py, double pz,
                              double dx, double dy, double dz, double strength, double spread, int n, List<Drop> out) {
        // The parameters supply the back and mist shares, the speed, cone and lift, and the stain
        // and drop sizes for this strength.
        SprayShape.Params sp = SprayShape.of(strength);
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated comparison also catches NaN, sending a degenerate direction straight up.
        if (!(len > 1e-3) || !Double.isFinite(len)) { dx = 0; dy = 1; dz = 0; len = 1; }
        dx /= len; dy /= len; dz /= len;
        for (int i = 0; i < n; i++) {
            double roll = r.nextDouble();
            // One roll splits the drops: below back() a back spray, below back() + mist() a mist,
            // otherwise a droplet; back 0.1 and mist 0.2 would give about 10%, 20% and 70%.
            if (roll < sp.back()) {
                // Back spray moves against the direction at 0.04–0.11 with a small upward drift.
                double s = -(0.04 + r.nextDouble() * 0.07);
                double gx = r.nextGaussian() * 0.03, gy = 0.02 + r.nextDouble() * 0.04, gz = r.nextGaussian() * 0.03;
                out.add(new Drop(px, py, pz, dx * s + gx, dy * s + gy, dz * s + gz, 0.12f, 0.5f, BACK, 0));
            } else if (roll < sp.back() + sp.mist()) {
                double fast = sp.speed() * (0.9 + r.nextDouble() * 0.5);
                // Mist travels at 0.9–1.4 × speed and scatters in proportion to its own speed and
                // the caller's spread.
                double c = sp.cone() * 0.6 * fast * spread;
                double gx = r.nextGaussian() * c, gy = r.nextGaussian() * c * 0.6 + sp.lift() * 0.4, gz = r.nextGaussian() * c;
                out.add(new Drop(px, py, pz, dx * fast + gx, dy * fast + gy, dz * fast + gz, 0.1f, 0.45f, MIST, 0));
            } else {
                double speed = sp.speed() * (0.35 + r.nextDouble() * 0.8);
                // Droplet speed varies over 0.35–1.15 × speed; the scatter uses at least 0.08, so
                // slow droplets still fan out.
                double c = sp.cone() * Math.max(speed, 0.08) * spread;
                // Lift adds 0.5–1.5 × lift() upward on top of the halved vertical scatter.
                double gx = r.nextGaussian() * c, gy = sp.lift() * (0.5 + r.nextDouble()) + r.nextGaussian() * c * 0.5, gz = r.nextGaussian() * c;
                out.add(new Drop(px, py, pz, dx * speed + gx, dy * speed + gy, dz * speed + gz, sp.stainSize(), sp.dropSize(), NORMAL, 0));
            }
        }
    }

    /**
     * Uses the same velocity as the back branch of spray, except that the reverse speed runs
     * 0.04–0.12 and no roll is made, so every drop is a back spray.
     */
    public static void backMist(Random r, double px, double py, double pz,
                                  double dx, double dy, double dz, int n, List<Drop> out) {
        for (int i = 0; i < n; i++) {
            double s = -(0.04 + r.nextDouble() * 0.08);
            double gx = r.nextGaussian() * 0.03, gy = 0.02 + r.nextDouble() * 0.04, gz = r.nextGaussian() * 0.03;
            out.add(new Drop(px, py, pz, dx * s + gx, dy * s + gy, dz * s + gz, 0.12f, 0.5f, BACK, 0));
        }
    }

    /**
     * Throws n drops in random directions over the upper half: y is |gaussian| + 0.3, so every
     * drop moves upward, at 0.4–1.4 × speed.
     */
    public static void burst(Random r, double px, double py, double pz, double speed, int n, List<Drop> out) {
        for (int i = 0; i < n; i++) {
            double x = r.nextGaussian(), y = Math.abs(r.nextGaussian()) + 0.3, z = r.nextGaussian();
            double l = Math.max(1e-6, Math.sqrt(x * x + y * y + z * z));
            double s = speed * (0.4 + r.nextDouble());
            out.add(new Drop(px, py, pz, x / l * s, y / l * s, z / l * s, 0.45f, 1.0f, BURST, 0));
        }
    }
}
