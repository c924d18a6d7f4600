/*
 * Gives read access to the level's crafting recipes, unwrapping each RecipeHolder so callers work
 * with CraftingRecipe values, their result stacks and their ingredient lists.
 */
package dev.tomer.visceral.platform;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Reading crafting recipes: the recipes, their results and their ingredients.
 */
public final class Recipes {

    private Recipes() {}

    /** Every crafting recipe the level's recipe manager knows. */
    public static List<CraftingRecipe> crafting(Level level) {
        // Only recipes of type CRAFTING are included; the holders' ids are dropped, and
        // Stream.toList gives an unmodifiable list.
        return level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING).stream().map(RecipeHolder::value).toList();
    }

    /** The level's recipe manager. */
    public static Object book(Level level) {
        return level.getRecipeManager();
    }

    /** What the recipe crafts. */
    public static ItemStack result(CraftingRecipe recipe, RegistryAccess registries) {
        return recipe.getResultItem(registries);
    }

    public static List<Ingredient> ingredients(CraftingRecipe recipe) {
        return recipe.getIngredients();
    }

    /** The ingredient's first option, or an empty stack if it has none. */
    public static ItemStack firstItem(Ingredient ingredient) {
        ItemStack[] options = ingredient.getItems();
        // An ingredient with no options, such as one built on an empty tag, yields ItemStack.EMPTY
        // rather than throwing.
        return options.length == 0 ? ItemStack.EMPTY : options[0];
    }
}
