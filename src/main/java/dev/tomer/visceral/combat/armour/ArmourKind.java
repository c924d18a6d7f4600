/*
 * Sorts an armour piece into hard plate, soft cloth or hide, chain or gold by the words in its item
 * id and, failing those, in its equip sound. The id is read first because it names the piece
 * itself, while many modded pieces borrow a vanilla equip sound. A piece that names none of these
 * is taken as hard plate.
 */
package dev.tomer.visceral.combat.armour;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/** What an armour piece is made like, as its id and equip sound tell. */
public enum ArmourKind {
    HARD, SOFT, CHAIN, GOLD;

    /** Words that mark a cloth, hide or padded piece. */
    private static final List<String> SOFT_WORDS = List.of("leather", "cloth", "wool", "silk", "linen", "hide", "fur",
            "robe", "cloak", "padded");

    /** Words that mark plate. */
    private static final List<String> HARD_WORDS = List.of("iron", "steel", "plate", "diamond", "netherite", "turtle");

    /**
     * The kind of a piece.
     *
     * @param id the item id's path, or an empty string
     * @param sound the equip sound's path, or an empty string
     */
    public static ArmourKind of(String id, String sound) {
        ArmourKind named = named(id);
        if (named == null) named = named(sound);
        return named != null ? named : HARD;
    }

    /** The kind one text names; chain and gold are asked first, so "chain_leather" is chain. */
    @Nullable
    private static ArmourKind named(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        if (t.contains("chain")) return CHAIN;
        if (t.contains("gold")) return GOLD;
        for (String w : SOFT_WORDS) if (t.contains(w)) return SOFT;
        for (String w : HARD_WORDS) if (t.contains(w)) return HARD;
        return null;
    }
}
