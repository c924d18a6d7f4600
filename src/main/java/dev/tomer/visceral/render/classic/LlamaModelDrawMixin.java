/*
 * Gives LlamaModel the same start-of-draw BodyDraw call as the other list models, unpacking its
 * ARGB colour to 0..1 channels first. The hook never cancels, so vanilla then draws the llama as
 * usual.
 */
package dev.tomer.visceral.render.classic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.draw.BodyDraw;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.LlamaModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs {@code BodyDraw} at the top of {@code LlamaModel.renderToBuffer}. */
@Mixin(LlamaModel.class)
public abstract class LlamaModelDrawMixin {

    /** Optional: the injection is skipped where the method is not found. */
    @Inject(method = "renderToBuffer", at = @At("HEAD"), require = 0)
    private void visceral$beforeDraw(PoseStack poseStack, VertexConsumer buffer, int light, int overlay,
                                     int color, CallbackInfo ci) {
        // 0xFFFFFFFF unpacks to r, g, b and a all equal to 1.0, since each byte of 255 divides to
        // exactly one.
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        float a = (color >>> 24) / 255.0F;
        // The cast goes through Object because the mixin class does not extend EntityModel; at run
        // time this is the LlamaModel itself.
        BodyDraw.layerModel((EntityModel<?>) (Object) this, buffer, light, overlay, r, g, b, a);
    }
}
