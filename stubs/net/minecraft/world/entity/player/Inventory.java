/*
 * Stand-in for the host's net.minecraft.world.entity.player.Inventory: only the members the mod calls.
 */
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    @Override public boolean isEmpty() { for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false; return true; }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack s = getItem(slot); return s.isEmpty() ? ItemStack.EMPTY : s.split(count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); setItem(slot, ItemStack.EMPTY); return s; }
    @Override public boolean stillValid(Player player) { return player == this.player && player.isAlive(); }
    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }
    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    /**
     * Past slot 40 this throws, where the host's Inventory returns an empty stack.
     */
    @Override public ItemStack getItem(int slot) { return slot < items.size() ? items.get(slot) : slot < items.size() + armor.size() ? armor.get(slot - items.size()) : offhand.get(slot - items.size() - armor.size()); }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < items.size()) items.set(slot, stack);
        else if (slot < items.size() + armor.size()) armor.set(slot - items.size(), stack);
        else offhand.set(slot - items.size() - armor.size(), stack);
    }
    @Override public void setChanged() { }
    /** Puts the stack into matching stacks, then empty slots; what fits is taken out of it. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // The host's add tops up the selected and offhand stacks first and returns true for a
        // creative player when nothing fits; here the 36 main slots fill in order.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack in = items.get(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.getCount() < in.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                in.grow(moved); stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) if (items.get(i).isEmpty()) { items.set(i, stack.copy()); stack.setCount(0); }
        return stack.isEmpty();
    }
}
