/*
 * Turns an item's id, category, tags and class names into a head family and a weapon weight, then
 * derives a blunt hit's numbers from that Profile: bleed, stun, knockback, whole-body push, yaw
 * twist and a short carry after the swing. Head matching joins every name into one lowercase text
 * and tests the word lists in a fixed order, so earlier families win. The swing numbers are
 * products of weight, a per-head multiplier, chargeShare and a scale, each clamped to its own
 * limits. The only fields are constants and immutable word lists.
 */
package dev.tomer.visceral.hit;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * The platform-free math behind the blunt weapons: what shape a weapon's
 * head is, how heavy the weapon is, and how hard a swing hits.
 *
 * <p>Everything here is a pure function of plain numbers and strings.
 */
public final class BluntMath {
    /**
     * Every result of weight() and impactWeight() is clamped into this range.
     */
    public static final double MIN_WEIGHT = 0.3;
    public static final double MAX_WEIGHT = 3.0;
    /**
     * A weapon with damage 7 and speed 1.6 weighs exactly 1.0 before word and tool factors; both
     * values also replace non-finite inputs.
     */
    static final double REF_DAMAGE = 7.0;
    static final double REF_SPEED = 1.6;
    public static final double HEAVY = 1.5;

    /**
     * Upper caps for knockback, wholePush and the magnitude of twistDegrees; VANILLA_PUSH is also
     * wholePush's floor, so a push is never weaker than 0.4.
     */
    public static final double MAX_KNOCKBACK = 3.0;
    public static final double VANILLA_PUSH = 0.4;
    public static final double MAX_PUSH = 1.6;
    public static final double MAX_TWIST = 35.0;

    /** The shape family of a blunt weapon's head. */
    public enum Head {
        /**
         * byId resolves ids by ordinal, so reordering or inserting constants changes what existing
         * ids mean.
         */
        ROUND, SPIKED, FLANGED, CLUB, HAMMER;

        /** The head with this ordinal; out-of-range ids fall back to ROUND. */
        public static Head byId(int id) {
            Head[] v = values();
            // For example byId(5) or byId(-1) both give ROUND.
            return id >= 0 && id < v.length ? v[id] : ROUND;
        }
    }

    /** A weapon's head, its weight, and whether it is a tool. */
    public record Profile(Head head, double weight, boolean tool) {}

    // --- the head vocabulary ---------------------------------------------

    static final List<String> SPIKED_WORDS = List.of(
            "morningstar", "morning_star", "morgenstern", "spike", "spiky", "studded",
            "stud_", "nail", "barb", "thorn", "kanabo", "tetsubo", "flail", "pick");
    /**
     * Spiked, flanged and hammer words match as substrings anywhere in the joined text, so "mace"
     * also hits inside a longer name; club and round words go through anyWord instead.
     */
    static final List<String> FLANGED_WORDS = List.of(
            "flange", "mace", "pernach", "shestopyor", "bulava", "scepter", "sceptre");
    static final List<String> HAMMER_WORDS = List.of(
            "hammer", "maul", "sledge", "mallet", "gavel", "shovel", "spade", "anvil");
    static final List<String> CLUB_WORDS = List.of(
            "club", "cudgel", "bludgeon", "truncheon", "baton", "bat",
            "stick", "cane", "staff", "rod", "log", "branch", "bone");
    /**
     * Heavy and light words are only tested against the id in weight(), heavy first, so
     * "heavy_baton" gets the heavy factor.
     */
    static final List<String> HEAVY_WORDS = List.of(
            "great", "heavy", "maul", "sledge", "giant", "huge", "two_hand", "twohand", "big");
    static final List<String> LIGHT_WORDS = List.of(
            "light", "small", "baton", "truncheon", "short", "mini", "toy");

    private BluntMath() {}

    // --- head resolution -------------------------------------------------

    /**
     * The head family read from the item id, category, tags and class
     * names. Items no word matches stay round-headed.
     */
    public static Head head(String id, List<String> classes, List<String> tags,
                            @Nullable String category) {
        Head h = headWord(id, classes, tags, category);
        return h != null ? h : Head.ROUND;
    }

    /**
     * The same words without the round fallback: the matched head, or
     * {@code null} for items no word matches.
     */
    @Nullable
    public static Head headWord(String id, List<String> classes, List<String> tags,
                                @Nullable String category) {
        StringBuilder all = new StringBuilder();
        String path = id.toLowerCase(Locale.ROOT);
        // Only the part after the first colon is kept, so "mymod:spiked_club" adds "spiked_club "
        // and the namespace never matches a word.
        all.append(path.contains(":") ? path.substring(path.indexOf(':') + 1) : path).append(' ');
        // The trailing spaces keep the pieces apart so no substring word can form across two
        // joined names.
        if (category != null) all.append(category.toLowerCase(Locale.ROOT)).append(' ');
        for (String t : tags) {
            String s = t.toLowerCase(Locale.ROOT);
            all.append(s.contains(":") ? s.substring(s.indexOf(':') + 1) : s).append(' ');
        }
        // Class names go from CamelCase to snake case, so "WarHammerItem" becomes
        // "war_hammer_item" and matches "hammer".
        for (String c : classes) all.append(snake(c)).append(' ');
        String text = all.toString();
        // The order decides ties: "spiked_mace" is SPIKED even though "mace" is a flanged word.
        if (any(text, SPIKED_WORDS)) return Head.SPIKED;
        if (any(text, FLANGED_WORDS)) return Head.FLANGED;
        if (any(text, HAMMER_WORDS)) return Head.HAMMER;
        // Club words must match a whole token, its plural, or, for words of four letters or more,
        // a token prefix, so "rod" does not match "rodent".
        if (anyWord(text, CLUB_WORDS)) return Head.CLUB;
        // Round words are checked last, so any other family word wins.
        if (anyWord(text, ROUND_WORDS)) return Head.ROUND;
        // Null tells callers no family word matched at all, which head() turns into ROUND.
        return null;
    }

    static final List<String> ROUND_WORDS = List.of(
            "knob", "ball", "orb", "pommel", "knobkerrie");

    // --- the carry after a swing -----------------------------------------

    /** Shortest carry, in ticks. */
    public static final int MIN_CARRY_TICKS = 2;
    /** Longest carry, in ticks. */
    public static final int MAX_CARRY_TICKS = 6;

    /**
     * A weight read from a measured impact strength, or NaN when the
     * impact is missing, infinite or not positive.
     */
    public static double impactWeight(double impact) {
        // For example impact 2 gives 0.5 + 0.9 = 1.4, and impact 6 gives 3.2, clamped to 3.0; NaN
        // lets callers tell a missing impact from a real weight.
        if (Double.isFinite(impact) && impact > 0.0) {
            return clamp(0.5 + 0.45 * impact, MIN_WEIGHT, MAX_WEIGHT);
        }
        return Double.NaN;
    }

    /** How many ticks a carry lasts: 1 + 2 × weight, rounded and clamped. */
    public static int carryTicks(Profile p) {
        // Weight 1.0 gives round(3.0) = 3 ticks, weight 0.3 gives round(1.6) = 2, and weight 3.0
        // gives 7, clamped to 6.
        return (int) clamp(Math.round(1.0 + 2.0 * p.weight()),
                MIN_CARRY_TICKS, MAX_CARRY_TICKS);
    }

    /** Ceiling of {@link #carrySpeed}. */
    public static final double MAX_CARRY_SPEED = 0.6;

    /**
     * The speed a carried target gains from the swing: weight, head shove,
     * charge, the target's size share and the scale, capped at
     * {@link #MAX_CARRY_SPEED}.
     */
    public static double carrySpeed(Profile p, double charge, double sizeShare,
                                    double scale) {
        // Negative size share or scale count as zero; weight 1, ROUND, full charge, share 1 and
        // scale 1 give 0.15 × 1.1 = 0.165.
        double v = 0.15 * p.weight() * shove(p.head()) * chargeShare(charge)
                * Math.max(0.0, sizeShare) * Math.max(0.0, scale);
        return clamp(v, 0.0, MAX_CARRY_SPEED);
    }

    /**
     * The carry's strength at a tick: falls linearly from 1.0 at the first
     * tick to 0.35 at the last.
     */
    public static double carryFade(int tick, int ticks) {
        // Guards the division below against ticks - 1 being zero or negative.
        if (ticks <= 1) return 1.0;
        // With 3 ticks: tick 0 gives 1.0, tick 1 gives 0.675, tick 2 gives 0.35; later ticks stay
        // at 0.35.
        double t = clamp((double) tick / (ticks - 1), 0.0, 1.0);
        return 1.0 - 0.65 * t;
    }

    /**
     * Turns the carry direction toward the weapon's horizontal heading,
     * keeping the old direction when there is no heading or the turn would
     * point against the starting direction.
     */
    public static Vec3 carryWay(Vec3 was, @Nullable Vec3 weapon, Vec3 start) {
        if (weapon == null) return was;
        Vec3 flat = new Vec3(weapon.x, 0, weapon.z);
        if (flat.lengthSqr() < 1.0e-6) return was;
        // Blends 40% of the old direction with 60% of the flat heading; nearly opposite inputs can
        // cancel, which the next check catches.
        Vec3 next = was.scale(0.4).add(flat.normalize().scale(0.6));
        if (next.lengthSqr() < 1.0e-6) return was;
        next = next.normalize();
        // The new direction is normalized, but a kept old one is returned as given.
        return next.dot(start) < 0.0 ? was : next;
    }

    /** A weapon's weight: √(damage / reference damage) times
     *  (reference speed / speed)^0.9, adjusted by heavy or light words in
     *  the id and reduced for tools. */
    public static double weight(double damage, double speed, String id, boolean tool) {
        // Damage is floored at 1, and a speed at or below 0.05 falls back to the reference so the
        // power term cannot blow up.
        double d = Double.isFinite(damage) ? Math.max(1.0, damage) : REF_DAMAGE;
        double s = Double.isFinite(speed) && speed > 0.05 ? speed : REF_SPEED;
        // For example damage 10.5 and speed 1.2: √1.5 ≈ 1.225 times (1.333)^0.9 ≈ 1.296 gives
        // about 1.59, which counts as heavy.
        double w = Math.sqrt(d / REF_DAMAGE) * Math.pow(REF_SPEED / s, 0.9);

        String path = id.toLowerCase(Locale.ROOT);
        if (any(path, HEAVY_WORDS)) w *= 1.25;
        else if (any(path, LIGHT_WORDS)) w *= 0.8;
        // Factors stack: a heavy-named tool gets 1.25 × 0.6 = 0.75.
        if (tool) w *= 0.6;
        return clamp(w, MIN_WEIGHT, MAX_WEIGHT);
    }

    // --- the five blunt families -----------------------------------------

    /** Bleed multiplier for the head family. */
    public static double bleed(Head h) {
        // These switches have no default, so adding a Head constant will not compile until every
        // table covers it.
        return switch (h) {
            case ROUND -> 0.8;
            case SPIKED -> 1.5;
            case FLANGED -> 1.2;
            case CLUB -> 0.9;
            case HAMMER -> 0.85;
        };
    }

    /** Whether the head family punctures: spiked and flanged heads do. */
    public static boolean punctures(Head h) {
        return h == Head.SPIKED || h == Head.FLANGED;
    }

    /** Extra bleed from puncturing; zero for families that don't puncture. */
    public static double punctureBleed(Head h) {
        // Nonzero exactly for the two heads that punctures() accepts.
        return switch (h) {
            case SPIKED -> 0.8;
            case FLANGED -> 0.5;
            default -> 0.0;
        };
    }

    /** Stun multiplier for the head family. */
    public static double stun(Head h) {
        return switch (h) {
            case ROUND -> 1.3;
            case SPIKED -> 0.85;
            case FLANGED -> 1.0;
            case CLUB -> 1.15;
            case HAMMER -> 1.25;
        };
    }

    /** Shove multiplier for the head family. */
    public static double shove(Head h) {
        return switch (h) {
            case ROUND -> 1.1;
            case SPIKED -> 0.85;
            case FLANGED -> 0.95;
            case CLUB -> 1.0;
            case HAMMER -> 1.05;
        };
    }

    /** Yaw-twist multiplier: clubs twist more, spiked heads less. */
    public static double twist(Head h) {
        return h == Head.CLUB ? 1.2 : h == Head.SPIKED ? 0.9 : 1.0;
    }

    /** Whether the weapon counts as heavy (weight of at least {@link #HEAVY}). */
    public static boolean heavy(Profile p) {
        // Inclusive, so weight 1.5 is heavy.
        return p.weight() >= HEAVY;
    }

    // --- the blow's numbers ----------------------------------------------

    /** The charge's share of a swing's physics: 0.1 at no charge, 1.0 at
     *  full charge, on a square curve. A non-finite charge counts as full. */
    public static double chargeShare(double charge) {
        // Charge 0.5 gives 0.1 + 0.9 × 0.25 = 0.325; a negative charge gives 0.1.
        double c = clamp(Double.isFinite(charge) ? charge : 1.0, 0.0, 1.0);
        return 0.1 + 0.9 * c * c;
    }

    /** Knockback from weight, head shove, charge and scale, capped at
     *  {@link #MAX_KNOCKBACK}. */
    public static double knockback(Profile p, double charge, double scale) {
        // Weight 1, HAMMER, full charge and scale 1 give 0.9 × 1.05 = 0.945.
        double kb = 0.9 * p.weight() * shove(p.head()) * chargeShare(charge)
                * Math.max(0.0, scale);
        return clamp(kb, 0.0, MAX_KNOCKBACK);
    }

    /** A target's size share: √(0.702 / weight), clamped to [0.15, 1.4];
     *  missing or non-positive weights count as 0.702, and bosses are
     *  further scaled by {@code bossScale}. */
    public static double sizeShare(double targetWeight, boolean boss, double bossScale) {
        // The default weight gives share 1.0; four times that weight gives √0.25 = 0.5, and very
        // light targets are capped at 1.4.
        double w = Double.isFinite(targetWeight) && targetWeight > 0 ? targetWeight : 0.702;
        double s = clamp(Math.sqrt(0.702 / w), 0.15, 1.4);
        // bossScale is clamped to [0, 1], so a boss never gets a larger share.
        return boss ? s * clamp(bossScale, 0.0, 1.0) : s;
    }

    /** The whole-body push: the vanilla 0.4 floor plus a weight-driven
     *  extra scaled by the target's size share, capped at {@link #MAX_PUSH}. */
    public static double wholePush(Profile p, double charge, double sizeShare, double scale) {
        double extra = 0.35 * p.weight() * shove(p.head()) * chargeShare(charge)
                * Math.max(0.0, scale);
        // Weight 2, CLUB, full charge, scale 1 and share 1 give extra 0.7, so 0.4 + 0.7 = 1.1.
        return clamp(VANILLA_PUSH + extra * Math.max(0.0, sizeShare),
                VANILLA_PUSH, MAX_PUSH);
    }

    /** The signed yaw twist in degrees: up to {@link #MAX_TWIST}, scaled by
     *  weight, head, charge, size share and scale; the sign and share follow
     *  the strike's offset from centre. */
    public static double twistDegrees(Profile p, double charge, double sizeShare,
                                      double offCentre, double scale) {
        double deg = 16.0 * p.weight() * twist(p.head()) * chargeShare(charge)
                * Math.max(0.0, sizeShare) * Math.max(0.0, scale);
        // The magnitude is capped before the signed offset multiplies it, so the result stays in
        // [-35, 35] and is zero for a centred hit; weight 1, CLUB, full charge, share 1 and offset
        // -0.5 give -9.6.
        return clamp(deg, 0.0, MAX_TWIST) * clamp(offCentre, -1.0, 1.0);
    }

    /** The horizontal torque of the lever (centre to strike point) on the
     *  push direction, normalized by the push's horizontal length and the
     *  half width into [-1, 1]; 0 when either is near zero. */
    public static double yawSign(Vec3 lever, Vec3 dir, double halfWidth) {
        // The vertical component of lever × dir; lever (1, 0, 0) and dir (0, 0, 1) give -1, so
        // half width 1 yields -1.
        double torque = lever.z * dir.x - lever.x * dir.z;
        double flat = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        if (flat > 1.0e-6 && halfWidth > 1.0e-6) {
            return clamp(torque / (flat * halfWidth), -1.0, 1.0);
        }
        return 0.0;
    }

    /**
     * The swing's push direction at the hit point: the lateral and vertical
     * sweep in the shoulder-to-point frame, mixed with the forward line and
     * resolved against the direction away from the wielder.
     */
    public static Vec3 swingPush(Vec3 shoulder, Vec3 point, double lateral, double vertical,
            Vec3 away) {
        Vec3 toHit = point.subtract(shoulder);
        double d = toHit.length();
        // A hit at the shoulder itself falls back to +z as forward.
        Vec3 f = d < 1.0e-6 ? new Vec3(0, 0, 1) : toHit.scale(1.0 / d);
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        // When forward is straight up or down, the cross product vanishes and +x is used as right.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 trueUp = right.cross(f).normalize();
        Vec3 sweep = right.scale(lateral).add(trueUp.scale(vertical));
        Vec3 travel = sweep.lengthSqr() < 1.0e-6 ? f
                : sweep.normalize().scale(0.85).add(f.scale(0.3)).normalize();
        return SwingDirection.physicalPush(travel, away);
    }

    /** Flattens a push to the horizontal: the flat direction when it
     *  carries enough of the motion, else mixed with the away direction. */
    public static Vec3 flatPush(Vec3 dir, Vec3 away) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        double len = flat.length();
        double total = dir.length();
        // The flat part must exceed 30% of the whole; dir (0.2, 1, 0) has 0.2 against about 0.31,
        // so it is mixed with away.
        if (len > 0.3 * total && len > 1.0e-6) return flat.scale(1.0 / len);
        Vec3 mixed = flat.add(new Vec3(away.x, 0, away.z));
        // Can return Vec3.ZERO when both flat parts vanish, so callers must accept a zero vector.
        return mixed.lengthSqr() < 1.0e-8 ? Vec3.ZERO : mixed.normalize();
    }

    /** The reaction kick multiplier: 1.0 to 1.5 by weight. */
    public static double reactionKick(double weight) {
        // Weight 1 gives 1.25; weights of 2 or more give 1.5, negative ones 1.0.
        return 1.0 + 0.25 * clamp(weight, 0.0, 2.0);
    }

    /** How much of the follow force may reach the torso: 0.2 to 0.6 by
     *  weight. */
    public static double torsoFollow(double weight) {
        // Weight 1 gives 0.4; weight 2 or more reaches the 0.6 cap.
        return clamp(0.2 + 0.2 * weight, 0.2, 0.6);
    }

    // --- helpers ----------------------------------------------------------

    private static boolean any(String text, List<String> words) {
        for (String w : words) if (text.contains(w)) return true;
        return false;
    }

    private static boolean anyWord(String text, List<String> words) {
        // Splitting on non-letters makes underscores, digits, spaces and colons separators, so
        // "wooden_bats" yields "bats", which matches "bat" plus "s".
        for (String token : text.split("[^a-z]+"))
            for (String w : words)
                if (token.equals(w) || token.equals(w + "s")
                        || (w.length() >= 4 && token.startsWith(w))) return true;
        return false;
    }

    static String snake(String camel) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            // No underscore before the first letter, and each later capital gets one: "MaceItem"
            // becomes "mace_item".
            if (Character.isUpperCase(c) && i > 0) b.append('_');
            b.append(Character.toLowerCase(c));
        }
        return b.toString();
    }

    static double clamp(double v, double lo, double hi) {
        // A NaN fails both comparisons and comes back unchanged, so NaN inputs pass through clamp
        // as NaN.
        return v < lo ? lo : v > hi ? hi : v;
    }

}
