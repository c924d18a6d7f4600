/*
 * Living events about a mob in a server-side level accessor. The base class narrows getEntity to
 * Mob and exposes the level. FinalizeSpawn adds a cancelable spawn-type value, and AllowDespawn
 * reports having a result.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;

public class MobSpawnEvent extends LivingEvent
{
    private final ServerLevelAccessor level;

    public MobSpawnEvent(Mob mob, ServerLevelAccessor level)
    {
        super(mob);
        this.level = level;
    }

    @Override
    public Mob getEntity()
    {
        // The cast cannot fail because every constructor in this hierarchy passes a Mob to the
        // base.
        return (Mob) super.getEntity();
    }

    public ServerLevelAccessor getLevel()
    {
        return level;
    }

    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent
    {
        /**
         * It is typed only as Enum<?>, so callers must cast it or compare it by identity to use
         * its value.
         */
        private final Enum<?> spawnType;

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, Enum<?> spawnType)
        {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public Enum<?> getSpawnType()
        {
            return spawnType;
        }
    }

    public static class AllowDespawn extends MobSpawnEvent
    {
        public AllowDespawn(Mob mob, ServerLevelAccessor level)
        {
            super(mob, level);
        }

        @Override
        public boolean hasResult()
        {
            return true;
        }
    }
}
