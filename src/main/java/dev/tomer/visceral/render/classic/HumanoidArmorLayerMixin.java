/*
 * Hooks the armour layer's per-piece draw. At the head, it marks the model as armour and tells
 * ArmourVoxels about the piece. It then either records the piece for ArmourOnLimbs when detailed
 * armour is off, or lets ArmourVoxels draw the piece and cancel vanilla. At the tail, it draws
 * blood stains for marked armour items. The head hook clears SkinBloodLayer.ownArmourModel for
 * each piece, and the getArmorModelHook hook sets it from the model that hook returns.
 */
package dev.tomer.visceral.render.classic;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.ArmourOnLimbs;
import dev.tomer.visceral.client.ArmourTextures;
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

/** Two things happen at an armour piece's draw: the voxels of the shape may be drawn
 *  in its place, and the blood stains are drawn right after the piece. */
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin {

    /**
     * Set once the first failure is logged, so a piece that fails every frame logs only once; it
     * is static, so all layer instances share it.
     */
    @Unique
    private static boolean visceral$warned;

    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void visceral$voxels(PoseStack poseStack, MultiBufferSource buffers,
                                 LivingEntity entity, EquipmentSlot slot, int light,
                                 HumanoidModel<?> model, CallbackInfo ci) {
        // Cleared at each piece so a flag left by an earlier piece does not carry over when
        // getArmorModelHook does not run for this one.
        SkinBloodLayer.ownArmourModel = false;
        // The depth is taken before any work, so a failure partway through can pop back to it.
        final int stackDepth = PoseStacks.depth(poseStack);
        try {
            ModelInfo.of(model).armour = true;
            ArmourVoxels.tell((HumanoidArmorLayer<?, ?, ?>) (Object) this, entity, slot);
            // With detailed armour off, the piece is only recorded and vanilla draws it whole; the
            // return skips the voxel draw and never cancels.
            if (!Armor.drawsDetailed()) {
                ArmourOnLimbs.seen((HumanoidArmorLayer<?, ?, ?>) (Object) this, entity, slot, model);
                return;
            }
            // ArmourVoxels reports whether it drew the piece, and only then is the vanilla draw
            // cancelled; otherwise vanilla draws it as well.
            if (ArmourVoxels.draw((HumanoidArmorLayer<?, ?, ?>) (Object) this, poseStack, buffers,
                entity, slot, light, model)) ci.cancel();
        } catch (final RuntimeException | LinkageError e) {
            // A throw may leave pushes unpopped; unwinding restores the recorded depth so later
            // draws get the right matrices, and since nothing is cancelled vanilla draws the piece
            // whole.
            PoseStacks.unwindTo(poseStack, stackDepth);
            if (!visceral$warned) {
                visceral$warned = true;
                Visceral.LOGGER.error("Visceral: drawing damaged armour failed; it is drawn whole instead", e);
            }
        }
    }

    /** The blood on this piece, drawn where the piece is. An unmarked piece, or one
     *  that is not armour, gets none. */
    @Inject(method = "renderArmorPiece", at = @At("TAIL"), require = 0)
    private void visceral$bloody(PoseStack poseStack, MultiBufferSource buffers,
                                 LivingEntity entity, EquipmentSlot slot, int light,
                                 HumanoidModel<?> model, CallbackInfo ci) {
        // The stack is read again from the entity's slot, since the draw is not handed the item.
        final ItemStack stack = entity.getItemBySlot(slot);
        // Both checks must pass: an unmarked stack or a non-ArmorItem returns before any texture
        // lookup.
        if (!WeaponBlood.marked(stack) || !(stack.getItem() instanceof ArmorItem)) return;
        // Stays null when the lookup throws, and the blood is then still drawn with that null
        // texture.
        ResourceLocation texture = null;
        try {
            texture = ArmourTextures.base((HumanoidArmorLayer<?, ?, ?>) (Object) this, entity, stack, slot);
        } catch (final RuntimeException e) {
            LogOnce.warn("an armour piece's texture for its blood", e);
        }
        SkinBloodLayer.armour(poseStack, buffers, light, entity, slot, model, stack, texture);
    }

    /** Marks a mod's own armour model as armour, and notes whether the piece is drawn
     *  with a model other than the one passed in. */
    @Inject(method = "getArmorModelHook", at = @At("RETURN"), remap = false, require = 0)
    private void visceral$ownShape(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                                   HumanoidModel<?> model, CallbackInfoReturnable<Model> cir) {
        // require = 0 makes this hook optional: where getArmorModelHook is absent nothing is
        // injected, and ownArmourModel stays false from the head hook.
        try {
            // Only a returned EntityModel that differs from the passed model is marked, since the
            // passed model is already marked at the head of renderArmorPiece.
            if (cir.getReturnValue() instanceof EntityModel<?> shape && shape != model)
                ModelInfo.of(shape).armour = true;
            // Compared by identity, so any returned object other than the passed model counts as
            // the mod's own.
            SkinBloodLayer.ownArmourModel = cir.getReturnValue() != model;
        } catch (final RuntimeException e) {
            LogOnce.warn("marking a mod's armour model", e);
        }
    }
}
