/*
 * Holds a fixed damage source and an amount that any listener may overwrite. No copy of the first
 * amount is kept, so each listener sees the last one's change, and what getAmount returns after
 * posting is the final value.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** An entity takes damage, after armour and resistance; listeners may change the amount or cancel. */
@Cancelable
public class LivingDamageEvent extends LivingEvent
{
    private final DamageSource source;
    private float amount;

    public LivingDamageEvent(LivingEntity entity, DamageSource source, float amount)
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

    /**
     * No range check is made: zero or a negative number is stored exactly as given.
     */
    public void setAmount(float amount)
    {
        this.amount = amount;
    }
}
