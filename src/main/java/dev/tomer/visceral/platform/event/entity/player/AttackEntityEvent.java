/*
 * Pairs the attacking player, held by the base, with a target that may be any entity, not only a
 * living one; the target is fixed, so listeners can only cancel.
 */
package dev.tomer.visceral.platform.event.entity.player;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A player attacks an entity; canceling stops the attack. */
@Cancelable
public class AttackEntityEvent extends PlayerEvent
{
    private final Entity target;

    public AttackEntityEvent(Player player, Entity target)
    {
        super(player);
        this.target = target;
    }

    public Entity getTarget()
    {
        return target;
    }
}
