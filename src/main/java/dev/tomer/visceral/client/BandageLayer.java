/*
 * Draws the bandages a body wears: each bandaged region's part of a humanoid model drawn again,
 * a little larger, with the bandage texture. The worn regions come from the server through
 * Bandages.setClient; a lost limb wears none, whatever the mask says.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.combat.Bandages;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.InjuryParts;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;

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
 * Bandages on the parts of a humanoid body they were put on.
 */
final class BandageLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    static final ResourceLocation BANDAGE = Visceral.id("textures/entity/bandage.png");
    /** How much larger than the part the bandage is drawn, so it sits on the skin. */
    static final float WRAP = 1.06f;

    BandageLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        MaterialSkinLayer.eachLiving(event, r -> {
            if (r.getModel() instanceof HumanoidModel) r.addLayer(new BandageLayer<>(r));
        });
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        int worn = Bandages.clientWorn(entity);
        if (worn == 0 || RenderState.mode == RenderState.Mode.CAPTURE || entity.isInvisible()) return;
        int lost = Combat.lostLimbs(entity);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(BANDAGE));
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
        for (BodyRegion region : BodyRegion.values()) {
            if (InjuryParts.bandaged(region, worn, lost)) wrap(partOf(getParentModel(), region), poseStack, vc, light, overlay, 1f);
        }
    }

    /** The model part a region stands for. */
    static ModelPart partOf(HumanoidModel<?> model, BodyRegion region) {
        return switch (region) {
            case HEAD -> model.head;
            case TORSO -> model.body;
            case LEFT_ARM -> model.leftArm;
            case RIGHT_ARM -> model.rightArm;
            case LEFT_LEG -> model.leftLeg;
            case RIGHT_LEG -> model.rightLeg;
        };
    }

    /** Draws a part grown by WRAP about its pivot, at an alpha. */
    static void wrap(ModelPart part, PoseStack ps, VertexConsumer vc, int light, int overlay, float alpha) {
        if (!part.visible) return;
        ps.pushPose();
        ps.translate(part.x / 16f, part.y / 16f, part.z / 16f);
        ps.scale(WRAP, WRAP, WRAP);
        ps.translate(-part.x / 16f, -part.y / 16f, -part.z / 16f);
        Draw.part(part, ps, vc, light, overlay, 1f, 1f, 1f, alpha);
        ps.popPose();
    }
}
