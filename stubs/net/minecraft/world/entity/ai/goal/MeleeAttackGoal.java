/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    /**
     * Never counted down here, so after one attack no other lands; Minecraft's tick() lowers it
     * each tick.
     */
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob; this.speedModifier = speedModifier; this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
    }
    protected void checkAndPerformAttack(LivingEntity target) {
        if (canPerformAttack(target)) { resetAttackCooldown(); mob.swing(InteractionHand.MAIN_HAND); mob.doHurtTarget(target); }
    }
    protected void resetAttackCooldown() { ticksUntilNextAttack = 20; }
    protected boolean canPerformAttack(LivingEntity target) {
        double reach = mob.getBbWidth() * 2.0F * mob.getBbWidth() * 2.0F + target.getBbWidth();
        return ticksUntilNextAttack <= 0 && mob.distanceToSqr(target) <= reach && mob.hasLineOfSight(target);
    }
}
