/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.tomer.visceral.mixin.client.LivingEntityRendererAccessor;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M>, LivingEntityRendererAccessor {
    protected M model;
    protected List<RenderLayer<T, M>> layers = Lists.newArrayList();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override
    public M getModel() { return model; }

    /** Poses the model and hands it to its layers, at rest (the stand-in keeps no walk or turn state). */
    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.pushPose();
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.prepareMobModel(entity, 0.0F, 0.0F, partialTick);
        // The animation gets partialTick as its age; the game passes the tick count plus
        // partialTick.
        model.setupAnim(entity, 0.0F, 0.0F, partialTick, 0.0F, 0.0F);
        RenderType type = getRenderType(entity, true, false, false);
        if (type != null) model.renderToBuffer(poseStack, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY);
        for (RenderLayer<T, M> layer : layers) layer.render(poseStack, buffers, light, entity, 0.0F, 0.0F, partialTick, partialTick, 0.0F, 0.0F);
        poseStack.popPose();
    }

    /**
     * The translucent and glowing flags are ignored, so a hidden body gives null; the game returns
     * a translucent or outline type for those cases.
     */
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        return bodyVisible ? model.renderType(getTextureLocation(entity)) : null;
    }

    /** The stand-in keeps no hurt flash: every entity draws with no overlay. */
    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) { return OverlayTexture.NO_OVERLAY; }

    protected void scale(T entity, PoseStack poseStack, float partialTick) { }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public List<RenderLayer<?, ?>> visceral$layers() { return (List) layers; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public void visceral$setLayers(List<RenderLayer<?, ?>> layers) { this.layers = (List) layers; }
}
