/*
 * Stand-in for the host's net.minecraft.world.item.crafting.Ingredient: only the members the mod calls.
 */
package net.minecraft.world.item.crafting;

public class Ingredient {
}
