/*
 * Decides from an entity type's facts whether it counts as a machine, and returns the answer
 * together with a readable reason. classify walks a fixed ladder: the no-ragdoll tag, then the
 * kind, then the namespace, then words taken from the id's path and the class names. Creature
 * words are checked before single machine words and word pairs. Only a type outside the minecraft
 * and visceral namespaces can be called a machine by its words, and a creature class outside the
 * misc category can still overrule a machine name. The class holds only constant word tables.
 */
package dev.tomer.visceral.adapt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Decides from an entity type's facts whether it is a machine: a living entity that gets no ragdoll.
 * Modded types are judged by their tags, kind, names, class and category.
 */
public final class MachineClassifier {

    /** The tag that marks an entity type as a machine outright. */
    public static final String TAG = "visceral:no_ragdoll";

    /** What kind of entity the type builds. */
    public enum Kind { NOT_LIVING, LIVING, PLAYER }

    /** What is known about an entity type. {@code category} is its mob category's name, or {@code "misc"}. */
    public record Facts(String id, List<String> classes, List<String> tags, Kind kind,
                        boolean creatureClass, String category) {}

    /** Whether the type is a machine, and why. */
    public record Verdict(boolean machine, String reason) {}

    /** Words that name a machine. */
    static final Set<String> MACHINE_WORDS = Set.of(
            "vehicle", "vehicles",
            "cart", "minecart", "wagon", "carriage", "chariot",
            "car", "kart", "truck", "train", "locomotive", "tram", "trolley",
            "sled", "sleigh",
            "boat", "ship", "ships", "airship", "warship", "longship", "raft", "canoe", "kayak",
            "galley", "cog", "brigg", "drakkar", "submarine", "zeppelin", "blimp", "balloon",
            "aircraft", "airplane", "aeroplane", "plane", "biplane", "helicopter", "gyrodyne",
            "quadrocopter", "hovercraft",
            "siege", "catapult", "trebuchet", "ballista", "mangonel", "springald",
            "cannon", "culverin", "mortar", "bombard", "howitzer", "artillery",
            "turret", "contraption", "contraptions", "machine", "machinery");

    /** Machines named by two words in a row, where each word alone says too little. */
    private static final String[][] MACHINE_PAIRS = {
            {"battering", "ram"},
            {"siege", "tower"},
            {"hot", "air"},
    };

    /** Words that name a creature; any of them outweighs the machine words. */
    static final Set<String> CREATURE_WORDS = Set.of(
            "golem", "robot", "automaton", "android", "cyborg", "construct", "sentinel", "guardian", "titan", "colossus",
            "zombie", "skeleton", "undead", "ghoul", "ghost", "spirit", "wraith", "lich", "mummy", "vampire",
            "pirate", "sailor", "captain", "crew", "crewman", "rider", "driver", "pilot", "gunner",
            "knight", "soldier", "warrior", "villager", "illager", "pillager", "raider", "bandit",
            "man", "woman", "human", "beast", "monster", "creature", "animal", "dragon",
            "wyvern", "serpent", "worm", "spider", "crab", "fish", "shark", "whale",
            "squid", "bird", "horse", "mule", "donkey", "camel", "llama", "goat", "sheep", "pig", "cow", "dog",
            "wolf", "cat", "bear", "rat", "slime", "elemental", "mimic");

    /** Class-name words that make no claim, so they are left out. */
    private static final Set<String> FILLER = Set.of("entity", "abstract", "mob", "living", "base", "impl", "custom", "modded");

    private MachineClassifier() {}

    /**
     * Each step returns, so their order is the priority. Example: words [pirate, ship] give not a
     * machine, because the creature word pirate is found before machine words are looked for.
     */
    public static Verdict classify(Facts f) {
        // The tag decides outright.
        for (String tag : f.tags()) {
            // The tag must match whole, ignoring case, and it beats every other fact, even a
            // player kind.
            if (tag.equalsIgnoreCase(TAG)) return new Verdict(true, "tagged " + TAG);
        }
        // A non-living type is a machine without any name check.
        if (f.kind() == Kind.NOT_LIVING) return new Verdict(true, "not a living thing");
        if (f.kind() == Kind.PLAYER) return new Verdict(false, "a player");
        // Only modded types are judged by their names.
        String id = f.id().toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        // An id with no colon counts as the minecraft namespace, so it is never judged by its
        // name.
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        if (namespace.equals("minecraft") || namespace.equals("visceral")) {
            return new Verdict(false, "the game's own or Visceral's");
        }
        List<String> words = words(f);
        // first returns the earliest listed word that is in the set, so id words are reported
        // before class words.
        String creature = first(words, CREATURE_WORDS);
        if (creature != null) {
            return new Verdict(false, "a creature: \"" + creature + "\"");
        }
        String machine = first(words, MACHINE_WORDS);
        // Pairs are only tried when no single machine word matched.
        if (machine == null) machine = pair(words);
        if (machine == null) return new Verdict(false, "nothing marks it as a machine");
        // A creature class outside the misc category outweighs a machine name.
        if (f.creatureClass() && !"misc".equalsIgnoreCase(f.category())) {
            // Example: a modded type named with cart whose class is a creature kind and whose
            // category is monster stays a creature; with the category misc it would be a machine.
            return new Verdict(false, "named like a machine (\"" + machine
                    + "\") but a creature by its class and category");
        }
        return new Verdict(true, "a machine: \"" + machine + "\"");
    }

    /** Words of the id's path and of the class names, filler left out; the namespace is cut off
     *  before the id is split. */
    static List<String> words(Facts f) {
        List<String> words = new ArrayList<>();
        String id = f.id();
        words.addAll(PartClassifier.tokens(id.contains(":") ? id.substring(id.indexOf(':') + 1) : id));
        for (String c : f.classes()) {
            for (String w : PartClassifier.tokens(c)) {
                // FILLER is applied to class-name words only; words from the id are all kept.
                if (!FILLER.contains(w)) words.add(w);
            }
        }
        return words;
    }

    /**
     * Returns null when no word is in the set, and for an empty list.
     */
    private static String first(List<String> words, Set<String> set) {
        for (String w : words) if (set.contains(w)) return w;
        return null;
    }

    /**
     * Each pair is searched across the whole list before the next pair is tried, so table order
     * decides which pair is reported. The bound i + 1 < size keeps get(i + 1) inside the list and
     * skips lists shorter than two. Example: [big, battering, ram] matches at i = 1 and gives
     * "battering ram".
     */
    private static String pair(List<String> words) {
        for (String[] pair : MACHINE_PAIRS) {
            for (int i = 0; i + 1 < words.size(); i++) {
                if (words.get(i).equals(pair[0]) && words.get(i + 1).equals(pair[1])) {
                    return pair[0] + " " + pair[1];
                }
            }
        }
        return null;
    }
}
