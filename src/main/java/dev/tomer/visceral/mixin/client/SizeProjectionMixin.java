/*
 * Splits GameRenderer.bobView calls between GiantCamera and GiantHands using one flag per
 * renderer. The HEAD of renderLevel sets the flag. The next bobView takes it as the world bob, and
 * every later bobView until the next renderLevel counts as a hand bob. The projection's near clip
 * plane goes through SizeClient.nearPlane.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.GiantCamera;
import dev.tomer.visceral.client.GiantHands;
import dev.tomer.visceral.client.SizeClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the giant camera and giant hands take over the view bob, and sets the near plane for the
 * camera entity's size.
 */
@Mixin(GameRenderer.class)
public abstract class SizeProjectionMixin {

    /**
     * True only between the start of renderLevel and the first bobView after it.
     */
    @Unique private boolean visceral$levelBob;

    @Inject(method = "renderLevel", require = 0, at = @At("HEAD"))
    private void visceral$levelBobNext(DeltaTracker delta, CallbackInfo ci) {
        visceral$levelBob = true;
    }

    /**
     * The first bob after {@code renderLevel} starts is the world's and goes to
     * {@link GiantCamera}; any later one is the hand's and goes to
     * {@link GiantHands}. The vanilla bob is cancelled when either handled it.
     */
    @Inject(method = "bobView", require = 0, at = @At("HEAD"), cancellable = true)
    private void visceral$giantBob(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        boolean level = visceral$levelBob;
        // Cleared before dispatch, so the next call counts as a hand bob even when the world bob
        // was not handled.
        visceral$levelBob = false;

        if (level ? GiantCamera.bobView(poseStack, partialTick) : GiantHands.bobHand(poseStack, partialTick)) {
            ci.cancel();
        }
    }

    /** The near clip plane of the projection, 0.05 in the game, for a tiny or giant camera entity. */
    @ModifyConstant(method = "getProjectionMatrix", constant = @Constant(floatValue = 0.05F), require = 0)
    private float visceral$nearPlane(float near) {
        return SizeClient.nearPlane(near);
    }
}
