/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends Goal {
    private final PathfinderMob mob;

    public HurtByTargetGoal(PathfinderMob mob) { this.mob = mob; }
}
