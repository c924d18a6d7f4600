/*
 * Draws blood over a mob's own skin, over the armour it wears and over a first-person hand, each
 * as an extra copy of the model drawn with a blood board as its texture. Every path first checks
 * the same gates: blood is shown, the client is not in CAPTURE mode, a level exists and, except
 * for the hand, the mob is within DISTANCE of the camera. picture finds the texel map for the
 * model and skin size, or an atlas for posed reads, and has BloodSkins paint the board. A posed
 * read passes its atlas back through the shared static lastAtlas, which render clears before and
 * after the call. Armour takes its stain from the ItemStack and paints only the parts that a
 * predicate over part indices accepts. Each draw records the pose-stack depth first, so a failure
 * can unwind the stack and log a warning instead of breaking the rest of the frame.
 */
package dev.tomer.visceral.client.blood;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.blood.SplatMath;
import dev.tomer.visceral.client.PoseStacks;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.WeaponBloodLook;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.combat.WeaponBloodMath;
import dev.tomer.visceral.compat.epicfight.EfSkinBlood;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.client.Skins;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Blood on a mob, laid over the mob's own skin, and on the armour it wears.
 */
public final class SkinBloodLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /** Beyond this many blocks from the camera no blood is drawn. */
    static final double DISTANCE = 48.0;

    /** Set while a mod draws armour on a model of its own; no blood is drawn on it then. */
    public static boolean ownArmourModel;

    public SkinBloodLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // No blood is drawn while RenderState is in CAPTURE mode, and nothing at all when
        // SkinBloodClient reports no blood anywhere.
        if (!SkinBloodClient.any() || RenderState.mode == RenderState.Mode.CAPTURE) return;
        SplatMath.Coat coat = SkinBloodClient.coat(entity);
        if (coat == null || entity.isInvisible() || !WeaponBloodLook.shown()) return;
        // Epic Fight paints its own blood over the whole model (EfSkinBlood): two copies
        // at one depth is a z-fight.
        if (EfSkinBlood.drawsItself(entity)) return;

        Minecraft mc = Minecraft.getInstance();
        // Compares squared distances to avoid a square root: the limit is 48 × 48 = 2304, so a mob
        // 50 blocks away (2500) is skipped.
        if (mc.level == null || entity.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > DISTANCE * DISTANCE) return;

        // Recorded before any drawing so the catch below can pop back to this depth; pushes left
        // behind by a failed draw would shift everything drawn after it.
        int depth = PoseStacks.depth(poseStack);
        try {
            M model = getParentModel();
            BodyFrame.drawn(entity, poseStack.last().pose(), partialTick);
            // The read below records its own atlas; never let another mob's be left
            // behind as the one to draw with.
            lastAtlas = null;
            // posed is true, so this read may leave an atlas in lastAtlas, and the pose stack is
            // passed so that a missing texel map can be captured from the current pose.
            ResourceLocation picture = picture(entity, model, getTextureLocation(entity), coat,
                    mc.level.getGameTime(), poseStack, light, true, "its own layer");
            SkinPaint.Atlas atlas = lastAtlas;
            // Cleared straight after it is picked up, so nothing is left behind for whichever read
            // runs next.
            lastAtlas = null;
            if (picture == null) return;

            // With an atlas of several copies the parts are drawn through AtlasDraw;
            // otherwise the model is drawn as it is.
            VertexConsumer vc = buffers.getBuffer(SkinBloodTypes.over(picture));
            if (atlas != null && atlas.copies() > 1) {
                AtlasDraw.draw(model, poseStack, vc, light, atlas, TexelMaps.infoOf(model).all);
            } else {
                Draw.model(model, poseStack, vc, light, OverlayTexture.NO_OVERLAY, 1, 1, 1, 1);
            }
        } catch (RuntimeException | LinkageError e) {
            PoseStacks.unwindTo(poseStack, depth);
            LogOnce.warn("drawing blood on a mob", e);
        }
    }

    // ----- picture sources ---------------------------------------------------

    /** The mob's own blood board for {@code model}, or null. */
    @Nullable
    public static ResourceLocation picture(LivingEntity entity, EntityModel<?> model,
                                           @Nullable ResourceLocation skin, SplatMath.Coat coat, long now,
                                           @Nullable PoseStack poseStack, int light) {
        // An unposed read: no atlas is used and lastAtlas is left untouched, so callers always get
        // the straight board.
        return picture(entity, model, skin, coat, now, poseStack, light, false, "drawn");
    }

    /** One read. When {@code posed}, the atlas it painted through is left in
     *  {@link #lastAtlas} for the caller to pick up. */
    @Nullable
    public static ResourceLocation picture(LivingEntity entity, EntityModel<?> model,
                                           @Nullable ResourceLocation skin, SplatMath.Coat coat, long now,
                                           @Nullable PoseStack poseStack, int light, boolean posed, String how) {
        if (skin == null) return null;
        // Nothing to paint unless the coat has blood now or something was already laid.
        if (SplatMath.empty(coat, now) && SkinBloodClient.laidVersion(entity) == 0) return null;
        // The picture is as big as the skin the painter read.
        int[] size = BloodSkins.pictureSize(skin);
        if (size == null) {
            BloodDebug.note(entity, "skin",
                    "its skin " + skin + " cannot be read (yet): nothing painted");
            return null;
        }
        // The map depends on the model, the picture's width and height, and whether the entity is
        // a baby. A capture is tried only when a pose stack is supplied, so unposed reads such as
        // the hand never capture.
        SkinPaint.TexelMap map = TexelMaps.get(model, size[0], size[1], entity.isBaby());
        if (map == null && poseStack != null
                && TexelMaps.needsCapture(model, size[0], size[1])) {
            map = TexelMaps.capture(model, poseStack, light, size[0], size[1]);
        }
        if (map == null) {
            BloodDebug.note(entity, "skin",
                    "no texel map for its model " + model.getClass().getSimpleName() + ": nothing painted");
            return null;
        }
        // A straight board counts as one copy; the atlas path below replaces this with its own
        // count.
        int copies = 1;
        // Only posed reads use an atlas, because only render, which picks up lastAtlas, can draw
        // the parts through AtlasDraw.
        SkinPaint.Atlas atlas = posed ? atlasOf(model, size[0], size[1], entity.isBaby()) : null;
        if (atlas != null) {
            // Paint against the atlas's map so AtlasDraw draws from exactly what was painted.
            map = atlas.map();
            copies = atlas.copies();
            lastAtlas = atlas;
        }
        return BloodSkins.skin(entity, model, skin, coat, now, map, posed, how, copies);
    }

    /** The atlas for {@code model}, null where it must not be used: while
     *  {@linkplain AtlasDraw#broken the tool that draws from it is broken}, or when it
     *  holds no more than one copy. */
    @Nullable
    static SkinPaint.Atlas atlasOf(EntityModel<?> model, int w, int h, boolean young) {
        // Checked before the lookup: while AtlasDraw is broken for this model, every caller falls
        // back to the straight map.
        if (AtlasDraw.broken(model)) return null;
        SkinPaint.Atlas a = TexelMaps.atlas(model, w, h, young);
        return a != null && a.copies() > 1 ? a : null;
    }

    /** The {@link SkinPaint.TexelMap} that {@link #picture} applies for this model and skin dimensions. */
    @Nullable
    public static SkinPaint.TexelMap mapOf(EntityModel<?> model, @Nullable ResourceLocation skin) {
        // Takes the age from model.young, whereas picture takes it from entity.isBaby().
        return mapOf(model, skin, model.young);
    }

    /** As above, for the given age. */
    @Nullable
    public static SkinPaint.TexelMap mapOf(EntityModel<?> model, @Nullable ResourceLocation skin, boolean young) {
        if (skin == null) return null;
        int[] size = BloodSkins.pictureSize(skin);
        if (size == null) return null;
        SkinPaint.Atlas atlas = atlasOf(model, size[0], size[1], young);
        // For posed reads this matches picture's choice: the atlas map where an atlas with several
        // copies exists, otherwise the plain texel map.
        return atlas != null ? atlas.map() : TexelMaps.get(model, size[0], size[1], young);
    }

    /** The index of {@code part} among the model's parts, by identity, or -1. */
    public static int partIndex(EntityModel<?> model, Object part) {
        List<Object> all = TexelMaps.infoOf(model).all;
        // Compares with ==, not equals, and returns the first match. A part that is absent from
        // the list gives -1.
        for (int i = 0; i < all.size(); i++) if (all.get(i) == part) return i;
        return -1;
    }

    // ----- armour ------------------------------------------------------------

    /** Blood on a worn piece of armour, on every visible part of its model. */
    public static void armour(PoseStack poseStack, MultiBufferSource buffers, int light,
                              LivingEntity entity, EquipmentSlot slot, HumanoidModel<?> model,
                              ItemStack stack, @Nullable ResourceLocation texture) {
        // Blood is skipped while ownArmourModel is set, and the skip is noted for debugging.
        if (ownArmourModel) {
            BloodDebug.note(entity, "armour " + slot.getName(),
                    "its own model (a mod's): no blood drawn on it");
            return;
        }
        // The parts this model draws, straight off the model.
        List<Object> parts = TexelMaps.infoOf(model).all;
        // An index counts only if it is in range and its entry is a ModelPart whose visible flag
        // is set when the painter asks. Entries that are not ModelParts are never painted.
        draw(poseStack, buffers, light, entity, slot, model, stack, texture,
                    i -> i >= 0 && i < parts.size()
                            && parts.get(i) instanceof ModelPart mp && mp.visible,
                    "armour layer");
    }

    /** Blood on one piece of armour, on the parts its slot covers. */
    public static void armourOn(PoseStack poseStack, MultiBufferSource buffers, int light,
                                LivingEntity entity, EquipmentSlot slot, HumanoidModel<?> model,
                                ItemStack stack, @Nullable ResourceLocation texture, String how) {
        List<Object> parts = TexelMaps.infoOf(model).all;
        // An identity set, so parts match by reference. For CHEST, only the indices of body,
        // rightArm and leftArm pass; a leg's index is rejected.
        Set<Object> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        shown.addAll(slotParts(model, slot));
        draw(poseStack, buffers, light, entity, slot, model, stack, texture,
                i -> i >= 0 && i < parts.size() && shown.contains(parts.get(i)), how);
    }

    /** The picture this piece of armour is painted on, without drawing it. Null where
     *  the piece is clean or nothing could be painted. */
    @Nullable
    public static ResourceLocation armourPicture(LivingEntity entity, EquipmentSlot slot,
                                                 HumanoidModel<?> model, ItemStack stack,
                                                 @Nullable ResourceLocation texture, String how) {
        // Applies the same gates as draw, so a picture is returned only where draw would also
        // paint one.
        if (texture == null || !WeaponBlood.marked(stack)) return null;
        if (RenderState.mode == RenderState.Mode.CAPTURE || !WeaponBloodLook.shown()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null
                || entity.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > DISTANCE * DISTANCE) return null;
        try {
            List<Object> parts = TexelMaps.infoOf(model).all;
            Set<Object> shown = Collections.newSetFromMap(new IdentityHashMap<>());
            shown.addAll(slotParts(model, slot));
            long now = mc.level.getGameTime();
            WeaponBloodMath.Stain s = WeaponBlood.read(stack);
            // A stain with no splats, or one that SplatMath reports empty at the current game
            // time, gives no picture.
            if (s.body().splats.isEmpty() || SplatMath.empty(s.body(), now)) return null;
            return BloodSkins.armour(entity, slot, model, texture, s.body(), s.time(),
                    i -> i >= 0 && i < parts.size() && shown.contains(parts.get(i)), now, how);
        } catch (RuntimeException | LinkageError e) {
            LogOnce.warn("painting blood on damaged armour", e);
            return null;
        }
    }

    /** Which of a humanoid model's parts a piece of armour in {@code slot} covers. */
    public static List<ModelPart> slotParts(HumanoidModel<?> model, EquipmentSlot slot) {
        // Slots outside these four cases map to no parts, so a predicate built from them accepts
        // nothing.
        return switch (slot) {
            case HEAD -> List.of(model.head, model.hat);
            case CHEST -> List.of(model.body, model.rightArm, model.leftArm);
            case LEGS -> List.of(model.body, model.rightLeg, model.leftLeg);
            case FEET -> List.of(model.rightLeg, model.leftLeg);
            default -> List.of();
        };
    }

    /**
     * Shared by armour and armourOn. The shows predicate decides which part indices receive blood
     * on the board, and the whole model is then drawn with that board.
     */
    private static void draw(PoseStack poseStack, MultiBufferSource buffers, int light,
                             LivingEntity entity, EquipmentSlot slot, HumanoidModel<?> model,
                             ItemStack stack, @Nullable ResourceLocation texture,
                             IntPredicate shows, String how) {
        if (texture == null || !WeaponBlood.marked(stack)) return;
        if (RenderState.mode == RenderState.Mode.CAPTURE || !WeaponBloodLook.shown()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || entity.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > DISTANCE * DISTANCE) return;

        int depth = PoseStacks.depth(poseStack);
        try {
            // The armour layer files the frame it is drawn on.
            if ("armour layer".equals(how)) {
                // Only the "armour layer" call records a BodyFrame. No partial tick is passed in
                // here, so the one kept in RenderState is used.
                BodyFrame.drawn(entity, poseStack.last().pose(), RenderState.partialTick);
            }

            long now = mc.level.getGameTime();
            WeaponBloodMath.Stain s = WeaponBlood.read(stack);
            // Returns before anything is painted or drawn when the stain has no splats or is empty
            // at this time.
            if (s.body().splats.isEmpty() || SplatMath.empty(s.body(), now)) return;
            ResourceLocation picture = BloodSkins.armour(entity, slot, model, texture,
                    s.body(), s.time(), shows, now, how);
            if (picture == null) return;
            Draw.model(model, poseStack, buffers.getBuffer(SkinBloodTypes.over(picture)),
                    light, OverlayTexture.NO_OVERLAY, 1, 1, 1, 1);
        } catch (RuntimeException | LinkageError e) {
            PoseStacks.unwindTo(poseStack, depth);
            LogOnce.warn("drawing blood on armour", e);
        }
    }

    // ----- hand --------------------------------------------------------------

    /** Blood on one hand, drawn at the hand's own pose. */
    public static void hand(PoseStack poseStack, MultiBufferSource buffers, int light,
                            AbstractClientPlayer player, ModelPart arm, @Nullable ModelPart sleeve,
                            EntityModel<?> model) {
        // The hand has no invisibility or distance check; it only needs a coat, blood to be
        // shown and RenderState not in CAPTURE mode.
        if (RenderState.mode == RenderState.Mode.CAPTURE) return;
        SplatMath.Coat coat = SkinBloodClient.coat(player);
        if (coat == null || !WeaponBloodLook.shown()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        int depth = PoseStacks.depth(poseStack);
        try {
            // A null pose stack makes this an unposed read that never captures a texel map, and it
            // paints from the player's skin texture.
            ResourceLocation picture = picture(player, model, Skins.texture(player), coat,
                    mc.level.getGameTime(), null, light);
            if (picture == null) return;
            VertexConsumer vc = buffers.getBuffer(SkinBloodTypes.over(picture));
            arm.render(poseStack, vc, light, OverlayTexture.NO_OVERLAY);
            // The sleeve gets the same board, but only when it exists and is visible.
            if (sleeve != null && sleeve.visible) {
                sleeve.render(poseStack, vc, light, OverlayTexture.NO_OVERLAY);
            }
        } catch (RuntimeException | LinkageError e) {
            PoseStacks.unwindTo(poseStack, depth);
            LogOnce.warn("drawing blood on the hand", e);
        }
    }

    // ---- the atlas of the last posed read -----------------------------------
    //
    // Written by #picture when it paints through an atlas; {@code null} means the
    // straight board.

    @Nullable
    private static SkinPaint.Atlas lastAtlas;
}
