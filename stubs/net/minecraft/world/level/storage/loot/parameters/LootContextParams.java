/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParams: only the members the mod calls.
 */
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
