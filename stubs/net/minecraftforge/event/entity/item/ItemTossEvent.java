/*
 * Stand-in for the host's net.minecraftforge.event.entity.item.ItemTossEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Extends EntityEvent here; in Forge it extends ItemEvent.
 */
@Cancelable
public class ItemTossEvent extends EntityEvent {
    private final ItemEntity item;
    private final Player player;

    public ItemTossEvent(ItemEntity item, Player player) {
        super(item);
        this.item = item;
        this.player = player;
    }

    @Override
    public ItemEntity getEntity() { return item; }
    public Player getPlayer() { return player; }
}
