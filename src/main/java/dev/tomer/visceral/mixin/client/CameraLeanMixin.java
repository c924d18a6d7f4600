/*
 * Calls CarnivoreLeanView.afterSetup at the end of every camera setup, passing the focused entity
 * and the partial tick. Whatever it changes on the camera therefore overrides vanilla's placement
 * for that frame. A failure is logged and the frame goes on. With require = 0, the load goes on if
 * setup is not matched.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.CarnivoreLeanView;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lays the Carnivore's lean into the camera after vanilla has set it up.
 */
@Mixin(Camera.class)
public abstract class CameraLeanMixin {

    @Inject(method = "setup", at = @At("TAIL"), require = 0)
    private void visceral$carnivoreLean(BlockGetter level, Entity entity, boolean thirdPerson,
            boolean inverse, float partialTick, CallbackInfo ci) {
        try {
            CarnivoreLeanView.afterSetup((Camera) (Object) this, entity, partialTick);
        } catch (RuntimeException e) {
            LogOnce.warn("the Carnivore's lean in first person", e);
        }
    }
}
