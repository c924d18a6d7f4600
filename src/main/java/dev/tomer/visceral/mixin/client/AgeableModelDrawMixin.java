/*
 * Injects at the start of every AgeableListModel draw. It first passes the model and its light,
 * overlay and colour arguments to PoseHooks, then offers the same draw to BardingVoxels. The order
 * is fixed, so the pose hook runs even when the vanilla draw is then cancelled.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.BardingVoxels;
import dev.tomer.visceral.client.PoseHooks;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.EntityModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Before an ageable model draws: hand it to {@link PoseHooks}, then let
 * {@link BardingVoxels} draw it instead, cancelling the normal draw when it does.
 */
@Mixin(AgeableListModel.class)
public abstract class AgeableModelDrawMixin {

    @Inject(method = "renderToBuffer", at = @At("HEAD"), cancellable = true)
    private void visceral$beforeDraw(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha, CallbackInfo ci) {
        PoseHooks.beforeModelDraw((EntityModel<?>) (Object) this,
                buffer, packedLight, packedOverlay, red, green, blue, alpha);
        // A true result means BardingVoxels has drawn the model itself, so the vanilla part loop
        // is skipped; false leaves the normal draw to run.
        if (BardingVoxels.drawInstead((EntityModel<?>) (Object) this,
                poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
            ci.cancel();
        }
    }
}
