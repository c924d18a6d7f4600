/*
 * Hooks the start of the render method shared by four box-model classes from Citadel and LLibrary.
 * PoseHooks.onCitadelPartRender sees the part and its pose stack, and the draw is cancelled when
 * it returns false. @Pseudo lets targets that do not exist be skipped. remap = false keeps Mixin
 * from mapping these names, which are the libraries' own.
 */
package dev.tomer.visceral.mixin.citadel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.PoseHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Measures Citadel's and LLibrary's box models.
 *
 * <p>These parts do not render through {@code ModelPart}, so their own {@code render} is hooked
 * and handed to {@link PoseHooks#onCitadelPartRender}, which may cancel the draw. The class names
 * are strings because the libraries may not be installed, and {@code require = 0} lets them be missing.
 */
@Pseudo
@Mixin(targets = { "com.github.alexthe666.citadel.client.model.basic.BasicModelPart",
        "com.github.alexthe666.citadel.client.model.AdvancedModelBox",
        "com.ilexiconn.llibrary.client.model.tools.BasicModelRenderer",
        "com.ilexiconn.llibrary.client.model.tools.AdvancedModelRenderer" }, remap = false)
public abstract class CitadelBoxRenderMixin {

    // Joined, the descriptor reads render(PoseStack, VertexConsumer, int, int, four floats)
    // returning void. A target whose render has another signature is skipped because require = 0.
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II"
            + "FFFF)V", at = @At("HEAD"), require = 0, remap = false, cancellable = true)
    private void visceral$measure(PoseStack poseStack, VertexConsumer buffer, int light, int overlay,
            float r, float g, float b, float a, CallbackInfo ci) {
        try {
            if (!PoseHooks.onCitadelPartRender(this, poseStack)) ci.cancel();
        } catch (RuntimeException e) {
            // A throw leaves ci uncancelled, so the part is still drawn.
            LogOnce.warn("measuring a box model's draw", e);
        }
    }
}
