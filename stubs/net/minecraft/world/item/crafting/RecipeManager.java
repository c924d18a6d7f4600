/*
 * Stand-in for the host's net.minecraft.world.item.crafting.RecipeManager: the recipes a data pack loads. The
 * stand-in loads no data packs, so it knows no recipes.
 */
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.Level;

public class RecipeManager {
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) { return List.of(); }
    public <I, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) { return Optional.empty(); }
}
