/*
 * Stand-in for the host's net.minecraft.world.SimpleMenuProvider: a menu to open, with its title; only the members the mod calls.
 */
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class SimpleMenuProvider {
    private final MenuConstructor menu;
    private final Component title;

    public SimpleMenuProvider(MenuConstructor menu, Component title) { this.menu = menu; this.title = title; }
    public Component getDisplayName() { return title; }
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return menu.createMenu(id, inventory, player); }

    public interface MenuConstructor {
        AbstractContainerMenu createMenu(int id, Inventory inventory, Player player);
    }
}
