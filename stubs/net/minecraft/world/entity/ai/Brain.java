/*
 * Stand-in for the host's net.minecraft.world.entity.ai.Brain: only the members the mod calls.
 */
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.ofNullable((U) memories.get(type)); }
    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
    /**
     * Does nothing here; the game's Brain stops each running behavior.
     */
    public void stopAll(ServerLevel level, E entity) { }
}
