/*
 * Same head hook as the other model draw mixins, placed on LlamaModel's own renderToBuffer. It
 * only observes and never cancels, so the llama still draws normally.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.PoseHooks;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.LlamaModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The llama model has its own draw; hand it to {@link PoseHooks} just before it draws.
 */
@Mixin(LlamaModel.class)
public abstract class LlamaModelDrawMixin {

    /**
     * require = 0 lets the mixin apply without error when LlamaModel has no renderToBuffer of its
     * own to inject into.
     */
    @Inject(method = "renderToBuffer", at = @At("HEAD"), require = 0)
    private void visceral$beforeDraw(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha, CallbackInfo ci) {
        PoseHooks.beforeModelDraw((EntityModel<?>) (Object) this,
                buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
