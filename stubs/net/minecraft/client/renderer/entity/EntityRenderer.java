/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.tomer.visceral.mixin.client.EntityRendererInvoker;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> implements EntityRendererInvoker {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /**
     * Only the bounding box is tested against the frustum; the game first asks the entity whether
     * to render at that distance and uses its culling box.
     */
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
        return frustum.isVisible(entity.getBoundingBox());
    }

    public Vec3 getRenderOffset(T entity, float partialTick) { return Vec3.ZERO; }

    /** Draws nothing: the stand-in has no renderer. */
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) { }

    /**
     * Always false here; the game asks the entity.
     */
    protected boolean shouldShowName(T entity) { return false; }

    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick) { }

    /** The stand-in keeps no light map: every entity is lit fully. */
    public final int getPackedLightCoords(T entity, float partialTick) { return LightTexture.FULL_BRIGHT; }

    @SuppressWarnings("unchecked")
    @Override public boolean visceral$shouldShowName(Entity entity) { return shouldShowName((T) entity); }

    @SuppressWarnings("unchecked")
    @Override public void visceral$renderNameTag(Entity entity, Component text, PoseStack poses, MultiBufferSource buffers, int light, float partialTick) {
        renderNameTag((T) entity, text, poses, buffers, light, partialTick);
    }
}
