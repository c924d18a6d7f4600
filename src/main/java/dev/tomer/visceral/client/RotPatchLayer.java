/*
 * Draws rot over a reanimated body: the patches of a rotting skin laid over the whole model, so a
 * body brought back shows the decay it was raised with. The server marks the body, and
 * ClientTransforms keeps the mark on the client.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rot patches on a reanimated body.
 */
final class RotPatchLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /** The patches, drawn with the model's own layout over any skin. */
    static final ResourceLocation PATCHES = Visceral.id("textures/entity/rot_patches.png");

    RotPatchLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        MaterialSkinLayer.eachLiving(event, r -> r.addLayer(new RotPatchLayer<>(r)));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (RenderState.mode == RenderState.Mode.CAPTURE || entity.isInvisible()
                || !ClientTransforms.reanimated(entity)) return;
        Draw.model(getParentModel(), poseStack, buffers.getBuffer(RenderType.entityTranslucent(PATCHES)), light,
                LivingEntityRenderer.getOverlayCoords(entity, 0f), 1f, 1f, 1f, 1f);
    }
}
