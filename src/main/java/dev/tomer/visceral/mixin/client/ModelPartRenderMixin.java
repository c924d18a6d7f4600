/*
 * Brackets every ModelPart.render call. At its HEAD the part and pose stack go to
 * PoseHooks.onPartRender, then to PartTrack.enter and AtlasDraw.enter while each is active; at its
 * RETURN the matching exits run. The active flags only change around a whole model's draw, so each
 * enter is paired with its exit. LayerAnchors counts the part draws in and out, and hears of each
 * translateAndRotate once it returns, with the pose it left on top.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.LayerAnchors;
import dev.tomer.visceral.client.PoseHooks;
import dev.tomer.visceral.client.blood.AtlasDraw;
import dev.tomer.visceral.client.blood.PartTrack;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the pose measurement, the part tracker, the atlas draw and the layer anchors which part is
 * drawing.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartRenderMixin {

    private static final String RENDER =
            "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V";

    @Inject(method = RENDER, at = @At("HEAD"))
    private void visceral$enter(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int colour, CallbackInfo ci) {
        ModelPart part = (ModelPart) (Object) this;
        LayerAnchors.partDraw(true);
        try {
            PoseHooks.onPartRender(part, poseStack);
        } catch (RuntimeException e) {
            // A failing measurement is logged once and swallowed, so the part still draws.
            LogOnce.warn("measuring a model part's draw", e);
        }
        if (PartTrack.active) PartTrack.enter(part, poseStack);
        if (AtlasDraw.active) AtlasDraw.enter(part);
    }

    @Inject(method = RENDER, at = @At("RETURN"))
    private void visceral$exit(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int colour, CallbackInfo ci) {
        if (PartTrack.active) PartTrack.exit();
        if (AtlasDraw.active) AtlasDraw.exit();
        LayerAnchors.partDraw(false);
    }

    @Inject(method = "translateAndRotate(Lcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("RETURN"), require = 0)
    private void visceral$translated(PoseStack poseStack, CallbackInfo ci) {
        LayerAnchors.translated((ModelPart) (Object) this, poseStack.last());
    }
}
