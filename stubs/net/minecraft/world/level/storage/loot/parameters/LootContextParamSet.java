/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet: the facts one kind of loot roll takes.
 */
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSet {
}
