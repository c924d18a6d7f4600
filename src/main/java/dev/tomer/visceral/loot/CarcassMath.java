/*
 * Static, stateless rules behind the carcass. It covers how a count of each loot kind splits over
 * head, body and limbs, how many cuts a body needs by size, and what share a blow frees. It also
 * gives the chance to keep each freed extra, plus rot spoilage, bone adjustments, the 0..255
 * carving readout, and packing a blow's part and severed flag into a byte. Carcass calls share,
 * freedBy, plucks and carved; the rest are pure functions of their arguments.
 */
package dev.tomer.visceral.loot;

/**
 * The carcass's pure rules: how loot divides into parts and layers, how many
 * cuts a body takes, and what a tool's blow frees and keeps.
 */
public final class CarcassMath {

    /** How a kind of loot divides over the parts, and the layer it sits in. */
    public enum Kind {
        /** Meat: body and limbs, the flesh layer. */
        MEAT(0, 0.6, 0.4, FLESH),
        /** Hide: body and limbs, the skin layer. */
        HIDE(0, 0.7, 0.3, SKIN),
        /** Wool: all on the body, the skin layer. */
        WOOL(0, 1.0, 0, SKIN),
        /** Feathers: body and limbs, the skin layer. */
        FEATHER(0, 0.4, 0.6, SKIN),
        /** Bones: mostly limbs, the bone layer. */
        BONE(0, 0.4, 0.6, BONES),
        /** Heads: all on the head, the flesh layer. */
        HEAD(1, 0, 0, FLESH),
        /** Guts: all on the body, the flesh layer. */
        GUTS(0, 1, 0, FLESH);

        /** The share of each part: head, body, limbs. */
        final double[] share;
        /** The layer (SKIN, FLESH, BONES) this kind sits in. */
        public final int layer;

        Kind(double head, double body, double limbs, int layer) {
            // Shares are stored as head, body, limbs; every kind's shares sum to 1, so share()
            // hands out the whole count.
            this.share = new double[]{head, body, limbs};
            this.layer = layer;
        }

        /** Whether this kind may be kept as an extra: all but heads and guts. */
        public boolean extra() {
            // Heads and guts are never extras, so fillExtras discards them.
            return this != HEAD && this != GUTS;
        }
    }

    /** The tools a blow can be struck with. */
    public enum Tool {
        HAND,
        SHEARS,
        KNIFE,
        BLADE,
        CLEAVER,
        AXE,
        /** Anything that is not a tool. */
        NONE
        ;

        /** Whether the tool cuts into the carcass. */
        public boolean cuts() {
            return this == KNIFE || this == BLADE || this == CLEAVER || this == AXE;
        }

        /** Whether the tool chops rather than slices. */
        public boolean chops() {
            // Every chopping tool also cuts.
            return this == CLEAVER || this == AXE;
        }
    }

    /**
     * Part indices match Carcass's list order and its save keys.
     */
    public static final int HEAD = 0;
    public static final int BODY = 1;
    public static final int LIMBS = 2;
    public static final int PARTS = 3;

    /** Bit flag in a blow's {@link #code}; the low bits carry the part (1-based, 0 for none). */
    public static final int SEVERED = 16;

    /** The bounds of {@link #cutsFor}. */
    public static final int MIN_CUTS = 2;
    /**
     * MIN_CUTS and MAX_CUTS bound cutsFor, and their midpoint 5 splits bonesLeft's gains.
     */
    public static final int MAX_CUTS = 8;

    /** The layers, cut from the outside in. */
    public static final int SKIN = 0;
    /**
     * Ordered from the outside in, so a lower number is a shallower layer.
     */
    public static final int FLESH = 1;
    public static final int BONES = 2;
    public static final int LAYERS = 3;
    /** How many times limbs may be severed. */
    public static final int MAX_LIMBS = 6;

    /**
     * Parts of the salvage sum: a base, a step per looting level, and a bonus when hung.
     */
    static final double SALVAGE_BASE = 0.3;
    static final double SALVAGE_LOOTING = 0.15;
    static final double SALVAGE_HUNG = 0.1;

    private CarcassMath() {
    }

    /**
     * Divides a count of a kind over the parts (indexed {@code HEAD..LIMBS}) by
     * the kind's shares.
     */
    public static int[] share(Kind kind, int count) {
        var out = new int[PARTS];
        // Zero or negative counts give nothing to any part.
        if (count <= 0) return out;
        var rest = new double[PARTS];
        int given = 0;
        for (int p = 0; p < PARTS; p++) {
            double exact = count * kind.share[p];
            // The small epsilon keeps values like 0.7 * 10 from flooring to 6.
            out[p] = (int) Math.floor(exact + 1.0e-9);
            // A part with no share gets -1, so it never takes a leftover.
            rest[p] = kind.share[p] > 0 ? exact - out[p] : -1;
            given += out[p];
        }
        // the remainder goes by largest fraction, one per part, ties in order
        // body, limbs, head; with no part left to take one, the body takes the rest
        int[] order = {BODY, LIMBS, HEAD};
        while (given < count) {
            int best = -1;
            // Strictly larger wins, so ties go to the earlier entry in order. For 3 bones the
            // fractions are body 0.2 and limbs 0.8, so limbs get the leftover, for 0, 1, 2.
            for (int p : order) if (rest[p] >= 0 && (best < 0 || rest[p] > rest[best] + 1.0e-9)) best = p;
            if (best < 0) {
                // The body takes whatever remains if no eligible part is left.
                out[BODY] += count - given;
                break;
            }
            out[best]++;
            rest[best] = -1;
            given++;
        }
        return out;
    }

    /** How many cuts a body takes: more for a bulkier one, within MIN_CUTS..MAX_CUTS. */
    public static int cutsFor(double width, double height) {
        // Negative sizes count as 0. Example: width 0.9 and height 1.4 give a volume of 1.134.
        double volume = Math.max(0, width) * Math.max(0, width) * Math.max(0, height);
        // a non-finite size falls back to the most cuts
        if (!Double.isFinite(volume)) return MAX_CUTS;
        // Continuing: cbrt is about 1.043, and 1 + 2.607 rounds to 4. A zero size gives 1, clamped
        // to 2.
        int cuts = (int) Math.round(1 + 2.5 * Math.cbrt(volume));
        return Math.max(MIN_CUTS, Math.min(MAX_CUTS, cuts));
    }

    /** The work of a blow: two for a chop, one otherwise. */
    public static int work(boolean chop) {
        return chop ? 2 : 1;
    }

    /** The severing threshold for a body of this max health; lower for chops. */
    public static float severAt(float maxHealth, boolean chop) {
        // Example: max health 20 gives 8 for a chop and 12 otherwise; the floors 5 and 7 rule for
        // small bodies.
        return chop ? Math.max(5f, maxHealth * 0.4f) : Math.max(7f, maxHealth * 0.6f);
    }

    /**
     * One cut's take of what's left: a third, or half when severed, rounded
     * up; at least one while anything is left.
     */
    public static int freed(int left, boolean severed) {
        if (left <= 0) return 0;
        // Example: 7 left frees 3, or 4 when severed; 1 left always frees 1.
        int rance = severed ? (left + 1) / 2 : (left + 2) / 3;
        return Math.max(1, Math.min(left, rance));
    }

    /** What a tool reaches: hands and shears the skin only, cutting tools every layer, nothing else none. */
    public static boolean works(Tool tool, int layer) {
        // HAND and SHEARS reach only SKIN, the four cutting tools reach every layer, and NONE
        // reaches none.
        return switch (tool) {
            case HAND, SHEARS -> layer == SKIN;
            case KNIFE, BLADE, CLEAVER, AXE -> true;
            case NONE -> false;
        };
    }

    /** Whether a kind can be plucked: feathers and wool. */
    public static boolean plucks(Kind kind) {
        // Feathers and wool are the only kinds that can be plucked.
        return kind == Kind.FEATHER || kind == Kind.WOOL;
    }

    /** A tool's work per blow: none for non-cutting tools, more for chops and sharpness. */
    public static int work(Tool tool, int sharpness) {
        if (!tool.cuts()) return 0;
        int base = work(tool.chops());
        // half the sharpness, rounded up
        return base + (Math.max(0, sharpness) + 1) / 2;
    }

    /** What a tool's cut frees: a severing cut, or a knife or shears on the skin, takes the larger share. */
    public static int freedBy(Tool tool, int left, boolean severed, int layer) {
        // Knives and shears take half of the skin; other unsevered cuts take a third.
        boolean clean = severed || layer == SKIN && (tool == Tool.KNIFE || tool == Tool.SHEARS);
        return freed(left, clean);
    }

    /**
     * The chance (0..1) to keep each freed extra for a tool and layer, raised
     * by looting and by the carcass hanging; 0 where the tool keeps nothing.
     */
    public static double salvage(Tool tool, int layer, int looting, boolean hung) {
        double base = switch (tool) {
            case HAND -> layer == SKIN ? 0.0 : -1.0;
            // -1 marks a layer the tool keeps nothing from, which returns 0 before the base is
            // added.
            case SHEARS -> layer == SKIN ? 0.5 : -1.0;
            case KNIFE -> layer == SKIN ? 0.35 : layer == FLESH ? 0.2 : 0.1;
            case BLADE -> layer == SKIN ? 0.15 : layer == FLESH ? 0.1 : 0.0;
            case CLEAVER -> layer == SKIN ? -1.0 : layer == FLESH ? 0.15 : 0.35;
            case AXE -> layer == SKIN ? -1.0 : layer == FLESH ? 0.05 : 0.2;
            case NONE -> -1.0;
        };
        // Example: a knife on flesh with no looting, not hung, gives 0.3 + 0.2 = 0.5. A knife on
        // skin with looting 2 while hung sums to 1.05 and clamps to 1.
        return base < 0 ? 0.0 : Math.max(0.0, Math.min(1.0,
            SALVAGE_BASE + base + SALVAGE_LOOTING * Math.max(0, looting) + (hung ? SALVAGE_HUNG : 0.0)));
    }

    /** Rot up to SPOIL_FROM spoils nothing; at SPOIL_ALL everything is spoiled. */
    static final double SPOIL_FROM = 0.4;
    static final double SPOIL_ALL = 0.85;

    /** The share (0..1) a rot of {@code rot} spoils, rising linearly between SPOIL_FROM and SPOIL_ALL. */
    public static double spoiled(double rot) {
        // Written as a negated comparison, so a NaN rot also spoils nothing.
        if (!(rot > SPOIL_FROM)) return 0;
        return Math.min(1.0, (rot - SPOIL_FROM) / (SPOIL_ALL - SPOIL_FROM));
    }

    /** How many of {@code count} the rot has spoiled ({@code 0..count}). */
    public static int rotten(int count, double rot) {
        // Example: rot 0.6 spoils 0.2 / 0.45 ≈ 0.444, so 4 of 10.
        return Math.max(0, Math.min(count, (int) Math.round(count * spoiled(rot))));
    }

    /**
     * How many of {@code extras} stay unmarred: none when blasted, otherwise a
     * quarter fewer for each shot past the first.
     */
    public static int unmarred(int extras, int shots, boolean blasted) {
        if (blasted || extras <= 0) return 0;
        // Example: with 3 shots, keep is 0.5, so 10 extras leave 5; at 5 or more shots, keep is 0.
        double keep = Math.max(0, 1.0 - 0.25 * Math.max(0, shots - 1));
        return (int) Math.floor(extras * keep + 1.0e-9);
    }

    /**
     * Net bones owed when a carcass empties: none unless fleshy, a loss for the
     * fewest cuts, a gain otherwise; a cleaver adds one either way.
     */
    public static int bonesLeft(int cuts, boolean fleshy, boolean cleaver) {
        if (!fleshy) return 0;
        // At 2 cuts or fewer, 2 bones are lost, or 3 with a cleaver.
        if (cuts <= MIN_CUTS) return -(cleaver ? 3 : 2);
        // 5 cuts or more gains 2, fewer gains 1, plus 1 for a cleaver; 3 cuts with a cleaver gives
        // 2.
        return (cuts >= (MIN_CUTS + MAX_CUTS) / 2 ? 2 : 1) + (cleaver ? 1 : 0);
    }

    /**
     * How carved a part reads, {@code 0} (as started) to 255 (stripped), over
     * item counts. A part that started empty reads 0.
     */
    public static int carved(int start, int left) {
        if (start <= 0) return 0;
        // Left is clamped into 0..start, so an overfull part reads 0 rather than going negative.
        double done = 1.0 - (double) Math.max(0, Math.min(start, left)) / (double) start;
        return (int) Math.round(done * 255.0);
    }

    /** A blow as a byte: the part (1-based, 0 for none) in the low bits, plus the severed flag. */
    public static byte code(int part, boolean severed) {
        // Example: the limbs (2), severed, give 3 | 16 = 19; an out-of-range part gives 0 in the
        // low bits.
        return (byte) ((part >= 0 && part < PARTS ? part + 1 : 0) | (severed ? SEVERED : 0));
    }

    /** The part of a {@link #code}; the body when none. */
    public static int part(byte code) {
        // The low four bits hold the part. 19 gives 3 - 1 = 2, while 0 gives -1, which falls back
        // to the body.
        int p = (code & 0x0F) - 1;
        return p >= 0 && p < PARTS ? p : BODY;
    }

    /** Whether a {@link #code} blow severed. */
    public static boolean severed(byte code) {
        return (code & SEVERED) != 0;
    }
}
