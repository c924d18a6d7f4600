/*
 * Turns one wound into a bleed rate, a deep flag and a clot time in ticks, depending on the body
 * region hit.
 */
package dev.tomer.visceral.combat;

/**
 * How hard a wound bleeds and whether it closes again.
 *
 * <p>"Deep" means the single hit, before the damage multiplier, carried at least the deep share
 * of max health.
 */
public final class BleedRules {

    /** A deep limb or head wound takes this many times the ordinary clot time. */
    public static final int DEEP_CLOT_TIMES = 3;

    private BleedRules() {
    }

    /**
     * @param rate       bleed rate for the wound
     * @param deep       whether this is a deep torso wound
     * @param clotTicks  ticks until the wound clots, -1 when it never does
     */
    public record Plan(float rate, boolean deep, long clotTicks) {
        public boolean clots() {
            return clotTicks >= 0;
        }
    }

    /**
     * @param multiplier  the damage multiplier the amount was scaled by
     * @param maxHealth   the entity's maximum health
     * @param bleedRate   config bleed rate
     * @param deepShare   config share of max health that makes a hit deep
     * @param clotSeconds config clot time in seconds
     * @param headless    whether a head wound always clots in the ordinary time
     */
    public static Plan of(BodyRegion region, float amount, double multiplier,
                          float maxHealth, double bleedRate, double deepShare, int clotSeconds,
                          boolean headless) {
        float rate = (float) (amount * bleedRate);
        // The multiplier is divided back out, with a floor of 0.05 so it never divides by zero.
        // For amount 6 and multiplier 2, blow is 3; with maxHealth 20 and deepShare 0.1, 3 >= 2
        // makes the wound deep.
        float blow = (float) (amount / Math.max(0.05D, multiplier));
        boolean deep = blow >= maxHealth * deepShare;
        // Seconds become ticks at 20 per second, using long arithmetic.
        long ordinary = clotSeconds * 20L;
        if (region.isLimb()) {
            // A limb bleeds at half the rate and never sets the deep flag. Depth only lengthens
            // its clot time, for example 30 seconds becomes 600 ticks, then 1800 if deep.
            return new Plan(rate * 0.5f, false, deep ? ordinary * DEEP_CLOT_TIMES : ordinary);
        }
        if (region == BodyRegion.HEAD) {
            // When headless, a deep head wound clots in the ordinary time.
            return new Plan(rate, false, deep && !headless ? ordinary * DEEP_CLOT_TIMES : ordinary);
        }
        // A deep torso wound never clots on its own.
        return new Plan(rate, deep, deep ? -1L : ordinary);
    }
}
