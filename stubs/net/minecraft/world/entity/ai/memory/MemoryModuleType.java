/*
 * Stand-in for the host's net.minecraft.world.entity.ai.memory.MemoryModuleType: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>();
}
