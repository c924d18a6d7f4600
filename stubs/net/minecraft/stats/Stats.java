/*
 * Stand-in for the host's net.minecraft.stats.Stats: only the members the mod calls.
 */
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>();
}
