/*
 * A mob picks a new target, through its target goals (MOB_TARGET) or its brain (BEHAVIOR_TARGET).
 * Listeners may swap the new target, or cancel to keep the old one.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent
{
    public enum LivingTargetType
    {
        MOB_TARGET,
        BEHAVIOR_TARGET
    }

    private final LivingTargetType targetType;
    @Nullable
    private final LivingEntity originalTarget;
    @Nullable
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity originalTarget, LivingTargetType targetType)
    {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
        this.targetType = targetType;
    }

    @Nullable
    public LivingEntity getNewTarget()
    {
        return newTarget;
    }

    public void setNewTarget(@Nullable LivingEntity newTarget)
    {
        this.newTarget = newTarget;
    }
}
