/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.ItemRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Draws items in the host; the stand-in has no item models, so every item has the same empty model and draws nothing. */
public class ItemRenderer {
    private static final BakedModel EMPTY = new BakedModel() {
        private final TextureAtlasSprite particle = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(ResourceLocation.withDefaultNamespace("missingno"));

        public TextureAtlasSprite getParticleIcon() { return particle; }
        public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    };

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) { return EMPTY; }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                             MultiBufferSource buffers, Level level, int seed) { }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                             MultiBufferSource buffers, Level level, int light, int overlay, int seed) { }
}
