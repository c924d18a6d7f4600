/*
 * Defines the fixed set of liquids as enum constants, each carrying a lookup id, an RGB tint and
 * two flags, and answers group questions through switch-based predicates. Lookups run by id
 * string, by ordinal with clamping, or by ordinal with a liveness check, and all three rely on the
 * declaration order from values(). The removed() predicate is the one filter the roster-wide
 * helpers share, so a removed constant keeps its ordinal slot but is skipped by offered, byId and
 * liveOrdinal.
 */
package dev.tomer.visceral.chem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The fixed roster of liquids. Each has a stable {@link #id}, a tint colour and two flags; the
 * methods below sort the roster into the groups the rest of the mod asks about.
 */
public enum Liquid {
    /**
     * Declaration order fixes each ordinal (LIFE is 0, SLEEP is 32), so inserting or reordering
     * constants shifts what byOrdinal and liveOrdinal resolve. The id need not match the constant
     * name: OSTEO is looked up as osteomorphosis.
     */
    LIFE("life", 0xF0506E, false, true),
    MENDING("mending", 0x5CC8FF, false, true),
    COAGULANT("coagulant", 0x9E1414, false, false),
    ADRENALINE("adrenaline", 0xFFD23C, false, true),
    PAINKILLER("painkiller", 0xEDEDF5, false, false),
    KNOCKOUT("knockout", 0x6C55CC, false, false),
    STRENGTH("strength", 0xFF6A10, false, false),
    ACID("acid", 0x9DFF2E, false, true),
    FLESH_EATER("flesh_eater", 0xC8D850, false, true),
    BONE_EATER("bone_eater", 0xE6DCC2, false, true),
    NECROSIS("necrosis", 0x56653A, false, true),
    REANIMATION("reanimation", 0x3E8E3E, false, true),
    RIGOR("rigor", 0x9CDCEB, false, true),
    DEATH("death", 0x1C1C1C, false, false),
    OSTEO("osteomorphosis", 0xF2ECDC, true, true),
    IMMORTALITY("immortality", 0xFFE79C, true, false),
    BERSERK("berserk", 0xD0103E, true, false),
    CURE("cure", 0x7CFFB2, true, true),
    HERO("hero_serum", 0x2FB4FF, false, false),
    FLASH_FREEZE("flash_freeze", 0xA8E6FF, false, true),
    RUBBER_BONES("rubber_bones", 0x7DE36B, false, true),
    FIREWORK("firework", 0xFF5FA2, false, true),
    REGEN("regen_serum", 0xB44DFF, false, false),
    IRON("iron_serum", 0xB8B8B8, false, false),
    DIAMOND("diamond_serum", 0x4AEDD9, false, false),
    STONE("stone_serum", 0x7F7F7F, false, false),
    SAND("sand_serum", 0xDBCFA3, false, false),
    GROWTH("growth_serum", 0x3E6BE0, false, false),
    SHRINK("shrink_serum", 0xD94FB8, false, false),
    PERMANENCE("permanence_serum", 0xE8B23A, false, false),
    /**
     * Kept in place so ordinal 30 still resolves: byId("blood_serum") returns null and
     * liveOrdinal(30) returns -1, yet byOrdinal(30) still yields this constant.
     */
    REMOVED_BLOOD("blood_serum", 0xA3001B, false, false),
    CARNIVORE("carnivore_serum", 0xB0333A, false, false),
    SLEEP("sleep_serum", 0x7F8FD9, false, false);

    /** Stable key, resolved back to the liquid by {@link #byId}. */
    public final String id;
    /** RGB tint. */
    public final int color;
    /**
     * Set only on OSTEO, IMMORTALITY, BERSERK and CURE.
     */
    public final boolean mixed;
    /** Whether the liquid still acts on a corpse. */
    public final boolean worksOnCorpses;

    Liquid(String id, int color, boolean mixed, boolean worksOnCorpses) {
        this.id = id;
        this.color = color;
        this.mixed = mixed;
        this.worksOnCorpses = worksOnCorpses;
    }

    /** Liquids that benefit whoever receives them. */
    public boolean helps() {
        // The three groupings are independent lists and may overlap: LIFE both helps and heals,
        // while OSTEO is lethal without helping. Any constant missing from a list falls to the
        // default false.
        return switch (this) {
            case LIFE, MENDING, COAGULANT, ADRENALINE, PAINKILLER, STRENGTH, IMMORTALITY, BERSERK,
                 CURE, HERO, RUBBER_BONES, REGEN, IRON, DIAMOND, STONE, SAND,
                 GROWTH, SHRINK, PERMANENCE, CARNIVORE -> true;
            default -> false;
        };
    }

    /** Liquids that can kill. */
    public boolean lethal() {
        return switch (this) {
            case ACID, FLESH_EATER, BONE_EATER, DEATH, OSTEO, FIREWORK -> true;
            default -> false;
        };
    }

    /** Liquids that heal. */
    public boolean heals() {
        return switch (this) {
            case LIFE, MENDING, COAGULANT, IMMORTALITY, CURE, REGEN -> true;
            default -> false;
        };
    }

    /**
     * True only for DIAMOND; offered, byId and hasVial never consult it, so DIAMOND is still
     * offered, found by id and given a vial.
     */
    public boolean retired() {
        return this == DIAMOND;
    }

    /** Removed liquids are left out of {@link #offered}, {@link #byId} and {@link #liveOrdinal}. */
    public boolean removed() {
        return this == REMOVED_BLOOD;
    }

    /** Every liquid that is not removed, in declaration order. */
    public static List<Liquid> offered() {
        List<Liquid> out = new ArrayList<>();
        for (Liquid l : values()) if (!l.removed()) out.add(l);
        return out;
    }

    /** Whether the liquid comes in a vial: not creative-only, not removed, and neither permanence nor carnivore. */
    public boolean hasVial() {
        return !creativeOnly() && !removed() && this != PERMANENCE && this != CARNIVORE;
    }

    public boolean creativeOnly() {
        return this == HERO || this == REGEN;
    }

    /** Liquid with this id; null for unknown ids and removed liquids. */
    @Nullable
    public static Liquid byId(String id) {
        // Matches the id exactly and case-sensitively; a null argument fails every equals and
        // yields null.
        for (Liquid l : values()) if (l.id.equals(id) && !l.removed()) return l;
        return null;
    }

    /** The ordinal if it is in range and names a liquid that is not removed, otherwise -1. */
    public static int liveOrdinal(int i) {
        Liquid[] all = values();
        // With 33 constants, -1 and 33 both give -1, as does 30 because REMOVED_BLOOD sits there;
        // any other index comes back unchanged.
        return i < 0 || i >= all.length || all[i].removed() ? -1 : i;
    }

    /** Liquid at an ordinal, clamped to the valid range. */
    public static Liquid byOrdinal(int i) {
        Liquid[] all = values();
        // Clamps instead of failing: -5 yields LIFE and 99 yields SLEEP. It does not skip removed
        // liquids, so pair it with liveOrdinal when that matters.
        return all[Math.max(0, Math.min(all.length - 1, i))];
    }
}
