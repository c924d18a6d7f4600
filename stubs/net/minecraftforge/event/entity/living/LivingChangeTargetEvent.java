/*
 * Stand-in for the host's net.minecraftforge.event.entity.living.LivingChangeTargetEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    public enum LivingTargetType { MOB_TARGET, BEHAVIOR_TARGET }

    private final LivingTargetType targetType;
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget, LivingTargetType targetType) {
        super(entity);
        this.originalTarget = newTarget = originalTarget;
        this.targetType = targetType;
    }

    public LivingTargetType getTargetType() { return targetType; }
    public LivingEntity getOriginalTarget() { return originalTarget; }
    public LivingEntity getNewTarget() { return newTarget; }
    public void setNewTarget(LivingEntity target) { newTarget = target; }
}
