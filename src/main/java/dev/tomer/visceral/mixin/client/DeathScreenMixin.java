/*
 * At the HEAD of the death screen's renderBackground, the red backdrop is skipped while
 * DeathEyes.eyesBlack says the eyelids are fully black, so the respawn options show on black.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.client.DeathEyes;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * No red death screen behind the closed eyes.
 */
@Mixin(DeathScreen.class)
public abstract class DeathScreenMixin {

    @Inject(method = "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void visceral$noRedOnBlack(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (DeathEyes.eyesBlack()) ci.cancel();
    }
}
