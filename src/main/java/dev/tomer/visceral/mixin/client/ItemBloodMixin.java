/*
 * Around each renderModelLists call in ItemRenderer.render, that is each pass of an item's model:
 * the buffer it is given is first routed through ItemBloodLook.wrap, and right after it returns,
 * ItemBloodLook.after draws the blood over what the wrap noted, so every wrap has its after.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.blood.ItemBloodLook;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws blood on bloody items.
 */
@Mixin(ItemRenderer.class)
public abstract class ItemBloodMixin {

    private static final String MODEL_LISTS = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderModelLists("
            + "Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;II"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V";

    @ModifyArg(method = "render", at = @At(value = "INVOKE", target = MODEL_LISTS), index = 5, require = 0)
    private VertexConsumer visceral$wrap(BakedModel model, ItemStack stack, int light, int overlay,
            PoseStack pose, VertexConsumer consumer) {
        return ItemBloodLook.wrap(stack, consumer);
    }

    @Inject(method = "render", at = @At(value = "INVOKE", target = MODEL_LISTS, shift = At.Shift.AFTER), require = 0)
    private void visceral$after(ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo ci) {
        ItemBloodLook.after(buffers, light, overlay);
    }
}
