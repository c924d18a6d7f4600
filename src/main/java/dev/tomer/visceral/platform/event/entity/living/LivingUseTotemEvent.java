/*
 * Carries the fatal damage source together with the totem stack and the hand holding it. All three
 * fields are final references, so a listener cannot swap the totem or the hand here; its only
 * choice is whether to cancel.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A totem is about to save an entity from death; canceling lets it die. */
@Cancelable
public class LivingUseTotemEvent extends LivingEvent
{
    private final DamageSource source;
    private final ItemStack totem;
    /**
     * Says which hand slot the totem stack was taken from.
     */
    private final InteractionHand hand;

    public LivingUseTotemEvent(LivingEntity entity, DamageSource source, ItemStack totem, InteractionHand hand)
    {
        super(entity);
        this.source = source;
        this.totem = totem;
        this.hand = hand;
    }

    public DamageSource getSource()
    {
        return source;
    }
}
