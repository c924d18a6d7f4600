/*
 * Pure helpers for a settings slider. power picks linear or cubic travel, and value and position
 * convert between a thumb fraction in 0..1 and a setting value, undoing each other for in-range
 * values at the same power. step and snap round values onto a grid, and trim formats them for
 * display.
 */
package dev.tomer.visceral.client;

import java.util.Locale;

/**
 * A slider thumb's travel, and the text that echoes it, as pure math.
 *
 * <p>A range much wider than its default's distance from the minimum seeks
 * on a cubic curve, so most of the travel stays near the default; any other
 * range is linear. Values snap to a power-of-ten step and read with at most
 * two decimals, trailing zeros dropped.
 */
final class SettingMath {
    private SettingMath() {}

    /** span-to-default ratio above which a range seeks on the curve */
    static final double CURVE_FROM = 50;
    /** the seek curve's exponent */
    static final double CURVE_POWER = 3;

    /** The thumb→value exponent: the seek curve when the span is more than
     *  {@link #CURVE_FROM} times the default's distance from the minimum,
     *  linear otherwise. */
    static double power(final double min, final double max,
                        final double def) {
        final double span = max - min;
        final double from = Math.abs(def - min);
        // For min 0, max 1000 and default 10 the ratio is 100, over 50, so cubic; a default of 100
        // gives 10 and stays linear, as do a zero span and a default at min.
        return span <= 0 || from <= 0 || span / from <= CURVE_FROM
                ? 1 : CURVE_POWER;
    }

    /** {@code min + (max - min) * t ^ power}, with {@code t} clamped */
    static double value(final double t, final double min, final double max,
                        final double power) {
        final double c = Math.max(0, Math.min(1, t));
        // At power 3 on 0..1000, t 0.5 gives 1000 * 0.125 = 125.
        return min + (max - min) * Math.pow(c, power);
    }

    /** Inverse of {@link #value}: where a value sits on the thumb's travel. */
    static double position(final double value, final double min,
                           final double max, final double power) {
        // An empty or inverted range puts the thumb at the start.
        if (max <= min) {
            return 0;
        }
        final double into =
                (Math.max(min, Math.min(max, value)) - min) / (max - min);
        // On 0..1000 at power 3, value 125 gives 0.125^(1/3) = 0.5, undoing the example in value.
        return Math.pow(into, 1 / power);
    }

    /** Whole units when asked, otherwise the power of ten two below the
     *  span's own (0.01 on a range of a few, 1 on a range of hundreds,
     *  100 on eighty thousand). */
    static double step(final double min, final double max,
                       final boolean whole) {
        if (whole) {
            return 1;
        }
        final double span = Math.max(1e-9, max - min);
        // Span 80000 gives log10 about 4.9, floor 4, step 10^2 = 100; span 5 gives floor 0, step
        // 0.01; the 1e-9 floor keeps log10 away from zero or negative spans.
        return Math.pow(10, Math.floor(Math.log10(span)) - 2);
    }

    /** A value snapped to the step grid and forced in range. */
    static double snap(final double value, final double step,
                       final double min, final double max) {
        // 0.123 with step 0.01 rounds to 12 steps, about 0.12, and the millionth rounding then
        // removes residue such as 0.12000000000000001 before clamping.
        double v = Math.round(value / step) * step;
        v = Math.round(v * 1_000_000d) / 1_000_000d; // kill float drift
        return Math.max(min, Math.min(max, v));
    }

    /** A double with at most two decimals and no trailing zeros. */
    static String trim(final double v) {
        // Locale.ROOT keeps a dot as the separator: 1.50 reads "1.5", 2.00 reads "2", and -0.001
        // formats as "-0.00", trims to "-0" and is returned as "0".
        String s = String.format(Locale.ROOT, "%.2f", v);
        if (s.contains(".")) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s.equals("-0") ? "0" : s;
    }
}
