/*
 * Mixin on HierarchicalModel's draw method. Unlike the ageable mixin it is not cancellable, so
 * PoseHooks only observes and the vanilla draw always follows.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.PoseHooks;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every hierarchical model to {@link PoseHooks} just before it draws.
 */
@Mixin(HierarchicalModel.class)
public abstract class HierarchicalModelDrawMixin {

    @Inject(method = "renderToBuffer", at = @At("HEAD"))
    private void visceral$beforeDraw(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha, CallbackInfo ci) {
        // The double cast through Object lets the mixin class refer to the target instance; only
        // the buffer, light, overlay and colour are passed on, not the pose stack.
        PoseHooks.beforeModelDraw((EntityModel<?>) (Object) this,
                buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
