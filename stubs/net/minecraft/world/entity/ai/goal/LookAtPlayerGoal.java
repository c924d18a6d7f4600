/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;

    /**
     * Minecraft's constructor also sets the LOOK control flag; not here.
     */
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) { this.mob = mob; this.lookAtType = lookAtType; this.lookDistance = lookDistance; }
}
