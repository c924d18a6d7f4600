/*
 * Injects at the start of the Entity Model Features part's render method so each of its parts
 * hands its pose to PoseHooks.onPartRender before drawing. The target is named only as a string,
 * and @Pseudo with require = 0 means the mixin applies nothing when that mod is absent. The
 * original render always runs afterwards, because nothing here cancels.
 */
package dev.tomer.visceral.mixin.emf;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.PoseHooks;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Entity Model Features draws with its own part class; the measurement rides those parts too. */
@Pseudo
@Mixin(targets = "traben.entity_model_features.models.parts.EMFModelPart", remap = false)
public abstract class EmfPartRenderMixin {

    /**
     * Two names are listed for the same method, the full descriptor and the intermediary name, so
     * whichever one the loaded class uses is matched; require = 0 keeps a failed match from being
     * an error.
     */
    @Inject(
            method = {
                    "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
                    "method_22699"
            },
            at = @At("HEAD"),
            require = 0, remap = false)
    private void visceral$measure(PoseStack poseStack, VertexConsumer buffer,
                                  int light, int overlay, int colour, CallbackInfo ci) {
        try {
            // The target's type is only known by name, so the cast through Object lets this
            // compile, and any part that is not a ModelPart is skipped rather than measured.
            if (((Object) this) instanceof ModelPart part)
                PoseHooks.onPartRender(part, poseStack);
        } catch (RuntimeException e) {
            // A failing measurement is logged once and swallowed, so the part still draws this
            // frame.
            LogOnce.warn("measuring an Entity Model Features part's draw", e);
        }
    }
}
