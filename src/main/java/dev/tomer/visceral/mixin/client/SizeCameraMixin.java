/*
 * Adjusts Camera.setup for resized entities. At HEAD it starts GiantCamera's state for the frame.
 * Just before getMaxZoom is called, it shifts the pivot and then either places the giant back view
 * or tilts the pitch. The distance passed to getMaxZoom is scaled by SizeClient.cameraScale, and
 * getMaxZoom itself may be short-circuited from GiantCamera's state. The shadowed fields and
 * setters act on this same Camera, so the hooks depend on running in this order within setup.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.client.GiantCamera;
import dev.tomer.visceral.client.SizeClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the {@link Camera} for resized entities.
 */
@Mixin(Camera.class)
public abstract class SizeCameraMixin {

    @Shadow private Entity entity;
    @Shadow private BlockGetter level;
    @Shadow private Vec3 position;
    @Shadow @Final private Vector3f forwards;
    @Shadow protected abstract void setRotation(float yaw, float pitch);
    @Shadow protected abstract void setPosition(Vec3 position);

    /**
     * Starts the per-frame state {@link GiantCamera} works from.
     */
    @Inject(method = "setup", require = 0, at = @At("HEAD"))
    private void visceral$sizeFrame(
        BlockGetter level, Entity entity, boolean detached,
        boolean mirror, float partialTick, CallbackInfo ci
    ) {
        GiantCamera.beginFrame(entity, detached, mirror, partialTick);
    }

    /**
     * Scales the third-person zoom distance with the entity's camera scale.
     */
    @ModifyArg(method = "setup", require = 0, at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"
    ))
    private float visceral$sizeZoom(float distance) {
        // Example: a base distance of 4 with a camera scale of 2.5 asks getMaxZoom for 10; the
        // product is a double and is narrowed back to float.
        return (float) (distance * SizeClient.cameraScale(entity));
    }

    /**
     * Shifts the camera pivot, places the giant back view, or otherwise tilts
     * the pitch for the entity's size, just before the zoom is measured.
     */
    @Inject(method = "setup", require = 0, at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"
    ))
    private void visceral$sizeTilt(
        BlockGetter level, Entity entity, boolean detached,
        boolean mirror, float partialTick, CallbackInfo ci
    ) {
        // A null shift means no pivot change; setPosition updates the shadowed position field, so
        // the back view below reads the shifted position.
        Vec3 shift = GiantCamera.pivotShift(entity, position);
        if (shift != null) {
            setPosition(position.add(shift));
        }
        Camera self = (Camera) (Object) this;

        // The back view only replaces the camera outside the mirrored view, and only while
        // GiantCamera is active with both an entity and a level present.
        if (!mirror && GiantCamera.active() && entity != null && this.level != null) {
            // The back view returns x, y, z and the pitch to use.
            double[] back = GiantCamera.backView(this.level, entity, position,
                self.getYRot(), self.getXRot(), 4.0D * SizeClient.backScale(entity));
            // The distance given to backView is 4 times backScale, so a backScale of 3 gives 12.
            setPosition(new Vec3(back[0], back[1], back[2]));
            setRotation(self.getYRot(), (float) back[3]);
            // Returning here skips the pitch tilt; getMaxZoom then returns 0 through backPlaced,
            // so vanilla's pull-back does not move the camera again.
            return;
        }

        // A tilt of exactly zero leaves the rotation alone; otherwise GiantCamera.pitch works out
        // the new pitch from the current one, and yaw is kept.
        float tilt = SizeClient.cameraTilt(entity);
        if (tilt != 0.0F) {
            setRotation(self.getYRot(), GiantCamera.pitch(self.getXRot(), tilt));
        }
    }

    /**
     * Drops the zoom to zero once the back view has placed the camera, and
     * otherwise lets {@link GiantCamera#zoom} pick it while the giant camera
     * is active.
     */
    @Inject(method = "getMaxZoom", require = 0, at = @At("HEAD"), cancellable = true)
    private void visceral$giantPullIn(float distance, CallbackInfoReturnable<Float> cir) {
        // backPlaced is checked first, so a placed back view always wins over the zoom from
        // GiantCamera.zoom; when neither applies, vanilla getMaxZoom runs with the distance
        // already scaled.
        if (GiantCamera.backPlaced()) {
            cir.setReturnValue(0.0F);
        } else if (GiantCamera.active() && entity != null && level != null) {
            cir.setReturnValue((float) GiantCamera.zoom(level, entity, position, forwards, distance));
        }
    }
}
