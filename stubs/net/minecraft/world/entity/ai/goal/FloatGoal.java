/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.FloatGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; }
}
