/*
 * Wraps EntityRenderer.renderNameTag. At HEAD, SizeClient.unscaleTag adjusts the pose stack for
 * the entity's size, and at RETURN, rescaleTag reverses it. The two calls must stay paired on the
 * same entity and pose stack.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.SizeClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes the size scaling back out of a name tag, and puts it back when the
 * tag is done.
 */
@Mixin(EntityRenderer.class)
public abstract class SizeNameTagMixin {

    @Inject(method = "renderNameTag", at = @At("HEAD"), require = 0)
    private void visceral$tagOn(
        Entity entity, Component name, PoseStack poseStack,
        MultiBufferSource buffers, int light,
        float partialTick, CallbackInfo ci
    ) {
        SizeClient.unscaleTag(entity, poseStack);
    }

    /**
     * RETURN matches every return in renderNameTag, early ones included, so rescaleTag follows
     * unscaleTag on every normal exit.
     */
    @Inject(method = "renderNameTag", at = @At("RETURN"), require = 0)
    private void visceral$tagOff(
        Entity entity, Component name, PoseStack poseStack,
        MultiBufferSource buffers, int light,
        float partialTick, CallbackInfo ci
    ) {
        SizeClient.rescaleTag(entity, poseStack);
    }
}
