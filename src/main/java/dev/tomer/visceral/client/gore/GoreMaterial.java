/*
 * An immutable record for one flesh material. Its kind alone decides bleeds(), and its packed
 * 0xRRGGBB colour is split into 0..1 channels by r, g and b. Flags mark decals and dismemberment,
 * and amount is a multiplier that defaults to 1. The constants form a fixed palette, and ALL lists
 * them for byId's linear scan by id. withColor copies every field but the colour, so a recoloured
 * copy keeps its source's id.
 */
package dev.tomer.visceral.client.gore;

/**
 * A body's flesh: its kind and colour, whether it leaves decals and can be dismembered, and how
 * much of it a wound sheds.
 */
public record GoreMaterial(String id, Kind kind, int color, boolean decals, boolean dismember, float amount) {
    /**
     * Sets amount to 1. Among the constants, only FISH passes a different amount, 0.4.
     */
    public GoreMaterial(String id, Kind kind, int color, boolean decals, boolean dismember) {
        this(id, kind, color, decals, dismember, 1f);
    }

    /**
     * BONE, METAL, ASH and NONE never bleed, whatever their colour or flags.
     */
    public enum Kind {BLOOD, BONE, METAL, ASH, GOO, ENDER, NONE}

    public static final GoreMaterial RED = new GoreMaterial("red", Kind.BLOOD, 0x8A0303, true, true);
    public static final GoreMaterial DARK_RED = new GoreMaterial("dark_red", Kind.BLOOD, 0x4A0A06, true, true);
    public static final GoreMaterial GREEN = new GoreMaterial("green", Kind.BLOOD, 0x3F7A1E, true, true);
    public static final GoreMaterial INSECT = new GoreMaterial("insect", Kind.BLOOD, 0x8DA33A, true, true);
    public static final GoreMaterial BONE = new GoreMaterial("bone", Kind.BONE, 0xE8E2CF, false, true);
    public static final GoreMaterial METAL = new GoreMaterial("metal", Kind.METAL, 0xA8A8A8, false, false);
    public static final GoreMaterial GOLEM = new GoreMaterial("golem", Kind.METAL, 0x5C5853, false, true);
    public static final GoreMaterial ASH = new GoreMaterial("ash", Kind.ASH, 0x3A3A3A, true, false);
    public static final GoreMaterial SLIME = new GoreMaterial("slime", Kind.GOO, 0x5FB84B, true, false);
    public static final GoreMaterial MAGMA = new GoreMaterial("magma", Kind.GOO, 0xE0621B, true, false);
    public static final GoreMaterial ENDER = new GoreMaterial("ender", Kind.ENDER, 0x7A2A9C, true, true);
    public static final GoreMaterial SNOW = new GoreMaterial("snow", Kind.BONE, 0xF4FBFF, false, false);
    public static final GoreMaterial ICE = new GoreMaterial("ice", Kind.BONE, 0xCFE6FF, false, true);
    public static final GoreMaterial INK = new GoreMaterial("ink", Kind.BLOOD, 0x15151C, true, true);
    public static final GoreMaterial GLOW_INK = new GoreMaterial("glow_ink", Kind.BLOOD, 0x2FE0C8, true, true);
    public static final GoreMaterial GUARDIAN = new GoreMaterial("guardian", Kind.BLOOD, 0x3C9C8C, true, true);
    public static final GoreMaterial FISH = new GoreMaterial("fish", Kind.BLOOD, 0xB4454C, true, true, 0.4f);
    public static final GoreMaterial PALE = new GoreMaterial("pale", Kind.BLOOD, 0xE9A3B0, true, true);
    public static final GoreMaterial LAVA = new GoreMaterial("lava", Kind.BLOOD, 0xE5641A, true, true);
    public static final GoreMaterial SCULK = new GoreMaterial("sculk", Kind.BLOOD, 0x0E5A66, true, true);
    public static final GoreMaterial AMBER = new GoreMaterial("amber", Kind.BLOOD, 0xD99A1C, true, true);
    public static final GoreMaterial PUMPKIN = new GoreMaterial("pumpkin", Kind.BLOOD, 0xE5781A, true, true);
    public static final GoreMaterial CANDY = new GoreMaterial("candy", Kind.BLOOD, 0xE8509E, true, true);
    public static final GoreMaterial FRUIT = new GoreMaterial("fruit", Kind.BLOOD, 0x8E1E5A, true, true);

    /**
     * White with both flags off. Since it is in ALL, byId("none") finds it, whereas an unknown id
     * gives null.
     */
    public static final GoreMaterial NONE = new GoreMaterial("none", Kind.NONE, 0xFFFFFF, false, false);

    /**
     * Disintegration's flat ash: no decals, no dismemberment, and it does not bleed.
     */
    public static final GoreMaterial DUST = new GoreMaterial("dust", Kind.ASH, 0x9A9A9A, false, false);

    /**
     * The re-form tints.
     */
    public static final GoreMaterial IRON_FORM = new GoreMaterial("iron_form", Kind.METAL, 0x8E8C8C, false, true);
    public static final GoreMaterial DIAMOND_FORM = new GoreMaterial("diamond_form", Kind.BONE, 0x2FCFC8, false, true);
    public static final GoreMaterial STONE_FORM = new GoreMaterial("stone_form", Kind.ASH, 0x707070, false, true);
    public static final GoreMaterial SAND_FORM = new GoreMaterial("sand_form", Kind.ASH, 0xD6C794, false, true);

    /**
     * The copy keeps its id, so byId on that id still returns the palette entry, not this copy.
     */
    public GoreMaterial withColor(int newColor) {
        return new GoreMaterial(id, kind, newColor, decals, dismember, amount);
    }

    /**
     * byId scans in this order and returns the first match, so a constant left out of the array
     * cannot be found by id. Every id listed here is distinct.
     */
    public static final GoreMaterial[] ALL = {
            RED, DARK_RED, GREEN, INSECT, BONE, METAL, GOLEM, ASH, SLIME,
            MAGMA, ENDER, SNOW, ICE, INK, GLOW_INK, GUARDIAN, FISH, PALE,
            LAVA, SCULK, AMBER, PUMPKIN, CANDY, FRUIT, NONE,
            DUST, IRON_FORM, DIAMOND_FORM, STONE_FORM, SAND_FORM};

    public float r() {
        // Example: 0x8A0303 gives 138 / 255 ≈ 0.541.
        return ((color >> 16) & 0xFF) / 255f;
    }

    public float g() {
        return ((color >> 8) & 0xFF) / 255f;
    }

    public float b() {
        return (color & 0xFF) / 255f;
    }

    /**
     * Whether this material bleeds: blood, goo and ender do.
     */
    public boolean bleeds() {
        return kind == Kind.BLOOD || kind == Kind.GOO || kind == Kind.ENDER;
    }

    /**
     * The material with this id, or null when there is none.
     */
    public static GoreMaterial byId(String id) {
        // equals tolerates a null argument, so a null id matches nothing and returns null.
        for (var m : ALL) if (m.id.equals(id)) return m;
        return null;
    }
}
