/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal {
}
