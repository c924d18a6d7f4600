/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.LootTable: only the members the mod calls.
 */
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
