/*
 * Stand-in for the host's net.minecraft.world.item.crafting.Recipe: what a recipe takes and makes, only the members the mod calls.
 */
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<I> {
    boolean matches(I input, Level level);
    ItemStack getResultItem(HolderLookup.Provider registries);
    NonNullList<Ingredient> getIngredients();
}
