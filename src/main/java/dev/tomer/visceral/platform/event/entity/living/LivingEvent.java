/*
 * The base of events about one living entity; getEntity is narrowed to LivingEntity. The nested
 * events are its tick, which canceling skips, and its jump.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.entity.EntityEvent;

import net.minecraft.world.entity.LivingEntity;

public class LivingEvent extends EntityEvent
{
    private final LivingEntity livingEntity;

    public LivingEvent(LivingEntity entity)
    {
        super(entity);
        this.livingEntity = entity;
    }

    @Override
    public LivingEntity getEntity()
    {
        return livingEntity;
    }

    @Cancelable
    public static class LivingTickEvent extends LivingEvent
    {
        public LivingTickEvent(LivingEntity entity)
        {
            super(entity);
        }
    }

    public static class LivingJumpEvent extends LivingEvent
    {
        public LivingJumpEvent(LivingEntity entity)
        {
            super(entity);
        }
    }
}
