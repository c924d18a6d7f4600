/*
 * Wraps the item and block draws that render layers make: ItemRenderer.renderStatic for an item
 * held or worn by an entity, BlockRenderDispatcher.renderSingleBlock for a block. At HEAD the pose
 * stack goes to LayerAnchors.beforeDraw, which may move its top pose or skip the draw; a draw that
 * goes ahead is closed at RETURN by afterDraw on that same pose. Each hook has require = 0, and a
 * hook whose method its target lacks is skipped there.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.LayerAnchors;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the items and blocks layers draw on a posed body with the parts they sit on.
 */
@Mixin({ItemRenderer.class, BlockRenderDispatcher.class})
public abstract class LayerAnchorDrawMixin {

    private static final String ITEM = "renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
            + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V";
    private static final String BLOCK = "renderSingleBlock(Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V";

    @Inject(method = ITEM, at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$itemBegins(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, Level level, int light, int overlay, int seed, CallbackInfo ci) {
        if (!LayerAnchors.beforeDraw(poseStack, false)) ci.cancel();
    }

    @Inject(method = ITEM, at = @At("RETURN"), require = 0)
    private void visceral$itemEnds(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, Level level, int light, int overlay, int seed, CallbackInfo ci) {
        LayerAnchors.afterDraw(poseStack.last());
    }

    @Inject(method = BLOCK, at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$blockBegins(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay,
            CallbackInfo ci) {
        if (!LayerAnchors.beforeDraw(poseStack, true)) ci.cancel();
    }

    @Inject(method = BLOCK, at = @At("RETURN"), require = 0)
    private void visceral$blockEnds(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay,
            CallbackInfo ci) {
        LayerAnchors.afterDraw(poseStack.last());
    }
}
