/*
 * Stand-in for the host's net.minecraft.world.entity.npc.AbstractVillager: only the members the mod calls.
 */
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends PathfinderMob implements InventoryCarrier {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
}
