/*
 * Holds the player credited with the kill and the experience amount as it came in. Both are final
 * with no setters, so a listener cannot change the amount through this event; canceling is its
 * only effect.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** A dead entity is about to drop experience; canceling drops none. */
@Cancelable
public class LivingExperienceDropEvent extends LivingEvent
{
    /**
     * May be null, as marked, so code that reads it must check before use.
     */
    @Nullable
    private final Player attackingPlayer;
    private final int originalExperience;

    public LivingExperienceDropEvent(LivingEntity entity, @Nullable Player attackingPlayer, int originalExperience)
    {
        super(entity);
        this.attackingPlayer = attackingPlayer;
        this.originalExperience = originalExperience;
    }
}
