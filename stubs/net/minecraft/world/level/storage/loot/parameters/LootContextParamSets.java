/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: the kinds of loot roll the mod names.
 */
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    public static final LootContextParamSet ENTITY = new LootContextParamSet();
}
