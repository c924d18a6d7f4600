/*
 * Hooks three points of the armour layer. At the head of each piece's draw it marks the model as
 * armour and tells ArmourVoxels about the piece. It then either records the piece for
 * ArmourOnLimbs or lets ArmourVoxels replace the draw. At the tail it overlays blood on marked
 * armour items. When the model hook returns, it records whether a mod supplied its own model in
 * the shared static SkinBloodLayer.ownArmourModel, which is reset at the head of every piece.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.ArmourOnLimbs;
import dev.tomer.visceral.client.ArmourVoxels;
import dev.tomer.visceral.client.PoseStacks;
import dev.tomer.visceral.client.blood.SkinBloodLayer;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.WeaponBlood;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws damaged armour as voxels where it can, adds blood to marked armour pieces,
 * and notes when a mod hands over its own armour model.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin {

    /**
     * A failed voxel draw is logged once, not every frame.
     */
    @Unique
    private static boolean visceral$warned;

    /**
     * Cancelling here means ArmourVoxels drew the piece in place of the vanilla draw. Any runtime
     * exception or linkage error falls back to the vanilla draw instead of breaking the frame.
     */
    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void visceral$voxels(PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity,
                                 EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo ci) {
        // Reset until the model hook says this piece brings its own model.
        SkinBloodLayer.ownArmourModel = false;
        // The depth is taken before any work, so the catch block can pop whatever pushes a failed
        // draw left on the stack.
        int stackDepth = PoseStacks.depth(poseStack);
        try {
            // Marked before the mode check, so the model carries the armour flag whether or not
            // voxels are drawn.
            ModelInfo.of(model).armour = true;
            ArmourVoxels.tell((HumanoidArmorLayer<?, ?, ?>) (Object) this, entity, slot);
            // When detailed drawing is off, the piece is only recorded for ArmourOnLimbs and the
            // return leaves the vanilla draw running, since nothing is cancelled.
            if (!Armor.drawsDetailed()) {
                ArmourOnLimbs.seen((HumanoidArmorLayer<?, ?, ?>) (Object) this, entity, slot, model);
                return;
            }
            if (ArmourVoxels.draw((HumanoidArmorLayer<?, ?, ?>) (Object) this, poseStack, buffers,
                    entity, slot, light, model)) {
                ci.cancel();
            }
        } catch (RuntimeException | LinkageError e) {
            // Restore the pose stack so the vanilla draw of the whole piece starts clean.
            PoseStacks.unwindTo(poseStack, stackDepth);
            // The flag is static and never cleared here, so only the first failure across all
            // armour layers is logged.
            if (!visceral$warned) {
                visceral$warned = true;
                Visceral.LOGGER.error("Visceral: drawing damaged armour failed; it is drawn whole instead", e);
            }
        }
    }

    /**
     * Runs after the vanilla piece draw, so the blood lands on top of the armour. When the head
     * injection cancelled, this tail is not reached, so voxel-drawn pieces get no overlay from
     * here. With require = 0 the mixin still applies if this point is not found.
     */
    @Inject(method = "renderArmorPiece", at = @At("TAIL"), require = 0)
    private void visceral$bloody(PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity,
                                 EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo ci) {
        ItemStack stack = entity.m_6844_(slot);
        if (WeaponBlood.marked(stack) && stack.m_41720_() instanceof ArmorItem) {
            // The texture stays null when the lookup throws, and SkinBloodLayer.armour is still
            // called with the null.
            ResourceLocation texture = null;
            try {
                texture = ((HumanoidArmorLayer<?, ?, ?>) (Object) this).getArmorResource(entity, stack, slot, null);
            } catch (RuntimeException e) {
                LogOnce.warn("an armour piece's texture for its blood", e);
            }
            SkinBloodLayer.armour(poseStack, buffers, light, entity, slot, model, stack, texture);
        }
    }

    /**
     * remap = false keeps the method name exactly as written; with require = 0 the mixin still
     * loads when no such method exists.
     */
    @Inject(method = "getArmorModelHook", at = @At("RETURN"), remap = false, require = 0)
    private void visceral$ownShape(LivingEntity entity, ItemStack stack,
                                   EquipmentSlot slot, HumanoidModel<?> model,
                                   CallbackInfoReturnable<Model> cir) {
        try {
            // A model other than the one handed in is the mod's own armour model.
            if (cir.getReturnValue() instanceof EntityModel<?> shape && shape != model) {
                ModelInfo.of(shape).armour = true;
            }
            SkinBloodLayer.ownArmourModel = cir.getReturnValue() != model;
        } catch (RuntimeException e) {
            LogOnce.warn("marking a mod's armour model", e);
        }
    }
}
