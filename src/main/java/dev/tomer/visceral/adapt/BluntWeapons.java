/*
 * Decides whether an item counts as blunt by matching lowercased text against a word list, trying
 * the combat-mod category, then tag paths, then, for items with a max stack of 1, the id path and
 * class names, and returning a short reason at the first match. A candidate text that contains an
 * edged stem is passed over, so a name such as "hammer_axe" never counts. blunt and category are
 * yes/no forms built on the same found and edged checks.
 */
package dev.tomer.visceral.adapt;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Decides which weapons are blunt, from an item's combat-mod category, tags, id and class names
 * matched against a word list. Names that also carry an edged stem are never blunt.
 */
public final class BluntWeapons {

    private BluntWeapons() {
    }

    /** The default words that mark a name as blunt; matched as substrings. */
    public static final List<String> DEFAULT_WORDS = List.of(
            "hammer", "mace", "maul", "club", "flail", "morningstar", "morgenstern",
            "cudgel", "bludgeon", "mallet", "sledge", "kanabo", "tetsubo", "truncheon"
    );

    /** Whole id segments that count as blunt — "bat"/"baton" would false-hit inside "battle" or "combat". */
    private static final List<String> WHOLE_WORDS = List.of("bat", "baton");

    /** Stems that mark a name as edged; an edged name is never blunt. */
    private static final List<String> EDGED = List.of(
            "axe", "sword", "blade", "spear", "halberd", "scythe", "sickle", "knife", "dagger",
            "katana", "glaive",
            "macuahuitl", "pickaxe");

    /**
     * Why it is blunt — null when not. Checked in order: the combat-mod category, the tags, then,
     * for unstackable items only, the id and the class names.
     */
    public static @Nullable String why(String id, List<String> classes, List<String> tags,
                                       @Nullable String category, int maxStack,
                                       List<? extends String> words) {
        if (words.isEmpty()) {
            return null; // no words: nothing is blunt by detection
        }
        if (category != null && !category.isBlank()) {
            String cat = category.toLowerCase(Locale.ROOT);
            String w = found(cat, words);
            // A category "mace" matches and returns "its combat mod calls it a mace"; an edged or
            // unmatched category falls through to the tags instead of deciding.
            if (w != null && !edged(cat)) {
                return "its combat mod calls it a " + cat;
            }
        }
        for (String tag : tags) {
            String t = tag.toLowerCase(Locale.ROOT);
            // Only the path after the first colon is matched, so the namespace cannot trigger a
            // word and "c:tools/maces" matches through "mace"; "blunt" in a path counts even
            // without a listed word, and an edged tag is skipped so later tags still get a chance.
            String path = t.contains(":") ? t.substring(t.indexOf(':') + 1) : t;
            if (found(path, words) != null || path.contains("blunt")) {
                if (edged(path)) {
                    continue;
                }
                return "tagged " + tag;
            }
        }
        if (maxStack != 1) {
            // stackable items are never blunt by name or class
        } else {
            // An edged id path skips both id checks, but the class check below still runs.
            String path = id.toLowerCase(Locale.ROOT);
            path = path.contains(":") ? path.substring(path.indexOf(':') + 1) : path;
            if (!edged(path)) {
                if (found(path, words) != null) {
                    return "named like a blunt weapon";
                }
                // Splitting on _, /, . and - gives whole tokens, so "iron_bat" hits "bat" while
                // "battle_staff" does not.
                for (String token : path.split("[_/.\\-]")) {
                    if (WHOLE_WORDS.contains(token)) {
                        return "named like a blunt weapon";
                    }
                }
            }
            // Each class name is tested on its own, and an edged one is skipped instead of ending
            // the loop.
            for (String c : classes) {
                String name = c.toLowerCase(Locale.ROOT);
                if (found(name, words) != null && !edged(name)) {
                    return "its class is a blunt weapon";
                }
            }
        }
        return null;
    }

    /** Is it blunt — see {@link #why}. */
    public static boolean blunt(String id, List<String> classes, List<String> tags,
                                @Nullable String category, int maxStack,
                                List<? extends String> words) {
        return why(id, classes, tags, category, maxStack, words) != null;
    }

    /** Does a combat-mod category name a blunt, non-edged weapon? */
    public static boolean category(@Nullable String category, List<? extends String> words) {
        // Same test as the first step of why, without its empty-list guard; an empty list finds
        // nothing, so the answer is false anyway.
        if (category == null || category.isBlank()) {
            return false;
        }
        String cat = category.toLowerCase(Locale.ROOT);
        return found(cat, words) != null && !edged(cat);
    }

    /** The first word the text contains, or null. */
    private static @Nullable String found(String text, List<? extends String> words) {
        // Words are trimmed and lowercased on each call and blank ones are skipped, so a config
        // entry " Mace " still matches; the first match in list order is returned.
        for (String w : words) {
            String word = w.trim().toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && text.contains(word)) {
                return word;
            }
        }
        return null;
    }

    private static boolean edged(String text) {
        // Plain substring test, so any text containing "axe" anywhere counts as edged.
        for (String w : EDGED) {
            if (text.contains(w)) {
                return true;
            }
        }
        return false;
    }
}
