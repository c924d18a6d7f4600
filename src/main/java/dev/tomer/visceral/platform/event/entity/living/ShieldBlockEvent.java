/*
 * A shield blocks a blow. Listeners may change how much damage it stops and whether the shield
 * itself is worn; canceling lets the blow through.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

@Cancelable
public class ShieldBlockEvent extends LivingEvent
{
    private final DamageSource source;
    private final float originalBlocked;
    private float blocked;
    private boolean shieldTakesDamage = true;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked)
    {
        super(blocker);
        this.source = source;
        this.originalBlocked = blocked;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource()
    {
        return source;
    }

    public float getBlockedDamage()
    {
        return blocked;
    }

    public void setBlockedDamage(float blocked)
    {
        this.blocked = blocked;
    }

    public boolean shieldTakesDamage()
    {
        return shieldTakesDamage;
    }

    public void setShieldTakesDamage(boolean shieldTakesDamage)
    {
        this.shieldTakesDamage = shieldTakesDamage;
    }
}
