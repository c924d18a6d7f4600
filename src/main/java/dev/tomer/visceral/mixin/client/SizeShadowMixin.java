/*
 * Hooks EntityRenderDispatcher.renderShadow: at its HEAD a shadowless sand form casts no shadow
 * (SandShadow.none), and the shadow's size is scaled with the drawn body (SizeClient.shadow).
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.SandShadow;
import dev.tomer.visceral.client.SizeClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sizes an entity's shadow with its body, and hides it in a shadowless form.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class SizeShadowMixin {

    @Inject(method = "renderShadow", at = @At("HEAD"), cancellable = true, require = 0)
    private static void visceral$noShadow(PoseStack poseStack, MultiBufferSource buffers, Entity entity, float weight,
            float partialTick, LevelReader level, float size, CallbackInfo ci) {
        if (SandShadow.none(entity)) ci.cancel();
    }

    /** The shadow's size, the third float argument after the weight and the partial tick. */
    @ModifyVariable(method = "renderShadow", at = @At("HEAD"), ordinal = 2, argsOnly = true, require = 0)
    private static float visceral$sizedShadow(float size, PoseStack poseStack, MultiBufferSource buffers, Entity entity,
            float weight, float partialTick) {
        return SizeClient.shadow(entity, partialTick, size);
    }
}
