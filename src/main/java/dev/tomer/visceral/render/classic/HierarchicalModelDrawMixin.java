/*
 * Hooks the start of every hierarchical model's draw. It unpacks the packed ARGB colour into 0..1
 * floats and passes them, with the model and buffer, to BodyDraw before vanilla draws the parts.
 */
package dev.tomer.visceral.render.classic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.draw.BodyDraw;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs {@code BodyDraw} at the top of every {@code HierarchicalModel.renderToBuffer}. */
@Mixin(HierarchicalModel.class)
public abstract class HierarchicalModelDrawMixin {

    /**
     * Not cancellable: unlike the ageable hook, vanilla always goes on to draw the model after
     * BodyDraw returns.
     */
    @Inject(method = "renderToBuffer", at = @At("HEAD"))
    private void visceral$beforeDraw(PoseStack poseStack, VertexConsumer buffer, int light, int overlay,
                                     int color, CallbackInfo ci) {
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        // The unsigned shift makes an opaque alpha byte of 0xFF read as 255 rather than -1.
        float a = (color >>> 24) / 255.0F;
        BodyDraw.layerModel((EntityModel<?>) (Object) this, buffer, light, overlay, r, g, b, a);
    }
}
