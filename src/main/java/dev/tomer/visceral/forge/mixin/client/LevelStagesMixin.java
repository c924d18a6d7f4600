package dev.tomer.visceral.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.PoseStacks;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Evens the world's pose stack just before {@link LevelRenderer} checks that it is empty.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelStagesMixin {

    @Inject(method = "checkPoseStack", at = @At("HEAD"), require = 0)
    private void visceral$evenBeforeCheck(PoseStack poseStack, CallbackInfo ci) {
        PoseStacks.evenBeforeCheck(poseStack);
    }
}
