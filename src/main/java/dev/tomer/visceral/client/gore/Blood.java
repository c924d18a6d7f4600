/*
 * Decides whether a gore material draws blood this time. The client blood setting is used, and
 * blood counts as on when the config spec is not loaded yet or reading it throws
 * IllegalStateException. With blood off, only materials that do not bleed, or whose id matches
 * candy or pumpkin, still show.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.config.VisceralConfig;

/**
 * Whether a gore material draws its blood, going by the client's blood
 * setting. Materials that do not bleed, and candy and pumpkin, show either way.
 */
public final class Blood {

    private Blood() {
    }

    public static boolean shown() {
        if (!VisceralConfig.CLIENT_SPEC.isLoaded()) return true;
        try {
            return VisceralConfig.look(VisceralConfig.CLIENT.blood);
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static boolean shows(GoreMaterial mat) {
        return shows(shown(), mat);
    }

    /** Can this material draw blood this time? */
    public static boolean shows(boolean bloodOn, GoreMaterial mat) {
        return bloodOn || !mat.bleeds() || treat(mat);
    }

    private static boolean treat(GoreMaterial mat) {
        // Compared by id, so any material carrying the candy or pumpkin id passes.
        return mat.id().equals(GoreMaterial.CANDY.id())
                || mat.id().equals(GoreMaterial.PUMPKIN.id());
    }
}
