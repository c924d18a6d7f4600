/*
 * Mixin invoker interface that lets other code, by casting a HumanoidArmorLayer to it, call two of
 * the layer's own methods. One fetches the armour model for a slot and the other draws a single
 * armour piece with a given model.
 */
package dev.tomer.visceral.render.classic;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokers for the armour layer's model lookup and piece draw. */
@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor {

    @Invoker("getArmorModel")
    HumanoidModel<?> visceral$armorModel(EquipmentSlot slot);

    /**
     * This draws a piece through the layer's own method, so any injections on renderArmorPiece
     * also run for that piece.
     */
    @Invoker("renderArmorPiece")
    void visceral$renderPiece(PoseStack poseStack, MultiBufferSource buffers,
                              LivingEntity entity, EquipmentSlot slot, int light,
                              HumanoidModel<?> model);
}
