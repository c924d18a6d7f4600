package dev.tomer.visceral.platform.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** An entity turns into another, as a zombie villager is cured; Post comes after, with the outcome. */
public class LivingConversionEvent extends LivingEvent
{
    public LivingConversionEvent(LivingEntity entity)
    {
        super(entity);
    }

    public static class Post extends LivingConversionEvent
    {
        private final LivingEntity outcome;

        public Post(LivingEntity entity, LivingEntity outcome)
        {
            super(entity);
            this.outcome = outcome;
        }

        public LivingEntity getOutcome()
        {
            return outcome;
        }
    }
}
