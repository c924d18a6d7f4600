/*
 * Hooks the start of each ageable model's draw. It unpacks the packed colour and lets BodyDraw
 * layer the model. It then lets BardingVoxels draw in the model's place, and cancels the rest of
 * the vanilla draw when it does.
 */
package dev.tomer.visceral.render.classic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.BardingVoxels;
import dev.tomer.visceral.client.draw.BodyDraw;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.EntityModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs {@code BodyDraw} at the top of every {@code AgeableListModel.renderToBuffer}. */
@Mixin(AgeableListModel.class)
public abstract class AgeableModelDrawMixin {

    @Inject(method = "renderToBuffer", at = @At("HEAD"), cancellable = true)
    private void visceral$beforeDraw(PoseStack poseStack, VertexConsumer buffer, int light, int overlay,
                                     int color, CallbackInfo ci) {
        // The packed colour is ARGB, one byte per channel; each channel is shifted down, masked to
        // 0..255 and scaled to 0..1, so 0xFF804020 gives r 0.502, g 0.251, b 0.125.
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        // The unsigned shift keeps alpha positive: with a signed shift, 0xFF000000 would give -1
        // and so a negative alpha.
        float a = (color >>> 24) / 255.0F;
        // BodyDraw runs first, whether or not the vanilla draw is cancelled afterwards.
        BodyDraw.layerModel((EntityModel<?>) (Object) this, buffer, light, overlay, r, g, b, a);
        // Cancelling here skips every part the base call would have gone on to draw.
        if (BardingVoxels.drawInstead((EntityModel<?>) (Object) this, poseStack, buffer, light, overlay, r, g, b, a))
            ci.cancel();
    }
}
