/*
 * Entity renderer base that calls the subclass's draw first and then the inherited entity render,
 * with the same pose stack, buffers and light. getTextureLocation always reports the block atlas.
 */
package dev.tomer.visceral.platform.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Base renderer: the subclass draws its own geometry, then the vanilla entity render runs.
 * Textures resolve from the block atlas.
 */
public abstract class SimpleEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    protected SimpleEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * render is final, so subclasses cannot change the order of draw before the inherited render;
     * they override draw instead.
     */
    @Override
    public final void render(T entity, float yaw, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffers, int light) {
        this.draw(entity, yaw, partialTick, poseStack, buffers, light);
        // Runs after the custom geometry, with whatever pose-stack state draw leaves behind, so
        // draw should pop everything it pushes.
        super.render(entity, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    protected abstract void draw(T entity, float yaw, float partialTick, PoseStack poseStack,
                                  MultiBufferSource buffers, int light);
}
