/*
 * Maps configured override lines onto a Cut and answers which cut and wound kind a held item gets.
 * refresh() parses the config list into three lookup maps and does so again only when the config
 * hands back a different list object. of() consults the compat hook, then item ids, then tags,
 * then the detected category, in that order. kind() and bluntWeapon() check those overrides before
 * player settings and before the item reading from WeaponLook.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.adapt.AutoDetect;
import dev.tomer.visceral.adapt.BluntWeapons;
import dev.tomer.visceral.adapt.WeaponLook;
import dev.tomer.visceral.adapt.WeaponReading;
import dev.tomer.visceral.compat.LrTacticalMelee;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Configured overrides for how a held weapon cuts, keyed by item id, item tag ({@code #tag}) or
 * detected category ({@code category:name}), plus the fallback that lets a strong weapon reading
 * adjust the worked wound kind when no override applies.
 */
public final class WeaponOverrides {
    private WeaponOverrides() {
    }

    /** What an override decides: the weapon type and the wound kind together. */
    public enum Cut {
        CUT, CHOP, STAB, BRUISE;

        public WeaponType type() {
            return switch (this) {
                case CUT -> WeaponType.BLADE;
                case CHOP -> WeaponType.CHOP;
                case STAB -> WeaponType.PIERCE;
                case BRUISE -> WeaponType.BLUNT;
            };
        }

        public BladeCut.Kind kind() {
            return switch (this) {
                case CUT -> BladeCut.Kind.SLASH;
                case CHOP -> BladeCut.Kind.HACK;
                case STAB -> BladeCut.Kind.STAB;
                case BRUISE -> BladeCut.Kind.BRUISE;
            };
        }
    }

    /**
     * Holds the last raw list parsed. refresh compares against it by identity, and because it
     * starts null the first call always parses.
     */
    @Nullable
    private static List<? extends String> seen;
    /**
     * Keys are lower-cased. refresh rebuilds these maps and swaps each one in whole rather than
     * filling it in place.
     */
    private static Map<String, Cut> items = Map.of();
    private static Map<String, Cut> tags = Map.of();
    private static Map<String, Cut> categories = Map.of();

    private static synchronized void refresh() {
        List<? extends String> raw;
        try {
            raw = VisceralConfig.COMMON.weaponOverrides.get();
        } catch (RuntimeException e) {
            raw = List.of(); // config not readable yet
        }
        // The check is by identity, not equality: the same list object means nothing changed, so
        // repeated lookups skip parsing.
        if (raw == seen) {
            return;
        }
        seen = raw;
        Map<String, Cut> i = new HashMap<>();
        Map<String, Cut> t = new HashMap<>();
        Map<String, Cut> c = new HashMap<>();
        for (String entry : raw) {
            int eq = entry.indexOf('=');
            if (eq <= 0) {
                continue; // a line without a key is skipped, not fatal
            }
            // Keys are lower-cased, so matching ignores case. Everything after the first '=' is
            // the cut word, so 'Iron_Sword = Chop' stores minecraft:iron_sword as CHOP.
            String key = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            Cut cut = parse(entry.substring(eq + 1));
            if (cut == null || key.isEmpty()) {
                continue;
            }
            // The prefix decides the map: 'category:heavy' is filed under heavy, '#forge:axes'
            // under forge:axes, and a bare id gets the minecraft namespace. A key repeated later
            // in the list replaces the earlier one.
            if (key.startsWith("category:")) {
                c.put(key.substring("category:".length()), cut);
            } else if (key.startsWith("#")) {
                t.put(key.substring(1), cut);
            } else {
                i.put(key.contains(":") ? key : "minecraft:" + key, cut);
            }
        }
        items = i;
        tags = t;
        categories = c;
    }

    /** One word; an unknown word means no match, never a crash. */
    @Nullable
    static Cut parse(String word) {
        // The word is trimmed and lower-cased first, so ' Slash ' maps to CUT.
        return switch (word.trim().toLowerCase(Locale.ROOT)) {
            case "cut", "slash", "slice", "blade" -> Cut.CUT;
            case "chop", "hack", "axe" -> Cut.CHOP;
            case "stab", "pierce", "thrust", "point" -> Cut.STAB;
            case "bruise", "blunt", "crush", "smash" -> Cut.BRUISE;
            default -> null;
        };
    }

    /** The overridden cut for a held item, if any. */
    @Nullable
    public static Cut of(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // A cut from the LR Tactical melee compat comes before the config.
        Cut melee = LrTacticalMelee.cut(stack);
        if (melee != null) {
            return melee;
        }
        refresh();
        // With no configured overrides at all, the id, tag and category lookups are skipped.
        if (items.isEmpty() && tags.isEmpty() && categories.isEmpty()) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // An exact item id wins over tags and categories.
        Cut cut = id == null ? null : items.get(id.toString());
        if (cut != null) {
            return cut;
        }
        // Tag keys are parsed and tested one at a time in HashMap order, so for an item in two
        // configured tags the winner is not fixed. A key that does not parse is skipped.
        for (Map.Entry<String, Cut> e : tags.entrySet()) {
            ResourceLocation tag = ResourceLocation.tryParse(e.getKey());
            if (tag != null && stack.is(TagKey.create(Registries.ITEM, tag))) {
                return e.getValue();
            }
        }
        if (!categories.isEmpty()) { // category overrides need the item's detected category
            try {
                // The category result is returned even when it is null, so reaching this point
                // ends the lookup.
                return ofCategory(AutoDetect.facts(stack.getItem()).category());
            } catch (RuntimeException | LinkageError ignored) {
                // detection failed: no override
            }
        }
        return null;
    }

    /** The configured cut for a category, if any. */
    @Nullable
    public static Cut ofCategory(@Nullable String category) {
        // Category keys were lower-cased when parsed, so the lookup lower-cases too.
        if (category == null || category.isEmpty()) {
            return null;
        }
        refresh();
        return categories.get(category.toLowerCase(Locale.ROOT));
    }

    /**
     * The wound kind for a hit: an override decides outright, then a blunt weapon turns the hit into
     * a bruise, and otherwise a strong reading of the held item may adjust the worked kind.
     */
    public static BladeCut.Kind kind(@Nullable LivingEntity attacker, @Nullable String category,
            BladeCut.Kind worked) {
        // The held item's override comes first, and the hit's category is used only when the item
        // has none.
        Cut cut = attacker == null ? null : of(attacker.getMainHandItem());
        if (cut == null) {
            cut = ofCategory(category);
        }
        if (cut != null) {
            return cut.kind();
        }
        // This is skipped when the worked kind is already a bruise, since the answer would be the
        // same.
        if (worked != BladeCut.Kind.BRUISE && attacker != null && bluntWeapon(attacker.getMainHandItem(), category)) {
            return BladeCut.Kind.BRUISE;
        }
        // With no attacker there is no item to read, so the worked kind stands.
        return attacker == null ? worked : readKind(attacker.getMainHandItem(), worked);
    }

    /**
     * Lets a strong reading of the item adjust the worked kind, unless the player has set the
     * weapon themselves.
     */
    static BladeCut.Kind readKind(ItemStack stack, BladeCut.Kind worked) {
        // A player-set weapon keeps the worked kind here; WeaponType.of reads that setting itself.
        if (stack.isEmpty() || WeaponType.playerSet(stack)) {
            return worked;
        }
        WeaponReading.Reading r;
        try {
            r = WeaponLook.reading(stack);
        } catch (RuntimeException | LinkageError e) {
            return worked;
        }
        // A weak reading never changes the kind, and a failed reading above leaves it as well.
        return r.strong() ? kindFor(r.type(), worked) : worked;
    }

    /** Maps a weapon type onto the worked kind; pierces and nones return it untouched. */
    public static BladeCut.Kind kindFor(WeaponType type, BladeCut.Kind worked) {
        return switch (type) {
            case BLUNT -> BladeCut.Kind.BRUISE;
            // CHOP only turns a slash into a hack, so a stab from an axe stays a stab. BLADE
            // likewise only turns a hack into a slash.
            case CHOP -> worked == BladeCut.Kind.SLASH ? BladeCut.Kind.HACK : worked;
            case BLADE -> worked == BladeCut.Kind.HACK ? BladeCut.Kind.SLASH : worked;
            case PIERCE, NONE -> worked;
        };
    }

    /**
     * Whether the held item counts as a blunt weapon: a strong reading decides when nothing is
     * overridden or player-set, then the blunt auto-detection, then a blunt category.
     */
    public static boolean bluntWeapon(ItemStack stack, @Nullable String category) {
        if (stack.isEmpty()) {
            return false;
        }
        // The reading is consulted only for items with no override and no player setting, and a
        // strong reading ends the check either way.
        if (of(stack) == null && !WeaponType.playerSet(stack)) {
            try {
                WeaponReading.Reading r = WeaponLook.reading(stack);
                if (r.strong()) {
                    return r.type() == WeaponType.BLUNT;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // no reading: fall through to the checks below
            }
        }
        if (AutoDetect.blunt(stack.getItem())) {
            // The item is auto-detected as blunt, but the resolved type (override, player setting
            // or reading) must still agree.
            return WeaponType.of(stack) == WeaponType.BLUNT;
        }
        // A blunt category counts only when nothing has been overridden or set for the item.
        return BluntWeapons.category(category, AutoDetect.bluntWords())
                && of(stack) == null && !WeaponType.playerSet(stack);
    }
}
