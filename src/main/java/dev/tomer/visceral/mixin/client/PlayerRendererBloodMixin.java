/*
 * Adds blood over the first-person hand after vanilla draws it, by passing renderHand's pose
 * stack, buffers, light, player, arm and sleeve, plus this renderer's model, to
 * SkinBloodLayer.hand.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.blood.SkinBloodLayer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints blood onto the first-person hand once vanilla has drawn it.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererBloodMixin {

    /**
     * TAIL runs after the arm and sleeve are drawn, so the blood lands on top of them; require = 0
     * lets the game load without this hook if renderHand cannot be matched.
     */
    @Inject(method = "renderHand", at = @At("TAIL"), require = 0)
    private void visceral$bloodyHand(
        PoseStack poseStack, MultiBufferSource buffers, int light,
        AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
        CallbackInfo ci
    ) {
        SkinBloodLayer.hand(
            poseStack, buffers, light, player, arm, sleeve,
            ((PlayerRenderer) (Object) this).getModel()
        );
    }
}
