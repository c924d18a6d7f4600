/*
 * Hooks the start of every ListModel draw. BodyDraw sees the model, buffer, light, overlay and the
 * colour split into 0..1 channels before vanilla draws the parts, and nothing here cancels the
 * draw.
 */
package dev.tomer.visceral.render.classic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.draw.BodyDraw;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.ListModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs {@code BodyDraw} at the top of every {@code ListModel.renderToBuffer}. */
@Mixin(ListModel.class)
public abstract class ListModelDrawMixin {

    @Inject(method = "renderToBuffer", at = @At("HEAD"))
    private void visceral$beforeDraw(PoseStack poseStack, VertexConsumer buffer, int light, int overlay,
                                     int color, CallbackInfo ci) {
        // The channel order is ARGB, with red taken from bits 16..23, so 0x80FF0000 gives r 1.0, g
        // 0, b 0 and an alpha of about 0.502.
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        float a = (color >>> 24) / 255.0F;
        BodyDraw.layerModel((EntityModel<?>) (Object) this, buffer, light, overlay, r, g, b, a);
    }
}
