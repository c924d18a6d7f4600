/*
 * Decides, for each armour slot of a body that Epic Fight renders, what Epic Fight should still
 * draw, and draws the replaced pieces itself. piece is the entry point: it may draw a helmet onto
 * an open jaw or a detailed piece and then return EMPTY, or it lays blood over the piece and
 * returns the stack. Every drawing path builds a PoseStack from Epic Fight's model-space matrix,
 * writes Epic Fight's last local transform onto each part of the armour layer's parent model,
 * draws, and restores the model's saved state in a finally block. That restore keeps the game's
 * own later use of the model unaffected. The armour layer is found by scanning the entity
 * renderer's layers.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.blood.BloodDebug;
import dev.tomer.visceral.client.blood.SkinBloodLayer;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.compat.epicfight.EfPoseAdapter;
import dev.tomer.visceral.mixin.client.LivingEntityRendererAccessor;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.render.classic.HumanoidArmorLayerAccessor;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Armour on bodies Epic Fight draws: which pieces the game should still draw, and the pieces this
 * mod draws itself in Epic Fight's pose instead (a helmet on an open jaw, detailed armour, blood on
 * armour).
 */
public final class EfArmour {
    private EfArmour() {
    }

    /** The slot type of worn armour pieces. */
    private static final EquipmentSlot.Type ARMOUR = EquipmentSlot.Type.HUMANOID_ARMOR;

    /**
     * What Epic Fight should draw for this piece of this body: empty when the piece was drawn here
     * instead, otherwise the worn stack.
     */
    public static ItemStack piece(LivingEntity entity, EquipmentSlot slot) {
        // Returned unchanged on every path that does not draw the piece here, including after a
        // caught failure.
        ItemStack stack = entity.getItemBySlot(slot);
        try {
            // Reported ahead of the decisions below, for every armour slot.
            if (slot.getType() == ARMOUR)
                ArmourVoxels.tell(null, entity, slot);
            // A helmet on an open jaw is drawn here, riding the jaw's upper half.
            if (slot == EquipmentSlot.HEAD && stack.getItem() instanceof ArmorItem && helmetOnOpenJaw(entity)) {
                return ItemStack.EMPTY;
            }
            // Marked armour drawn in detail here replaces Epic Fight's draw of it.
            if (slot.getType() == ARMOUR && stack.getItem() instanceof ArmorItem
                    && Armor.drawsDetailed() && voxelAsked(stack) && drawn(entity, slot)) {
                return ItemStack.EMPTY;
            }
            // Bloodied armour keeps Epic Fight's draw, with the blood laid over it.
            if (slot.getType() == ARMOUR && stack.getItem() instanceof ArmorItem
                    && WeaponBlood.marked(stack)) {
                // No early return here: the stack still goes back to Epic Fight, and the blood
                // from bloodOver is added on top.
                bloodOver(entity, slot, stack);
            }
        } catch (RuntimeException e) {
            // A failure here leaves the piece to Epic Fight's own draw.
            LogOnce.warn("damaged armour under Epic Fight", e);
        }
        return stack;
    }

    /**
     * A piece asks for detailed drawing by carrying a VisceralArmor key in the data ItemData.read
     * gives back; null data counts as no.
     */
    private static boolean voxelAsked(ItemStack stack) {
        CompoundTag tag = ItemData.read(stack);
        return tag != null && tag.contains("VisceralArmor");
    }

    /**
     * Whether this piece was drawn here, in Epic Fight's pose, so Epic Fight's own draw of it is
     * set aside. Never in the player's own first-person view.
     */
    private static boolean drawn(LivingEntity entity, EquipmentSlot slot) {
        Minecraft mc = Minecraft.getInstance();
        // Null until Epic Fight's pose for this body is known; nothing is drawn here then, and the
        // player's own first-person body is skipped too.
        Matrix4f space = EfPoseAdapter.modelSpace(entity);
        if (space == null || (entity == mc.player && mc.options.getCameraType().isFirstPerson())) return false;
        HumanoidArmorLayer<?, ?, ?> layer = armourLayer(entity);
        if (layer == null) return false;
        HumanoidModel<?> parent = (HumanoidModel<?>) layer.getParentModel();
        HumanoidModel<?> model = ((HumanoidArmorLayerAccessor) layer).visceral$armorModel(slot);
        PoseStack pose = new PoseStack();
        pose.last().pose().set(space);
        // The normal matrix is the inverse transpose of the pose's 3×3 part, scaled back up by the
        // cube root of its absolute determinant. For a pose scaled by 2, the determinant is 8, the
        // inverse transpose scales by 0.5, and multiplying by cbrt(8) = 2 gives unit length again.
        // A determinant at or below 1e-12 leaves the factor at 1.
        float det3 = Math.abs(new Matrix3f(space).determinant());
        pose.last().normal().set(new Matrix3f(space).invert().transpose())
                .scale(det3 > 1.0e-12f ? (float) Math.cbrt(det3) : 1.0f);
        ModelInfo info = ModelInfo.of(parent);
        // Saved before Epic Fight's transforms are written and put back in finally, even when the
        // draw throws.
        Object saved = info.saveState();
        try {
            for (Object part : info.all) {
                // Parts without a transform from Epic Fight keep their current local state.
                Matrix4f local = EfPoseAdapter.lastLocal(entity, part);
                if (local != null)
                    info.writeLocal(part, local);
            }
            // Whatever ArmourVoxels.draw returns decides whether piece hides Epic Fight's own
            // draw.
            return ArmourVoxels.draw(layer, pose, mc.renderBuffers().bufferSource(), entity, slot,
                    mc.getEntityRenderDispatcher().getPackedLightCoords(entity, RenderState.partialTick), model);
        } finally {
            info.restoreState(saved);
        }
    }

    /**
     * Draws the blood on a marked armour piece of an Epic Fight body, on the game's armour model
     * posed as Epic Fight's.
     */
    static void bloodOver(LivingEntity entity, EquipmentSlot slot, ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        Matrix4f space = EfPoseAdapter.modelSpace(entity);
        // Each early return leaves a debug note with its reason and draws no blood, while Epic
        // Fight still draws the piece.
        if (space == null || (entity == mc.player && mc.options.getCameraType().isFirstPerson())
                || entity.isInvisible()) {
            BloodDebug.note(entity, "armour " + slot.getName(),
                    "Epic Fight draws it; " + (space == null ? "its pose not known yet" : "not drawn in first person / invisible"));
            return;
        }
        HumanoidArmorLayer<?, ?, ?> layer = armourLayer(entity);
        if (layer == null) {
            BloodDebug.note(entity, "armour " + slot.getName(),
                    "Epic Fight draws it; no armour layer to read its model from");
            return;
        }
        @SuppressWarnings("unchecked")
        HumanoidModel<LivingEntity> parent = (HumanoidModel<LivingEntity>) layer.getParentModel();
        @SuppressWarnings("unchecked")
        HumanoidModel<LivingEntity> model =
                (HumanoidModel<LivingEntity>) ((HumanoidArmorLayerAccessor) layer).visceral$armorModel(slot);
        // A mod's own armour model has its own shape: blood on the game's model would not fit it.
        if (Platform.client().getArmorModel(entity, stack, slot, model) != model) {
            BloodDebug.note(entity, "armour " + slot.getName(),
                    "its own model (a mod's): no blood drawn on it");
            return;
        }
        PoseStack pose = new PoseStack();
        pose.last().pose().set(space);
        float det3 = Math.abs(new Matrix3f(space).determinant());
        pose.last().normal().set(new Matrix3f(space).invert().transpose())
                .scale(det3 > 1.0e-12f ? (float) Math.cbrt(det3) : 1.0f);
        ModelInfo info = ModelInfo.of(parent);
        Object saved = info.saveState();
        // The armour model's own part visibility is saved separately, with one entry per part in
        // the array below, because setAllVisible changes it and the saved ModelInfo state covers
        // only the parent.
        boolean[] shown = new boolean[7];
        ModelPart[] parts = {
                model.head, model.hat, model.body, model.rightArm, model.leftArm, model.rightLeg,
                model.leftLeg};
        for (int i = 0; i < parts.length; i++)
            shown[i] = parts[i].visible;
        try {
            for (Object part : info.all) {
                Matrix4f local = EfPoseAdapter.lastLocal(entity, part);
                if (local != null)
                    info.writeLocal(part, local);
            }
            // Copy the parent's Epic Fight pose onto the armour model, then show only this slot's parts.
            parent.copyPropertiesTo(model);
            model.setAllVisible(false);
            // Only the parts that belong to this slot stay visible, so blood is drawn on just this
            // piece.
            for (ModelPart p : SkinBloodLayer.slotParts(model, slot)) {
                p.visible = true;
            }
            SkinBloodLayer.armourOn(pose,
                    mc.renderBuffers().bufferSource(),
                    mc.getEntityRenderDispatcher().getPackedLightCoords(entity, RenderState.partialTick),
                    entity, slot, model, stack, ArmourTextures.base(layer, entity, stack, slot),
                    "Epic Fight's armour (on the game's model, posed as Epic Fight's)");
        } finally {
            // Both the parent's state and the armour parts' visibility are restored, even if the
            // blood draw throws.
            info.restoreState(saved);
            for (int i = 0; i < parts.length; i++)
                parts[i].visible = shown[i];
        }
    }

    private static boolean helmetOnOpenJaw(LivingEntity entity) {
        // A null from efOpen ends the check with false before any layer is looked up.
        CarnivoreRender.EfDrawn open = CarnivoreRender.efOpen(entity);
        HumanoidArmorLayer<?, ?, ?> layer = open == null ? null : armourLayer(entity);
        if (layer == null) return false;
        Minecraft mc = Minecraft.getInstance();
        HumanoidModel<?> parent = (HumanoidModel<?>) layer.getParentModel();
        ModelInfo info = ModelInfo.of(parent);
        // Only where the head and hat hang from no other part can they be moved onto the jaw alone.
        if (info.parent.get(parent.head) != null || info.parent.get(parent.hat) != null) return false;
        Object saved = info.saveState();
        try {
            for (Object part : info.all) {
                Matrix4f local = EfPoseAdapter.lastLocal(entity, part);
                if (local != null) info.writeLocal(part, local);
            }
            // Written after the general Epic Fight transforms, so the jaw's upper half replaces
            // the head's and hat's own.
            info.writeLocal(parent.head, open.upper());
            info.writeLocal(parent.hat, open.upper());
            ((HumanoidArmorLayerAccessor) layer).visceral$renderPiece(
                    CarnivoreRender.poseStack(open.space()), mc.renderBuffers().bufferSource(), entity, EquipmentSlot.HEAD,
                    mc.getEntityRenderDispatcher().getPackedLightCoords(entity, RenderState.partialTick),
                    ((HumanoidArmorLayerAccessor) layer).visceral$armorModel(EquipmentSlot.HEAD));
            // True only after the helmet has been drawn; if the draw throws, the state is still
            // restored, and the exception reaches piece, which keeps Epic Fight's helmet.
            return true;
        } finally {
            info.restoreState(saved);
        }
    }

    /** The standard armour layer on this entity's render — null when there is none to read a model from. */
    @Nullable
    static HumanoidArmorLayer<?, ?, ?> armourLayer(LivingEntity entity) {
        // Only a LivingEntityRenderer has layers to search, and the first HumanoidArmorLayer found
        // is the one used.
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity) instanceof
                LivingEntityRenderer<?, ?> renderer)) return null;
        for (RenderLayer<?, ?> layer : ((LivingEntityRendererAccessor) renderer).visceral$layers()) {
            if (layer instanceof HumanoidArmorLayer<?, ?, ?> armour) return armour;
        }
        return null;
    }
}
