/*
 * Stand-in for the host's net.minecraft.world.item.crafting.RecipeType: the kinds of recipe the mod names.
 */
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>("crafting");
    public static final RecipeType<Recipe<SingleRecipeInput>> SMELTING = new RecipeType<>("smelting");
    private final String name;

    private RecipeType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
