/*
 * Stand-in for the host's net.minecraft.world.entity.ai.memory.MemoryModuleType: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
