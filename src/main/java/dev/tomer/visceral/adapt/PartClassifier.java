/*
 * Sorts a model's parts into body kinds and roles, picks a body plan, and puts grounded legs at
 * the four corners. classify drives the work, keeping per-part arrays (kind, side, named,
 * hangsFrom) indexed like the input list, and the helpers change those arrays in place. Names are
 * read first, through tokens, byName and the affix helpers. Geometry then fills the gaps around
 * the picked torso. groupByPlace links limb parts that hang under one another, legsToTheGround
 * turns grounded runs into legs, and legCorners with place assign corners. Each step needs the one
 * before it. Boxes treat larger Y as lower and smaller Z as further forward.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.combat.BodyPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Maps a mob's model parts onto body roles ({@link PartRole}) and a {@link BodyPlan}.
 *
 * <p>Names answer first: a part whose name carries a known word ({@code right_hind_leg}, {@code head})
 * gets that kind. Parts the vocabulary says nothing about are read from their boxes: where they sit
 * relative to the torso and the ground, and how they are shaped. Limb parts are then grouped by which
 * limb part they hang below, runs that reach the ground become legs, and the leg runs are sorted into
 * the four corners.
 */
public final class PartClassifier {
    private PartClassifier() {
    }

    /** What kind of body part a model part is; null where nothing has decided yet. */
    enum Kind {HEAD, TORSO, ARM, LEG, TAIL, WING, ATTACHED}

    /**
     * One part, by name and parent index.
     *
     * @param box [minX, minY, minZ, maxX, maxY, maxZ] in model space, larger Y lower. Null where nothing
     * was baked; the geometric pass skips null boxes.
     */
    public record Part(String name, int parent, @Nullable float[] box) {
    }

    /**
     * What {@link #classify} decided.
     *
     * @param hangsFrom one slot per part: the limb part it hangs below, or {@code -1}.
     */
    public record Result(PartRole[] roles, BodyPlan plan, boolean flying, int[] hangsFrom,
                         BodyPlan.Corner[] corners, boolean[] legTops) {
        /**
         * Builds a result without corners: every corner slot is null and no part is a leg top.
         */
        public Result(PartRole[] roles, BodyPlan plan, boolean flying, int[] hangsFrom) {
            // The corner and leg-top arrays are sized like roles, so corner() and legTop() answer
            // for every part index.
            this(roles, plan, flying, hangsFrom, new BodyPlan.Corner[roles.length], new boolean[roles.length]);
        }

        public PartRole role(int i) {
            // No bounds check here, unlike corner, legTop and hangsFrom, so an index outside roles
            // throws ArrayIndexOutOfBoundsException.
            return roles[i];
        }

        /**
         * The corner part {@code i} stands at; every part of a cornered leg run shares it. Null where
         * nothing is cornered or the index is out of range.
         */
        @Nullable
        public BodyPlan.Corner corner(int i) {
            return i >= 0 && i < corners.length ? corners[i] : null;
        }

        /**
         * Whether {@code i} is the top part of its own cornered leg run.
         */
        public boolean legTop(int i) {
            return i >= 0 && i < legTops.length && legTops[i];
        }

        /**
         * True when all four corners have a leg top standing at them.
         */
        public boolean cornered() {
            // Collecting into a set counts two leg tops at the same corner once, so six legs that
            // leave one corner empty still give false.
            EnumSet<BodyPlan.Corner> seen = EnumSet.noneOf(BodyPlan.Corner.class);
            for (int i = 0; i < legTops.length; i++) {
                if (legTops[i] && corners[i] != null) {
                    seen.add(corners[i]);
                }
            }
            return seen.size() == 4;
        }

        public int hangsFrom(int i) {
            // -1 means both "hangs from nothing" and "index out of range".
            return i >= 0 && i < hangsFrom.length ? hangsFrom[i] : -1;
        }
    }


    /**
     * Splits a name into lower-case words at separators, lower-to-upper case changes and letter/digit
     * changes.
     */
    public static List<String> tokens(String name) {
        // Example: "rightHindLeg2" gives [right, hind, leg, 2]; "HEAD" gives [head] because there
        // is no lower-to-upper change; "BLLeg" gives [blleg], which compound later reads.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // prev 0 is neither upper, lower nor digit, so the first character, and the first after a
        // separator, never opens a word by case or digit change.
        char prev = 0;
        for (char ch : name.toCharArray()) {
            final boolean boundary;
            if (!Character.isLetterOrDigit(ch)) {
                boundary = true;
            } else {
                boolean wordStart = Character.isUpperCase(ch) && Character.isLowerCase(prev);
                boolean digitStart = Character.isDigit(ch) != Character.isDigit(prev);
                // Requiring a non-empty word keeps a leading capital or digit from emitting an
                // empty token.
                boundary = cur.length() > 0 && (wordStart || digitStart);
            }
            if (boundary && cur.length() > 0) {
                out.add(cur.toString().toLowerCase(Locale.ROOT));
                cur.setLength(0);
            }
            if (!Character.isLetterOrDigit(ch)) {
                // Separators are dropped and reset prev, so "a__B" gives [a, b] with no empty word
                // between.
                prev = 0;
                continue;
            }
            cur.append(ch);
            prev = ch;
        }
        if (cur.length() > 0) {
            out.add(cur.toString().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * The prefix rule lets plurals and short suffixes through: "thighs" matches "thigh" and
     * "heads" matches "head". Words under four letters, such as "arm" or "ear", must match
     * exactly, so "armor" is not an arm and "earth" is not an ear.
     */
    private static boolean any(List<String> tokens, String... words) {
        for (String t : tokens) {
            for (String w : words) {
                // exact, or a word of four letters or more followed by at most two more letters
                if (t.equals(w) || w.length() >= 4 && t.startsWith(w) && t.length() <= w.length() + 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The kind a name says, or null when it says none. */
    @Nullable
    static Kind byName(String name) {
        List<String> t = new ArrayList<>();
        for (String raw : tokens(name)) {
            // Tokens are reduced to their limb word first: "blleg1" tokenizes to [blleg, 1] and is
            // tested as [leg, 1].
            t.add(unSided(raw));
        }

        // Attachments first: a horn, a saddle or a held item is never a limb.
        if (any(t, "hat", "helmet", "armor", "armour", "saddle", "bridle", "mane", "horn", "horns",
                "antler", "antlers", "ear", "ears", "eye", "eyes", "nose", "mouth", "jaw", "beak",
                "tooth", "teeth", "tongue", "hair", "beard", "cape", "crown", "mask", "bag", "pack",
                "rein", "reins", "harness", "item", "held", "wattle", "snout", "brow", "tusk", "tusks")) {
            // The groups are tested in order and the first match returns, so a name with words
            // from several groups takes the earliest one. "head_horn" is ATTACHED and "tail_fin"
            // is WING.
            return Kind.ATTACHED;
        }
        // A sided "chest" is an attachment; a plain one is read as torso below.
        if (any(t, "chest") && side(t) != 0) {
            return Kind.ATTACHED;
        }
        // Only the exact words [head, parts] (as in head_parts or headParts) mean a torso; any
        // other name with "head" reaches the HEAD test.
        if (t.equals(List.of("head", "parts"))) {
            return Kind.TORSO;
        }
        if (any(t, "head", "skull", "face", "cranium")) {
            return Kind.HEAD;
        }
        if (any(t, "wing", "wings", "fin", "fins")) {
            return Kind.WING;
        }
        if (any(t, "tail")) {
            return Kind.TAIL;
        }
        if (any(t, "leg", "legs", "foot", "feet", "thigh", "shin", "knee", "calf", "ankle",
                "toe", "toes", "hoof", "hooves", "paw", "haunch", "talon", "talons")) {
            return Kind.LEG;
        }
        if (any(t, "arm", "arms", "hand", "hands", "claw", "claws", "forearm", "elbow", "wrist",
                "finger", "fingers", "fist", "shoulder")) {
            return Kind.ARM;
        }
        // Body words after the limb ones, so a limb named after the body part it sits on stays a limb.
        if (any(t, "body", "torso", "chest", "spine", "belly",
                "abdomen", "pelvis", "hip", "hips", "waist", "thorax", "trunk", "neck", "upperbody",
                "lowerbody")) {
            return Kind.TORSO;
        }
        return null;
    }


    // Which side a part stands on and which end of the body it belongs to, read from its words.

    /** negative = left, positive = right, 0 unknown. */
    static int side(List<String> t) {
        // Tokens are scanned left to right and the first one that settles a side wins.
        for (String s : t) {
            // startsWith lets glued forms such as "leftleg" or "leftfront" settle the side before
            // compound is tried.
            if (s.equals("left") || s.equals("l") || s.equals("lft") || s.startsWith("left")) {
                return -1;
            }
            if (s.equals("right") || s.equals("r") || s.equals("rgt") || s.startsWith("right")) {
                return 1;
            }
            // A side glued onto a limb word or another affix ("frontRight", "BL") settles the side too.
            Compound c = compound(s);
            if (c != null && c.side() != 0) {
                return c.side();
            }
            // Tokens longer than ten characters are not read as affix runs; a short run such as
            // "bl" gives -1 and "fr" gives 1.
            int[] a = s.length() <= 10 ? affixes(s) : null;
            if (a != null && a[0] != 0) {
                return a[0];
            }
        }
        return 0;
    }

    /** negative = front, positive = back, 0 unknown. */
    static int end(List<String> t) {
        for (String s : t) {
            if (s.equals("front") || s.equals("fore") || s.equals("anterior")) {
                return -1;
            }
            if (s.equals("hind") || s.equals("back") || s.equals("rear") || s.equals("posterior")
                    || s.startsWith("haunch")) {
                return 1;
            }
            // A front/back glued onto a limb word.
            Compound c = compound(s);
            if (c != null && c.end() != 0) {
                return c.end();
            }
            // An affix run only counts as an end when it names a side as well.
            int[] a = s.length() >= 2 && s.length() <= 10 ? affixes(s) : null;
            if (a != null && a[1] != 0 && a[0] != 0) {
                return a[1];
            }
        }
        // Arms count as front limbs.
        for (String s : t) {
            // Reached only when no token names an end; unSided reduces "leftarm" to "arm", so
            // glued arm names count as front too.
            String core = unSided(s);
            if (core.equals("arm") || core.equals("arms") || core.equals("hand") || core.equals("hands")
                    || core.equals("forearm")) {
                return -1;
            }
        }
        return 0;
    }

    /** The last numeric word of a name ({@code leg1}, {@code armL4}), or -1. */
    static int number(List<String> t) {
        // Scans from the last token backwards, so "leg2_part3" gives 3.
        for (int i = t.size() - 1; i >= 0; --i) {
            String s = t.get(i);
            if (!s.isEmpty() && Character.isDigit(s.charAt(0))) {
                try {
                    // Number tokens are all digits, since tokens splits at letter/digit changes;
                    // parsing at most six keeps the value in int range, so "12345678" reads as
                    // 123456.
                    return Integer.parseInt(s.length() > 6 ? s.substring(0, 6) : s);
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
        }
        return -1;
    }

    // Limb words that may appear glued to side/end affixes inside a single token ("leftleg", "frleg").
    private static final Set<String> LIMB_WORDS = Set.of(
            "leg", "legs", "arm", "arms", "foot", "feet", "hand", "hands", "claw", "claws",
            "thigh", "shin", "knee", "calf", "toe", "toes", "paw", "paws", "hoof", "hooves",
            "wing", "wings", "fin", "fins", "forearm", "finger", "fingers", "haunch", "talon", "talons",
            "ankle", "elbow", "wrist", "shoulder");
    /** The limb words, longest first ("legs" before "leg", "forearm" before "arm"). */
    private static final List<String> LIMB_WORDS_LONGEST;

    static {
        List<String> w = new ArrayList<>(LIMB_WORDS);
        // Longest first with alphabetical ties, so compound tries "forearm" before "arm" and
        // "legs" before "leg", whatever order the set iterates in.
        w.sort((a, b) -> b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
        LIMB_WORDS_LONGEST = List.copyOf(w);
    }

    /**
     * A token that glued affixes to a limb word: the limb word, the side and the end the affixes say.
     */
    record Compound(String core, int side, int end) {
    }

    /**
     * A token read as affixes around a limb word, or null when it isn't one: the text before and after the
     * limb word (trailing digits dropped) must both be affix runs, together at most two affixes, and they
     * must not both name a side or both name an end.
     */
    @Nullable
    static Compound compound(String token) {
        // Every occurrence of every limb word is tried, longest words first, and the first split
        // whose outer pieces read as affixes wins.
        for (String w : LIMB_WORDS_LONGEST) {
            for (int at = token.indexOf(w); at >= 0; at = token.indexOf(w, at + 1)) {
                String pre = token.substring(0, at);
                String post = token.substring(at + w.length());
                // A counter after the limb word ("blleg1") belongs to neither side: drop it.
                int digits = post.length();
                while (digits > 0 && Character.isDigit(post.charAt(digits - 1))) {
                    digits--;
                }
                post = post.substring(0, digits);
                int[] a = affixes(pre);
                int[] b = affixes(post);
                // Example: for "blleg1", "leg" sits at 2, pre "bl" reads {-1, 1, 2} and post "1"
                // drops to the empty run {0, 0, 0}, so the result is Compound(leg, -1, 1).
                // "leftlegright" fails because both pieces name a side.
                if (a == null || b == null || a[2] + b[2] > 2
                        || a[0] != 0 && b[0] != 0 || a[1] != 0 && b[1] != 0) {
                    continue;
                }
                // Only one piece can name the side and only one the end, so taking whichever is
                // non-zero loses nothing.
                return new Compound(w, a[0] != 0 ? a[0] : b[0], a[1] != 0 ? a[1] : b[1]);
            }
        }
        return null;
    }

    /** Side and end affixes, as words and as single letters. */
    private static final String[] AFFIXES = {"left", "right", "front", "fore", "back", "hind",
            "rear", "l", "r", "f", "b", "h"};

    /**
     * Reads {@code s} as a run of affixes: {side, end, count}, or null when it isn't one. A run holds at
     * most two affixes and names a side and an end at most once each.
     */
    @Nullable
    private static int[] affixes(String s) {
        // The empty string is a valid run of zero affixes, which lets compound accept a limb word
        // with nothing before or after it.
        if (s.isEmpty()) {
            return new int[]{0, 0, 0};
        }
        // Each affix is tried as a prefix and the remainder is read recursively, moving on to the
        // next affix when the rest fails. Word forms come before single letters, so "rear" is read
        // whole and not as "r" plus "ear".
        for (String a : AFFIXES) {
            if (!s.startsWith(a)) {
                continue;
            }
            int[] rest = s.length() == a.length() ? new int[]{0, 0, 0} : affixes(s.substring(a.length()));
            // A rest that already holds two affixes would make three, over the limit.
            if (rest == null || rest[2] >= 2) {
                continue;
            }
            int side = switch (a) {
                case "left", "l" -> -1;
                case "right", "r" -> 1;
                default -> 0;
            };
            int end = switch (a) {
                case "front", "fore", "f" -> -1;
                case "back", "hind", "rear", "b", "h" -> 1;
                default -> 0;
            };
            // A side or an end named twice is no reading.
            if (side != 0 && rest[0] != 0 || end != 0 && rest[1] != 0) {
                continue;
            }
            // Each level adds one to the count: "fl" gives {-1, -1, 2}.
            return new int[]{side != 0 ? side : rest[0], end != 0 ? end : rest[1], rest[2] + 1};
        }
        return null;
    }

    /** A token with affixes glued to a limb word reduced to the limb word; anything else passes through. */
    static String unSided(String token) {
        Compound c = compound(token);
        return c != null ? c.core() : token;
    }

    /**
     * Classifies every part: names first, then geometry for the parts the names leave open, then limb
     * grouping, a fallback head, roles, body plan and leg corners.
     */
    public static Result classify(List<Part> parts) {
        int n = parts.size();
        Kind[] kind = new Kind[n];           // null = the name said nothing
        int[] side = new int[n];             // 0 unknown
        boolean[] named = new boolean[n];    // decided by the name, not the geometry
        for (int i = 0; i < n; i++) {
            // side comes from the raw tokens, while byName reduces them itself, so both see the
            // same glued words.
            List<String> t = tokens(parts.get(i).name());
            kind[i] = byName(parts.get(i).name());
            named[i] = kind[i] != null;
            side[i] = side(t);
        }
        // A limb part under a limb part of the other kind takes its parent's kind (and side, if it has none).
        for (int i = 0; i < n; i++) {
            int p = parts.get(i).parent();
            // Only a parent earlier in the list counts, and parents are handled first, so a whole
            // chain settles in this one pass. For example, a "claw" (ARM) under a LEG becomes a
            // LEG.
            if (p >= 0 && p < i && limb(kind[p]) && limb(kind[i]) && kind[i] != kind[p]) {
                kind[i] = kind[p];
                if (side[i] == 0) {
                    side[i] = side[p];
                }
            }
        }

        // Vertical extent over boxed parts only; maxY, the lowest point, is taken as the ground.
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Part p : parts) {
            if (p.box() != null) {
                minY = Math.min(minY, p.box()[1]);
                maxY = Math.max(maxY, p.box()[4]);
            }
        }
        // With no boxes, minY stays at MAX_VALUE and maxY at -MAX_VALUE, so the 0.001 floor keeps
        // the height positive for the ratios below.
        float modelH = Math.max(0.001F, maxY - minY); // model height; maxY is the ground
        int t = pickTorso(parts, kind);
        // A torso picked from the open parts is fixed as TORSO so the geometric pass leaves it
        // alone.
        if (t >= 0 && kind[t] == null) {
            kind[t] = Kind.TORSO;
        }
        float[] tb = t >= 0 ? parts.get(t).box() : null;
        float tcx = tb == null ? 0F : (tb[0] + tb[3]) * 0.5F;
        float tcy = tb == null ? 0F : (tb[1] + tb[4]) * 0.5F;
        float tcz = tb == null ? 0F : (tb[2] + tb[5]) * 0.5F;
        // Without a torso the centre is the origin and the half-extents are 0.25, so the
        // thresholds below still have a scale; torsoVol 0 turns off the sizeable-mass test.
        float thx = tb == null ? 0.25F : (tb[3] - tb[0]) * 0.5F;
        float thy = tb == null ? 0.25F : (tb[4] - tb[1]) * 0.5F;
        float thz = tb == null ? 0.25F : (tb[5] - tb[2]) * 0.5F;
        float torsoVol = tb == null ? 0F : volume(tb);

        // Parts the name left open: follow a limb, tail or wing parent, sit on a head, or read the box.
        for (int i = 0; i < n; ++i) {
            if (kind[i] != null) {
                continue;
            }
            Part p = parts.get(i);
            int parent = p.parent();
            // Parts are read in index order, so a parent earlier in the list already has its
            // geometric kind when its children are read.
            Kind fromParent = parent >= 0 ? kind[parent] : null;
            float[] b = p.box();

            if (b == null) {
                // no box: follow a limb, tail or wing parent, otherwise an attachment
                kind[i] = (fromParent == Kind.ARM || fromParent == Kind.LEG || fromParent == Kind.TAIL
                        || fromParent == Kind.WING) ? fromParent : Kind.ATTACHED;
                if (parent >= 0) {
                    side[i] = side[parent];
                }
                continue;
            }

            if (fromParent == Kind.ARM || fromParent == Kind.LEG || fromParent == Kind.TAIL
                    || fromParent == Kind.WING) {
                // a part under a limb, tail or wing is part of it
                kind[i] = fromParent;
                side[i] = side[parent];
                continue;
            }
            if (fromParent == Kind.HEAD) {
                kind[i] = Kind.ATTACHED; // anything growing from a head is an attachment
                continue;
            }

            // Geometry alone.
            float cx = (b[0] + b[3]) * 0.5F, cy = (b[1] + b[4]) * 0.5F, cz = (b[2] + b[5]) * 0.5F;
            float sx = b[3] - b[0], sy = b[4] - b[1], sz = b[5] - b[2];
            // Example: modelH 2 and maxY 2 put the ground line at 1.88, so a box whose bottom
            // reaches 1.9 counts as near the floor.
            boolean nearFloor = b[4] >= maxY - 0.06F * modelH; // reaches down to the ground
            // The centre must be lower than halfway between the torso centre and the torso bottom.
            boolean below = cy > tcy + thy * 0.5F;
            // The centre must be further sideways than 0.8 of the torso half-width.
            boolean lateral = Math.abs(cx - tcx) > thx * 0.8F;

            // The first test that matches wins, so a grounded box below the torso is a leg even if
            // it is also lateral. The arm test further down needs a height of at least a quarter
            // of the torso height, and a centre no more than 0.2 half-heights above the torso top;
            // tb_top gives that top's Y.
            if (nearFloor && below && sy >= 0.15F * modelH) {
                kind[i] = Kind.LEG;
            } else if (lateral && sy <= 0.35F * Math.max(sx, sz) && sx >= thx * 0.8F && !nearFloor) {
                // Example: a box 1.0 wide and 0.2 tall is flat enough (0.2 ≤ 0.35), provided it is
                // also at least 0.8 torso half-widths across.
                kind[i] = Kind.WING; // thin and flat, off to one side
            } else if (cz > tcz + thz * 0.9F && Math.max(sx, Math.max(sy, sz)) > 2.0F * Math.min(sx, Math.min(sy, sz)) && !nearFloor) {
                // Example: a 0.2 × 0.2 × 0.9 box centred behind the torso's back face is long,
                // because 0.9 > 2 × 0.2.
                kind[i] = Kind.TAIL; // long and thin, behind the torso
            } else if (lateral && !nearFloor && sy >= 0.25F * Math.max(0.001F, 2.0F * thy) && cy >= tb_top(tb) - thy * 0.2F) {
                // off to the side, tall enough, and not above the torso top
                kind[i] = Kind.ARM;
            } else if (torsoVol > 0F && volume(b) >= 0.35F * torsoVol && !lateral) {
                // Example: with a torso volume of 1.0, any box of 0.35 or more that is not lateral
                // becomes torso.
                kind[i] = Kind.TORSO; // a sizeable mass on the body line
            }
            // otherwise it stays null
        }

        // Group limb parts by which limb part they hang below, then promote runs that reach the ground to legs.
        int[] hangsFrom = new int[n];
        Arrays.fill(hangsFrom, -1);
        // The link tolerance is at least 0.0625, or 3% of the model height when that is larger.
        groupByPlace(parts, kind, side, named, hangsFrom, tcx, Math.max(0.0625F, 0.03F * modelH));
        // This runs after grouping because it follows the hang links to gather each run; it reuses
        // the leg test's ground line, the below-torso line and the 15% minimum height.
        legsToTheGround(parts, kind, side, named, hangsFrom, maxY - 0.06F * modelH, tcx, thx, tcy + thy * 0.5F, 0.15F * modelH);
        // Only a limb part hanging below a limb part keeps its link.
        for (int i = 0; i < n; i++) {
            if (hangsFrom[i] >= 0 && (!limb(kind[i]) || !limb(kind[hangsFrom[i]]))) {
                hangsFrom[i] = -1;
            }
        }

        // No head found: the unnamed torso-like or open part highest and furthest forward of the torso
        // becomes the head, if it scores above the threshold.
        {
            boolean hasHead = false;
            for (Kind k : kind) {
                hasHead |= k == Kind.HEAD;
            }
            if (!hasHead && tb != null) {
                int best = -1;
                // The starting score of 0.1 is the threshold, and a candidate must beat it
                // strictly.
                float bestScore = 0.1F;
                for (int i = 0; i < n; i++) {
                    float[] b = parts.get(i).box();
                    // Only unnamed parts that are still open or are geometric torso masses
                    // compete, excluding the torso itself and anything under 2% of the torso's
                    // volume.
                    if (b == null || i == t || (kind[i] != null && kind[i] != Kind.TORSO) || named[i] || volume(b) < 0.02F * torsoVol) {
                        continue;
                    }
                    float cy = (b[1] + b[4]) * 0.5F; // how far above the torso centre..
                    float cz = (b[2] + b[5]) * 0.5F; // ..and how far forward of it, in model heights
                    // Example with modelH 2: a part centred 0.4 above and 0.5 ahead of the torso
                    // scores 0.2 + 0.8 × 0.25 = 0.4.
                    float score = (tcy - cy) / modelH + 0.8F * ((tcz - cz) / modelH);
                    if (score > bestScore) {
                        bestScore = score;
                        best = i;
                    }
                }
                if (best >= 0) {
                    kind[best] = Kind.HEAD;
                }
            }
        }

        // Whatever is still open is an attachment.
        for (int i = 0; i < n; i++) {
            if (kind[i] == null) {
                kind[i] = Kind.ATTACHED;
            }
        }

        // Roles; an unsided arm, leg or wing takes its side from where its box sits against the torso.
        PartRole[] roles = new PartRole[n];
        int legRoots = 0, armRoots = 0;
        boolean wings = false;
        for (int i = 0; i < n; ++i) {
            int s = side[i];
            float[] b = parts.get(i).box();
            if (s == 0 && (kind[i] == Kind.ARM || kind[i] == Kind.LEG || kind[i] == Kind.WING)) {
                float cx = b != null ? (b[0] + b[3]) * 0.5F : 0.0F;
                // A centre at smaller x than the torso gives right (1), as in sideOf; a boxless
                // part counts as sitting at x 0.
                s = cx < tcx ? 1 : -1;
            }
            PartRole r = switch (kind[i]) {
                case HEAD -> PartRole.HEAD;
                case TORSO -> PartRole.TORSO;
                case ARM -> s > 0 ? PartRole.RIGHT_ARM : PartRole.LEFT_ARM;
                case LEG -> s > 0 ? PartRole.RIGHT_LEG : PartRole.LEFT_LEG;
                case TAIL -> PartRole.TAIL;
                case WING -> PartRole.WING;
                case ATTACHED -> PartRole.ATTACHED;
            };
            roles[i] = r;
            int parent = parts.get(i).parent();
            // a root starts its own run: its parent is of another kind and it hangs from nothing
            boolean root = (parent < 0 || kind[parent] != kind[i]) && hangsFrom[i] < 0;
            // Only boxed roots count, so a boxless limb part never adds a leg or arm.
            if (root && b != null && kind[i] == Kind.LEG) {
                legRoots++;
            }
            if (root && b != null && kind[i] == Kind.ARM) {
                armRoots++;
            }
            wings |= kind[i] == Kind.WING;
        }
        // Example: five leg roots give QUADRUPED; two leg roots give BIPED with at least one arm
        // root and TWO_LEGGED without.
        BodyPlan plan = legRoots >= 6 ? BodyPlan.MANY_LEGGED
                : legRoots >= 3 ? BodyPlan.QUADRUPED
                : legRoots == 2 ? (armRoots > 0 ? BodyPlan.BIPED : BodyPlan.TWO_LEGGED)
                : legRoots == 1 ? BodyPlan.TWO_LEGGED : BodyPlan.LEGLESS;
        // Four or more cornered legs make the plan quadruped or many-legged.
        BodyPlan.Corner[] corners = new BodyPlan.Corner[n];
        boolean[] legTops = new boolean[n];
        // The half-width floor keeps legCorners' midline band positive when the torso has no x
        // extent.
        int placed = legCorners(parts, kind, side, hangsFrom, maxY - 0.06F * modelH, tcx, Math.max(0.001F, thx), corners, legTops);
        // Four or five placed legs turn BIPED, TWO_LEGGED or LEGLESS into QUADRUPED, and six or
        // more give MANY_LEGGED; a plan already MANY_LEGGED stays.
        if (placed >= 4 && plan != BodyPlan.MANY_LEGGED) {
            plan = placed >= 6 ? BodyPlan.MANY_LEGGED : BodyPlan.QUADRUPED;
        }
        // flying is true exactly when some part ended up a wing.
        return new Result(roles, plan, wings, hangsFrom, corners, legTops);
    }

    /**
     * Sorts grounded limb runs into the four corners. Each run's top part is one with no boxed limb part
     * above it; the run is every part below that top. Runs that never reach the ground line, or that stand
     * on the midline with no side, are skipped. Needs at least two runs on each side; returns how many runs
     * were placed, or 0.
     */
    static int legCorners(List<Part> parts, Kind[] kind, int[] side, int[] hangsFrom,
                          float groundLine, float tcx, float thx, BodyPlan.Corner[] corners, boolean[] legTops) {
        int n = parts.size();
        // the part above each part: what it hangs from, else its parent
        int[] up = new int[n];
        for (int i = 0; i < n; i++) {
            // A hang link overrides the scene parent, so a foot linked below a shin counts as
            // under it even when both share a hip parent.
            up[i] = hangsFrom[i] >= 0 ? hangsFrom[i] : parts.get(i).parent();
        }
        List<int[]> left = new ArrayList<>();
        List<int[]> right = new ArrayList<>();
        List<List<Integer>> runs = new ArrayList<>();
        float[] tops = new float[n]; // each run top's z centre
        for (int i = 0; i < n; i++) {
            float[] b = parts.get(i).box();
            if (b == null || !limb(kind[i])) {
                continue;
            }
            boolean top = true;
            // The climb goes only through limb parts, so a boxless limb part above does not stop i
            // being a top; 64 steps bound the walk if the links form a loop.
            for (int x = up[i], step = 0; x >= 0 && step < 64 && limb(kind[x]); x = up[x], ++step) {
                if (parts.get(x).box() != null) {
                    top = false; // a boxed limb part above: that one tops the run
                    break;
                }
            }
            if (!top) {
                continue;
            }
            List<Integer> run = new ArrayList<>();
            run.add(i);
            // Cloned so the union grows without writing into the part's own box.
            float[] u = b.clone(); // union box of the run, without wings, tails and heads
            for (int d = 0; d < n; ++d) {
                // A run takes every part whose upward chain reaches the top, whatever its kind;
                // only the union box leaves some kinds out.
                if (d == i || !below(up, d, i)) {
                    continue;
                }
                run.add(d);
                float[] db = parts.get(d).box();
                if (db != null && kind[d] != Kind.WING && kind[d] != Kind.TAIL && kind[d] != Kind.HEAD) {
                    for (int a = 0; a < 3; ++a) {
                        u[a] = Math.min(u[a], db[a]);
                        u[a + 3] = Math.max(u[a + 3], db[a + 3]);
                    }
                }
            }
            // u[4] is the run's lowest point; it must reach the same ground line the leg test
            // used.
            if (u[4] < groundLine) {
                continue; // the run never reaches the ground
            }
            float cx = (u[0] + u[3]) * 0.5F;
            // side from the run's position, or from the name when it sits near the midline
            int s = Math.abs(cx - tcx) > 0.1F * thx ? (cx < tcx ? 1 : -1) : side[i];
            if (s == 0) {
                continue;
            }
            // Only tops of accepted runs get a depth; place reads nothing else from this array.
            tops[i] = (b[2] + b[5]) * 0.5F;
            runs.add(run);
            (s > 0 ? right : left).add(new int[]{i, runs.size() - 1});
        }
        // With fewer than two runs on a side, corners and legTops stay untouched and 0 is
        // returned.
        if (left.size() < 2 || right.size() < 2) {
            return 0;
        }
        // depths closer than the tie band are treated as level; the band scales with the longest box
        float length = 0F;
        for (Part p : parts) {
            if (p.box() != null) {
                length = Math.max(length, p.box()[5] - p.box()[2]);
            }
        }
        // Example: a longest box 3 deep gives a tie band of max(0.03125, 0.06) = 0.06.
        float tie = Math.max(0.03125F, 0.02F * length);
        place(parts, left, tops, tie, runs, BodyPlan.Corner.LEFT_FRONT, BodyPlan.Corner.LEFT_HIND, corners, legTops);
        place(parts, right, tops, tie, runs, BodyPlan.Corner.RIGHT_FRONT, BodyPlan.Corner.RIGHT_HIND, corners, legTops);
        // The count can exceed four, which classify uses to choose MANY_LEGGED.
        return left.size() + right.size();
    }

    private static boolean below(int[] up, int d, int top) {
        // The walk starts from d's upper part, not d itself, and is bounded to 64 steps.
        for (int x = up[d], s = 0; x >= 0 && s < 64; x = up[x], ++s) {
            if (x == top) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders one side's legs front to back, by depth, then by the end their names say, then by their
     * numbers. The first is front, the last hind, and middle legs join whichever end they are nearer.
     * Every part of a leg's run gets its corner.
     */
    private static void place(List<Part> parts, List<int[]> legs, float[] tops, float tie,
                              List<List<Integer>> runs, BodyPlan.Corner front, BodyPlan.Corner hind,
                              BodyPlan.Corner[] corners, boolean[] legTops) {
        // Smaller z sorts first and counts as front.
        legs.sort((a, b) -> {
            float za = tops[a[0]];
            float zb = tops[b[0]];
            if (Math.abs(za - zb) > tie) {
                return Float.compare(za, zb);
            }
            // level legs: the names decide
            List<String> ta = tokens(parts.get(a[0]).name());
            List<String> tb = tokens(parts.get(b[0]).name());
            int ea = end(ta);
            int eb = end(tb);
            if (ea != eb) {
                // -1 (front) sorts before 0 (no end) before 1 (hind), so an unnamed leg sits
                // between named front and hind ones.
                return Integer.compare(ea, eb);
            }
            int na = number(ta);
            int nb = number(tb);
            // Numbers decide only when both names carry one and they differ; otherwise depth
            // decides, even inside the tie band.
            return na >= 0 && nb >= 0 && na != nb ? Integer.compare(na, nb) : Float.compare(za, zb);
        });
        // legCorners only calls this with at least two legs per side, so first and last are
        // different runs.
        int first = legs.get(0)[0];
        int last = legs.get(legs.size() - 1)[0];
        float zf = tops[first];
        float zh = tops[last];
        for (int k = 0; k < legs.size(); ++k) {
            int top = legs.get(k)[0];
            float at = tops[top];
            boolean isFront;
            // Example: zf 0 and zh 10 send a middle leg at 4 to the front (4 < 6) and one at 5 to
            // the hind.
            if (k == 0) {
                isFront = true;
            } else if (k == legs.size() - 1) {
                isFront = false;
            } else {
                isFront = at - zf < zh - at; // middle legs join the nearer end; ties go hind
            }
            BodyPlan.Corner c = isFront ? front : hind;
            // Only the run's top is marked as a leg top, but every part in the run, wings and
            // tails included, gets the corner.
            legTops[top] = true;
            for (int part : runs.get(legs.get(k)[1])) {
                corners[part] = c;
            }
        }
    }

    private static float tb_top(@Nullable float[] tb) {
        // The top is the smallest Y, since larger Y is lower; with no torso, 0 is returned.
        return tb == null ? 0F : tb[1];
    }

    /**
     * A limb is an ARM or a LEG.
     */
    private static boolean limb(@Nullable Kind k) {
        // Tails and wings are not limbs, so grouping and corner runs never pass through them.
        return k == Kind.ARM || k == Kind.LEG;
    }

    /**
     * Whether part {@code a} is {@code b} itself or on its parent chain (followed at most 64 steps).
     */
    private static boolean isAncestor(List<Part> parts, int a, int b) {
        for (int x = b, step = 0; x >= 0 && step < 64; x = parts.get(x).parent(), ++step) {
            if (x == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * A part's side: the named one, else 1 when its box centre lies at smaller x than the torso, else -1.
     */
    private static int sideOf(List<Part> parts, int[] side, int i, float tcx) {
        if (side[i] != 0) {
            return side[i];
        }
        float[] b = parts.get(i).box();
        // A boxless part with no named side falls to -1.
        return b != null && (b[0] + b[3]) * 0.5F < tcx ? 1 : -1;
    }

    /**
     * Whether box {@code q} hangs below box {@code m}: its top lies between {@code m}'s middle and
     * {@code tol} past {@code m}'s bottom, it reaches lower than {@code m}, and the two overlap on x and z
     * by at least 30% of the narrower one.
     */
    static boolean hangsBelow(float[] q, float[] m, float tol) {
        // Example: if m spans Y 0 to 1 and tol is 0.0625, q's top must lie in 0.5 to 1.0625 and
        // its bottom below 1.0001.
        float mid = (m[1] + m[4]) * 0.5F;
        if (q[1] < mid || q[1] > m[4] + tol || q[4] <= m[4] + 0.0001F) {
            return false;
        }
        for (int a : new int[]{0, 2}) {
            float overlap = Math.min(q[a + 3], m[a + 3]) - Math.max(q[a], m[a]);
            float narrow = Math.min(q[a + 3] - q[a], m[a + 3] - m[a]);
            // Example: widths 0.4 and 1.0 need at least 0.12 of overlap on both x and z.
            if (overlap <= 0.0001F || overlap < 0.3F * narrow) {
                return false;
            }
        }
        return true;
    }

    /**
     * Links open and limb parts to the part they hang below, repeating until nothing changes (at most 8
     * passes). A part under a limb parent links to the nearest limb sibling above it; any other part links
     * to the nearest fitting part on its side and takes that part's kind and side, passing them on to its
     * descendants.
     */
    private static void groupByPlace(List<Part> parts, Kind[] kind, int[] side, boolean[] named, int[] hangsFrom,
                                     float tcx, float tol) {
        int n = parts.size();
        boolean changed = true;
        // Passes repeat because a part linked and given a kind in one pass can become a target, or
        // change a sibling test, in the next; eight passes cap it.
        for (int pass = 0; changed && pass < 8; ++pass) {
            changed = false;
            for (int i = 0; i < n; ++i) {
                float[] b = parts.get(i).box();
                int parent = parts.get(i).parent();
                Kind k = kind[i];
                // A part already linked is never relinked, so each link is set once.
                if (hangsFrom[i] >= 0 || b == null || (k != null && !limb(k))) {
                    continue;
                }
                if (parent >= 0 && limb(kind[parent])) {
                    // under a limb: hang from the nearest limb sibling above, unless that would make a loop
                    int sib = belowSibling(parts, kind, i, parent, tol);
                    // The hangsOn check refuses a sibling whose chain already leads back to i,
                    // which would close a loop.
                    if (sib >= 0 && !hangsOn(hangsFrom, parts, sib, i)) {
                        hangsFrom[i] = sib;
                        changed = true;
                    }
                } else {
                    // elsewhere: hang from the nearest limb or open part above on the same side, outside
                    // its own parent chain; a named part only from one of its own kind, a leg never from an arm
                    int best = -1;
                    float bestGap = Float.MAX_VALUE;
                    for (int j = 0; j < n; ++j) {
                        float[] m = parts.get(j).box();
                        // A part with a kind never hangs from an open part, while an open part may
                        // hang from either. Parts on each other's parent chain are excluded both
                        // ways.
                        if (j == i || m == null || (kind[j] != null && !limb(kind[j]))
                                || kind[j] == null && k != null || isAncestor(parts, i, j) || isAncestor(parts, j, i)
                                || hangsOn(hangsFrom, parts, j, i)) {
                            continue;
                        }
                        if (k == Kind.LEG && kind[j] == Kind.ARM) {
                            continue;
                        }
                        if (named[i] && k != kind[j]) {
                            continue;
                        }
                        if (sideOf(parts, side, i, tcx) != sideOf(parts, side, j, tcx)) {
                            continue;
                        }
                        if (hangsBelow(b, m, tol)) {
                            // The gap is the distance from i's top to the candidate's bottom, so
                            // the nearest part above wins.
                            float gap = Math.abs(b[1] - m[4]);
                            if (gap < bestGap) {
                                bestGap = gap;
                                best = j;
                            }
                        }
                    }
                    if (best >= 0) {
                        hangsFrom[i] = best;
                        // kind[best] may still be null when both parts are open; the link is kept
                        // and both stay open.
                        kind[i] = kind[best];
                        side[i] = sideOf(parts, side, best, tcx);
                        // Kind and side pass down so that i's own children follow it in this same
                        // pass.
                        spreadDown(parts, kind, side, named, i);
                        changed = true;
                    }
                }
            }
        }
    }

    /**
     * The limb sibling of {@code p} (same parent) that {@code p} hangs below with the smallest gap, or -1.
     */
    private static int belowSibling(List<Part> parts, Kind[] kind, int p, int parent, float tol) {
        float[] b = parts.get(p).box();
        int best = -1;
        float bestGap = Float.MAX_VALUE;
        for (int j = 0; j < parts.size(); ++j) {
            float[] m = parts.get(j).box();
            if (j == p || m == null || parts.get(j).parent() != parent || !limb(kind[j]) || !hangsBelow(b, m, tol)) {
                continue;
            }
            // The same gap as in groupByPlace: from p's top to the sibling's bottom.
            float gap = Math.abs(b[1] - m[4]);
            if (gap < bestGap) {
                bestGap = gap;
                best = j;
            }
        }
        return best;
    }

    /**
     * Whether {@code i} lies on {@code j}'s chain upward, following hang links where set and parents
     * otherwise (at most 64 steps).
     */
    private static boolean hangsOn(int[] hangsFrom, List<Part> parts, int j, int i) {
        // A hang link is followed before the parent, so the walk sees the chains groupByPlace
        // built.
        for (int x = j, step = 0; x >= 0 && step < 64; x = hangsFrom[x] >= 0 ? hangsFrom[x] : parts.get(x).parent(), ++step) {
            if (x == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes a limb kind and side down from part {@code i} to its descendants, skipping parts named as
     * something other than a limb.
     */
    private static void spreadDown(List<Part> parts, Kind[] kind, int[] side, boolean[] named, int i) {
        // Only indices after i are scanned, in order, so a parent at a lower index than its child
        // is updated before the child is read.
        for (int d = i + 1; d < parts.size(); ++d) {
            int p = parts.get(d).parent();
            // isAncestor(i, p) is true when p is i itself or lies below i.
            if (p < 0 || !isAncestor(parts, i, p) || (named[d] && !limb(kind[d]))) {
                continue;
            }
            // Nothing is copied under a parent that is not a limb, so an open i passes on nothing.
            if (limb(kind[p])) {
                kind[d] = kind[p];
                side[d] = side[p];
            }
        }
    }

    /**
     * Turns a run into a leg when its root is open or an unnamed arm and the run together reaches the
     * ground, sits below the torso line, is tall enough and stays on one side of the torso centre. The
     * run's parts become legs on the root's side, except those named as something other than a limb.
     */
    private static void legsToTheGround(List<Part> parts, Kind[] kind, int[] side, boolean[] named, int[] hangsFrom,
                                        float groundLine, float tcx, float thx, float belowLine, float minHeight) {
        int n = parts.size();
        for (int i = 0; i < n; ++i) {
            int parent = parts.get(i).parent();
            float[] b = parts.get(i).box();
            boolean root = (parent < 0 || kind[parent] != kind[i]) && hangsFrom[i] < 0;
            // Roots only: an open part, or an arm that got its kind from geometry or a link, never
            // a part named as arm.
            if (b == null || !root || (kind[i] != null && kind[i] != Kind.ARM) || (named[i] && kind[i] == Kind.ARM)) {
                continue;
            }
            // Gather the whole run below this root before deciding.
            List<Integer> run = new ArrayList<>();
            float[] u = b.clone();
            for (int d = 0; d < n; ++d) {
                // Run members are open or limb parts whose hang-or-parent chain reaches i.
                if (d != i && hangsOn(hangsFrom, parts, d, i) && (kind[d] == null || limb(kind[d]))) {
                    run.add(d);
                    float[] db = parts.get(d).box();
                    if (db == null) {
                        continue;
                    }
                    for (int a = 0; a < 3; ++a) {
                        u[a] = Math.min(u[a], db[a]);
                        u[a + 3] = Math.max(u[a + 3], db[a + 3]);
                    }
                }
            }
            // This step never promotes a part with nothing below it.
            if (run.isEmpty()) {
                continue;
            }
            // reaches the ground, centred below the torso line, tall enough, and on one side of the
            // torso centre (within a small tolerance)
            float tolX = 0.15F * thx;
            // Example: tcx 0 and thx 0.5 give tolX 0.075; a run spanning x -0.6 to 0.05 is on one
            // side, while one spanning -0.2 to 0.2 is not.
            boolean oneSide = u[3] <= tcx + tolX || u[0] >= tcx - tolX;
            if ((u[4] < groundLine) || (u[1] + u[4]) * 0.5F <= belowLine || (u[4] - u[1]) < minHeight || !oneSide) {
                continue;
            }
            int s = sideOf(parts, side, i, tcx);
            kind[i] = Kind.LEG;
            side[i] = s;
            for (int d : run) {
                // Run parts named as something other than a limb keep their kind; the root was set
                // above either way.
                if (named[d] && !limb(kind[d])) {
                    continue;
                }
                kind[d] = Kind.LEG;
                side[d] = s;
            }
        }
    }

    /**
     * The torso: the largest boxed part named as torso; failing that, the open part scoring best on volume
     * weighed against its distance from the model centre. -1 when there is none.
     */
    private static int pickTorso(List<Part> parts, Kind[] kind) {
        // the bounds of all boxes, for the model centre and size
        float[] all = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // The bounds of every box give the model centre and its largest extent.
        for (Part p : parts) {
            if (p.box() != null) {
                for (int a = 0; a < 3; ++a) {
                    all[a] = Math.min(all[a], p.box()[a]);
                    all[a + 3] = Math.max(all[a + 3], p.box()[a + 3]);
                }
            }
        }
        float mx = (all[0] + all[3]) * 0.5F, my = (all[1] + all[4]) * 0.5F, mz = (all[2] + all[5]) * 0.5F;
        // The 0.001 floor keeps the distance ratio finite when there are no boxes.
        float size = Math.max(0.001F, Math.max(all[3] - all[0], Math.max(all[4] - all[1], all[5] - all[2])));
        // pass 0: parts named as torso; pass 1: open parts
        for (int pass = 0; pass < 2; ++pass) {
            int best = -1;
            float bestScore = 0.0F;
            for (int i = 0; i < parts.size(); i++) {
                float[] b = parts.get(i).box();
                boolean candidate = pass == 0 ? kind[i] == Kind.TORSO : kind[i] == null;
                if (b == null || !candidate) {
                    continue;
                }
                float dx = (b[0] + b[3]) * 0.5F - mx, dy = (b[1] + b[4]) * 0.5F - my, dz = (b[2] + b[5]) * 0.5F - mz;
                float off = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / size;
                // Example: an open box of volume 1.0 whose centre is a quarter of the model size
                // from the centre scores 1.0 / (1 + 1) = 0.5.
                float score = pass == 0 ? volume(b) : volume(b) / (1.0F + 4.0F * off);
                // Scores start at 0 and must be beaten strictly, so a zero-volume box is never
                // picked.
                if (score > bestScore) {
                    bestScore = score;
                    best = i;
                }
            }
            // Open parts are tried only when no named torso has a positive volume.
            if (best >= 0) {
                return best;
            }
        }
        return -1;
    }

    private static float volume(float[] b) {
        // Inverted extents count as zero, so a malformed box has no volume instead of a negative
        // one.
        return Math.max(0F, b[3] - b[0]) * Math.max(0F, b[4] - b[1]) * Math.max(0F, b[5] - b[2]);
    }
}
