/*
 * Loads a weapon table from a JSON resource on the classpath into an immutable list of entries,
 * and answers which entry applies to a given item. builtIn() parses the shipped resource once,
 * through load() and parse(). parse() turns each element of the "weapons" array into an Entry via
 * entry(), which maps kind and head words through kind() and head(), clamps the weight, lowercases
 * ids and categories, and drops entries that name or teach nothing. find() then makes three passes
 * over the list: exact ids, then glob ids (compiled once and cached in GLOBS), then categories.
 */
package dev.tomer.visceral.adapt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.hit.WeaponType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * The shipped weapon table, read from {@code /data/visceral/weapon_table.json}.
 *
 * <p>A weapon is a <em>kind</em> – what its blows do ({@link WeaponType}) – and a
 * <em>head</em> – which shape strikes ({@link BluntMath.Head}); a head alone implies a blunt
 * weapon. An entry that names neither an id nor a category, or carries neither a kind nor a
 * weight, is dropped.
 *
 * <p><b>Matching is by id first, {@code category} second.</b>
 */
public final class WeaponTable {

    public static final String RESOURCE = "/data/visceral/weapon_table.json";

    /**
     * Entries built by entry() have lowercased id and category, a weight that is NaN when none was
     * given, and a why that is never null. The type stays null when an entry carries only a
     * weight.
     */
    public record Entry(@Nullable String id, @Nullable String category,
                        @Nullable WeaponType type, @Nullable BluntMath.Head head,
                        double weight, String why) {

        /** Does this entry's {@code id} name {@code itemId}? Within {@code id}, {@code *}
         *  matches any run of id characters. */
        boolean matches(String itemId) {
            if (id == null) return false;
            // Plain equality is case-sensitive; it works because find() lowercases the item id and
            // entry() lowercases stored ids.
            if (id.indexOf('*') < 0) return id.equals(itemId);
            return glob(id).matcher(itemId).matches();
        }
    }

    private final List<Entry> entries;

    WeaponTable(List<Entry> entries) {
        // The copy makes the table immutable, so callers of entries() cannot change lookup
        // results.
        this.entries = List.copyOf(entries);
    }

    public List<Entry> entries() { return entries; }

    /**
     * The entry for this item, if any. Identical ids beat {@code *} globs beat categories —
     * the specific answer outranks the general one no matter where it sits in the file, so a
     * weapon that both belongs to a category and carries its own entry reads as itself.
     *
     * @param itemId   {@code namespace:path}
     * @param category the item's category, optionally namespaced, or {@code null}
     */
    @Nullable
    public Entry find(String itemId, @Nullable String category) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so
        // "Minecraft:Iron_Sword" finds the stored "minecraft:iron_sword".
        final String id = itemId.toLowerCase(java.util.Locale.ROOT);
        for (Entry e : entries) {                                       // exact
            // The whole exact pass finishes before any glob is tried, so an exact entry listed
            // after a matching glob still wins.
            if (e.id != null && e.id.indexOf('*') < 0 && e.id.equals(id)) return e;
        }
        for (Entry e : entries) {                                       // glob
            // Among globs, file order decides: the first one that matches is returned.
            if (e.id != null && e.id.indexOf('*') >= 0 && e.matches(id)) return e;
        }
        // Without a category, only ids can match.
        if (category == null || category.isBlank()) return null;
        String cat = category.toLowerCase(java.util.Locale.ROOT);
        // Only the text after the first colon is kept, so "mymod:mace" is compared as "mace".
        if (cat.contains(":")) cat = cat.substring(cat.indexOf(':') + 1); // drop the namespace
        for (Entry e : entries) {                                       // category
            if (e.category != null && e.category.equals(cat)) return e;
        }
        return null;
    }

    /**
     * volatile lets a thread that reads a non-null value see the fully built table, which the
     * lock-free fast path in builtIn() depends on.
     */
    @Nullable
    private static volatile WeaponTable builtIn;

    /** The shipped table, parsed once. Never throws: a broken file is a
     *  warning and an empty table. */
    public static WeaponTable builtIn() {
        WeaponTable t = builtIn;
        if (t == null) {
            synchronized (WeaponTable.class) {
                // Reading again under the lock covers another thread that finished loading between
                // the first check and the lock, so load() runs once.
                t = builtIn;
                if (t == null) {
                    t = load();
                    builtIn = t;
                }
            }
        }
        return t;
    }

    private static WeaponTable load() {
        try (InputStream in = WeaponTable.class.getResourceAsStream(RESOURCE)) {
            // A missing resource yields an empty table with no warning.
            if (in == null) return new WeaponTable(List.of());
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogOnce.warn("Visceral's weapon table (" + RESOURCE + ")", e);
            return new WeaponTable(List.of());
        }
    }

    public static WeaponTable parse(String json) {
        // Throws for malformed JSON or a root that is not an object; only load() catches this, so
        // other callers of parse() must handle it.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray list = root.getAsJsonArray("weapons");
        List<Entry> out = new ArrayList<>();
        // A missing "weapons" array gives an empty table rather than an error.
        if (list != null) for (JsonElement el : list) {
            Entry e = entry(el);
            if (e != null) out.add(e);
        }
        return new WeaponTable(out);
    }

    @Nullable
    private static Entry entry(JsonElement el) {
        // Non-object elements, such as stray strings or numbers, are skipped silently.
        if (!el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        String id = string(o, "id");
        String category = string(o, "category");
        if (id == null && category == null) return null;      // names nothing
        WeaponType type = kind(string(o, "kind"));
        BluntMath.Head head = head(string(o, "head"));
        // A head is a blunt weapon's shape: saying which shape implies what it is.
        if (head != null && type == null) type = WeaponType.BLUNT;
        // A missing or non-primitive weight becomes NaN, which means no weight was given.
        double weight = o.has("weight") && o.get("weight").isJsonPrimitive()
                ? o.get("weight").getAsDouble() : Double.NaN;
        // Clamps the weight to 0.3 to 3.0, so 5 becomes 3.0 and 0.1 becomes 0.3; NaN skips the
        // clamp and stays NaN.
        if (Double.isFinite(weight)) weight = Math.max(0.3, Math.min(3.0, weight));
        // An entry must carry a kind, possibly implied by a head, or a finite weight;
        // {"id":"x","why":"..."} is dropped.
        if (type == null && !Double.isFinite(weight)) return null; // teaches nothing
        String why = string(o, "why");
        return new Entry(id == null ? null : id.toLowerCase(java.util.Locale.ROOT),
                category == null ? null : category.toLowerCase(java.util.Locale.ROOT),
                type, head, weight, why == null ? "" : why);
    }

    @Nullable
    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Objects, arrays and JSON null count as absent. Primitives are trimmed, so a blank string
        // becomes "" rather than null.
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : null;
    }

    /**
     * One word for the kind of hurt a weapon does, synonyms included.
     * Returns {@code null} for a word that names nothing.
     */
    @Nullable
    public static WeaponType kind(@Nullable String word) {
        if (word == null) return null;
        // An unknown or misspelled word maps to null; with no head and no weight, that gets the
        // entry dropped.
        return switch (word.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "blunt", "bruise", "crush", "smash"              -> WeaponType.BLUNT;
            case "cut", "slash", "slice", "blade", "edged"        -> WeaponType.BLADE;
            case "chop", "hack", "axe"                            -> WeaponType.CHOP;
            case "stab", "pierce", "thrust", "point", "pointed"   -> WeaponType.PIERCE;
            default -> null;
        };
    }

    /**
     * One word for a blunt weapon's striking surface, synonyms included.
     * Returns {@code null} for a word that names nothing.
     */
    @Nullable
    public static BluntMath.Head head(@Nullable String word) {
        if (word == null) return null;
        // Matching is case- and whitespace-insensitive, so " Maul " gives HAMMER.
        return switch (word.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "round", "smooth", "ball", "knob"      -> BluntMath.Head.ROUND;
            case "spiked", "spikes", "spiky", "studded" -> BluntMath.Head.SPIKED;
            case "flanged", "flange", "mace"            -> BluntMath.Head.FLANGED;
            case "club", "staff", "pole"                -> BluntMath.Head.CLUB;
            case "hammer", "flat", "maul"               -> BluntMath.Head.HAMMER;
            default -> null;
        };
    }

    /**
     * Concurrent map because find() may run on several threads. Keys are glob id strings, so it
     * grows only with the distinct globs seen.
     */
    private static final Map<String, Pattern> GLOBS = new ConcurrentHashMap<>();

    private static Pattern glob(String id) {
        return GLOBS.computeIfAbsent(id, g -> {
            StringBuilder b = new StringBuilder();
            // *, not \w: ids carry dots and slashes, so a glob spans those too.
            String[] parts = g.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                // The class allows lowercase letters, digits and "_./-" but not ":". So
                // "minecraft:*_sword" matches "minecraft:iron_sword", but a leading "*" can never
                // cross the namespace colon.
                if (i > 0) b.append("[a-z0-9_./-]*");
                b.append(Pattern.quote(parts[i]));
            }
            // Entry.matches() calls matches(), not find(), so the pattern must cover the whole id.
            return Pattern.compile(b.toString());
        });
    }
}
