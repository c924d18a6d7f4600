/*
 * Wraps each hand's held-item draw in the item layer. At the head it cancels the draw when
 * HeldItems says the hand should be skipped. Otherwise, for a stack whose m_41619_ is false, it
 * tells LayerAnchors that a hand is placing an item. LayerAnchors.handDone runs at the method's
 * return. Any runtime exception at the head is swallowed, so the item is drawn normally.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.HeldItems;
import dev.tomer.visceral.client.LayerAnchors;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the held item of a hand that {@link HeldItems} says is gone, and tells
 * {@link LayerAnchors} when a held item is being placed and when the hand is done.
 */
@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void visceral$skipLostHand(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                                       HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffers,
                                       int light, CallbackInfo ci) {
        try {
            // The cast through RenderLayer reaches the inherited m_117386_; its result, together
            // with the entity, stack and arm, decides the skip.
            if (HeldItems.skip(((RenderLayer<?, ?>) (Object) this).m_117386_(), entity, stack, arm)) {
                ci.cancel();
            } else if (!stack.m_41619_()) {
                LayerAnchors.handPlaces();
            }
        } catch (RuntimeException e) {
            // On failure the item is drawn as usual.
        }
    }

    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private void visceral$handDone(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                                   HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffers,
                                   int light, CallbackInfo ci) {
        // Runs at the return even when the stack gave m_41619_ true and handPlaces was never
        // called for this hand.
        LayerAnchors.handDone();
    }
}
