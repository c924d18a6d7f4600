/*
 * Stand-in for the host's net.minecraft.world.item.crafting.CraftingRecipe: a crafting table recipe.
 */
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<Object> {
}
