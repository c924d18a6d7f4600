/*
 * Stand-in for the host's net.minecraft.world.inventory.Slot: only the members the mod calls.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;

    /**
     * x and y are dropped; the host keeps them.
     */
    public Slot(Container container, int slot, int x, int y) { this.container = container; this.slot = slot; }
    public ItemStack getItem() { return container.getItem(slot); }
    public void set(ItemStack stack) { container.setItem(slot, stack); }
    public boolean hasItem() { return !getItem().isEmpty(); }
}
