/*
 * Stand-in for the host's net.minecraftforge.items.IItemHandlerModifiable: slots that can be written
 * directly.
 */
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
