/*
 * Mixin that injects at the head of ListModel's draw method and passes the model with its buffer,
 * light, overlay and colour to PoseHooks. It never cancels, so the vanilla draw always follows.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.PoseHooks;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.ListModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every list model to {@link PoseHooks} just before it draws.
 */
@Mixin(ListModel.class)
public abstract class ListModelDrawMixin {

    @Inject(method = "renderToBuffer", at = @At("HEAD"))
    private void visceral$beforeDraw(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha, CallbackInfo ci) {
        // PoseHooks gets the buffer but not the pose stack, the same as in the other model draw
        // mixins.
        PoseHooks.beforeModelDraw((EntityModel<?>) (Object) this,
                buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
