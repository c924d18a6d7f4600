/*
 * Answers whether a living entity or entity type should be left without a ragdoll, caching one
 * MachineClassifier verdict per type. is(Entity) records the first concrete class met for a type
 * and drops that type's cached verdict, so the next lookup is built with the class. is(EntityType)
 * then checks the config switch, the cached verdict and the parsed not-machines list. facts turns
 * a type, and a class if one is known, into the classifier's input. The maps and the parsed list
 * are static and shared across threads through concurrent maps and a volatile field.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Ids;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Decides, per entity type, which living entities are machines and get no ragdoll: the
 * {@link MachineClassifier} verdict, minus the types spared by the not-machines config list.
 * Verdicts are computed once per type and kept until {@link #invalidate()}.
 */
public final class Machines {

    /** The tag that marks an entity type as a machine. */
    public static final TagKey<EntityType<?>> NO_RAGDOLL =
            TagKey.create(Registries.ENTITY_TYPE, Ids.of("visceral", "no_ragdoll"));

    /** Verdict per type. */
    private static final Map<EntityType<?>, MachineClassifier.Verdict> VERDICTS = new ConcurrentHashMap<>();
    /** The first class seen for each type. */
    private static final Map<EntityType<?>, Class<?>> CLASSES = new ConcurrentHashMap<>();

    /** The parsed not-machines list together with the raw list it was parsed from. */
    private record Read(@Nullable List<? extends String> from, MobBlacklist.Rules rules) {}
    /**
     * Starts with a null source, so the first config list read never matches it by identity and is
     * always parsed.
     */
    private static volatile Read notMachines = new Read(null, MobBlacklist.parse(List.of()));

    private Machines() {}

    /** Forgets every verdict. */
    public static void invalidate() {
        // Only verdicts are cleared; the classes in CLASSES stay, so later classifications still
        // use them.
        VERDICTS.clear();
    }

    /** Records the entity's class for its type, then asks about the type. */
    public static boolean is(@Nullable Entity entity) {
        // null and non-living entities are never machines here.
        if (!(entity instanceof LivingEntity)) return false;
        EntityType<?> type = entity.getType();
        // putIfAbsent runs before the lookup so that classify sees the class. A later instance of
        // another class for the same type does not replace the first one.
        if (CLASSES.putIfAbsent(type, entity.getClass()) == null) {
            // First sight of a class for this type: classify again with it.
            VERDICTS.remove(type);
        }
        return is(type);
    }

    /** Whether the type is a machine and not spared by the not-machines list. */
    public static boolean is(@Nullable EntityType<?> type) {
        // When the switch is off, nothing is a machine, whatever the verdict says.
        if (type == null || !on()) return false;
        if (!verdict(type).machine()) return false;

        MobBlacklist.Rules spared = spared();
        // An empty list skips the registry lookup.
        if (spared.isEmpty()) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // A type with no id has no name to match, so nothing spares it.
        return id == null || !MobBlacklist.matches(spared, id.toString());
    }

    /** The classifier's verdict for the type, ignoring the not-machines list. */
    public static MachineClassifier.Verdict verdict(EntityType<?> type) {
        // A verdict is built once and then reused until invalidate, or a first-seen class, removes
        // it.
        return VERDICTS.computeIfAbsent(type, Machines::classify);
    }

    private static boolean on() {
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.machinesLeftAlone);
        } catch (IllegalStateException e) {
            // Config not loaded yet: machines are left alone.
            return true;
        }
    }

    /** The not-machines list, re-parsed only when the list changes. */
    private static MobBlacklist.Rules spared() {
        List<? extends String> raw;
        try {
            // Before the config is loaded, an empty rule set is returned and the cached parse is
            // left alone.
            raw = VisceralConfig.setting(VisceralConfig.COMMON.notMachines);
        } catch (IllegalStateException notYet) { return MobBlacklist.parse(List.of()); }
        Read read = notMachines;
        // The raw list is compared by identity, so a new list object from the config is parsed
        // again even if its entries are the same.
        if (read.from() != raw) {
            // Racing threads may both parse; they build the same result.
            read = new Read(raw, MobBlacklist.parse(raw));
            notMachines = read;
        }
        return read.rules();
    }

    private static MachineClassifier.Verdict classify(EntityType<?> type) {
        // CLASSES.get gives null when no instance of the type has been met, and facts then falls
        // back to the category.
        return MachineClassifier.classify(facts(type, CLASSES.get(type)));
    }

    /** Gathers the facts about a type. {@code seen} is a class seen for the type, or null before an
     *  instance has been met; without it the category decides whether it counts as a creature. */
    static MachineClassifier.Facts facts(EntityType<?> type, @Nullable Class<?> seen) {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        List<String> classes = new ArrayList<>();
        MachineClassifier.Kind kind = MachineClassifier.Kind.LIVING;
        boolean creature = false;
        if (seen != null) {
            // Only the modded classes above the game's own are named.
            for (Class<?> c = seen; c != null && c != Object.class && !c.getName().startsWith("net.minecraft."); c = c.getSuperclass()) {
                // Example: a chain ModBear, then BaseModMob, then a net.minecraft class gives
                // [ModBear, BaseModMob]. The walk stops at the first game class or at Object.
                classes.add(c.getSimpleName());
            }
            // Player is tested before LivingEntity because a player is also a living entity.
            kind = Player.class.isAssignableFrom(seen) ? MachineClassifier.Kind.PLAYER
                    : LivingEntity.class.isAssignableFrom(seen) ? MachineClassifier.Kind.LIVING
                    : MachineClassifier.Kind.NOT_LIVING;
            creature = creatureClass(seen);
        }
        List<String> tags = new ArrayList<>();
        try {
            // Tags are added as full namespace:path strings, the form classify compares with its
            // tag.
            type.builtInRegistryHolder().tags().forEach(t -> tags.add(t.location().toString()));
        } catch (RuntimeException ignored) {  } // Tags that cannot be read are left out.
        String category;
        try {
            category = type.getCategory().getName();
        } catch (RuntimeException ignored) { category = "misc"; }
        // Without a class, any category other than misc counts as a creature. A category that
        // could not be read was set to misc, so it counts as none.
        if (seen == null) creature = !"misc".equals(category);
        // A type with no registry id becomes unknown:unknown, which is outside the minecraft
        // namespace and so is judged by its words.
        return new MachineClassifier.Facts(id == null ? "unknown:unknown" : id.toString(), classes, tags, kind, creature, category);
    }

    /** Whether the class is one of the game's creature kinds. */
    static boolean creatureClass(Class<?> c) {
        // Any one of these game base classes or interfaces makes the class a creature; the test
        // uses assignability, so subclasses and implementers count.
        return PathfinderMob.class.isAssignableFrom(c) || FlyingMob.class.isAssignableFrom(c)
                || AmbientCreature.class.isAssignableFrom(c) || Enemy.class.isAssignableFrom(c)
                || NeutralMob.class.isAssignableFrom(c) || OwnableEntity.class.isAssignableFrom(c)
                || EnderDragon.class.isAssignableFrom(c);
    }
}
