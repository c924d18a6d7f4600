/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) { this.mob = mob; this.speedModifier = speedModifier; }
}
