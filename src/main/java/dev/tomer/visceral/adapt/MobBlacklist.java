/*
 * Parses the config's mob blacklist into exact ids and whole-mod namespaces, and answers whether a
 * type or entity is listed. rules() caches the parsed form, keyed by the identity of the raw
 * config list. Machines uses parse and matches for its own list. listed(EntityType) checks
 * machines before the parsed rules, and listed(Entity) first resolves a part to its whole and also
 * counts stoned entities and stands.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.compat.JCraftHits;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Stoning;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * The mob blacklist from the config: entity ids, or {@code mod:*} for a whole mod. Machines,
 * stoned entities and stands count as listed too.
 * <p>
 * Entries are split on the first colon; an entry with no colon is a vanilla id.
 */
public final class MobBlacklist {

    private record Read(@Nullable List<? extends String> from, Rules rules) {}
    /**
     * A null source makes the first rules() call parse.
     */
    private static volatile Read last = new Read(null, Rules.NONE);

    private MobBlacklist() {}

    /** A parsed list; {@link #NONE} when it holds no rules. */
    public record Rules(Set<String> ids, Set<String> mods) {
        /**
         * Returned for every empty parse, so callers can skip lookups with isEmpty.
         */
        static final Rules NONE = new Rules(Set.of(), Set.of());
        public boolean isEmpty() { return ids.isEmpty() && mods.isEmpty(); }
    }

    // The characters a namespace and a path may hold.
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    /** Malformed entries are dropped. */
    public static Rules parse(List<? extends String> entries) {
        Set<String> ids = new HashSet<>();
        Set<String> mods = new HashSet<>();
        for (String raw : entries) {
            if (raw == null) continue;
            // Entries are trimmed and lowercased, so " MyMod:* " becomes mymod:*.
            String e = raw.strip().toLowerCase(Locale.ROOT);
            if (e.isEmpty()) continue;
            int colon = e.indexOf(':');
            String mod = colon < 0 ? "minecraft" : e.substring(0, colon);
            // With no colon, colon + 1 is 0 and the whole entry is the path: "zombie" becomes
            // minecraft:zombie.
            String path = e.substring(colon + 1);
            // An empty or malformed namespace drops the entry, as with ":foo".
            if (!NAMESPACE.matcher(mod).matches()) continue;
            if (colon < 0 || !path.equals("*")) {
                // Only "mod:*" names a whole mod; anything else is a single id.
                if (!PATH.matcher(path).matches()) continue;
                ids.add(mod + ':' + path);
            } else {
                mods.add(mod);
            }
        }
        // Set.copyOf makes the stored sets unmodifiable.
        return ids.isEmpty() && mods.isEmpty() ? Rules.NONE : new Rules(Set.copyOf(ids), Set.copyOf(mods));
    }

    public static boolean matches(Rules rules, String id) {
        if (rules.isEmpty()) return false;
        String lower = id.toLowerCase(Locale.ROOT);
        if (rules.ids.contains(lower)) return true;
        int colon = lower.indexOf(':');
        // colon > 0 stops ids with no namespace, or an empty one, from matching a mod rule.
        // Example: "mymod:rat" matches the mod rule mymod.
        return colon > 0 && rules.mods.contains(lower.substring(0, colon));
    }

    /** The config list, re-parsed only when it changes. Two readers may both parse; they build the
     *  same result. */
    static Rules rules() {
        List<? extends String> raw;
        try {
            raw = VisceralConfig.setting(VisceralConfig.COMMON.mobBlacklist);
        } catch (IllegalStateException boot) {
            // Config not loaded yet: no rules.
            return Rules.NONE;
        }
        Read read = last;
        if (read.from() != raw) {
            read = new Read(raw, parse(raw));
            last = read;
        }
        return read.rules();
    }

    /** Whether the type is a machine or on the blacklist. */
    public static boolean listed(@Nullable EntityType<?> type) {
        if (type == null) return false;
        // Machines are always listed.
        if (Machines.is(type)) return true;
        Rules now = rules();
        if (now.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // A type with no registry id is never listed by the rules.
        return id != null && matches(now, id.toString());
    }

    /** A part is judged by its whole; machines, listed types, stoned entities and stands are listed. */
    public static boolean listed(@Nullable Entity e) {
        // A null entity, or one whose whole comes back null, is not listed.
        Entity whole = wholeOf(e);
        return whole != null && (Machines.is(whole) || listed(whole.getType())
                || Stoning.stoned(whole)
                || JCraftHits.isStand(whole));
    }

    /** The whole entity a part belongs to. */
    public static @Nullable Entity wholeOf(@Nullable Entity e) {
        return Parts.wholeOf(e);
    }
}
