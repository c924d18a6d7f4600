/*
 * Turns what is known about an entity type into a guessed material, an optional gore route and a
 * confidence from 0.3 to 0.85. classify gathers words from the lowercased id's path and from the
 * class names, lets any tag decide first, then tests the words against fixed groups in a set
 * order. It returns at the first group that matches, so a mob whose words fall in two groups gets
 * the earlier group's guess. Nothing is kept between calls.
 */
package dev.tomer.visceral.adapt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/** Guesses what a mob is made of from its id, class names and tags. */
public final class CreatureClassifier {

    /** The guessed material, an optional gore route, how sure the guess is, and why. */
    public record Guess(String material, @Nullable String gore, float confidence, String reason) {}

    /** What is known about an entity type: its id, the simple names of its classes, and its tags. */
    public record Facts(String id, List<String> classes, List<String> tags) {}

    private CreatureClassifier() {}

    /**
     * Words are matched whole, so a group catches only the exact spellings it lists, while tags
     * are matched by substring. Example: words [skeleton, zombie] give bone at 0.85, because the
     * skeleton check comes before the undead one.
     */
    public static Guess classify(Facts f) {
        List<String> words = new ArrayList<>();
        String id = f.id().toLowerCase(Locale.ROOT);
        // Words from the id's path and from the class names, with filler words left out.
        words.addAll(PartClassifier.tokens(id.contains(":") ? id.substring(id.indexOf(':') + 1) : id));
        for (String c : f.classes()) {
            // These filler words are dropped from class names only; the same word in the id's path
            // is kept.
            for (String w : PartClassifier.tokens(c)) if (!w.equals("entity") && !w.equals("abstract")
                    && !w.equals("mob") && !w.equals("monster")) words.add(w);
        }
        // Declared tags outrank words.
        for (String tag : f.tags()) {
            String t = tag.toLowerCase(Locale.ROOT);
            if (t.contains("skeleton")) return new Guess("bone", null, 0.85f, "tagged " + tag);
            if (t.contains("undead")) return new Guess("undead", "dark_red", 0.8f, "tagged " + tag);
            if (t.contains("arthropod")) return new Guess("flesh", "insect", 0.8f, "tagged " + tag);
            if (t.contains("golem") || t.contains("construct")) return new Guess("golem", null, 0.75f, "tagged " + tag);
        }

        // lich is listed here and among the undead words; this earlier check makes a lich bone.
        if (has(words, "skeleton", "skeletons", "skelly", "lich", "bones", "boneman")) {
            return new Guess("bone", null, 0.85f, "a skeleton");
        }
        if (has(words, "slime", "ooze", "blob", "jelly", "gel", "goo", "sludge", "slug")) {
            // A magma slime is hot before it is slimy.
            return has(words, "magma", "lava")
                    ? new Guess("magma", null, 0.85f, "a magma slime")
                    : new Guess("slime", null, 0.85f, "a slime");
        }
        if (has(words, "ghost", "spirit", "wraith", "specter", "spectre", "wisp", "soul",
                "apparition", "poltergeist", "shade", "banshee")) {
            return new Guess("spirit", null, 0.8f, "a ghost or spirit");
        }
        // Constructs and elementals are judged by what they are made of.
        boolean ironGolem = has(words, "golem", "robot", "mech", "automaton", "construct", "sentinel", "turret",
                "droid", "android", "cyborg", "drone", "titan", "colossus", "gargoyle", "statue");
        // Only golem-like or elemental words open this branch, and the material tests inside run
        // in order: snow, stone, wood, fire, metal. Example: words [ice, golem] give snow at 0.8,
        // not the plain golem guess.
        if (ironGolem || has(words, "elemental")) {
            if (has(words, "snow", "ice", "frost", "frozen"))
                return new Guess("snow", null, 0.8f, "a construct of snow or ice");
            if (has(words, "stone", "rock", "obsidian", "granite", "clay", "brick", "gargoyle", "statue",
                    "marble", "earth", "basalt"))
                return new Guess("stone", null, 0.8f, "a construct of stone");
            if (has(words, "wood", "wooden", "timber", "tree"))
                return new Guess("wood", null, 0.8f, "a construct of wood");
            if (has(words, "fire", "flame", "ember", "ash", "magma", "lava", "blaze"))
                return new Guess("ash", null, 0.75f, "a fire construct");
            if (has(words, "iron", "metal", "steel", "copper", "clockwork", "mech", "robot", "automaton",
                    "droid", "android", "cyborg", "drone", "turret", "netherite", "gold", "golden", "tin", "bronze"))
                return new Guess("metal", null, 0.85f, "a construct of metal");
            // A golem-like word with no material word gives the plain golem guess at 0.6. An
            // elemental with no material word falls through to the creature checks below.
            if (ironGolem) return new Guess("golem", null, 0.6f, "a golem");
        }
        // cinder is only in this list and not in the fire construct test, so an elemental named
        // with it lands here and not in the construct branch.
        if (has(words, "blaze", "ember", "cinder", "ash")) {
            return new Guess("ash", null, 0.7f, "a creature of fire and ash");
        }
        if (has(words, "treant", "ent", "dryad", "mandrake", "stump", "tree", "woodling")) {
            return new Guess("wood", null, 0.7f, "a creature of wood");
        }
        if (has(words, "ender", "endling", "void")) {
            return new Guess("ender", null, 0.7f, "an ender creature");
        }
        // Undead are checked before insects.
        if (has(words, "zombie", "undead", "ghoul", "mummy", "draugr", "revenant", "corpse",
                "husk", "drowned", "wight", "vampire", "zombified", "rotting", "rotten", "lich")) {
            // Example: words [zombie, spider] give undead with the dark_red route, never the
            // insect route.
            return new Guess("undead", "dark_red", 0.75f, "undead");
        }
        if (has(words, "spider", "insect", "bug", "beetle", "ant", "mantis", "scorpion", "centipede",
                "millipede", "wasp", "hornet", "fly", "tick", "mite", "roach", "cockroach",
                "arachnid", "locust", "termite", "moth", "larva", "maggot")) {
            return new Guess("flesh", "insect", 0.75f, "an insect or arachnid");
        }
        if (has(words, "squid", "octopus", "kraken", "cuttlefish", "nautilus")) {
            // The gore route becomes glow_ink only when a glow word is also present, as in [glow,
            // squid]; the material is flesh either way.
            return new Guess("flesh", has(words, "glow", "glowing") ? "glow_ink" : "ink", 0.75f, "a cephalopod");
        }
        if (has(words, "fish", "shark", "eel", "piranha", "carp", "trout", "bass", "ray",
                "anglerfish", "barracuda", "tuna")) {
            return new Guess("flesh", "fish", 0.7f, "a fish");
        }
        if (has(words, "sculk", "warden")) {
            return new Guess("flesh", "sculk", 0.7f, "a sculk creature");
        }
        // Reached when no tag or word group matched, including an empty word list; the low 0.3
        // marks it as the default.
        return new Guess("flesh", null, 0.3f, "nothing marks it as other than flesh and blood");
    }

    /**
     * Returns true if any word equals any candidate. The comparison is exact and case-sensitive,
     * and an empty word list always gives false.
     */
    private static boolean has(List<String> words, String... any) {
        for (String w : words) for (String a : any) if (w.equals(a)) return true;
        return false;
    }
}
