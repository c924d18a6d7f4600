/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.tomer.visceral.render.classic.HumanoidArmorLayerAccessor;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> implements HumanoidArmorLayerAccessor {
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    /** Draws nothing: the stand-in has no armour renderer. */
    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) { }

    /**
     * Draws nothing here; the game draws the armour model for the item in that slot.
     */
    private void renderArmorPiece(PoseStack poseStack, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light, A model) { }

    private A getArmorModel(EquipmentSlot slot) { return slot == EquipmentSlot.LEGS ? innerModel : outerModel; }

    @Override public HumanoidModel<?> visceral$armorModel(EquipmentSlot slot) { return getArmorModel(slot); }

    @SuppressWarnings("unchecked")
    @Override public void visceral$renderPiece(PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot, int light, HumanoidModel<?> model) {
        renderArmorPiece(poseStack, buffers, (T) entity, slot, light, (A) model);
    }

    /**
     * The entity and stack are ignored, and the material name that Forge puts before the layer is
     * left out; for example LEGS with type "overlay" gives
     * minecraft:textures/models/armor/layer_2_overlay.png.
     */
    public ResourceLocation getArmorResource(Entity entity, ItemStack stack, EquipmentSlot slot, String type) {
        return ResourceLocation.withDefaultNamespace("textures/models/armor/" + (slot == EquipmentSlot.LEGS ? "layer_2" : "layer_1") + (type == null ? "" : "_" + type) + ".png");
    }
}
