/*
 * Stand-in for the host's net.minecraftforge.event.entity.living.MobSpawnEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.Cancelable;

public class MobSpawnEvent extends LivingEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;

    MobSpawnEvent(Mob mob, ServerLevelAccessor level) {
        super(mob);
        this.mob = mob;
        this.level = level;
    }

    @Override
    public Mob getEntity() { return mob; }
    public ServerLevelAccessor getLevel() { return level; }

    /** Posted before a mob is set up for its spawn; the spawn type is the game's reason for it. */
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final Enum<?> spawnType;

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, Enum<?> spawnType) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public Enum<?> getSpawnType() { return spawnType; }
    }

    /** Its result answers whether the mob may despawn: DEFAULT leaves the game's own rule. */
    public static class AllowDespawn extends MobSpawnEvent {
        public AllowDespawn(Mob mob, ServerLevelAccessor level) { super(mob, level); }

        @Override
        public boolean hasResult() { return true; }
    }
}
