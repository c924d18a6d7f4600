/*
 * Carries only the damage source that is killing the entity. It is final and has no setter, so a
 * listener's one lever here is canceling the death.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** An entity is about to die; canceling keeps it alive. */
@Cancelable
public class LivingDeathEvent extends LivingEvent
{
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source)
    {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource()
    {
        return source;
    }
}
