/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.LootTable: what a death or a block drops. The stand-in loads no data packs, so its tables are empty.
 */
package net.minecraft.world.level.storage.loot;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();

    public List<ItemStack> getRandomItems(LootParams params) { return List.of(); }
}
