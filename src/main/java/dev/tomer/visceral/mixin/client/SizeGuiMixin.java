/*
 * Counts SizeClient.inGui up at the HEAD of InventoryScreen.renderEntityInInventory, the menus'
 * entity previews, and down at its RETURN, so a sized entity is previewed at normal size.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.client.SizeClient;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the menus' entity previews at normal size.
 */
@Mixin(InventoryScreen.class)
public abstract class SizeGuiMixin {

    @Inject(method = "renderEntityInInventory", at = @At("HEAD"), require = 0)
    private static void visceral$guiOn(CallbackInfo ci) {
        SizeClient.inGui++;
    }

    @Inject(method = "renderEntityInInventory", at = @At("RETURN"), require = 0)
    private static void visceral$guiOff(CallbackInfo ci) {
        SizeClient.inGui--;
    }
}
