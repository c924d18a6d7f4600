/*
 * Stand-in for the host's net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen:
 * a container screen that shows the player's effects. Only the type the mod names.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, Component title) {
        super(menu, title);
    }
}
