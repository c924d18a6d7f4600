/*
 * Wraps each hand's held-item draw in the item layer. At the start it asks HeldItems whether this
 * arm should draw the item and cancels if not; otherwise, for a non-empty item, it tells
 * LayerAnchors that a hand place is needed. At the method's returns it calls
 * LayerAnchors.handDone, which closes what handPlaces opened.
 */
package dev.tomer.visceral.render.classic;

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

/** Skips drawing an item in a hand that {@code HeldItems} says should not draw it, and
 *  notes the hand's place for any item that is drawn. */
@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void visceral$skipLostHand(final LivingEntity entity, final ItemStack item, final ItemDisplayContext display,
                                       final HumanoidArm arm, final PoseStack poseStack,
                                       final MultiBufferSource buffers, final int light, final CallbackInfo ci) {
        try {
            // The parent model is the body the layer draws on, so HeldItems judges the arm against
            // that body.
            final boolean skip = HeldItems.skip(((RenderLayer<?, ?>) (Object) this).getParentModel(), entity, item, arm);
            // An empty hand is not skipped but gets no hand place, since it has nothing to anchor.
            if (skip) ci.cancel();
            else if (!item.isEmpty()) LayerAnchors.handPlaces();
        } catch (final RuntimeException ignored) {
            // An arm that cannot be read is an arm drawn as vanilla would draw it.
        }
    }

    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private void visceral$handDone(final LivingEntity entity, final ItemStack item, final ItemDisplayContext display,
                                   final HumanoidArm arm, final PoseStack poseStack,
                                   final MultiBufferSource buffers, final int light, final CallbackInfo ci) {
        // Runs at the method's own returns, so it also follows an empty hand or a caught
        // exception, where handPlaces never ran.
        LayerAnchors.handDone();
    }
}
