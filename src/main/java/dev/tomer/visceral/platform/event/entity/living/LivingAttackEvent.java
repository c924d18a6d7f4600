/*
 * Reports an attack on a living entity with its damage source and the raw amount. Both are final
 * with no setters, so a listener can read the amount but can only change the outcome by canceling
 * the whole attack.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** An entity is attacked, before armour and the like; canceling stops the attack. */
@Cancelable
public class LivingAttackEvent extends LivingEvent
{
    private final DamageSource source;
    private final float amount;

    public LivingAttackEvent(LivingEntity entity, DamageSource source, float amount)
    {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource()
    {
        return source;
    }

    public float getAmount()
    {
        return amount;
    }
}
