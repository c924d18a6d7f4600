/*
 * Stand-in for the host's net.minecraft.world.food.FoodData: only the members the mod calls.
 */
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { saturationLevel = saturation; }
    public boolean needsFood() { return foodLevel < 20; }
    /**
     * Adds the float as saturation itself; the game's takes a saturation modifier.
     */
    public void eat(int nutrition, float saturation) { foodLevel = Math.min(foodLevel + nutrition, 20); saturationLevel = Math.min(saturationLevel + saturation, foodLevel); }
}
