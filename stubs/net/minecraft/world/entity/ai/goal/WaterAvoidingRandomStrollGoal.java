/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal {
}
