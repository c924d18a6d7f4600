/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) { this.mob = mob; }
}
