/*
 * Resolves which kind of weapon an item is. of() walks a fixed priority: empty hand,
 * WeaponOverrides, the player's stored adjustment for this side, then WeaponLook's reading.
 * itemVote() supplies the item layer of that reading as a typed vote with a confidence and a short
 * reason. byId decodes ordinals, so the order of the constants decides what each encoded number
 * means.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.Adjustments;
import dev.tomer.visceral.adapt.AutoDetect;
import dev.tomer.visceral.adapt.WeaponClassifier;
import dev.tomer.visceral.adapt.WeaponLook;
import dev.tomer.visceral.adapt.WeaponReading;
import dev.tomer.visceral.platform.Platform;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * The kind of weapon a hit came from. Resolved from overrides and player settings first, then from
 * reading the held item, where the item's class, tags and name each cast a vote.
 */
public enum WeaponType {
    /** No weapon. */
    NONE,
    /** Swords, katanas, daggers. */
    BLADE,
    /** Axes and other chopping weapons. */
    CHOP,
    /** Clubs, hammers, maces, and the empty hand. */
    BLUNT,
    /** Tridents and spears. */
    PIERCE;

    /** Decode from an ordinal; out-of-range degrades to {@link #NONE}. */
    public static WeaponType byId(int id) {
        // Example: byId(2) is CHOP, and byId(-1) or byId(9) is NONE.
        WeaponType[] values = values();
        return id >= 0 && id < values.length ? values[id] : NONE;
    }

    public static WeaponType of(Entity attacker) {
        // A non-living attacker carries no item and counts as NONE, unlike an empty hand, which is
        // BLUNT.
        return attacker instanceof LivingEntity living ? of(living.getMainHandItem()) : NONE;
    }

    /**
     * The weapon type of a held item: an empty hand is blunt, then an override, then the player's
     * own setting, then the reading of the item.
     */
    public static WeaponType of(ItemStack stack) {
        if (stack.isEmpty()) {
            return BLUNT;
        }
        WeaponOverrides.Cut forced = WeaponOverrides.of(stack);
        if (forced != null) {
            return forced.type();
        }
        Item item = stack.getItem();
        // Player settings are looked up per side; the client's own only on the client thread.
        boolean clientSide = Platform.services().isPhysicalClient()
                && Platform.services().isClientThread();
        Adjustments.Weapon set = AdjustmentStore.weapon(item, clientSide);
        // A stored cut wins over a stored kind when both are present.
        if (set != null && set.cut != null) {
            return set.cut.melee().type();
        }
        if (set != null && set.kind != null) {
            return set.kind.type();
        }
        // With nothing forced or set, the type falls back to the item reading.
        return WeaponLook.type(stack);
    }

    /**
     * These words are matched exactly against whole path tokens: 'iron_longsword' matches through
     * 'longsword', but 'swordfish' matches nothing.
     */
    private static final String[] SWORD_WORDS = {
            "sword", "greatsword", "longsword", "shortsword", "katana",
            "blade", "dagger", "knife", "saber", "sabre", "cutlass", "claymore", "zweihander"
    };

    /**
     * The item layer's vote: blunt auto-detection, then the item's class and tags, then words in its
     * registry path, then the classifier's guess.
     */
    public static WeaponReading.Vote itemVote(ItemStack stack) {
        WeaponReading.Layer item = WeaponReading.Layer.ITEM;
        Item it = stack.getItem();
        // Blunt detection is checked first, so a blunt item built on an axe or sword class still
        // votes blunt.
        if (AutoDetect.blunt(it)) {
            String why = AutoDetect.bluntWhy(it);
            return WeaponReading.Vote.type(item, BLUNT, 0.85f, why != null ? why : "named like a blunt weapon");
        }
        if (it instanceof AxeItem || stack.is(ItemTags.AXES)) {
            return WeaponReading.Vote.type(item, CHOP, 0.75f, "built or tagged as an axe");
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(it);
        // The path is split on underscores, slashes and dots. Example: 'weapons/iron_war_hammer'
        // gives weapons, iron, war and hammer, and the last one matches the blunt list.
        String[] tokens =
                id == null ? new String[0] : id.getPath().toLowerCase(Locale.ROOT).split("[_/.]");
        if (it instanceof SwordItem || stack.is(ItemTags.SWORDS)) {
            // A sword whose name also says sword is more certain, at 0.8 against 0.6.
            boolean named = has(tokens, SWORD_WORDS);
            return WeaponReading.Vote.type(item, BLADE, named ? 0.8f : 0.6f,
                    named ? "a sword by its class and its name" : "built or tagged as a sword");
        }
        if (it instanceof TridentItem) {
            return WeaponReading.Vote.type(item, PIERCE, 0.85f, "a trident");
        }
        // Digging tools are checked before any name list, so an item built as a DiggerItem but
        // named like a spear still votes blunt.
        if (it instanceof DiggerItem || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES)) {
            return WeaponReading.Vote.type(item, BLUNT, 0.7f, "a digging tool, swung as a club");
        }
        // The name lists are tried in this order, so a path with both a 'spear' and an 'axe' token
        // votes PIERCE.
        if (has(tokens, "spear", "lance", "pike", "javelin", "rapier", "trident", "halberd_spear")) {
            return WeaponReading.Vote.type(item, PIERCE, 0.8f, "named like a spear");
        }
        if (has(tokens, "hammer", "warhammer", "mace", "club", "bat", "maul", "flail",
                "cudgel", "morningstar")) {
            return WeaponReading.Vote.type(item, BLUNT, 0.8f, "named like a blunt weapon");
        }
        if (has(tokens, "axe", "battleaxe", "waraxe", "greataxe", "cleaver", "halberd",
                "scythe", "glaive", "chainsaw", "machete")) {
            return WeaponReading.Vote.type(item, CHOP, 0.8f, "named like an axe");
        }
        if (has(tokens, SWORD_WORDS)) {
            return WeaponReading.Vote.type(item, BLADE, 0.8f, "named like a sword");
        }
        // When no rule matched, the classifier's guess supplies the type, confidence and reason
        // unchanged.
        WeaponClassifier.Guess g = AutoDetect.weapon(it);
        return WeaponReading.Vote.type(item, g.kind().type(), g.confidence(), g.reason());
    }

    /** Whether the player has set this item's cut or kind themselves. */
    static boolean playerSet(ItemStack stack) {
        // This uses the same side rule as of(), so the two agree on which store is read.
        boolean clientSide = Platform.services().isPhysicalClient()
                && Platform.services().isClientThread();
        Adjustments.Weapon set = AdjustmentStore.weapon(stack.getItem(), clientSide);
        return set != null && (set.cut != null || set.kind != null);
    }

    /**
     * Returns true when any token equals any word exactly. Empty tokens from doubled separators
     * never match, since every word is non-empty.
     */
    private static boolean has(String[] tokens, String... words) {
        for (String token : tokens) {
            for (String word : words) {
                if (token.equals(word)) {
                    return true;
                }
            }
        }
        return false;
    }
}
