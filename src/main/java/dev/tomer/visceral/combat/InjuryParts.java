/*
 * Maps per-part injury masks to a displayed State and an RGB colour, and handles bandage bits.
 * state picks one State per region by fixed precedence from the lost, broken and bleeding masks
 * and a wound level. colour turns that State into a tint from one of two palettes. bandBit,
 * bandaged and bandageable answer bandage questions, and countByPart tallies region indices.
 */
package dev.tomer.visceral.combat;

import java.util.Locale;

/**
 * The per-part injury readout: the state each body part shows and the
 * colour it is drawn in. Pure over part data.
 */
public final class InjuryParts {

    private InjuryParts() {}

    /** The state a part shows, in escalating severity. */
    public enum State {
        HEALTHY, WOUNDED, BLEEDING, BROKEN, LOST;

        /** Translation key for the state. */
        public String key() {
            return "visceral.injury.state." + name().toLowerCase(Locale.ROOT);
        }
    }

    // part colours; colour-blind users get the safe set below
    public static final int HEALTHY = 0x5DA34B;
    public static final int WOUNDED = 0xE0C040;
    public static final int BLEEDING = 0xB3261E;
    public static final int BROKEN = 0xD07A1C;
    public static final int LOST = 0x2B2B2B;

    /** Colour-blind-safe tints, Okabe-Ito: blue/yellow/vermillion/reddish purple. */
    public static final int SAFE_HEALTHY = 0x0072B2;
    public static final int SAFE_WOUNDED = 0xF0E442;
    public static final int SAFE_BLEEDING = 0xD55E00;
    public static final int SAFE_BROKEN = 0xCC79A7;

    /** Pick the state a part is showing. A lost limb reads lost even while
     *  it bleeds, a broken limb reads broken; otherwise bleeding, then
     *  wounded by level. */
    public static State state(BodyRegion region, int level, int lost, int bleeding, int broken) {
        // Lost and broken apply only to limbs; head and torso can show at most bleeding or a
        // wound.
        if (region.isLimb() && (lost & region.bit()) != 0) return State.LOST;
        if (region.isLimb() && (broken & region.bit()) != 0) return State.BROKEN;
        // The bleeding mask is indexed by 1 << ordinal, not by region.bit(), so its layout differs
        // from the lost and broken masks.
        if ((bleeding & (1 << region.ordinal())) != 0) return State.BLEEDING;
        return level > 0 ? State.WOUNDED : State.HEALTHY;
    }

    /** The bandage-mask bit a region is bandaged through: the region's own
     *  bit for limbs, 16 for the head and 32 for the torso. */
    public static int bandBit(BodyRegion region) {
        return switch (region) {
            case HEAD -> 16;
            case TORSO -> 32;
            default -> region.bit();
        };
    }

    /** True when the region wears a bandage; a lost limb is never bandaged,
     *  whatever the mask says. */
    public static boolean bandaged(BodyRegion region, int worn, int lost) {
        // The lost check applies only to limbs, so head and torso go by the mask alone.
        return (worn & bandBit(region)) != 0
                && (!region.isLimb() || (lost & region.bit()) == 0);
    }

    /** A lost part cannot be bandaged. */
    public static boolean bandageable(State state) {
        return state != State.LOST;
    }

    /** The colour for a part state, shading healthy toward the wound
     *  colour as the wound grows (level 0..15). */
    public static int colour(State state, int level, boolean colourBlind) {
        int healthy = colourBlind ? SAFE_HEALTHY : HEALTHY;
        return switch (state) {
            case HEALTHY -> healthy;
            // Levels are clamped to 0..15, so the blend runs from 0.4 to 1 of the wound colour;
            // level 5 gives 0.6.
            case WOUNDED -> mix(healthy, colourBlind ? SAFE_WOUNDED : WOUNDED,
                    0.4f + 0.6f * Math.min(15, Math.max(0, level)) / 15f);
            case BLEEDING -> colourBlind ? SAFE_BLEEDING : BLEEDING;
            case BROKEN -> colourBlind ? SAFE_BROKEN : BROKEN;
            // LOST uses the same dark tint in both palettes.
            case LOST -> LOST;
        };
    }

    /** Counts region indices per part, routing any index that is not a known
     *  region to the torso. */
    public static int[] countByPart(int[] regions) {
        int[] out = new int[BodyRegion.values().length];
        for (int r : regions) {
            // Negative or too-large indices, such as -1 or 99, are counted on the torso.
            out[r >= 0 && r < out.length ? r : BodyRegion.TORSO.ordinal()]++;
        }
        return out;
    }

    /** @param t 0 = all c1, 1 = all c2 */
    static int mix(int c1, int c2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Each 8-bit channel is blended on its own and rounded, and any bits above the low 24 are
        // dropped. For example, mixing 0x000000 and 0xFFFFFF at 0.5 gives 0x808080.
        int r = Math.round(((c1 >> 16) & 0xFF) * (1 - t) + ((c2 >> 16) & 0xFF) * t);
        int g = Math.round(((c1 >> 8) & 0xFF) * (1 - t) + ((c2 >> 8) & 0xFF) * t);
        int b = Math.round((c1 & 0xFF) * (1 - t) + (c2 & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }
}
