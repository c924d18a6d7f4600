/*
 * Classifies a body by which legs and arms its part names describe, and maps a four-legged
 * creature's legs to corners and body regions. Names are matched as lowercase substrings. cornerOf
 * places one part, and fromPartNames combines the corners and the remaining leg and arm names into
 * a plan.
 */
package dev.tomer.visceral.combat;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The broad shape of a mob's body: how many legs carry it.
 */
public enum BodyPlan {

    /** Two arms and two legs. */
    BIPED,
    /** Four legs. */
    QUADRUPED,
    /** Two legs and no arms. */
    TWO_LEGGED,
    /** More than four legs. */
    MANY_LEGGED,
    /** No legs. */
    LEGLESS;

    /** One leg's corner on a four-legged creature. */
    public enum Corner {
        LEFT_FRONT, RIGHT_FRONT, LEFT_HIND, RIGHT_HIND;

        public boolean front() {
            return this == LEFT_FRONT || this == RIGHT_FRONT;
        }

        public boolean left() {
            return this == LEFT_FRONT || this == LEFT_HIND;
        }

        /** The body region that stands for this corner: front legs are arms, hind legs are legs. */
        public BodyRegion region() {
            return switch (this) {
                case LEFT_FRONT -> BodyRegion.LEFT_ARM;
                case RIGHT_FRONT -> BodyRegion.RIGHT_ARM;
                case LEFT_HIND -> BodyRegion.LEFT_LEG;
                case RIGHT_HIND -> BodyRegion.RIGHT_LEG;
            };
        }

        /** The corners whose region bit is set in the mask. */
        public static Set<Corner> lost(int mask) {
            // Each set region bit maps back to its corner. For example, a mask holding only
            // LEFT_ARM's bit gives {LEFT_FRONT}.
            Set<Corner> out = EnumSet.noneOf(Corner.class);
            for (Corner c : values()) {
                if ((mask & c.region().bit()) != 0) out.add(c);
            }
            return out;
        }
    }

    /** Whether a legged gait applies to this body. */
    public boolean hasGait() {
        return this == QUADRUPED || this == TWO_LEGGED;
    }

    /** Whether a part name is a leg. */
    public static boolean isLegName(String rawName) {
        String n = rawName.toLowerCase(Locale.ROOT);
        // Substring matching, so names such as "legs", "hind_foot" or "pawR" all count.
        return n.contains("leg") || n.contains("foot") || n.contains("feet")
            || n.contains("haunch") || n.contains("paw") || n.contains("hoof");
    }

    /** Whether a part name is an arm (armor parts excluded). */
    public static boolean isArmName(String rawName) {
        String n = rawName.toLowerCase(Locale.ROOT);
        // Any name containing "arm" counts, for example "forearm", unless it also contains "armor"
        // or "armour".
        return n.contains("arm") && !n.contains("armor") && !n.contains("armour");
    }

    /** The corner a part names, or null when it names none. */
    public static Corner cornerOf(String rawName, boolean armsAreLegs) {
        String n = rawName.toLowerCase(Locale.ROOT);
        boolean left = n.contains("left");
        boolean right = n.contains("right");
        // A name with both sides, neither side, or a middle marker gets no corner. Such names fall
        // back to the plain leg and arm checks in fromPartNames.
        if (left == right || n.contains("middle") || n.contains("mid_")) return null;
        boolean arm = isArmName(n);
        boolean leg = isLegName(n);
        boolean namedFront = n.contains("front") || n.contains("fore");
        boolean namedHind = n.contains("hind") || n.contains("back")
            || n.contains("rear") || n.contains("haunch");
        // When armsAreLegs is set, an arm name counts as front and an unmarked leg name counts as
        // hind. So "left_arm" gives LEFT_FRONT and "left_leg" gives LEFT_HIND. Without the flag,
        // "left_leg" is neither front nor hind and gives null.
        boolean front = namedFront || (arm && armsAreLegs && !leg);
        boolean hind = namedHind || (leg && armsAreLegs && !namedFront);
        // A name read as both front and hind, or as a part that is not a leg, gets no corner.
        if (front == hind || !(leg || (arm && armsAreLegs))) return null;
        if (front) return left ? Corner.LEFT_FRONT : Corner.RIGHT_FRONT;
        return left ? Corner.LEFT_HIND : Corner.RIGHT_HIND;
    }

    /**
     * Classifies a body by its part names. A humanoid model is always a biped.
     */
    public static BodyPlan fromPartNames(Iterable<String> names,
                                         boolean humanoidModel, boolean armsAreLegs) {
        if (humanoidModel) return BIPED;
        Set<Corner> corners = EnumSet.noneOf(Corner.class);
        boolean middle = false;
        boolean leftLeg = false;
        boolean rightLeg = false;
        boolean arms = false;

        for (String raw : names) {
            String n = raw.toLowerCase(Locale.ROOT);
            boolean leg = isLegName(n);
            // Only a leg name carrying a middle marker sets this flag.
            if (leg && (n.contains("middle") || n.contains("mid_"))) middle = true;
            Corner c = cornerOf(n, armsAreLegs);
            if (c != null) {
                corners.add(c);
            } else if (leg) {
                // Plain leg names count toward left and right legs only when they did not already
                // give a corner.
                leftLeg |= n.contains("left");
                rightLeg |= n.contains("right");
            } else if (isArmName(n)) {
                arms = true;
            }
        }
        // Middle legs mean more than four.
        if (middle) return MANY_LEGGED;
        // Exactly four distinct corners are needed. Two hind legs alone fall through to TWO_LEGGED
        // in the last line.
        if (corners.size() == 4) return QUADRUPED;
        if (leftLeg && rightLeg) return arms ? BIPED : TWO_LEGGED;
        return corners.isEmpty() ? LEGLESS : TWO_LEGGED;
    }
}
