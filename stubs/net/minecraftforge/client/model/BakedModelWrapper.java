/*
 * Stand-in for the host's net.minecraftforge.client.model.BakedModelWrapper: a model that answers
 * as the model it wraps, for subclasses to change a part of.
 */
package net.minecraftforge.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) { this.originalModel = originalModel; }

    @Override
    public TextureAtlasSprite getParticleIcon() { return originalModel.getParticleIcon(); }
    @Override
    public ItemOverrides getOverrides() { return originalModel.getOverrides(); }
    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
        return originalModel.applyTransform(context, poseStack, applyLeftHandTransform);
    }
}
