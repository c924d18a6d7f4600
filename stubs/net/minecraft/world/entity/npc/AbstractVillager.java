/*
 * Stand-in for the host's net.minecraft.world.entity.npc.AbstractVillager: only the members the mod calls.
 */
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends PathfinderMob implements InventoryCarrier {
    private final SimpleContainer inventory = new SimpleContainer(8);

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    @Override public SimpleContainer getInventory() { return inventory; }
}
