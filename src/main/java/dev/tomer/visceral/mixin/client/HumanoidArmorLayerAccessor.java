/*
 * Mixin invoker interface that lets other code cast a HumanoidArmorLayer to this type and call two
 * of its non-public methods directly.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reaches the armour layer's own model lookup and piece drawing.
 */
@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor {

    @Invoker("getArmorModel")
    HumanoidModel<?> visceral$armorModel(EquipmentSlot slot);

    /**
     * Calling this runs the layer's own renderArmorPiece, so the injections in
     * HumanoidArmorLayerMixin on that method fire for it too.
     */
    @Invoker("renderArmorPiece")
    void visceral$renderPiece(PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity,
                              EquipmentSlot slot, int light, HumanoidModel<?> model);
}
