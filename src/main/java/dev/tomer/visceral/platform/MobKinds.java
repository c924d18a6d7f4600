/*
 * Classifies a living entity by its type's undead and arthropod entity-type tags, so datapacks
 * that edit those tags change the answers.
 */
package dev.tomer.visceral.platform;

import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;

/** What kind of mob an entity is, read off its type's tags in {@link EntityTypeTags}. */
public final class MobKinds {

    private MobKinds() {}

    /** Whether the entity's type is tagged undead. */
    public static boolean undead(LivingEntity entity) {
        return entity.getType().is(EntityTypeTags.UNDEAD);
    }

    public static boolean arthropod(LivingEntity entity) {
        return entity.getType().is(EntityTypeTags.ARTHROPOD);
    }
}
