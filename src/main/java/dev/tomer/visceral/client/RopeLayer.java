/*
 * Draws the rope on a tied body: the arms of a body with tied hands and the legs of one with tied
 * legs, drawn again a little larger with the rope texture, fading in while the tie is made. LIMBS
 * keeps, for each humanoid model, the parts a rope goes round, by tie spot.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;
import dev.tomer.visceral.tie.TieRules;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rope round the wrists and ankles of a tied body.
 */
final class RopeLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    static final ResourceLocation ROPE = Visceral.id("textures/entity/rope.png");

    /** For each model, the parts a rope goes round, indexed by the tie spot's ordinal. */
    private static final Map<HumanoidModel<?>, ModelPart[][]> LIMBS = Collections.synchronizedMap(new WeakHashMap<>());

    RopeLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        MaterialSkinLayer.eachLiving(event, r -> {
            if (r.getModel() instanceof HumanoidModel) r.addLayer(new RopeLayer<>(r));
        });
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (RenderState.mode == RenderState.Mode.CAPTURE || entity.isInvisible()) return;
        ModelPart[][] limbs = LIMBS.computeIfAbsent(getParentModel(), m -> new ModelPart[][] {
                {m.rightArm, m.leftArm}, {m.rightLeg, m.leftLeg}});
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
        for (TieRules.Spot spot : TieRules.Spot.values()) {
            float bound = ClientTies.bound(entity, spot);
            if (bound <= 0f) continue;
            VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(ROPE));
            for (ModelPart part : limbs[spot.ordinal()]) BandageLayer.wrap(part, poseStack, vc, light, overlay, bound);
        }
    }
}
