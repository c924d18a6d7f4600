/*
 * Computes weapon and creature rulings from registry facts and keeps them in concurrent caches
 * keyed by item or entity type, so each ruling is built once until its cache is cleared. Weapon
 * calls first check whether the configured blunt word list has changed and clear the
 * word-dependent caches when it has, then read or build the item's cached facts and pass them to
 * the classifiers. Creature rulings use the runtime class recorded by noteSeen when there is one,
 * and noteSeen drops the old ruling the first time a type is seen living. invalidate clears every
 * cache except the record of seen types.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.compat.BetterCombatAttacks;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.EpicFightSweeps;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Ties the classifiers to the game: registry facts in, rulings out, cached per item and per
 * entity type.
 *
 * <p>Caches are dropped by {@link #invalidate()} and when the configured blunt words change.
 */
public final class AutoDetect {

    private AutoDetect() {
    }

    /**
     * WEAPONS holds rulings and WEAPON_FACTS the facts behind them; a word change clears only
     * WEAPONS, so rulings are rebuilt without rereading the registry.
     */
    private static final Map<Item, WeaponClassifier.Guess> WEAPONS = new ConcurrentHashMap<>();
    private static final Map<Item, WeaponClassifier.Facts> WEAPON_FACTS = new ConcurrentHashMap<>();
    /**
     * Cleared for one type by noteSeen and wholly by invalidate.
     */
    private static final Map<EntityType<?>, CreatureClassifier.Guess> CREATURES = new ConcurrentHashMap<>();
    /** The runtime class each entity type was first seen living with. */
    private static final Map<EntityType<?>, Class<?>> SEEN = new ConcurrentHashMap<>();

    /**
     * SEEN is kept, so creature rulings rebuilt afterwards still use the live classes already
     * recorded; bluntWords is not reset either, so the next weapon call compares against the last
     * list it saw.
     */
    public static void invalidate() {
        WEAPONS.clear();
        WEAPON_FACTS.clear();
        BLUNT.clear();
        CREATURES.clear();
        WeaponLook.clear();
        Machines.invalidate();
    }

    /** The cached weapon ruling. */
    public static WeaponClassifier.Guess weapon(Item item) {
        // The refresh runs before the lookup, so a ruling cached under the old words is never
        // returned after the config list changes.
        refreshBluntWords();
        return WEAPONS.computeIfAbsent(item, i -> WeaponClassifier.classify(facts(i), bluntWords));
    }

    // ---- the blunt ruling ----

    /** The config words as last seen; a change drops the cached rulings. */
    private static List<? extends String> bluntWords = BluntWeapons.DEFAULT_WORDS;
    /**
     * Blunt answers per item, cleared together with WEAPONS whenever the word list changes.
     */
    private static final Map<Item, Boolean> BLUNT = new ConcurrentHashMap<>();

    /**
     * The config list is compared by reference, not by content: any new list object, even one with
     * the same words, clears the caches, while an unchanged object costs only the config read. A
     * config read that throws falls back to the default words.
     */
    private static void refreshBluntWords() {
        List<? extends String> now;
        try {
            now = VisceralConfig.COMMON.bluntWeaponWords.get();
        } catch (RuntimeException e) {
            now = BluntWeapons.DEFAULT_WORDS;
        }
        if (now != bluntWords) {
            bluntWords = now;
            BLUNT.clear();
            WEAPONS.clear();
            WeaponLook.clear();
        }
    }

    /** Is it blunt? Cached per item. */
    public static boolean blunt(Item item) {
        refreshBluntWords();
        // Built from the cached facts, so the first blunt check for an item also fills
        // WEAPON_FACTS for later classifier calls.
        return BLUNT.computeIfAbsent(item, i -> {
            WeaponClassifier.Facts f = facts(i);
            return BluntWeapons.blunt(f.id(), f.classes(), f.tags(), f.category(), f.maxStack(), bluntWords);
        });
    }

    /** Why it is blunt. null = not blunt. */
    public static @Nullable String bluntWhy(Item item) {
        // The reason is not cached; it is recomputed from the cached facts on every call.
        refreshBluntWords();
        WeaponClassifier.Facts f = facts(item);
        return BluntWeapons.why(f.id(), f.classes(), f.tags(), f.category(), f.maxStack(), bluntWords);
    }

    /** The live blunt words. */
    public static List<? extends String> bluntWords() {
        refreshBluntWords();
        return bluntWords;
    }

    /** The cached facts of an item: registry id, class lineage, tags and the plain stack's stats. */
    public static WeaponClassifier.Facts facts(Item item) {
        // Facts do not depend on the blunt words, so refreshBluntWords leaves this cache alone and
        // only invalidate clears it.
        return WEAPON_FACTS.computeIfAbsent(item, AutoDetect::readFacts);
    }

    private static WeaponClassifier.Facts readFacts(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        List<String> classes = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Walks from the item's own class up to, but not including, Object, so the first name is
        // the most specific and packages lines up with classes index for index.
        for (Class<?> c = item.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            classes.add(c.getSimpleName());
            packages.add(c.getPackageName());
        }
        List<String> tags = new ArrayList<>();
        ItemStack stack = new ItemStack(item); // the plain stack, no extra components
        // Damage starts at 1.0, speed and reach at zero, and each then adds the plain stack's
        // main-hand modifiers.
        double damage = 1.0;
        double speed = 0.0;
        double reach = 0.0;
        // One try covers the tags and all three stats, so a throw while reading tags also leaves
        // damage, speed and reach at their starting values.
        try {
            item.builtInRegistryHolder().tags().forEach(t -> tags.add(t.location().toString()));
            EquipmentSlot slot = EquipmentSlot.MAINHAND;
            damage += AttributeMods.added(stack, slot, Attributes.ATTACK_DAMAGE);
            speed += AttributeMods.added(stack, slot, Attributes.ATTACK_SPEED);
            // When the platform gives no reach attribute, reach stays 0.
            Holder<Attribute> reachAttribute = Platform.services().entityReachAttribute();
            if (reachAttribute != null) {
                reach += AttributeMods.added(stack, slot, reachAttribute);
            }
        } catch (RuntimeException ignored) {
            // an item that fails here keeps whatever was read so far
        }
        String use;
        try {
            // The use animation's enum name in lower case, so a BLOCK animation gives "block"; any
            // throw gives "none".
            use = stack.getUseAnimation().name().toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            use = "none";
        }
        // A missing registry key becomes "unknown:unknown", so the classifiers always get a
        // namespaced id.
        return new WeaponClassifier.Facts(
                id == null ? "unknown:unknown" : id.toString(),
                classes, packages, tags, damage, speed, reach, use, stack.getMaxStackSize(),
                category(stack)
        );
    }

    /**
     * The weapon category a combat mod gives the stack: Better Combat first, then Epic Fight.
     * null when none answers.
     */
    private static @Nullable String category(ItemStack stack) {
        try {
            // Epic Fight is asked only when Better Combat answers null.
            String bc = BetterCombatAttacks.category(stack);
            return bc != null ? bc : EpicFightSweeps.category(stack);
        } catch (RuntimeException | LinkageError ignored) {
            return null; // an optional mod refusing to run is a non-answer, not a crash
        }
    }

    /** The weapon kind: the stored adjustment's kind first, the classifier otherwise. */
    public static WeaponKind weaponKind(Item item, boolean clientSide) {
        Adjustments.Weapon w = AdjustmentStore.weapon(item, clientSide);
        // A stored weapon entry without a kind falls through to the classifier instead of hiding
        // it.
        return w != null && w.kind != null ? w.kind : weapon(item).kind();
    }

    public static CreatureClassifier.Guess creature(EntityType<?> type) {
        return CREATURES.computeIfAbsent(type, AutoDetect::readCreature);
    }

    /**
     * A living entity went by: remember its runtime class, and drop the cached creature ruling
     * the first time its type is seen.
     */
    public static void noteSeen(Entity entity) {
        // putIfAbsent makes this run once per type: only the first living entity records its class
        // and evicts the ruling, while later sightings and non-living entities change nothing.
        if (entity instanceof LivingEntity
                && SEEN.putIfAbsent(entity.getType(), entity.getClass()) == null) {
            CREATURES.remove(entity.getType()); // re-classify with the live class
        }
    }

    /** Has a living entity of this type been seen? */
    public static boolean seenLiving(EntityType<?> type) {
        return SEEN.containsKey(type);
    }

    /**
     * Classifies a type from its class lineage (the seen class if any, else the type's base class,
     * up to the vanilla entity classes) and its tags, minus the vanilla mob kind tags.
     */
    private static CreatureClassifier.Guess readCreature(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        List<String> classes = new ArrayList<>();
        try {
            // Before a living entity of the type is seen, the type's base class is used; the walk
            // stops at Object, at any class whose name starts with the LivingEntity class name, or
            // at Entity, listing only the classes below those, most specific first.
            Class<?> c = SEEN.getOrDefault(type, type.getBaseClass());
            while (c != null && c != Object.class
                    && !c.getName().startsWith("net.minecraft.world.entity.LivingEntity")
                    && !c.getName().equals("net.minecraft.world.entity.Entity")) {
                classes.add(c.getSimpleName());
                c = c.getSuperclass();
            }
        } catch (RuntimeException ignored) {
        }
        List<String> tags = new ArrayList<>();
        try {
            // Tags are reduced to their location strings, minus the four tags in MOB_KIND_TAGS.
            type.builtInRegistryHolder().tags()
                    .map(t -> t.location().toString())
                    .filter(t -> !MOB_KIND_TAGS.contains(t))
                    .forEach(tags::add);
        } catch (RuntimeException ignored) {
        }
        // A throw in the class or tag read leaves that list short or empty instead of preventing a
        // ruling.
        return CreatureClassifier.classify(new CreatureClassifier.Facts(
                id == null ? "unknown:unknown" : id.toString(), classes, tags));
    }

    /** The vanilla mob kind tags, left out of the creature facts. */
    private static final Set<String> MOB_KIND_TAGS = Set.of(
            "minecraft:undead", "minecraft:arthropod", "minecraft:illager", "minecraft:aquatic");

    /** A type registered outside the vanilla namespace. */
    public static boolean modded(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // A type with no registry key counts as not modded.
        return id != null && !id.getNamespace().equals("minecraft");
    }
}
