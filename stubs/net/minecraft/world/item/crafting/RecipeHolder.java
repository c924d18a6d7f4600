/*
 * Stand-in for the host's net.minecraft.world.item.crafting.RecipeHolder: a recipe with its id.
 */
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
