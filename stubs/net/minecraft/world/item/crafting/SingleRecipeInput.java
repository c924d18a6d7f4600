/*
 * Stand-in for the host's net.minecraft.world.item.crafting.SingleRecipeInput: the one stack a furnace recipe is looked up with.
 */
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) {
}
