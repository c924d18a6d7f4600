/*
 * Pure arithmetic for scorch marks. It turns beam crossing points (Spot) into strokes, merges them
 * into streaks, and gives the time curves, colours and in-plane distances used to draw them. link
 * makes a stroke from consecutive spots. add and carryOn fold that stroke into a streak the caller
 * owns, either dropping it, stretching the last stroke or appending it. rays spaces the samples
 * along a beam's travel, and refill meters stroke tokens the caller holds. life, fadeStart, glow,
 * alpha and smoke map a mark's age to heat, opacity and smoke. colour, mix and shade pick
 * deterministic tones from position alone. Nothing here keeps state.
 */
package dev.tomer.visceral.hero;

import java.util.List;

/**
 * The arithmetic of the scorch marks, without anything that needs a level.
 *
 * <p>Everything here is pure, so every client computes the same strokes from the same input.
 */
public final class ScorchMath {

    /**
     * Spots this close, on the same face, are joined into one stroke.
     */
    public static final double JOIN = 9.0 / 10;

    /**
     * How far a beam moves per ray laid.
     */
    public static final double STEP = 2.0 / 5;
    /**
     * The most rays laid over one stretch.
     */
    public static final int MOST_RAYS = 12;
    /**
     * Strokes this close are taken as one spot.
     */
    public static final double MERGE = 0.2;
    /**
     * Cosine of the angle within which two strokes read as one streak.
     */
    public static final double STRAIGHT = 0.985;
    /**
     * The longest a stroke may grow by being extended.
     */
    public static final double LONGEST = 3.0;
    /**
     * Half the width of a mark under a weak beam, in blocks.
     */
    public static final double HALF = 4.0 / 25;
    /**
     * The most a mark's half width grows to, however wide the beam.
     */
    public static final double MOST_HALF = 1.6;
    /**
     * Most strokes sent at once.
     */
    public static final int PER_SEND = 24;
    /**
     * The most strokes available per life; the cap of the refill.
     */
    public static final int PER_LIFE = 160;
    /**
     * How long the glow rides over a mark once laid.
     */
    public static final double GLOW_SECONDS = 1.0;
    /**
     * The longest a mark takes to fade out at the end of its life.
     */
    public static final double FADE_SECONDS = 3.0;
    /**
     * The life of a mark when the setting is not a finite number.
     */
    public static final double LIFE_SECONDS = 10.0;

    private ScorchMath() {
    }

    /**
     * Where a beam crossed a face, and the plane of that face.
     */
    public record Spot(double x, double y, double z, int face, double plane) {
        /**
         * Plain straight-line distance; face and plane are not compared here.
         */
        public double distanceTo(Spot o) {
            return Math.sqrt(dist2(x, y, z, o.x, o.y, o.z));
        }
    }

    /**
     * One stroke of scorch, from a to b on a face.
     */
    public record Stroke(double ax, double ay, double az, double bx, double by, double bz, int face) {
        /**
         * How far the stroke runs. Zero is a dot where a single beam landed.
         */
        public double length() {
            return Math.sqrt(dist2(ax, ay, az, bx, by, bz));
        }

        /**
         * The 1e-6 tolerance lets a stroke whose ends differ only by rounding still count as a
         * dot.
         */
        public boolean dot() {
            return length() < 1.0E-6;
        }

        static Stroke dotAt(Spot s) {
            return new Stroke(s.x, s.y, s.z, s.x, s.y, s.z, s.face);
        }
    }

    /**
     * Squared, so callers compare it against squared limits such as MERGE * MERGE without a square
     * root.
     */
    static double dist2(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        return dx * dx + dy * dy + dz * dz;
    }


    /**
     * How many rays a beam lays over a stretch: one per STEP the beam traveled, between 1
     * and MOST_RAYS.
     */
    public static int rays(double moved) {
        // Zero, negative and NaN travel all give a single ray.
        if (!(moved > 0)) {
            return 1;
        }
        // Example: moving 1.0 gives ceil(2.5) = 3 rays, and moving 10 gives 25, capped at 12.
        return (int) Math.max(1, Math.min(MOST_RAYS, Math.ceil(moved / STEP)));
    }

    /**
     * Whether two points belong to the one streak: the same face, the same plane, and no
     * further apart than JOIN.
     */
    public static boolean joins(Spot a, Spot b) {
        // The plane test allows 1e-3 of drift. A gap of exactly JOIN (0.9) still joins.
        return a.face == b.face && Math.abs(a.plane - b.plane) < 1.0E-3 && a.distanceTo(b) <= JOIN;
    }

    /**
     * The stroke a mark lays: one from the previous spot to here when they join, or a dot
     * where they do not.
     */
    public static Stroke link(Spot before, Spot now) {
        // With no previous spot, or one that does not join, the mark becomes a dot at the new
        // spot.
        return before != null && joins(before, now) ? new Stroke(before.x, before.y, before.z, now.x, now.y, now.z, now.face) : Stroke.dotAt(now);
    }

    /**
     * Whether a stroke is short and ends within MERGE of where the last one ended, on the
     * same face, and so adds nothing.
     */
    public static boolean sameSpot(Stroke last, Stroke s) {
        // Both tests must hold: the new stroke is no longer than MERGE and its far end lies within
        // MERGE of the last stroke's far end.
        return last != null && last.face == s.face && s.length() <= MERGE && Math.sqrt(dist2(last.bx, last.by, last.bz, s.bx, s.by, s.bz)) <= MERGE;
    }

    /**
     * Adds a stroke to a streak.
     *
     * @return 0 if it was dropped as the same spot, 1 if it extended the last stroke, 2 if it
     *         was appended
     */
    public static int add(List<Stroke> streak, Stroke s) {
        // An empty streak has no last stroke, so its first stroke is always appended.
        Stroke last = streak.isEmpty() ? null : streak.get(streak.size() - 1);
        if (sameSpot(last, s)) {
            return 0;
        }

        // Extends only when a real stroke on the same face starts within MERGE of the last end and
        // runs within STRAIGHT of its direction (about 10 degrees), or the last stroke is a dot.
        // The result may be at most LONGEST long. Example: last (0,0,0)-(1,0,0) and s
        // (1.1,0,0)-(2,0,0) become (0,0,0)-(2,0,0); had s ended at x=3.5, the span of 3.5 would be
        // appended instead.
        if (last != null && !s.dot() && last.face == s.face && dist2(last.bx, last.by, last.bz, s.ax, s.ay, s.az) <= MERGE * MERGE && (last.dot() || straight(last, s)) && dist2(last.ax, last.ay, last.az, s.bx, s.by, s.bz) <= LONGEST * LONGEST) {
            // Extend the last stroke to the new far end
            streak.set(streak.size() - 1, new Stroke(last.ax, last.ay, last.az, s.bx, s.by, s.bz, s.face));
            return 1;
        }
        streak.add(s);
        return 2;
    }

    /**
     * A stroke that starts near where the last one ended, on the same face, is made to start
     * exactly there; any other is returned as it is.
     */
    public static Stroke carryOn(Stroke last, Stroke s) {
        // Snaps the start onto the last stroke's end so a streak has no small gaps. Example: last
        // ending at (1,0,0) and s starting at (1.1,0,0) now starts at (1,0,0); dots are never
        // moved.
        if (last != null && !s.dot() && last.face == s.face && !(dist2(last.bx, last.by, last.bz, s.ax, s.ay, s.az) > MERGE * MERGE)) {
            return new Stroke(last.bx, last.by, last.bz, s.bx, s.by, s.bz, s.face);
        }
        return s;
    }

    /**
     * Colinear within STRAIGHT; a dot counts as straight with anything.
     */
    static boolean straight(Stroke a, Stroke b) {
        double la = a.length();
        double lb = b.length();
        // A dot has no direction, so it is treated as agreeing with any stroke.
        if (la < 1.0E-6 || lb < 1.0E-6) {
            return true;
        }
        // Cosine of the angle between the two directions; a stroke running back the other way
        // gives about -1 and is not straight.
        double dot = ((a.bx - a.ax) * (b.bx - b.ax) + (a.by - a.ay) * (b.by - b.ay) + (a.bz - a.az) * (b.bz - b.az)) / (la * lb);
        return dot >= STRAIGHT;
    }

    /**
     * The half width of a mark from the width of the beam that made it: HALF per unit of
     * width, capped at MOST_HALF, and HALF for widths that are not positive and finite.
     */
    public static double half(double beamWidth) {
        // NaN, zero, negative and infinite widths all fall back to HALF.
        if (!(beamWidth > 0) || Double.isInfinite(beamWidth)) {
            return HALF;
        }

        // Example: width 4 gives 0.64; any width from 10 up gives the cap of 1.6.
        return Math.min(MOST_HALF, HALF * beamWidth);
    }


    /**
     * Refills stroke tokens over elapsed ticks, at PER_LIFE per life, capped at PER_LIFE.
     */
    public static double refill(double tokens, long ticks, double life) {
        // Life is floored at one second, at 20 ticks a second. With a life of 10 that gives 160 /
        // 200 = 0.8 tokens a tick, so 50 ticks refill 40.
        double perTick = (double) PER_LIFE / (Math.max(1.0, life) * 20.0);
        // Negative tokens or ticks count as zero.
        return Math.min((double) PER_LIFE, Math.max(0, tokens) + Math.max(0L, ticks) * perTick);
    }

    /**
     * The lifetime the config hands over, held between two and sixty seconds; a value that
     * is not finite gives LIFE_SECONDS.
     */
    public static double life(double setting) {
        // NaN and infinities give 10; a setting of 1 gives 2, and 100 gives 60.
        return Double.isFinite(setting) ? Math.max(2.0, Math.min(60, setting)) : LIFE_SECONDS;
    }

    /**
     * Where the burn starts to fade: FADE_SECONDS before the end, or halfway through a short
     * life.
     */
    public static double fadeStart(double life) {
        // A life of 10 starts fading at 7; a life of 4 starts fading at 2, halfway through.
        return life - Math.min(FADE_SECONDS, life * 0.5);
    }

    /**
     * Heat, 1 when the beam lands and 0 once it has cooled.
     */
    public static float glow(double age) {
        // A negative age reads as fully hot. A NaN age fails both comparisons and gives 0.
        if (!(age >= 0) || age >= GLOW_SECONDS) {
            return age < 0 ? 1 : 0;
        }
        double t = 1.0 - age / GLOW_SECONDS;
        // Eases out: age 0.5 leaves a quarter of the heat.
        return (float) (t * t);
    }

    /**
     * How much of the burn is left: whole until the fade starts, eased off to nothing after.
     */
    public static float alpha(double age, double life) {
        // Past its life, or at a NaN age, a mark is gone.
        if (age >= life || Double.isNaN(age)) {
            return 0;
        }
        double start = fadeStart(life);
        if (age <= start) {
            return 1;
        }
        double t = (age - start) / (life - start);
        // Inverted smoothstep, 3t² − 2t³. With a life of 10 at age 8.5, start is 7 and t is 0.5,
        // leaving 0.5.
        return (float) (1.0 - t * t * (3.0 - 2.0 * t));
    }

    /**
     * How much smoke rises from a mark: from half a second after it is laid, thinning until
     * the fade starts.
     */
    public static float smoke(double age, double life) {
        double start = fadeStart(life);
        // Example with a life of 10: no smoke before 0.5 s, full smoke at 0.5 s, then thinning
        // linearly toward 0.15 before it stops at 7 s.
        if (age < GLOW_SECONDS / 2.0 || age >= start) {
            return 0;
        }
        return (float) (0.15 + 0.85 * (1.0 - (age - GLOW_SECONDS / 2.0) / Math.max(0.001, start - GLOW_SECONDS / 2.0)));
    }

    /**
     * Base tones: CHAR for the core of a mark, SINGED for the rest. HOT, EMBER and DULL are the
     * ends of the glow ramp.
     */
    static final int[] CHAR = {0x14100e, 0x1e1915, 0x29211c, 0x1a1512};
    static final int[] SINGED = {0x3b2d22, 0x47362a, 0x33271e, 0x4f3c2e};
    static final int HOT = 0xffe7a0;
    static final int EMBER = 0xff7a1e;
    static final int DULL = 0x8a2a10;

    /**
     * The colour of a burnt bit.
     *
     * @param shade which of the tones is used, so a streak does not lay one colour the
     *              length of itself
     * @param core  whether this is in the heart of the mark, which takes the charred tones
     *              and the full glow
     * @param age   seconds since the beam landed
     */
    public static int colour(int shade, boolean core, double age) {
        int[] set = core ? CHAR : SINGED;
        // floorMod keeps a negative shade from shade's hash or a caller in range.
        int base = set[Math.floorMod(shade, set.length)];
        // Away from the core, the glow runs at 0.55 of full strength.
        float g = glow(age) * (core ? 1.0F : 0.55F);
        if (g <= 0) {
            return base;
        }
        // Heat above 0.6 ranges from EMBER to HOT, and heat below ranges from DULL to EMBER. The
        // blend onto the base reaches full at a heat of about 0.87, since 1/1.15 ≈ 0.87. A core
        // bit at age 0 comes out as HOT.
        int hot = g > 0.6F ? mix(EMBER, HOT, (g - 0.6F) / 0.4F) : mix(DULL, EMBER, g / 0.6F);
        return mix(base, hot, Math.min(1.0F, g * 1.15F));
    }

    public static int mix(int a, int b, float t) {
        // t is clamped, and each 8-bit channel is interpolated and rounded separately. Any bits
        // above the low 24 of the inputs are dropped.
        t = Math.max(0.0F, Math.min(1.0F, t));
        int r = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int g = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        return r << 16 | g << 8 | bl;
    }

    /**
     * The shade index of a bit: a property of where it sits, so it falls identically
     * wherever the same streak is drawn.
     */
    public static int shade(long x, long y, long z, int face, int u, int v) {
        // Mixes the integer position, face and in-face cell into one hash, then scrambles it with
        // shifts and a multiply, so neighbouring bits get unrelated shades.
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ face * 2654435761L ^ u * 40503L ^ v * 69069L;
        h ^= h >>> 17;
        h *= 3982152891L;
        h ^= h >>> 11;
        // Masking off the sign bit keeps the index non-negative.
        return (int) (h & Integer.MAX_VALUE);
    }

    /**
     * Distance from a point to a stroke, both in the plane of a face.
     */
    public static double distance(double u, double v, double au, double av, double bu, double bv) {
        double du = bu - au;
        double dv = bv - av;
        double len2 = du * du + dv * dv;
        // The projection is clamped to the segment, and a zero-length stroke uses its start point.
        // Example: stroke (0,0)-(2,0) and point (3,1) give t = 1.5, clamped to 1, so the distance
        // is √2.
        double t = len2 < 1.0E-12 ? 0.0 : Math.max(0.0, Math.min(1.0, ((u - au) * du + (v - av) * dv) / len2));
        double pu = au + du * t - u;
        double pv = av + dv * t - v;
        return Math.sqrt(pu * pu + pv * pv);
    }
}
