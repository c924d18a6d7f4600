/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal {
}
