/*
 * Hooks the first ModelPart.render call inside renderHand, which is the arm's draw, and gives
 * FirstPersonWounds.drawSafe the chance to draw a wounded arm there instead. When drawSafe reports
 * that it drew, the callback is cancelled. That stops the vanilla arm draw and everything after it
 * in renderHand, the sleeve included.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.FirstPersonWounds;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link FirstPersonWounds} draw a wounded first-person arm in place of
 * the vanilla one.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererWoundsMixin {

    /**
     * Runs just before the arm is rendered; when the wounded arm was drawn, the
     * rest of {@code renderHand} is cancelled.
     */
    @Inject(
        method = "renderHand",
        cancellable = true,
        // Skip this injection rather than fail if the target is missing.
        require = 0,
        at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/client/model/geom/ModelPart;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V")
    )
    private void visceral$carvedArm(
        PoseStack poseStack, MultiBufferSource buffers, int light,
        AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
        CallbackInfo ci
    ) {
        // The cast to PlayerRenderer only holds because this mixin is merged into PlayerRenderer.
        PlayerModel model = ((PlayerRenderer) (Object) this).getModel();
        // True when the arm being drawn is the model's right arm.
        boolean mainArm = arm == model.rightArm;

        // On a false return nothing is cancelled and vanilla draws the arm and sleeve as usual, so
        // one arm is never drawn twice.
        if (FirstPersonWounds.drawSafe(poseStack, buffers, light, player, arm, sleeve, mainArm)) {
            ci.cancel();
        }
    }
}
