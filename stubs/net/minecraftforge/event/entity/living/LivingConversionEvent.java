/*
 * Stand-in for the host's net.minecraftforge.event.entity.living.LivingConversionEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingConversionEvent extends LivingEvent {
    public LivingConversionEvent(LivingEntity entity) { super(entity); }

    /** Posted once the entity has turned into its outcome. */
    public static class Post extends LivingConversionEvent {
        private final LivingEntity outcome;

        public Post(LivingEntity entity, LivingEntity outcome) {
            super(entity);
            this.outcome = outcome;
        }

        public LivingEntity getOutcome() { return outcome; }
    }
}
