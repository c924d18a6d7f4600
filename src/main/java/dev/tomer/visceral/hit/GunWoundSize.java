/*
 * Computes a gunshot wound's size as a configured calibre scale times a damage factor times a
 * range factor, clamped to [MIN, MAX]. It also budgets the blood streams that wounds may spawn.
 * Sizes travel as 7-bit codes through encode and decode, and streamStrength and streamTicks turn a
 * size into a stream's strength and length. Non-finite or invalid inputs fall back to a neutral 1.
 */
package dev.tomer.visceral.hit;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * How big a gunshot wound is, and how many blood streams the wounds may spawn: a body
 * gets at most {@link #STREAMS_PER_BODY} and the world at most {@link #STREAMS_TOTAL}.
 */
public final class GunWoundSize {
    /** Smallest and largest wound size. */
    public static final float MIN = 0.4F;
    public static final float MAX = 2.5F;
    /** At and inside this distance a shot gets the full close-range gain. */
    public static final double CLOSE = 3.0;
    /** At this distance range no longer changes the size. */
    public static final double NEUTRAL = 16.0;
    /** At and past this distance a shot gets the full far-range loss. */
    public static final double FAR = 64.0;
    /** Size gained at close range, at full strength. */
    public static final double CLOSE_GAIN = 0.4;
    /** Size lost at far range, at full strength. */
    public static final double FAR_LOSS = 0.35;

    /** Streams a single body may have. */
    public static final int STREAMS_PER_BODY = 3;
    /** Streams the whole world may have. */
    public static final int STREAMS_TOTAL = 24;

    private GunWoundSize() {}

    /**
     * The range factor: above 1 closer than {@link #NEUTRAL}, below 1 beyond it, eased
     * smoothly between {@link #CLOSE} and {@link #FAR} and scaled by {@code strength}.
     * Invalid input gives 1.
     */
    public static double rangeFactor(double distance, double strength) {
        // !(strength > 0.0) also rejects a NaN strength.
        if (!Double.isFinite(distance) || distance < 0.0 || !(strength > 0.0)) return 1.0;
        // Both branches give 1 at NEUTRAL, so the factor is continuous there; at strength 1,
        // distance 3 or less gives 1.4, 40 gives 0.825, and 64 or more gives 0.65.
        double raw = distance <= NEUTRAL
                ? 1.0 + CLOSE_GAIN * strength * (1.0 - smooth((distance - CLOSE) / (NEUTRAL - CLOSE)))
                : 1.0 - FAR_LOSS * strength * smooth((distance - NEUTRAL) / (FAR - NEUTRAL));
        return clamp(raw);
    }

    /** Typical damage per projectile of each calibre, used to normalize the damage factor. */
    static double typicalDamage(Calibre calibre) {
        // The switch expression has no default, so every Calibre constant must be listed; NONE's 0
        // makes damageFactor return 1.
        return switch (calibre) {
            case PISTOL -> 7.0;
            case INTERMEDIATE -> 7.5;
            case FULL_POWER -> 16.0;
            case ANTI_MATERIEL -> 50.0;
            case BUCKSHOT -> 3.0;
            case NONE -> 0.0;
        };
    }

    /**
     * Damage factor: the square root of damage over the calibre's typical damage,
     * clamped to [0.75, 1.35]. Unknown calibres and invalid damage give 1.
     */
    public static double damageFactor(Calibre calibre, float damage) {
        double typical = calibre == null ? 0.0 : typicalDamage(calibre);
        if (typical <= 0.0 || !Float.isFinite(damage) || damage <= 0.0F) return 1.0;
        // A pistol hit of 7 gives 1; 3.5 gives about 0.707, raised to 0.75; 14 gives about 1.414,
        // cut to 1.35.
        return Math.max(0.75, Math.min(1.35, Math.sqrt(damage / typical)));
    }

    /**
     * Parses calibre size scales from {@code name=factor} entries. Malformed entries,
     * unknown calibres and {@code NONE} are skipped; factors are clamped to [0.25, 3].
     */
    public static Map<Calibre, Float> classScales(List<? extends String> entries) {
        Map<Calibre, Float> out = new EnumMap<>(Calibre.class);
        if (entries == null) return out;
        for (String entry : entries) {
            // Splitting at the last '=' keeps everything before it as the name; a null entry, a
            // missing or leading '=', or an empty value is skipped.
            int eq = entry == null ? -1 : entry.lastIndexOf('=');
            if (eq <= 0 || eq == entry.length() - 1) continue;
            Calibre c = Calibre.named(entry.substring(0, eq));
            if (c == null || c == Calibre.NONE) continue;
            try {
                float v = Float.parseFloat(entry.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
                // Infinite and NaN parses are dropped; a value of 5 is stored as 3, and a repeated
                // calibre keeps its last entry.
                if (Float.isFinite(v)) out.put(c, Math.max(0.25F, Math.min(3.0F, v)));
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** The wound size: class scale times damage and range factors, clamped to [MIN, MAX]. */
    public static float size(Calibre calibre, double classScale, double damageFactor,
                             double rangeFactor) {
        // For example 1.2 times 1.35 times 1.4 gives about 2.27; a non-finite product falls back
        // to 1.
        if (calibre == null || calibre == Calibre.NONE) return 1.0F;
        double s = classScale * damageFactor * rangeFactor;
        return (float) clamp(Double.isFinite(s) ? s : 1.0);
    }

    /** Scales only the growth above 1 by {@code amount} in [0, 1]; smaller sizes stay as they are. */
    public static float withinAmount(float size, float amount) {
        // Size 2 at amount 0.5 gives 1.5, while 0.6 stays 0.6 whatever the amount.
        if (size <= 1.0F) return size;
        float a = Math.max(0.0F, Math.min(1.0F, amount));
        return 1.0F + (size - 1.0F) * a;
    }

    /**
     * Quantizes a size to 7 bits at 32 per unit: {@code 0} means full size, anything
     * within half a step of 1 collapses to 0, and other sizes clamp to [1, 127].
     */
    public static int encode(float size) {
        if (!Float.isFinite(size) || Math.abs(size - 1.0F) < 0.5F / 32.0F) return 0;
        // Codes start at 1 so that a stored size never reads back as full size; 0.4 stores 13 and
        // decodes to 0.40625, and 4 clamps to 127, about 3.97.
        return Math.max(1, Math.min(127, Math.round(size * 32.0F)));
    }

    /** The inverse of {@link #encode}: {@code value / 32}, with 0 meaning full size. */
    public static float decode(int stored) {
        // Bits above the low seven are ignored.
        int code = stored & 0x7F;
        return code == 0 ? 1.0F : code / 32.0F;
    }

    /** A stream's strength: hole scale times wound size, clamped to [0.3, 2.5]. */
    public static double streamStrength(double hole, float size) {
        double s = hole * size;
        // Hole 1 at size 2.5 gives 2.5; a non-finite product gives 1.
        return Double.isFinite(s) ? Math.max(0.3, Math.min(2.5, s)) : 1.0;
    }

    /** A stream's length in ticks: 30 plus 60 per unit of strength, at most 160. */
    public static int streamTicks(double strength) {
        double s = Double.isFinite(strength) ? Math.max(0.0, strength) : 1.0;
        // Strength 0.3 gives 48 ticks; 2.5 would give 180 and is cut to 160.
        return (int) Math.round(Math.min(160.0, 30.0 + 60.0 * s));
    }

    /**
     * Whether another stream fits the budget. A pellet only gets one on a body that
     * has none yet.
     */
    public static boolean admits(int onBody, int total, boolean pellet) {
        // With 24 streams in total, or 3 on the body, nothing more fits.
        return total < STREAMS_TOTAL && onBody < STREAMS_PER_BODY && (pellet ? onBody == 0 : true);
    }

    /** Smoothstep from 0 to 1 over [0, 1], so the size never steps at either band edge. */
    private static double smooth(double t) {
        double x = Math.max(0.0, Math.min(1.0, t));
        // Its slope is zero at both ends, so the range factor levels off at CLOSE, NEUTRAL and
        // FAR.
        return x * x * (3.0 - 2.0 * x);
    }

    private static double clamp(double v) {
        return Math.max((double) MIN, Math.min((double) MAX, v));
    }
}
