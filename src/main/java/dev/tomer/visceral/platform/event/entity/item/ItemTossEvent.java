/*
 * Cancelable entity event that pairs a tossed item entity with the player who tossed it; the item
 * is stored as the base event's entity and the player is kept in its own field.
 */
package dev.tomer.visceral.platform.event.entity.item;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.entity.EntityEvent;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

@Cancelable
public class ItemTossEvent extends EntityEvent
{
    private final Player player;

    public ItemTossEvent(ItemEntity entity, Player player)
    {
        super(entity);
        this.player = player;
    }

    @Override
    public ItemEntity getEntity()
    {
        // The cast cannot fail because the only constructor passes an ItemEntity up as the base
        // entity.
        return (ItemEntity) super.getEntity();
    }

    public Player getPlayer()
    {
        return player;
    }
}
