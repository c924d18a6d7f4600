/*
 * Stand-in for the host's net.minecraft.world.SimpleContainer: a fixed number of slots with change listeners, only the members the mod calls.
 */
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;
    private final List<ContainerListener> listeners = new ArrayList<>();

    public SimpleContainer(int size) { items = NonNullList.withSize(size, ItemStack.EMPTY); }

    public void addListener(ContainerListener listener) { listeners.add(listener); }
    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack out = getItem(slot).split(count); if (!out.isEmpty()) setChanged(); return out; }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack was = getItem(slot); if (was.isEmpty()) return ItemStack.EMPTY; items.set(slot, ItemStack.EMPTY); return was; }
    /**
     * The stack goes in as given; the game's SimpleContainer also trims it to the slot's stack
     * limit.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    @Override public void setChanged() { for (ContainerListener l : listeners) l.containerChanged(this); }
    public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); setChanged(); }
    @Override public boolean stillValid(Player player) { return true; }

    /** Puts the stack into matching stacks first, then into empty slots; what does not fit comes back. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
            ItemStack in = items.get(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest)) {
                int moved = Math.min(rest.getCount(), in.getMaxStackSize() - in.getCount());
                if (moved > 0) { in.grow(moved); rest.shrink(moved); }
            }
        }
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++)
            if (items.get(i).isEmpty()) { items.set(i, rest.copy()); rest.setCount(0); }
        // Listeners hear once even when nothing moved; the game's tells them only as slots change.
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public interface ContainerListener {
        void containerChanged(Container container);
    }
}
