/*
 * Decides whether an entity is shown as stone, either by its type tag or by a mark placed after
 * stoning damage. mark() records the entity's tick count in a shared weakly keyed map, and
 * stoned() checks that record against MARK_TICKS.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.platform.Ids;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Damage that turns entities to stone, entities that are always statues, and
 * the marks left on entities hit by such damage.
 */
public final class Stoning {
    public static final TagKey<DamageType> TURNS_TO_STONE =
            TagKey.create(Registries.DAMAGE_TYPE, Ids.of("visceral", "turns_to_stone"));
    public static final TagKey<EntityType<?>> STATUES =
            TagKey.create(Registries.ENTITY_TYPE, Ids.of("visceral", "statues"));

    private Stoning() {}

    /**
     * Maps each marked entity to its tickCount at the moment it was marked.
     */
    private static final Map<Entity, Integer> STONED = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * How long a mark keeps a living entity stoned. Dead or removed marked
     * entities stay stoned regardless.
     */
    static final int MARK_TICKS = 40;

    public static boolean turnsToStone(@Nullable DamageSource source) {
        return source != null && source.is(TURNS_TO_STONE);
    }

    public static void mark(LivingEntity target) {
        // Marking again overwrites the earlier tick, which restarts the window.
        STONED.put(target, target.tickCount);
    }

    public static boolean stoned(@Nullable Entity entity) {
        if (entity == null) return false;
        // Statue types need no mark.
        if (entity.getType().is(STATUES)) return true;
        // Skip the map lookup when nothing is marked.
        if (STONED.isEmpty()) return false;
        Integer at = STONED.get(entity);
        // A living entity marked at tick 100 reads as stoned through tick 139 and not from 140,
        // unless it is dead, dying or removed by then.
        return at != null
                && (entity.isRemoved()
                || !entity.isAlive()
                || (entity instanceof LivingEntity living && living.isDeadOrDying())
                || entity.tickCount - at < MARK_TICKS);
    }

    /** Test seam: drops any mark on the entity. */
    public static void testForget(Entity entity) {
        STONED.remove(entity);
    }
}
