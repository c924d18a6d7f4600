/*
 * Stand-in for the host's net.minecraftforge.items.wrapper.CombinedInvWrapper: several slot handlers
 * one after the other, as one.
 */
package net.minecraftforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public class CombinedInvWrapper implements IItemHandlerModifiable {
    protected final IItemHandlerModifiable[] handlers;

    public CombinedInvWrapper(IItemHandlerModifiable... handlers) { this.handlers = handlers; }

    @Override
    public int getSlots() {
        int n = 0;
        for (IItemHandlerModifiable h : handlers) n += h.getSlots();
        return n;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // Slot counts are read on every call here, while Forge fixes them at construction; a
        // negative slot reaches the first handler, where Forge gives ItemStack.EMPTY.
        for (IItemHandlerModifiable h : handlers) {
            if (slot < h.getSlots()) return h.getStackInSlot(slot);
            slot -= h.getSlots();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        for (IItemHandlerModifiable h : handlers) {
            if (slot < h.getSlots()) {
                h.setStackInSlot(slot, stack);
                return;
            }
            slot -= h.getSlots();
        }
    }
}
