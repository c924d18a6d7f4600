/*
 * Stand-in for the host's net.minecraftforge.event.entity.living.MobEffectEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

public class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;

    MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    @Cancelable
    public static class Remove extends MobEffectEvent {
        private final MobEffect effect;

        public Remove(LivingEntity entity, MobEffect effect, MobEffectInstance effectInstance) {
            super(entity, effectInstance);
            this.effect = effect;
        }

        public MobEffect getEffect() { return effect; }
    }

    /** Its result answers whether the effect may be applied: DEFAULT leaves the game's own rule. */
    public static class Applicable extends MobEffectEvent {
        public Applicable(LivingEntity entity, MobEffectInstance effectInstance) { super(entity, effectInstance); }

        @Override
        public boolean hasResult() { return true; }
    }

    public static class Added extends MobEffectEvent {
        private final MobEffectInstance oldEffectInstance;

        public Added(LivingEntity entity, MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance) {
            super(entity, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
        }

        public MobEffectInstance getOldEffectInstance() { return oldEffectInstance; }
    }

    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity entity, MobEffectInstance effectInstance) { super(entity, effectInstance); }
    }
}
