/*
 * Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws held items in the host; the stand-in draws nothing. */
public class ItemInHandRenderer {
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffers, int light) { }
}
