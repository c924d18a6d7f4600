/*
 * Four injections into Epic Fight's setupCamera feed EfCamera in one fixed order per call: begin
 * at the head with the camera and partial tick, zoomArg on the distance passed to Camera m_90566_,
 * afterTps at the first fireCameraBuildPost call and after at the second. Every hook uses require
 * = 0, so if setupCamera or one of those calls is not found, that hook is simply skipped and the
 * camera keeps Epic Fight's behaviour. Return values are typed as Object because the real return
 * type is an Epic Fight class this code never references.
 */
package dev.tomer.visceral.mixin.epicfight;

import dev.tomer.visceral.client.EfCamera;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks Epic Fight's camera setup: the frame starts at its head, the zoom distance passes
 * through us, and each of the two post-build events is followed by our own pass.
 * Targets are named as strings so the Epic Fight classes are never pulled in.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.camera.EpicFightCameraAPI", remap = false)
public abstract class EfCameraMixin {

    /**
     * Running at HEAD means EfCamera.begin sees the frame before Epic Fight has computed any of
     * its camera transform.
     */
    @Inject(
            method = "setupCamera(Lnet/minecraft/client/Camera;F)Lyesman/epicfight/api/client/event/types/BuildCameraTransform$Pre;",
            at = @At("HEAD"), require = 0, remap = false)
    private void visceral$giantFrame(Camera camera, float partialTick, CallbackInfoReturnable<Object> cir) {
        EfCamera.begin(camera, partialTick);
    }

    /** The distance Epic Fight zooms the camera out by, adjusted by us. */
    @ModifyArg(
            method = "setupCamera(Lnet/minecraft/client/Camera;F)Lyesman/epicfight/api/client/event/types/BuildCameraTransform$Pre;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;m_90566_(D)D", remap = false),
            require = 0, remap = false)
    private double visceral$giantZoom(double distance) {
        // Whatever zoomArg returns replaces the only argument of m_90566_, so returning the
        // distance unchanged leaves Epic Fight's zoom exactly as it was.
        return EfCamera.zoomArg(distance);
    }

    /**
     * Ordinal 0 selects the first of the two fireCameraBuildPost calls inside setupCamera.
     */
    @Inject(
            method = "setupCamera(Lnet/minecraft/client/Camera;F)Lyesman/epicfight/api/client/event/types/BuildCameraTransform$Pre;",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/api/client/camera/EpicFightCameraAPI;fireCameraBuildPost(Lnet/minecraft/client/Camera;F)V",
                    ordinal = 0, remap = false),
            require = 0, remap = false)
    private void visceral$giantTps(Camera camera, float partialTick, CallbackInfoReturnable<Object> cir) {
        // The Epic Fight camera API instance itself is passed on as this, so EfCamera can work
        // with it without compiling against its class.
        EfCamera.afterTps(this, camera, partialTick);
    }

    /**
     * Ordinal 1 selects the second fireCameraBuildPost call; this hook passes only the camera.
     */
    @Inject(
            method = "setupCamera(Lnet/minecraft/client/Camera;F)Lyesman/epicfight/api/client/event/types/BuildCameraTransform$Pre;",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/api/client/camera/EpicFightCameraAPI;fireCameraBuildPost(Lnet/minecraft/client/Camera;F)V",
                    ordinal = 1, remap = false),
            require = 0, remap = false)
    private void visceral$lockOn(Camera camera, float partialTick, CallbackInfoReturnable<Object> cir) {
        EfCamera.after(camera);
    }
}
