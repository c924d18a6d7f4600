/*
 * Maps LRTactical melee weapons to Visceral's cut category and optional blunt head, using the
 * string id stored under MeleeWeaponId in the item's NBT. Lookup goes from the exact id, to a
 * namespace wildcard entry, to a guess from the words of the id. The table comes from a config
 * list of id=kind entries, parsed lazily and reparsed only when the config hands over a different
 * list object.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.adapt.WeaponTable;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.hit.WeaponOverrides;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.platform.ItemData;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * The LRTactical melee weapons, read by the id each one carries in its own NBT.
 */
public final class LrTacticalMelee {
    private LrTacticalMelee() {}

    /** The NBT key holding the melee weapon id. */
    public static final String ID_TAG = "MeleeWeaponId";

    /**
     * Default {@code id=kind} entries. The kind is a weapon-type word
     * ({@code blade} is CUT, {@code chop} is CHOP, {@code pierce} is STAB, other
     * types are BRUISE) or a blunt head word, which reads as BRUISE with that head.
     * Ids not listed fall back to {@code mod:*} and then to {@link #byWords}.
     */
    public static final List<String> DEFAULTS = List.of(
        "lrtactical:dagger=cut",
        "lrtactical:karambit=cut",
        "lrtactical:baseball_bat=club"
    );

    /** A weapon's cut, and its blunt head where it has one. */
    public record Kind(WeaponOverrides.Cut cut, @Nullable BluntMath.Head head) {}

    /** The parsed config list, rebuilt when the config hands over a new list. */
    private static Map<String, Kind> listed = Map.of();
    /**
     * The last list parsed, compared by reference in list(), so an equal but new list object still
     * triggers a reparse.
     */
    @Nullable private static List<? extends String> seen;

    /** The stack's melee weapon id, trimmed and lowercased; {@code null} when empty or absent. */
    @Nullable
    public static String meleeId(ItemStack stack) {
        if (stack.isEmpty()) return null;
        CompoundTag tag = ItemData.read(stack);
        // Only a string-typed tag counts; the same key holding a number yields null.
        if (tag == null || !tag.contains(ID_TAG, Tag.TAG_STRING)) return null;
        String id = tag.getString(ID_TAG).trim().toLowerCase(Locale.ROOT);
        // A whitespace-only id is empty after trimming and is treated as absent.
        return id.isEmpty() ? null : id;
    }

    /** The kind for this weapon; {@code null} if it has no melee id or nothing matches. */
    @Nullable
    public static Kind of(ItemStack stack) {
        String id = meleeId(stack);
        // The table is fetched on every call, so a config change applies from the next lookup.
        return id == null ? null : of(id, list());
    }

    /** The cut for this weapon — {@link #of} with the head dropped. */
    @Nullable
    public static WeaponOverrides.Cut cut(ItemStack stack) {
        Kind k = of(stack);
        return k == null ? null : k.cut();
    }

    /** The head for this weapon — {@link #of} with the cut dropped. */
    @Nullable
    public static BluntMath.Head head(ItemStack stack) {
        Kind k = of(stack);
        return k == null ? null : k.head();
    }

    /** Exact id first, then the {@code mod:*} wildcard, then the words of the id. */
    @Nullable
    static Kind of(String id, Map<String, Kind> list) {
        Kind k = list.get(id);
        if (k == null) {
            int colon = id.indexOf(':');
            // An id without a colon falls under the minecraft namespace. For example,
            // "lrtactical:machete" tries itself, then "lrtactical:*", while "pipe" tries "pipe",
            // then "minecraft:*".
            k = list.get((colon >= 0 ? id.substring(0, colon) : "minecraft") + ":*");
        }
        if (k != null) return k;
        WeaponOverrides.Cut byWords = byWords(id);
        // Word guesses never carry a head.
        return byWords == null ? null : new Kind(byWords, null);
    }

    /** A cut guessed from the words of the id; blunt words are checked first, blades last. */
    @Nullable
    static WeaponOverrides.Cut byWords(String id) {
        // Splits on underscore, slash, dot, colon and hyphen, so "lrtactical:fire_axe" yields
        // lrtactical, fire and axe, and "axe" gives CHOP.
        String[] words = id.toLowerCase(Locale.ROOT).split("[_/.:\\-]");
        // Only whole words match, and the groups are tried in this order, so an id with both a
        // blunt and a blade word, such as "bat_knife", reads as BRUISE.
        if (has(words, "bat", "baton", "club", "crowbar", "hammer", "sledgehammer",
            "sledge", "mace", "pipe", "wrench", "stick", "sticks", "tonfa",
            "nightstick", "truncheon", "knuckles", "knuckle", "shovel", "spade",
            "pan", "frying", "rod", "cudgel", "maul"))
            return WeaponOverrides.Cut.BRUISE;
        if (has(words, "bayonet", "spear", "pike", "stiletto", "awl", "icepick",
            "screwdriver", "trench", "shiv"))
            return WeaponOverrides.Cut.STAB;
        if (has(words, "machete", "axe", "hatchet", "tomahawk", "cleaver",
            "kukri", "khukuri", "fireaxe", "chopper"))
            return WeaponOverrides.Cut.CHOP;
        if (has(words, "knife", "dagger", "karambit", "blade", "sword", "katana",
            "sabre", "saber", "razor", "scalpel", "kunai", "bowie", "tanto",
            "kris", "balisong", "butterfly", "switchblade"))
            return WeaponOverrides.Cut.CUT;
        return null;
    }

    private static boolean has(String[] words, String... any) {
        for (String w : words) for (String option : any) if (w.equals(option)) return true;
        return false;
    }

    /** The parsed table, rebuilt when the config list changes; {@link #DEFAULTS} if the config can't be read. */
    private static synchronized Map<String, Kind> list() {
        List<? extends String> raw;
        try {
            // If reading the config throws, the built-in DEFAULTS are used instead.
            raw = VisceralConfig.COMMON.lrtacticalWeapons.get();
        } catch (RuntimeException e) {
            raw = DEFAULTS;
        }
        // Reference comparison; the method is synchronized, so seen and listed always change
        // together.
        if (raw != seen) {
            seen = raw;
            listed = parse(raw);
        }
        return listed;
    }

    /** Parses {@code id=kind} entries, skipping malformed ones; ids without a namespace get {@code lrtactical:}. */
    static Map<String, Kind> parse(List<? extends String> raw) {
        Map<String, Kind> out = new HashMap<>();
        for (String entry : raw) {
            int eq = entry == null ? -1 : entry.indexOf('=');
            // An index of -1 covers null entries and entries without '='. An index of 0 skips
            // entries with nothing before the '='.
            if (eq <= 0) continue;
            String key = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            Kind k = kind(entry.substring(eq + 1));
            // Unrecognized kinds and blank keys are dropped, and a later duplicate key overwrites
            // an earlier one. For example, "baseball_bat=club" is stored under
            // "lrtactical:baseball_bat".
            if (k != null && !key.isEmpty())
                out.put(key.contains(":") ? key : "lrtactical:" + key, k);
        }
        return out;
    }

    /** A weapon-type word as its cut, or a head word as BRUISE with that head. */
    @Nullable
    static Kind kind(String word) {
        // Weapon-type words are tried before head words, so a word known as both reads as a plain
        // cut with no head.
        WeaponType type = WeaponTable.kind(word);
        if (type != null) {
            WeaponOverrides.Cut cut = switch (type) {
                case BLADE -> WeaponOverrides.Cut.CUT;
                case CHOP  -> WeaponOverrides.Cut.CHOP;
                case PIERCE -> WeaponOverrides.Cut.STAB;
                // Every weapon type other than these three becomes BRUISE.
                default    -> WeaponOverrides.Cut.BRUISE;
            };
            return new Kind(cut, null);
        }
        BluntMath.Head head = WeaponTable.head(word);
        return head == null ? null : new Kind(WeaponOverrides.Cut.BRUISE, head);
    }

}
