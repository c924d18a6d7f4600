/*
 * Carries a landing's fall distance and damage multiplier, both starting as the caller's values.
 * Any listener may overwrite either; no original is kept, so each listener sees the previous one's
 * change, and neither setter checks a range, so zero or negatives are stored as given.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.entity.LivingEntity;

/** An entity lands; listeners may change the distance and the damage multiplier, or cancel the fall's damage. */
@Cancelable
public class LivingFallEvent extends LivingEvent
{
    private float distance;
    private float damageMultiplier;

    public LivingFallEvent(LivingEntity entity, float distance, float damageMultiplier)
    {
        super(entity);
        this.distance = distance;
        this.damageMultiplier = damageMultiplier;
    }

    public float getDistance()
    {
        return distance;
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public float getDamageMultiplier()
    {
        return damageMultiplier;
    }

    public void setDamageMultiplier(float damageMultiplier)
    {
        this.damageMultiplier = damageMultiplier;
    }
}
