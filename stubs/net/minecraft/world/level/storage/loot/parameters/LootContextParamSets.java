/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: only the members the mod calls.
 */
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
