/*
 * Stand-in for the host's net.minecraft.client.resources.model.BakedModel: only the members the mod calls.
 */
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ItemDisplayContext;

public interface BakedModel {
    TextureAtlasSprite getParticleIcon();

    ItemOverrides getOverrides();

    /**
     * Leaves the pose unchanged; Forge first applies the context's transform.
     */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) { return this; }
}
