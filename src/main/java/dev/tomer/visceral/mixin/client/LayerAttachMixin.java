/*
 * Wraps the render of the vanilla layers that draw a model of their own beside the body, rather
 * than through its parts: the cape and the elytra are drawn inside the body part's frame, the
 * shoulder parrots at the body part's posed place. Each begin at HEAD is closed by
 * endBodyAttachedLayer at every RETURN. The layers are named by string, as the stand-in host has
 * no copy of them, and each hook has require = 0.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.PoseHooks;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the cape, the elytra and the shoulder parrots on a posed body.
 */
@Mixin(targets = {"net.minecraft.client.renderer.entity.layers.CapeLayer",
        "net.minecraft.client.renderer.entity.layers.ElytraLayer",
        "net.minecraft.client.renderer.entity.layers.ParrotOnShoulderLayer"})
public abstract class LayerAttachMixin {

    private static final String ARGS = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I";
    private static final String CAPE = "render" + ARGS + "Lnet/minecraft/client/player/AbstractClientPlayer;FFFFFF)V";
    private static final String ELYTRA = "render" + ARGS + "Lnet/minecraft/world/entity/LivingEntity;FFFFFF)V";
    private static final String PARROTS = "render" + ARGS + "Lnet/minecraft/world/entity/player/Player;FFFFFF)V";

    private EntityModel<?> visceral$parent() {
        return ((RenderLayer<?, ?>) (Object) this).getParentModel();
    }

    @Inject(method = CAPE, at = @At("HEAD"), require = 0)
    private void visceral$capeBegins(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch, CallbackInfo ci) {
        PoseHooks.beginBodyAttachedLayer(poseStack, visceral$parent());
    }

    @Inject(method = CAPE, at = @At("RETURN"), require = 0)
    private void visceral$capeEnds(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch, CallbackInfo ci) {
        PoseHooks.endBodyAttachedLayer(poseStack);
    }

    @Inject(method = ELYTRA, at = @At("HEAD"), require = 0)
    private void visceral$elytraBegins(PoseStack poseStack, MultiBufferSource buffers, int light, LivingEntity entity,
            float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch, CallbackInfo ci) {
        PoseHooks.beginBodyAttachedLayer(poseStack, visceral$parent());
    }

    @Inject(method = ELYTRA, at = @At("RETURN"), require = 0)
    private void visceral$elytraEnds(PoseStack poseStack, MultiBufferSource buffers, int light, LivingEntity entity,
            float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch, CallbackInfo ci) {
        PoseHooks.endBodyAttachedLayer(poseStack);
    }

    @Inject(method = PARROTS, at = @At("HEAD"), require = 0)
    private void visceral$parrotsBegin(PoseStack poseStack, MultiBufferSource buffers, int light, Player player,
            float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch, CallbackInfo ci) {
        PoseHooks.beginAnchoredLayer(poseStack, visceral$parent(), "body", true);
    }

    @Inject(method = PARROTS, at = @At("RETURN"), require = 0)
    private void visceral$parrotsEnd(PoseStack poseStack, MultiBufferSource buffers, int light, Player player,
            float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch, CallbackInfo ci) {
        PoseHooks.endBodyAttachedLayer(poseStack);
    }
}
