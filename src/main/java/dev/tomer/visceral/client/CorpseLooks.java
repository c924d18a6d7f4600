/*
 * Pure helpers that decide how a corpse looks: a per-channel colour tint for charred, rotting,
 * greyed or frozen bodies, which piece a slot shows, and whether a piece stays drawn. Nothing is
 * stored, so every state comes in as an argument.
 */
package dev.tomer.visceral.client;

/**
 * How a corpse is shown: its colour after charring, rot, greying or freezing, and which
 * worn pieces it still draws.
 */
public final class CorpseLooks {

    private CorpseLooks() {}

    // ==================================================================== tinters
    //
    // Colour passes over a body, one channel value in and one out, in 0..1 floats.

    /**
     * A channel value after char, rot and grey, or frozen.
     *
     * <p>Frozen replaces the rest with a cold blue shift. Otherwise char darkens all
     * channels evenly, while rot and grey scale each channel by its own amount.
     */
    public static float tint(float value, int channel, float charLevel, float rot,
                             float grey, boolean frozen) {
        if (frozen) {
            // channel 0 is scaled by 0.72, channel 1 by 0.86 and any other kept whole, then each
            // is lifted by 0.12; for example, 0.5 on channel 0 becomes 0.48.
            float cold = channel == 0 ? 0.72f : channel == 1 ? 0.86f : 1f;
            return Math.min(1f, value * cold + 0.12f);
        }
        if (charLevel <= 0 && rot <= 0 && grey <= 0) return value;
        // full rot keeps 0.62, 0.88 and 0.55 of channels 0, 1 and others; for example, char 0.5,
        // rot 1 and grey 0 turn 0.8 on channel 0 into 0.8 × 0.5 × 0.62 = 0.248.
        float base = channel == 0 ? 1f - 0.38f * rot : channel == 1 ? 1f - 0.12f * rot : 1f - 0.45f * rot;
        float grayed = channel == 0 ? 1f - 0.34f * grey : channel == 1 ? 1f - 0.26f * grey : 1f - 0.16f * grey;
        return value * (1f - charLevel) * base * grayed;
    }

    /** Same, on a 0..255 channel byte. */
    public static int voxel(int c, int channel, boolean bone, float charLevel, float rot, float grey, boolean frozen) {
        float v = c / 255f;
        float t = tint(v, channel, charLevel, rot, grey, frozen);
        // bone keeps at least most of its own colour unless frozen.
        if (bone && !frozen) t = Math.max(t, v * 0.9f);
        // the float is truncated, not rounded, and clamped into 0..255.
        return Math.max(0, Math.min(255, (int) (t * 255f)));
    }

    // ================================================================= worn pieces

    /**
     * The piece shown in {@code slot}: the one kept in {@code gear} when there is one and
     * the body is not {@code down}, otherwise {@code now}.
     */
    public static <T> T worn(T[] gear, int slot, boolean down, T now) {
        // an out-of-range slot or a missing kept piece also falls back to now.
        return gear != null && !down && slot >= 0 && slot < gear.length && gear[slot] != null
                ? gear[slot] : now;
    }

    /**
     * Whether a worn piece stays drawn on the body.
     */
    public static boolean coversStay(boolean armourModel, boolean humanoid, boolean sameClass,
                                     boolean carved, boolean followsCarved) {
        // for example, a carved humanoid of the same class keeps only pieces drawn by an armour
        // model.
        return (carved || (followsCarved && armourModel))
                && (armourModel || (humanoid && !sameClass));
    }
}
