/*
 * Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu: only the members the mod calls.
 */
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }
    protected Slot addSlot(Slot slot) { slots.add(slot); return slot; }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public Slot getSlot(int index) { return slots.get(index); }
    /** Whether the player may keep this menu open; a server player's tick closes it once it may not. */
    public abstract boolean stillValid(Player player);
}
