/*
 * Sorts a round into one of six classes that other code reads, for instance as spray's spread
 * multiplier or as the ordinal decoded by byId. classify tries four sources in order: a config
 * override looked up by lower-cased id and then by normalised key, the shipped TABLE, the
 * substrings byWords recognises, and last the damage, armour-piercing and pellet thresholds in
 * byNumbers. key is the shared normaliser, so the table, the word checks and the override map all
 * compare the same form of a name. overrides builds that map from id=class strings through named.
 */
package dev.tomer.visceral.hit;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A round's class, read from its name when the name is known and from its damage and armour
 * piercing otherwise. Config overrides ({@code id=class}) take precedence over both.
 */
public enum Calibre {
    NONE, PISTOL, INTERMEDIATE, FULL_POWER, ANTI_MATERIEL, BUCKSHOT;

    /**
     * Cached once because values() copies its array on every call. byId indexes this array by
     * ordinal, so the order of the constants is the wire format, and reordering them changes how
     * received bytes decode.
     */
    private static final Calibre[] VALUES = values();

    /** Decodes the byte a projectile carried over the wire; anything unheard of is no calibre at all. */
    public static Calibre byId(int id) {
        // Out-of-range ids, negative ones included, fall back to NONE instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }

    /** Spread multiplier for this class. */
    public double spray() {
        return switch (this) {
            case PISTOL -> 0.85;
            case FULL_POWER -> 1.15;
            case ANTI_MATERIEL -> 1.35;
            case BUCKSHOT -> 0.60;
            default -> 1.0;
        };
    }

    /** What the named rounds say they are: normalised name → class. Case and separators do not matter. */
    static final Map<String, Calibre> TABLE = table();

    /**
     * Keys must already be in key's normalised form, lower-case letters and digits only, or a
     * lookup with TABLE.get(key(...)) can never reach them. A key listed twice keeps the class of
     * its last put.
     */
    private static Map<String, Calibre> table() {
        Map<String, Calibre> t = new HashMap<>();
        put(t, PISTOL, "9mm", "9x19", "9x18", "9x21", "9mmpara", "45acp", "22wmr", "22lr",
                "57x28", "46x30", "762x25", "380acp", "40sw", "10mm", "357sig",
                "32acp", "25acp", "45gap", "38special", "38spl", "9mak", "765");
        put(t, INTERMEDIATE, "556x45", "556", "556nato", "223", "545x39", "762x39", "58x42",
                "300blk", "300aac", "9x39", "68spc", "65grendel", "762x35", "556x45nato");
        put(t, FULL_POWER, "308", "762x51", "762x51nato", "762x54", "762x54r", "3006",
                "792x57", "8mm", "8mmmauser", "303", "303british", "65creedmoor",
                "68x51", "68x51fury", "277fury", "357mag", "357magnum", "4570",
                "65x55", "75x55", "762nato");
        put(t, ANTI_MATERIEL, "50bmg", "127x99", "127x108", "145x114", "20mm", "338", "338lapua",
                "338lm", "338lapuamagnum", "408", "408cheytac", "375cheytac", "300winmag",
                "50ae", "500mag", "500sw", "454", "454casull", "460", "460sw", "44mag", "44magnum",
                "50cal", "50");
        put(t, BUCKSHOT, "12g", "12ga", "12gauge", "20g", "20ga", "20gauge", "16g", "10g", "410",
                "410bore", "buckshot", "00buck", "buck");
        put(t, NONE, "40mm", "rpgrocket", "rocket", "grenade", "40x46", "30x29", "84mm"); // no body in it to stop
        return Map.copyOf(t);
    }

    private static void put(Map<String, Calibre> t, Calibre c, String... keys) {
        for (String k : keys) {
            t.put(k, c);
        }
    }

    /**
     * The shipped name of a round: lower-case, namespace and path dropped, and every separator —
     * dots, dashes, underscores — gone. {@code immersive_firearms:7.62x51mm_ap_ammo} becomes
     * {@code 762x51mmap}. A wrapper word (ammo, round, rounds, cartridge, bullet, bullets) at
     * either end of the name is dropped on the way.
     */
    public static String key(@Nullable String ammoId) {
        if (ammoId == null) {
            return "";
        }
        String s = ammoId.toLowerCase(java.util.Locale.ROOT);
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(colon + 1);
        }
        // The namespace is cut at the first colon and the path at the last slash, so
        // mod:guns/9mm_round leaves 9mm_round.
        int slash = s.lastIndexOf('/');
        if (slash >= 0) {
            s = s.substring(slash + 1);
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
                b.append(ch);
            }
        }
        String k = b.toString();
        // Each wrapper word is tried once, in list order, at the start first and otherwise at the end.
        for (String w : new String[]{"ammo", "round", "rounds", "cartridge", "bullet", "bullets"}) {
            // ammo9mmrounds loses ammo at the start, skips round because it ends in rounds rather
            // than round, then loses rounds and leaves 9mm. The length check keeps a bare ammo as
            // ammo.
            if (k.startsWith(w) && k.length() > w.length()) {
                k = k.substring(w.length());
            } else if (k.endsWith(w) && k.length() > w.length()) {
                k = k.substring(0, k.length() - w.length());
            }
        }
        return k;
    }

    /**
     * Which class a shot counts as: a config override, else the shipped table or the words in
     * the name, else the numbers.
     */
    public static Calibre classify(@Nullable String ammoId, float damage, float armourPiercing, int pellets,
                                   Map<String, Calibre> overrides) {
        // The raw lower-cased id is tried before the normalised key, so an entry for the full id
        // wins over one that only shares its key.
        if (ammoId != null && !overrides.isEmpty()) {
            Calibre o = overrides.get(ammoId.toLowerCase(java.util.Locale.ROOT));
            if (o == null) {
                o = overrides.get(key(ammoId));
            }
            if (o != null) {
                return o;
            }
        }
        String k = key(ammoId);
        Calibre known = k.isEmpty() ? null : TABLE.get(k);
        if (known == null && !k.isEmpty()) {
            known = byWords(k);
        }
        // This rule runs after both the table and the words, so a buckshot name fired as a single
        // pellet counts as FULL_POWER; byNumbers is never reached for a named round.
        if (known == BUCKSHOT && pellets == 1) {
            return FULL_POWER; // a single pellet is a slug: rifle hole
        }
        if (known != null) {
            return known;
        }
        return byNumbers(damage, armourPiercing, pellets);
    }

    /** Whether an override, the table or the name's words decide the round's class, rather than its numbers. */
    public static boolean namedById(@Nullable String ammoId, Map<String, Calibre> overrides) {
        if (ammoId == null) {
            return false;
        }
        // Follows classify's lookup order without the pellet rule, so a buckshot name fired as a
        // slug still answers true.
        if (!overrides.isEmpty()
                && (overrides.containsKey(ammoId.toLowerCase(java.util.Locale.ROOT)) || overrides.containsKey(key(ammoId)))) {
            return true;
        }
        String k = key(ammoId);
        return !k.isEmpty() && (TABLE.containsKey(k) || byWords(k) != null);
    }

    /**
     * The class a key's words point to, checked in a fixed order, or {@code null} when no word
     * is recognised.
     */
    @Nullable
    static Calibre byWords(String k) {
        // explosives make no bullet hole
        if (has(k, "rocket", "grenade", "rpg", "40mm", "missile", "explosive")) {
            return NONE;
        }
        if (has(k, "gauge", "buck", "shotshell", "shell", "pellet", "12g", "20g")) {
            return has(k, "slug") ? FULL_POWER : BUCKSHOT; // a slug reads the same at the hole it makes
        }
        if (has(k, "slug")) {
            return FULL_POWER;
        }
        // Checks are plain substrings tried in this order, and the earliest match wins:
        // 357magnumhp stops at 357 below and is FULL_POWER, while 44magnumjhp reaches magnum and
        // is ANTI_MATERIEL.
        if (has(k, "bmg", "lapua", "cheytac", "127x", "145x", "antimateriel", "amr", "50ae", "500")) {
            return ANTI_MATERIEL;
        }
        if (has(k, "357")) {
            return FULL_POWER; // .357 rounds count as full power
        }
        if (has(k, "magnum", "44mag", "454", "460")) {
            return ANTI_MATERIEL; // heavy revolver rounds count as anti-materiel
        }
        if (has(k, "308", "762x51", "762x54", "3006", "792x57", "303", "mauser", "fury")) {
            return FULL_POWER;
        }
        if (has(k, "556", "545", "762x39", "58x42", "300blk", "223", "intermediate")) {
            return INTERMEDIATE;
        }
        if (has(k, "9mm", "9x19", "acp", "para", "pistol", "22lr", "22wmr", "57x28", "46x30", "smg")) {
            return PISTOL;
        }
        // A key with none of these words sends classify on to byNumbers.
        return null;
    }

    private static boolean has(String k, String... words) {
        for (String w : words) {
            // Matches a word anywhere in k, with no word boundaries checked.
            if (k.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /** The class the numbers give when no name did. */
    public static Calibre byNumbers(float damage, float armourPiercing, int pellets) {
        // Three or more pellets decide BUCKSHOT before damage is read.
        if (pellets >= 3) {
            return BUCKSHOT;
        }
        // NaN or infinite inputs count as 0, so a non-finite damage with fewer than three pellets
        // ends at NONE.
        float d = Float.isFinite(damage) ? damage : 0f;
        float ap = Float.isFinite(armourPiercing) ? armourPiercing : 0f;
        // Thresholds run from heaviest to lightest: damage 10 with ap 0.45 is FULL_POWER, damage
        // 10 with ap 0.3 is INTERMEDIATE, damage 5 is PISTOL whatever its ap, and damage 0 or less
        // is NONE.
        if (d >= 30f || (d >= 22f && ap >= 0.55f)) {
            return ANTI_MATERIEL;
        }
        if (d >= 12.5f || (d >= 9.5f && ap >= 0.40f)) {
            return FULL_POWER;
        }
        if (d >= 6.5f && ap >= 0.22f) {
            return INTERMEDIATE;
        }
        return d > 0f ? PISTOL : NONE;
    }

    /** Parses an override value: one of the six classes, in the words a server operator reaches for. */
    @Nullable
    public static Calibre named(String name) {
        // Hyphens and spaces become underscores, so Full-Power and anti materiel both match; an
        // unrecognised word gives null, which overrides skips.
        return switch (name.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_')) {
            case "pistol", "handgun", "smg" -> PISTOL;
            case "intermediate", "carbine", "assault" -> INTERMEDIATE;
            case "rifle", "full_power", "fullpower", "battle" -> FULL_POWER;
            case "anti_materiel", "antimateriel", "magnum", "heavy", "50", "50cal" -> ANTI_MATERIEL;
            case "buckshot", "shot", "pellet", "shotgun" -> BUCKSHOT;
            case "none", "old", "default" -> NONE;
            default -> null;
        };
    }

    /** Reads override entries of the form {@code id=class}; malformed ones are ignored. */
    public static Map<String, Calibre> overrides(List<? extends String> entries) {
        Map<String, Calibre> out = new HashMap<>();
        for (String e : entries) {
            // The entry is split at the last '=', so an id may itself contain '='. A null entry,
            // or one with no '=' or an empty id, gives eq <= 0 and is skipped; an '=' at the very
            // end means an empty class and is skipped too.
            int eq = e == null ? -1 : e.lastIndexOf('=');
            if (eq <= 0 || eq == e.length() - 1) {
                continue;
            }
            Calibre c = named(e.substring(eq + 1));
            String id = e.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT);
            if (c == null || id.isEmpty()) {
                continue;
            }
            out.put(id, c);
            // Also answers to the id's normalised key, so the override lands without its namespace or path
            String k = key(id);
            if (!k.isEmpty()) {
                // putIfAbsent never replaces an entry already stored under that key.
                // immersive_firearms:7.62x51mm_ap_ammo=rifle is stored under the full id and again
                // under 762x51mmap.
                out.putIfAbsent(k, c);
            }
        }
        return out;
    }

    private static volatile boolean devOld;

    public static void devOldHoles(boolean old) {
        devOld = old;
    }

    /** Development switch for the old hole reading; currently always off. */
    public static boolean devOldHoles() {
        return false;
    }

    /** {@link #NONE} while the old-hole switch is on, else the class as given. */
    public static Calibre live(Calibre c) {
        return devOldHoles() ? NONE : c;
    }
}
