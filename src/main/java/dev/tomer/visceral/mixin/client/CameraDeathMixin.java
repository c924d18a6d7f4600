/*
 * Hands the camera to DeathCamera.afterSetup at the end of every camera setup, with the focused
 * entity. With Epic Fight loaded, EfCameraMixin hands it on after Epic Fight's own setup instead,
 * so the death camera gets it once a frame. Priority 900 is below CameraLeanMixin's default of
 * 1000, so this runs first: the lean then leaves alone a camera the death camera has detached. A
 * failure is logged and the frame goes on. With require = 0, the load goes on if setup is not
 * matched.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.DeathCamera;
import dev.tomer.visceral.platform.ModList;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Places the camera on the local player's own body after vanilla has set it up.
 */
@Mixin(value = Camera.class, priority = 900)
public abstract class CameraDeathMixin {

    @Inject(method = "setup", at = @At("TAIL"), require = 0)
    private void visceral$deathCamera(BlockGetter level, Entity entity, boolean thirdPerson,
            boolean inverse, float partialTick, CallbackInfo ci) {
        if (ModList.get().isLoaded("epicfight")) return;
        try {
            DeathCamera.afterSetup((Camera) (Object) this, entity);
        } catch (RuntimeException e) {
            LogOnce.warn("the death camera", e);
        }
    }
}
