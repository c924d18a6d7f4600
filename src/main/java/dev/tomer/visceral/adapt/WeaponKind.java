/*
 * Names the weapon families the classifier returns and translates each into the rest of the
 * system's terms: a hit type, a wound shape, a blade length and display text. Lookups by string go
 * through byId, which accepts the lowercase constant name. The nested Cut enum maps wound shapes
 * onto the melee override cuts.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.hit.WeaponOverrides;
import dev.tomer.visceral.hit.WeaponType;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The weapon families the classifier can name. Each family maps to a
 * {@link WeaponType} and a {@link Cut} (which kind of wound a hit opens).
 */
public enum WeaponKind {
    SWORD, GREATSWORD, DAGGER, AXE, SPEAR, BLUNT,
    /** Fists, gauntlets, knuckle weapons. */
    FIST,
    /** A tool rather than a weapon: pickaxes, shovels, hoes and the like. */
    TOOL,
    BOW, CROSSBOW,
    /** A firearm. */
    GUN,
    /** A thrown explosive (grenades, molotovs, dynamite). */
    GRENADE,
    /** A caster's weapon (wand, staff, spellbook). */
    MAGIC,
    OTHER;

    /** The weapon type: blades, chops and piercers; everything else is blunt. */
    public WeaponType type() {
        // Ranged, magic, fist, tool and other families all fall to BLUNT here, so only the five
        // melee blade or point families differ.
        return switch (this) {
            case SWORD, GREATSWORD, DAGGER -> WeaponType.BLADE;
            case AXE -> WeaponType.CHOP;
            case SPEAR -> WeaponType.PIERCE;
            default -> WeaponType.BLUNT;
        };
    }

    /** The wound family this weapon opens. */
    public Cut cut() {
        return switch (this) {
            case SWORD, GREATSWORD, DAGGER -> Cut.CUT;
            case AXE -> Cut.CHOP;
            // Spears, arrows and bolts puncture.
            case SPEAR, BOW, CROSSBOW -> Cut.STAB;
            case GUN -> Cut.GUN;
            case GRENADE -> Cut.EXPLOSIVE;
            default -> Cut.BRUISE;
        };
    }

    /** The blade length this family contributes; zero for weapons without a blade. */
    public double bladeLength() {
        // A spear at 1.6 is the longest; every family outside these five contributes no length.
        return switch (this) {
            case SWORD      -> 1.0;
            case GREATSWORD -> 1.5;
            case DAGGER     -> 0.5;
            case AXE        -> 0.8;
            case SPEAR      -> 1.6;
            default         -> 0.0;
        };
    }

    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** The display label: GREATSWORD reads "long sword". */
    public String label() {
        return switch (this) {
            case GREATSWORD -> "long sword";
            case TOOL -> "tool";
            default -> id();
        };
    }

    /** Looks a kind up by its lowercase name; "long sword" and "longsword" also mean GREATSWORD. */
    @Nullable
    public static WeaponKind byId(@Nullable String id) {
        if (id == null) return null;
        // Spaces become underscores after trimming and lowercasing, so " Long Sword " becomes
        // "long_sword" and then matches the GREATSWORD alias.
        var k = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // Aliases are checked first; "greatsword" itself still matches through the loop because
        // id() is the lowercase constant name.
        if (k.equals("long_sword") || k.equals("longsword")) return GREATSWORD;
        for (var v : values()) {
            if (v.id().equals(k)) return v;
        }
        return null;
    }

    /** The wound geometry a hit opens. */
    public enum Cut {
        /** Edged weapons. */
        CUT,
        /** Axes. */
        CHOP,
        /** Puncturing points: spears, arrows, bolts. */
        STAB,
        /** Blunt trauma: the default wound. */
        BRUISE,
        /** A gunshot. */
        GUN,
        /** A detonation. */
        EXPLOSIVE;

        public WeaponOverrides.Cut melee() {
            return switch (this) {
                case CUT -> WeaponOverrides.Cut.CUT;
                case CHOP -> WeaponOverrides.Cut.CHOP;
                case STAB -> WeaponOverrides.Cut.STAB;
                // Gunshot, explosive and bruise all collapse to BRUISE, because the override cuts
                // offer only the three edged shapes plus bruise.
                default -> WeaponOverrides.Cut.BRUISE; // the melee cuts have no gun or blast shape
            };
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }

        @Nullable
        public static Cut byId(@Nullable String id) {
            if (id == null) return null;
            for (var k : values()) {
                // Input is trimmed and lowercased but spaces are not converted, so "bruise" and "
                // BRUISE " match while anything else returns null.
                if (k.id().equals(id.trim().toLowerCase(Locale.ROOT))) return k;
            }
            return null;
        }
    }
}
