/*
 * Classifies how a body moves once limbs are lost or cut short, and derives movement numbers from
 * that. The static helpers work on bit masks of limb regions built from BodyRegion bits. footing
 * folds cut-short legs into a lost mask with the same bit layout that of reads, and of turns such
 * a mask and a BodyPlan into a Gait. speedKeep and hitboxHeight then map a Gait to a speed share
 * and a collision height. fourLeggedDown and crawlKeep are standalone checks on their own inputs.
 */
package dev.tomer.visceral.combat;

/** How a body walks once its limbs fail. */
public enum Gait {
    NORMAL,      // untouched
    LIMP,        // still standing, slow
    HOP,         // a two-legged body down to one leg
    DRAG_FRONT,  // both forelegs gone
    DRAG_HIND,   // both hind legs gone
    BELLY,       // down on its belly
    CRAWL;       // on the ground, crawling

    /** True if this gait has the body on the ground. */
    public boolean crawls() {
        return this == DRAG_FRONT || this == DRAG_HIND || this == BELLY || this == CRAWL;
    }

    /**
     * On a quadruped the arm bits stand for the forelegs, so ARMS counts fore limbs and LEGS
     * counts hind limbs.
     */
    private static final int ARMS = BodyRegion.LEFT_ARM.bit() | BodyRegion.RIGHT_ARM.bit();
    private static final int LEGS = BodyRegion.LEFT_LEG.bit() | BodyRegion.RIGHT_LEG.bit();
    static final double CRAWL_SCALE = 0.825;

    /** The gait of a body with the given {@code plan} and {@code lostMask}.
     *  Quadrupeds count fore and hind limbs, two-legged plans hop on one leg
     *  and go down on none; on any other plan a player crawls only with both
     *  legs gone, anything else as soon as one leg is gone. */
    public static Gait of(BodyPlan plan, int lostMask, boolean player) {
        // Only arm and leg bits are counted; any other bits in the mask are ignored.
        int arms = Integer.bitCount(lostMask & ARMS);
        int legs = Integer.bitCount(lostMask & LEGS);
        return switch (plan) {
            case QUADRUPED -> {
                int n = arms + legs;
                if (n == 0) yield NORMAL;
                if (n == 1) yield LIMP;
                if (n >= 3) yield BELLY;
                // Here exactly two limbs are gone. For example, losing LEFT_ARM and RIGHT_LEG
                // gives arms 1 and legs 1, on opposite sides, so the result is LIMP.
                if (arms == 2) yield DRAG_FRONT;   // no forelegs
                if (legs == 2) yield DRAG_HIND;    // no hind legs
                // one fore and one hind: on opposite sides it still limps,
                // both on the same side puts it on its belly
                boolean leftPair = (lostMask & BodyRegion.LEFT_ARM.bit()) != 0
                        && (lostMask & BodyRegion.LEFT_LEG.bit()) != 0;
                boolean rightPair = (lostMask & BodyRegion.RIGHT_ARM.bit()) != 0
                        && (lostMask & BodyRegion.RIGHT_LEG.bit()) != 0;
                yield leftPair || rightPair ? BELLY : LIMP;
            }
            // Two-legged plans look only at legs; lost arms never change their gait.
            case TWO_LEGGED -> legs == 0 ? NORMAL : legs == 1 ? HOP : BELLY;
            default -> {
                // players crawl once both legs are gone; other bodies fall
                // as soon as any leg is gone
                boolean crawling = player ? legs == 2 : legs > 0;
                yield crawling ? CRAWL : NORMAL;
            }
        };
    }

    /** A four-legged body off its feet: any of its four limbs gone, or two
     *  of the remaining ones lamed at once. A single lame leg just limps. */
    public static boolean fourLeggedDown(int goneMask, int lameMask) {
        // Only the lowest four bits of each mask are considered.
        int gone = goneMask & 0xf;
        if (gone != 0) return true;
        // lost limbs are left out of the lame count
        return Integer.bitCount(lameMask & ~gone & 0xf) >= 2;
    }

    /**
     * The lost mask with legs cut short counted as lost. On quadrupeds and
     * two-legged plans every short leg is added; on bipeds only when lost and
     * short legs together make at least two.
     */
    public static int footing(BodyPlan plan, int lostMask, int packedCuts) {
        int lameSet = 0;
        int baseline = 0;
        // Quadrupeds check all four limbs for cuts, other plans only the two legs.
        BodyRegion[] pairs = plan == BodyPlan.QUADRUPED
                ? new BodyRegion[]{BodyRegion.LEFT_ARM, BodyRegion.RIGHT_ARM,
                BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG}
                : new BodyRegion[]{BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG};
        for (BodyRegion r : pairs) {
            // A limb already lost counts toward baseline and is never checked for a cut.
            if ((lostMask & r.bit()) != 0) { baseline++; continue; }
            int level = LimbCut.level(packedCuts, r.limbIndex());
            // Bipeds count a leg as short at the handGone level, other plans at the lowerGone
            // level.
            boolean cutShort = plan == BodyPlan.BIPED
                    ? LimbCut.handGone(level)
                    : LimbCut.lowerGone(level);
            if (cutShort) lameSet |= r.bit();
        }
        // No short legs means the mask comes back unchanged, whatever the plan.
        if (lameSet == 0) return lostMask;
        return switch (plan) {
            case QUADRUPED, TWO_LEGGED -> lostMask | lameSet;
            // a single short leg alone does not bring a biped down
            case BIPED -> (baseline + Integer.bitCount(lameSet)) >= 2
                    ? lostMask | lameSet : lostMask;
            // Plans other than the three above never gain short legs as lost.
            default -> lostMask;
        };
    }

    /**
     * Share of walking speed kept in a gait.
     *
     * @param limpSlowdown  the limp slowdown in play
     * @param crawlSlowdown the crawl slowdown in play
     */
    public static double speedKeep(Gait gait, int legsGone, double limpSlowdown, double crawlSlowdown) {
        return switch (gait) {
            // CRAWL keeps full speed here; the crawl share comes separately from crawlKeep.
            case NORMAL, CRAWL -> 1.0;
            // The limp slowdown is floored at 0.35. With limpSlowdown 0.2, two limbs gone keep 1 -
            // min(0.85, 0.56) = 0.44, one limb keeps 0.65.
            case LIMP -> legsGone >= 2 // two limbs gone: a heavier limp
                    ? 1.0 - Math.min(0.85, Math.max(limpSlowdown, 0.35) * 1.6)
                    : 1.0 - Math.max(limpSlowdown, 0.35);
            case HOP -> 1.0 - Math.max(limpSlowdown, 0.5);
            // With crawlSlowdown 0.5, a drag keeps 0.55; it never drops below 0.08.
            case DRAG_FRONT, DRAG_HIND -> Math.max(0.08, 1.0 - crawlSlowdown * 0.9);
            // With crawlSlowdown 0.5, belly movement keeps 0.4; the floor is 0.04.
            case BELLY -> Math.max(0.04, 1.0 - crawlSlowdown * 1.2);
        };
    }

    /**
     * Share of speed kept while crawling, kept between 0.05 and 1.
     *
     * @param crawlSlowdown the crawl slowdown in play
     */
    public static double crawlKeep(double crawlSlowdown) {
        // With crawlSlowdown 0.5, 1 - 0.4125 gives 0.5875. A negative slowdown is capped at 1, and
        // a large one is floored at 0.05.
        return Math.max(0.05, Math.min(1.0, 1.0 - crawlSlowdown * CRAWL_SCALE));
    }

    /** Collision box height for a gait: a drag sits halfway between lying and
     *  standing, belly and crawl lie flat. Standing gaits keep the full
     *  height. */
    public static float hitboxHeight(Gait gait, float height, float width) {
        // The lying height is 0.9 of the width, capped at the standing height and floored at 0.35.
        // For height 1.95 and width 0.6 it is 0.54, and a drag gives max(0.54, 1.245) = 1.245.
        float body = Math.max(0.35F, Math.min(height, width * 0.9F));
        return switch (gait) {
            case DRAG_FRONT, DRAG_HIND -> Math.max(body, (height + body) * 0.5F);
            case BELLY, CRAWL -> body;
            default -> height;
        };
    }
}
