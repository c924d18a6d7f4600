/*
 * Stand-in for the host's net.minecraft.world.food.FoodData: only the members the mod calls.
 */
package net.minecraft.world.food;

public class FoodData {
}
