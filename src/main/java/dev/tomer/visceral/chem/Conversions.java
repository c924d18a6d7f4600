/*
 * Maps an entity type to its zombie, cured or skeleton counterpart by identity comparison in fixed
 * branch order, returning null when no rule matches. Humans.type() may be null, and each branch
 * that uses it checks for null first, so the human rules drop out when that type is absent.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.Humans;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

/** The entity type each chemical conversion turns a type into; {@code null} where it has none. */
public final class Conversions {
    private Conversions() {}

    /** The zombie form of a type, or {@code null}. */
    @Nullable
    public static EntityType<?> zombify(EntityType<?> t) {
        // Humans are checked first and turn into plain zombies.
        if (Humans.type() != null && t == Humans.type()) return EntityType.ZOMBIE;
        if (t == EntityType.VILLAGER || t == EntityType.WANDERING_TRADER) return EntityType.ZOMBIE_VILLAGER;
        if (t == EntityType.PIGLIN || t == EntityType.PIGLIN_BRUTE) return EntityType.ZOMBIFIED_PIGLIN;
        if (t == EntityType.HOGLIN) return EntityType.ZOGLIN;
        if (t == EntityType.HORSE || t == EntityType.DONKEY || t == EntityType.MULE) return EntityType.ZOMBIE_HORSE;
        // Illagers, witches and the undead that are already zombified share this branch. The husk,
        // drowned, zombie villager and zombified piglin variants map to themselves, so zombifying
        // twice changes nothing. Everything else here, such as EVOKER or ZOMBIE, becomes ZOMBIE.
        if (t == EntityType.PILLAGER || t == EntityType.VINDICATOR || t == EntityType.EVOKER
                || t == EntityType.WITCH || t == EntityType.ILLUSIONER
                || t == EntityType.ZOMBIE || t == EntityType.HUSK || t == EntityType.DROWNED
                || t == EntityType.ZOMBIE_VILLAGER || t == EntityType.ZOMBIFIED_PIGLIN) {
            return t == EntityType.HUSK || t == EntityType.DROWNED
                    || t == EntityType.ZOMBIE_VILLAGER || t == EntityType.ZOMBIFIED_PIGLIN
                    ? t : EntityType.ZOMBIE;
        }
        // Anything unlisted, including ZOGLIN and ZOMBIE_HORSE, has no zombie form.
        return null;
    }

    /** The living form an undead type is cured back to, or {@code null}. */
    @Nullable
    public static EntityType<?> cure(EntityType<?> t) {
        if (t == EntityType.ZOMBIE_VILLAGER) return EntityType.VILLAGER;
        if (t == EntityType.ZOMBIE || t == EntityType.HUSK || t == EntityType.DROWNED) {
            // Plain zombies become humans when that type exists, villagers otherwise.
            EntityType<?> human = Humans.type();
            return human != null ? human : EntityType.VILLAGER;
        }
        // Each undead variant maps back to one living type. A zombified donkey or mule therefore
        // cures to HORSE, not to what it was.
        if (t == EntityType.ZOMBIFIED_PIGLIN) return EntityType.PIGLIN;
        if (t == EntityType.ZOGLIN) return EntityType.HOGLIN;
        if (t == EntityType.ZOMBIE_HORSE) return EntityType.HORSE;
        // Types with no living form, such as WITCH or a skeleton, return null.
        return null;
    }

    /** The skeleton form of a type, or {@code null}. */
    @Nullable
    public static EntityType<?> ossify(EntityType<?> t) {
        // All humanlike types, living or zombified, become plain skeletons.
        if ((Humans.type() != null && t == Humans.type())
                || t == EntityType.ZOMBIE || t == EntityType.HUSK || t == EntityType.DROWNED
                || t == EntityType.ZOMBIE_VILLAGER
                || t == EntityType.VILLAGER || t == EntityType.WANDERING_TRADER
                || t == EntityType.PILLAGER || t == EntityType.VINDICATOR || t == EntityType.EVOKER
                || t == EntityType.WITCH || t == EntityType.ILLUSIONER) return EntityType.SKELETON;
        // Every piglin variant becomes a wither skeleton.
        if (t == EntityType.PIGLIN || t == EntityType.PIGLIN_BRUTE || t == EntityType.ZOMBIFIED_PIGLIN)
            return EntityType.WITHER_SKELETON;
        if (t == EntityType.HORSE || t == EntityType.ZOMBIE_HORSE
                || t == EntityType.DONKEY || t == EntityType.MULE) return EntityType.SKELETON_HORSE;
        // Anything else, such as HOGLIN, has no skeleton form.
        return null;
    }
}
