/*
 * Stand-in for the host's net.minecraft.world.item.crafting.Ingredient: the stacks one recipe slot accepts.
 */
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    private final ItemStack[] items;

    public Ingredient(ItemStack... items) { this.items = items; }
    public ItemStack[] getItems() { return items; }
}
