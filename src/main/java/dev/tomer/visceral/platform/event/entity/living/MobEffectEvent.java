/*
 * Event family for status-effect changes on a living entity. The base class holds an effect
 * instance, which may be null. The nested classes cover cancelable removal, which also carries the
 * MobEffect type, an applicability check that reports having a result, addition with the previous
 * instance, and expiry.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectEvent extends LivingEvent
{
    /**
     * Null can reach this field through Remove, whose separate effect field still identifies the
     * effect type when no instance is given.
     */
    @Nullable
    protected final MobEffectInstance effectInstance;

    public MobEffectEvent(LivingEntity entity, @Nullable MobEffectInstance effectInstance)
    {
        super(entity);
        this.effectInstance = effectInstance;
    }

    @Nullable
    public MobEffectInstance getEffectInstance()
    {
        return effectInstance;
    }

    @Cancelable
    public static class Remove extends MobEffectEvent
    {
        private final MobEffect effect;

        public Remove(LivingEntity entity, MobEffect effect, @Nullable MobEffectInstance effectInstance)
        {
            super(entity, effectInstance);
            this.effect = effect;
        }

        public MobEffect getEffect()
        {
            return effect;
        }
    }

    public static class Applicable extends MobEffectEvent
    {
        public Applicable(LivingEntity entity, MobEffectInstance effectInstance)
        {
            super(entity, effectInstance);
        }

        @Override
        public boolean hasResult()
        {
            return true;
        }
    }

    public static class Added extends MobEffectEvent
    {
        @Nullable
        private final MobEffectInstance oldEffectInstance;

        /**
         * The new instance goes to the base as effectInstance, so getEffectInstance returns it,
         * while the previous instance, possibly null, is kept separately.
         */
        public Added(LivingEntity entity, @Nullable MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance)
        {
            super(entity, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
        }

        @Nullable
        public MobEffectInstance getOldEffectInstance()
        {
            return oldEffectInstance;
        }
    }

    public static class Expired extends MobEffectEvent
    {
        public Expired(LivingEntity entity, MobEffectInstance effectInstance)
        {
            super(entity, effectInstance);
        }
    }
}
