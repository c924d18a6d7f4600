/*
 * Stand-in for the host's net.minecraft.client.gui.screens.inventory.InventoryScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) { super(player.inventoryMenu, Component.translatable("container.crafting")); }

    /** Draws the entity posed in a slot; the stand-in draws nothing. */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translation,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) { }
}
