/*
 * Turns the client bloodQuality setting into what effects use. It gives a count multiplier running
 * from 0.4 at LOW to 1.35 at ULTRA, and two switches, for extras and for details.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.config.VisceralConfig;

/** The quality tier from settings, the one read the effects size themselves by. */
public final class BloodQuality {

    private BloodQuality() {
    }

    private static VisceralConfig.BloodQuality get() {
        return VisceralConfig.CLIENT.bloodQuality.get();
    }

    /** Count multiplier for the quality tier. */
    public static double drops() {
        return switch (get()) {
            case LOW -> 0.4;
            case MEDIUM -> 0.7;
            case HIGH -> 1.0;
            case ULTRA -> 1.35;
        };
    }

    /** Whether the extra effects are on: HIGH and above. */
    public static boolean extras() {
        // This depends on the enum's declaration order, so any tier declared after HIGH also turns
        // extras on.
        return get().ordinal() >= VisceralConfig.BloodQuality.HIGH.ordinal();
    }

    /** Whether the finer details are drawn: every tier but LOW. */
    public static boolean details() {
        return get() != VisceralConfig.BloodQuality.LOW;
    }
}
