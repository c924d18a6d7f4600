/*
 * Draws worn armour that carries stored wear as voxel meshes cut from the armour model's own
 * cubes, and reports to the server which parts of each armour texture are opaque. draw poses the
 * armour model like the wearer and asks update for the cached Piece for that entity and slot.
 * update builds carvers through build, where texture alpha decides which voxels exist, and removes
 * the voxels that fall in holes whenever the holes-plus-wear key changes. Removed voxels wait as
 * chips until the next draw throws them as debris; meshes are rebuilt lazily with wear tint and
 * dents, then emitted in several passes. The static STATE, TEXTURES and TOLD maps carry state
 * across calls, and clear empties all three.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.blood.SkinBloodLayer;
import dev.tomer.visceral.client.blood.SkinBloodTypes;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.armour.ArmourAnswer;
import dev.tomer.visceral.combat.armour.ArmourCells;
import dev.tomer.visceral.combat.armour.ArmourCoverage;
import dev.tomer.visceral.combat.armour.ArmourShape;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.ArmourCoveragePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Gear;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.render.classic.HumanoidArmorLayerAccessor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Damaged armour drawn as voxels carved from the armour model's own cubes, textured with the
 * armour texture, so holes and dents show in the plate itself.
 * <p>
 * A part with more than {@value #MOST_CUBES} cubes is not carved and is drawn whole.
 */
public final class ArmourVoxels {
    /**
     * Used only by throwPieces, to scatter debris speed, lift and spin.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ArmourVoxels() {
    }

    /** Most cubes one part may have before we draw it whole instead. */
    static final int MOST_CUBES = 96;

    /** Edge colour handed to the carver's meshes. */
    static final int EDGE = 0x55585C;

    /**
     * One carved model part of a piece: the carver holds the voxels still standing, and mesh and
     * glint are derived from it plus the current wear.
     */
    private static final class PartVox {
        final BodyRegion region;
        final VoxelCarver carver;
        /** Carved from the item's own model rather than the vanilla armour model. */
        final boolean custom;
        /**
         * Also set to null when a dust fade takes voxels; draw treats null as "rebuild with
         * current tint and dents before emitting".
         */
        @Nullable
        List<VoxelCarver.Quad> mesh;                  //cached between frames; dropped on every carve
        /** The specular quads over the dents, drawn in their own pass. */
        List<VoxelCarver.Quad> glint = List.of();
        /** Carved-off voxels waiting to be thrown off as debris on the next draw. */
        final List<List<VoxelCarver.Removed>> chips = new ArrayList<>();

        PartVox(BodyRegion region, VoxelCarver carver, boolean custom) {
            this.region = region;
            this.carver = carver;
            this.custom = custom;
        }
    }

    /** One worn piece as it was last drawn; rebuilt when the item or its texture changes. */
    private static final class Piece {
        Item item;
        //the texture the piece was carved against
        ResourceLocation texture;
        /**
         * Regions whose part had no cubes or more than MOST_CUBES are absent, and draw renders
         * those parts whole; an empty map makes draw return false.
         */
        final Map<BodyRegion, PartVox> parts = new EnumMap<>(BodyRegion.class);
        //hole count the piece was last carved to
        int holes = -1;
        /**
         * The wear read on the latest update call; draw reads its pristine flag and passes it to
         * the tint and dent builders.
         */
        ArmourCells.State state;
        //identity of the wear the cached mesh was carved to
        String key = "";
    }

    /**
     * Per-entity cache of pieces by slot, keyed by entity identity; forget drops a slot and the
     * entity's entry once it is empty, and clear drops everything.
     */
    private static final Map<LivingEntity, EnumMap<EquipmentSlot, Piece>> STATE = EntityMaps.weakIdentity();

    /** Whether a texture layer has an opaque pixel at a uv. */
    interface Layer {
        /**
         * u and v are texture coordinates in 0..1; layers builds each one as an
         * alpha-greater-than-zero test on a cached image.
         */
        boolean shows(float u, float v);
    }

    /** Textures by id; null where they could not be read. */
    private static final Map<ResourceLocation, NativeImage> TEXTURES = new HashMap<>();

    /**
     * Draws the worn piece as carved voxels and returns true, or returns false so the caller
     * draws it whole as usual.
     */
    public static boolean draw(HumanoidArmorLayer<?, ?, ?> layer, PoseStack poseStack,
                               MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot,
                               int light, HumanoidModel<?> model) {
        ItemStack stack = entity.getItemBySlot(slot);
        // A non-armour item, or armour sitting in a slot other than its own, drops any cached
        // piece so stale voxels are never reused when the slot changes again.
        if (!(stack.getItem() instanceof ArmorItem) || Gear.armourSlot(stack) != slot) {
            forget(entity, slot);
            return false;
        }
        //pose the armour model like the wearer's, showing only this slot's parts
        @SuppressWarnings({"unchecked", "rawtypes"}) HumanoidModel<LivingEntity> parent = (HumanoidModel) layer.getParentModel();
        @SuppressWarnings("unchecked") HumanoidModel<LivingEntity> armourModel = (HumanoidModel<LivingEntity>) model;
        // Copies the wearer's pose before showOnly and before the item is asked for its model, so
        // whatever model comes back starts from the wearer's posture.
        parent.copyPropertiesTo(armourModel);
        showOnly(model, slot);
        //the item may supply its own model; a different one is carved from its own cubes
        if (!(Platform.client().getArmorModel(entity, stack, slot, model) instanceof HumanoidModel<?> shape)) {
            forget(entity, slot);
            return false;
        }
        // Identity comparison: any model object other than the one passed in counts as the item's
        // own model and is carved from its own cubes.
        boolean custom = shape != model;
        // Marks the item model's info as armour before its cubes are read here or in build.
        if (custom) ModelInfo.of(shape).armour = true;
        ResourceLocation texture = ArmourTextures.base(layer, entity, stack, slot);
        ResourceLocation overlay = ArmourTextures.overlay(layer, entity, stack, slot);
        //while dusting, the piece is carved even when pristine so the fade has voxels to take
        DustFade.Run dust = DustFade.drawing(entity);
        Piece piece = update(entity, stack, slot, shape, texture, overlay, custom, dust != null);
        //nothing carved and no dust: the caller's whole-piece draw is exact
        if (piece.parts.isEmpty() || piece.state == null
            || (piece.state.pristine() && dust == null)) return false;
        PoseHooks.beforeModelDraw(shape);
        // The packed tint feeds both the whole-part draws (as 0..1 floats) and emit (as the packed
        // int); e.g. 0xA06540 gives r = 160 / 255 ≈ 0.627.
        int armourColour = ArmourTextures.tint(stack);
        boolean glint = stack.hasFoil();
        float r = ((armourColour >> 16) & 0xFF) / 255.0F;
        float g = ((armourColour >> 8) & 0xFF) / 255.0F;
        float b = (armourColour & 0xFF) / 255.0F;
        //young models draw each part through its hidden transform
        ModelInfo armourInfo = ModelInfo.of(shape);
        // The hat is not in this map, so regions.get returns null for it; EnumMap.get(null) then
        // returns null and the hat is drawn whole.
        Map<ModelPart, BodyRegion> regions = partsOf(shape, slot);
        // One scratch matrix reused by every young-model part in the loop.
        Matrix4f hidden = new Matrix4f();
        //blood overlay, only for the vanilla model on an adult
        RenderType blood = null;
        // The blood picture is asked for only on the vanilla model of an adult; every other case
        // draws with no blood layer.
        if (!custom && !shape.young) {
            ResourceLocation picture = SkinBloodLayer.armourPicture(entity, slot, shape, stack, texture, "damaged armour (voxels)");
            blood = picture == null ? null : SkinBloodTypes.over(picture);
        }
        for (ModelPart part : visibleParts(shape, slot)) {
            // On an item's own model the hat's cubes were gathered into the head carver by build,
            // so drawing the hat as well would draw them twice.
            if (part.skipDraw || !part.visible || (custom && part == shape.hat && piece.parts.containsKey(BodyRegion.HEAD))) continue;
            PartVox p = piece.parts.get(regions.get(part));
            poseStack.pushPose();
            // Applied before either branch, so whole and carved parts of a young model both go
            // through the same hidden transform.
            if (Gfx.young(shape)) HeldItems.apply(poseStack, armourInfo.hiddenTransform(part, hidden));
            // The whole-part calls apply the part's own transform inside render, which is why
            // translateAndRotate is called only on the carved path below.
            if (p == null) {
                //this part was not carved: draw it whole, as vanilla does
                Draw.part(part, poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(texture)), light, OverlayTexture.NO_OVERLAY,
                    r, g, b, 1.0F);
                if (overlay != null) part.render(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(overlay)),
                    light, OverlayTexture.NO_OVERLAY);
                if (glint) part.render(poseStack, buffers.getBuffer(RenderType.armorEntityGlint()), light, OverlayTexture.NO_OVERLAY);
                if (blood != null) part.render(poseStack, buffers.getBuffer(blood), light, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
                continue;
            }
            // The carved mesh is in part space, so the part's own translation and rotation must be
            // on the stack before its corners are emitted.
            part.translateAndRotate(poseStack);
            //dust carving invalidates the cached mesh
            if (dust != null) {
                // The part's pose is combined with RenderState.viewInv so the fade works in the
                // same frame that debris uses below.
                Matrix4f partToView = new Matrix4f(RenderState.viewInv).mul(poseStack.last().pose());
                // DustFade.armour returns true when it took voxels, and only then is the mesh
                // rebuilt.
                if (DustFade.armour(dust, p.carver, p.region, partToView, piece.texture)) p.mesh = null;
            }
            //voxels carved off since the last frame fly off as debris
            if (!p.chips.isEmpty()) {
                // Chips are thrown at most once: the list is emptied right after, and update
                // refills it only when a later carve removes voxels.
                Matrix4f partWorld = new Matrix4f(RenderState.viewInv).mul(poseStack.last().pose());
                for (List<VoxelCarver.Removed> gone : p.chips) throwPieces(gone, partWorld, piece.texture);
                p.chips.clear();
            }
            if (p.mesh == null) {
                // The gore material depends on the entity's type profile, so blood tint follows
                // the wearer.
                GoreMaterial gore = GoreMaterials.forEntity(entity, RagdollProfiles.forType(entity.getType()));
                //blood in the wear tint is a darkened shade of the wearer's gore colour
                bloodColour = shadeDark(gore.color());
                List<VoxelCarver.Quad> glints = new ArrayList<>();
                List<VoxelCarver.Quad> mesh = p.carver.mesh(false, false, EDGE,
                    wearTint(piece.state, regionCells(p.region), growOf(slot), p.region, p.custom));
                // The item's own model is dented against the region's body box, the vanilla cube
                // against its own box.
                p.mesh = p.custom
                    ? dentShape(mesh, piece.state, regionCells(p.region), p.region, p.carver, glints)
                    : dent(mesh, piece.state, regionCells(p.region), p.carver, growOf(slot), glints);
                // The glint list is replaced together with the mesh, so both always describe the
                // same carve.
                p.glint = glints;
            }
            Matrix4f pose = poseStack.last().pose();
            Matrix3f normal = poseStack.last().normal();
            //textured faces, then the untextured cut faces in white, then overlay, glint and blood
            emit(buffers.getBuffer(RenderType.armorCutoutNoCull(texture)), p.mesh, true, pose, normal, light, armourColour);
            emit(buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), p.mesh, false, pose, normal, light, 0xFFFFFF);
            if (overlay != null) emit(buffers.getBuffer(RenderType.armorCutoutNoCull(overlay)), p.mesh, true, pose, normal, light, 0xFFFFFF);
            // WHITE under the eyes render type, so the glint brightness comes from emitGlint's own
            // scaling rather than from the world light.
            if (!p.glint.isEmpty()) emitGlint(buffers.getBuffer(RenderType.eyes(WHITE)), p.glint, pose, normal, light);
            if (blood != null) emit(buffers.getBuffer(blood), p.mesh, true, pose, normal, light, 0xFFFFFF);
            poseStack.popPose();
        }
        // True tells the caller not to draw the piece again.
        return true;
    }

    /** Hides every part but the ones this slot covers. */
    private static void showOnly(HumanoidModel<?> model, EquipmentSlot slot) {
        // Everything is hidden first, so only this slot's parts remain visible afterwards,
        // whatever the previous slot left switched on.
        model.setAllVisible(false);
        for (ModelPart part : visibleParts(model, slot)) part.visible = true;
    }

    /** The model parts drawn for a slot. */
    private static List<ModelPart> visibleParts(HumanoidModel<?> model, EquipmentSlot slot) {
        // The body appears for both chest and legs, so a chest plate and leggings can each carve
        // their own torso carver.
        return switch (slot) {
            case HEAD -> List.of(model.head, model.hat);
            case CHEST -> List.of(model.body, model.rightArm, model.leftArm);
            case LEGS -> List.of(model.body, model.rightLeg, model.leftLeg);
            case FEET -> List.of(model.rightLeg, model.leftLeg);
            default -> List.of();
        };
    }

    /**
     * The cached piece for this slot, rebuilt when the item or texture changes and carved
     * whenever the wear key changes.
     */
    private static Piece update(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                                HumanoidModel<?> model, ResourceLocation texture,
                                @Nullable ResourceLocation overlay, boolean custom, boolean preview) {
        // The stored wear, already reconciled with durability.
        ArmourCells.State s = stateOf(stack, slot);
        //no stored state counts as pristine
        if (s == null) s = new ArmourCells.State(slot);
        // The per-slot map is created on the first carved or pristine draw of this entity.
        EnumMap<EquipmentSlot, Piece> pieces = STATE.computeIfAbsent(entity, e -> new EnumMap<>(EquipmentSlot.class));
        Piece piece = pieces.get(slot);
        //a different item or texture starts over without throwing debris
        boolean quiet = piece == null || piece.item != stack.getItem() || !texture.equals(piece.texture);
        //fewer holes than were carved (a repair): start over too
        if (!quiet && s.holes.size() < piece.holes) quiet = true;
        // Reads as quiet, or (no parts yet and there is wear or a fade); e.g. a piece stored empty
        // while pristine is built as soon as its first hole appears.
        if (quiet || piece.parts.isEmpty() && (!s.pristine() || preview)) {
            //pristine and not dusting needs no voxels
            Piece built = s.pristine() && !preview ? new Piece()
                : build(stack, slot, model, texture, overlay, custom);
            built.item = stack.getItem();
            built.texture = texture;
            // On a non-quiet rebuild the old key is kept, so the new carvers are carved only if
            // the wear differs from what was last seen, and what that carve removes is thrown as
            // chips.
            if (piece != null && !quiet) built.key = piece.key;
            piece = built;
            pieces.put(slot, piece);
        }
        // Refreshed on every call, even when nothing is recarved, because draw reads the pristine
        // flag and the tint and dent builders read the marks and stains.
        piece.state = s;
        //the key covers the holes and the visible wear, so a dent alone still rebuilds the mesh
        String key = holesKey(s) + wearKey(s);
        if (!key.equals(piece.key)) {
            float grow = growOf(slot);
            ArmourCells.State now = s;                   //effectively final copy for the lambda
            boolean modded = ArmourCoverage.modded(stack);
            for (PartVox p : piece.parts.values()) {
                // Removal is cumulative: voxels already gone stay gone, and each carve tests only
                // the voxels still standing.
                List<VoxelCarver.Removed> gone = p.carver.removeWhere(v -> open(now, slot, p.region, v, grow, p.custom, modded));
                p.mesh = null;                           //dents and tint move with the wear as well as the holes
                // Only real damage throws debris; a rebuild carved straight to the existing holes
                // throws nothing.
                if (!gone.isEmpty() && !quiet) p.chips.add(gone);
            }
            piece.key = key;
            // Stored for the repair test above.
            piece.holes = s.holes.size();
        }
        return piece;
    }

    /** The wear stored on the stack, matched to its durability; null if it has none. */
    @Nullable
    private static ArmourCells.State stateOf(ItemStack stack, EquipmentSlot slot) {
        CompoundTag tag = ItemData.read(stack);
        // No data tag, or no VisceralArmor compound in it, means no wear at all.
        if (tag == null || !tag.contains("VisceralArmor")) return null;
        var s = ArmourCells.State.load(slot, tag.getCompound("VisceralArmor"));
        // For items that take damage, the loaded wear is brought in line with the current damage
        // out of the maximum.
        if (stack.isDamageableItem()) ArmourCells.reconcile(s, stack.getDamageValue(), stack.getMaxDamage());
        return s;
    }

    /** Key of the visible wear, so the mesh is rebuilt when stains or marks change or blood display toggles. */
    static String wearKey(ArmourCells.State s) {
        // The first letter changes when blood display toggles, which changes the tint; positions
        // are rounded to 1/50 and amounts and depths to 1/10, e.g. u = 0.314 becomes 16, so tiny
        // drifts do not rebuild the mesh.
        var b = new StringBuilder(Blood.shown() ? "m" : "b").append(s.holes.size()).append(';');
        for (ArmourCells.Stain st : s.stains)
            b.append('s').append(st.cell().ordinal()).append(':')
                .append(Math.round(st.u() * 50)).append(':').append(Math.round(st.v() * 50)).append(':')
                .append(Math.round(st.amount() * 10)).append(';');
        for (ArmourCells.Mark m : s.marks)
            b.append(m.cell().ordinal()).append(':').append(m.face()).append(':')
                .append(Math.round(m.u() * 50)).append(':').append(Math.round(m.v() * 50)).append(':')
                .append(Math.round(m.depth() * 10)).append(';');
        return b.toString();
    }

    /** Per-voxel shade for the wear: dents and hole rims darken it, blood stains tint it. */
    static VoxelCarver.Tint wearTint(ArmourCells.State s, Predicate<ArmourCells.Cell> on, float grow,
                                     BodyRegion region, boolean custom) {
        // Called once per voxel by the carver's mesher with the grid and voxel indices; returns a
        // packed RGB multiplier where 0xFFFFFF leaves the texture unchanged.
        return (g, i, j, k) -> {
            // With no marks the voxel stays untinted, even where stains or hole rims would
            // otherwise tint it.
            if (s.marks.isEmpty()) return 0xFFFFFF;
            // The voxel's centre is its cell minimum plus half a cell on each axis.
            Spot spot = spotOf(g, g.cellMin(i, j, k, new Vector3f())
                .add(g.cell.x * 0.5f, g.cell.y * 0.5f, g.cell.z * 0.5f), region, grow, custom);
            int face = spot.face;
            float[] uv = spot.uv;
            double[] half = spot.half;
            float dent = dentLevel(s, on, face, uv, half);
            // Blood is computed only while blood is shown, so toggling it off takes the stain tint
            // away.
            float blood = Blood.shown() ? bloodLevel(s, on, face, uv, half) : 0;
            float rim = rimLevel(s, on, face, uv, half);
            if (dent <= 0 && blood <= 0 && rim <= 0) return 0xFFFFFF;
            //a fixed per-voxel speckle so the wear is not one flat shade
            int h = i * 73856093 ^ j * 19349663 ^ k * 83492791;
            float speck = ((h >>> 8) & 0xFF) / 255f;
            // E.g. dent 1, rim 0 and speck 0.2 (below 0.35) give f = 1 - 0.22 - 0.08 = 0.70; a
            // full rim alone gives 0.60.
            float f = 1 - 0.22f * dent - (speck < dent * 0.35f ? 0.08f : 0) - 0.4f * rim;
            float red = f, green = f, blue = f;
            if (blood > 0) {
                // About one voxel in seven (speck at or above 0.85) takes only 40% of the blood,
                // so stains look patchy.
                float wet = speck < 0.85f ? blood : blood * 0.4f;
                int col = bloodColour;
                red = mixTo(red, ((col >> 16) & 0xFF) / 255f, wet);
                green = mixTo(green, ((col >> 8) & 0xFF) / 255f, wet);
                blue = mixTo(blue, (col & 0xFF) / 255f, wet);
            }
            // E.g. f = 0.70 becomes 178 per channel, so an untinted white voxel becomes 0xB2B2B2.
            return clamp255(red) << 16 | clamp255(green) << 8 | clamp255(blue);
        };
    }

    /**
     * Written by draw just before each mesh rebuild and read by wearTint lambdas during it; this
     * value holds until the first rebuild.
     */
    static int bloodColour = 0x7A0E0E;

    /** Strength of the specular glint over dents. */
    private static final float GLINT = 0.45F;

    /** The colour at 60% brightness. */
    static int shadeDark(int rgb) {
        // Each channel is scaled by 6/10 with integer division; e.g. 0xFF8000 becomes 0x994C00
        // (255 to 153, 128 to 76).
        return ((rgb >> 16 & 0xFF) * 6 / 10) << 16 | ((rgb >> 8 & 0xFF) * 6 / 10) << 8 | (rgb & 0xFF) * 6 / 10;
    }

    /**
     * t is capped at 1, so the result never passes b when t is above 1.
     */
    private static float mixTo(float a, float b, float t) {return a + (b - a) * Math.min(1, t);}

    /**
     * Scales 0..1 to 0..255 and clamps; truncation means 0.999 gives 254.
     */
    private static int clamp255(float f) {return Math.max(0, Math.min(255, (int) (255 * f)));}

    /**
     * Distance is measured in box units (uv offset times half extent) divided by the hole radius,
     * with a floor of 1e-4 on the radius.
     */
    private static float rimLevel(ArmourCells.State s, Predicate<ArmourCells.Cell> on,
                                  int face, float[] uv, double[] half) {
        float rim = 0;
        for (ArmourCells.Hole h : s.holes) {
            if (!on.test(h.cell()) || h.face() != face) continue;
            double du = (uv[0] - h.u()) * half[0], dv = (uv[1] - h.v()) * half[1];
            double d = Math.sqrt(du * du + dv * dv) / Math.max(1e-4, h.r());
            // Full rim within one radius, fading linearly to nothing at two radii; the strongest
            // hole wins.
            if (d < 2) rim = Math.max(rim, (float) (d <= 1 ? 1 : 2 - d));
        }
        // Rounded to quarters, e.g. d = 1.3 gives 0.7, then round(2.8) = 3, so 0.75.
        return Math.min(4, Math.round(rim * 4)) / 4F;
    }

    private static float bloodLevel(ArmourCells.State s, Predicate<ArmourCells.Cell> on,
                                    int face, float[] uv, double[] half) {
        if (s.stains.isEmpty()) return 0;
        // False only for faces 2 and 3, the y-axis faces, so stains there are not treated as
        // running down along v.
        boolean downIsV = face / 2 != 1;
        float blood = 0;
        for (ArmourCells.Stain st : s.stains)
            if (on.test(st.cell())) blood += st.at(face, uv[0], uv[1], half[0], half[1], downIsV);
        // Stains add up, are capped at 1 and rounded to quarters, so the tint takes only five
        // shades.
        return Math.min(4, Math.round(Math.min(1, blood) * 4)) / 4F;
    }

    private static float dentLevel(ArmourCells.State s, Predicate<ArmourCells.Cell> on,
                                   int face, float[] uv, double[] half) {
        float dent = 0;
        for (ArmourCells.Mark m : s.marks)
            if (on.test(m.cell())) dent += m.at(face, uv[0], uv[1], half[0], half[1]);
        // Marks add up and are capped at 1 and rounded to quarters, as for blood.
        return Math.min(4, Math.round(Math.min(1, dent) * 4)) / 4F;
    }

    /** Pushes the dented outer faces of a vanilla cube inward and collects their glint quads. */
    static List<VoxelCarver.Quad> dent(List<VoxelCarver.Quad> mesh, ArmourCells.State s,
                                       Predicate<ArmourCells.Cell> on,
                                       VoxelCarver carver, float grow,
                                       List<VoxelCarver.Quad> glints) {
        // No marks or no grids leaves the mesh exactly as meshed.
        if (s.marks.isEmpty() || carver.grids.isEmpty()) return mesh;
        VoxelCarver.Grid g = carver.grids.get(0);     //the first grid's cube frames the part
        Vector3f min = g.cube.min(), max = g.cube.max();
        double hx = (max.x - min.x) / 2, hy = (max.y - min.y) / 2, hz = (max.z - min.z) / 2;
        // The grow is in model pixels, so /16 gives model units; e.g. 1.0 for chest gives 0.0625,
        // taken off the half extents so uv matches the uninflated body.
        double inset = grow / 16.0;
        List<VoxelCarver.Quad> out = new ArrayList<>(mesh.size());
        for (VoxelCarver.Quad q : mesh) {
            Vector3f n = q.normal();
            // The normal is axis-aligned, so its one component above 0.5 names the axis.
            int axis = Math.abs(n.x) > 0.5F ? 0 : Math.abs(n.y) > 0.5F ? 1 : 2;
            float sign = n.get(axis) > 0 ? 1 : -1;
            // All four corners of an axis-aligned face share this coordinate.
            float plane = q.corners()[0].get(axis);
            //only textured quads on the cube's outer faces dent
            if (!q.skin() || Math.abs(plane - (sign > 0 ? max.get(axis) : min.get(axis))) > 1e-3f) { out.add(q); continue; }
            Vector3f c = new Vector3f();
            for (Vector3f v : q.corners()) c.add(v);
            c.mul(0.25F);
            // The quad centre normalised to -1..1 across the cube on each axis.
            double nx = (c.x - (min.x + max.x) / 2) / hx;
            double ny = (c.y - (min.y + max.y) / 2) / hy;
            double nz = (c.z - (min.z + max.z) / 2) / hz;
            // Faces are numbered axis * 2 plus 1 for the positive side, e.g. a +y face is 3.
            int face = axis * 2 + (sign > 0 ? 1 : 0);
            float[] uv = ArmourCells.uvOf(face, nx, ny, nz);
            // Each inset half extent has a floor of 0.01, so thin cubes never divide by zero or go
            // negative.
            double[] half = ArmourCells.halfUv(face, Math.max(0.01, hx - inset), Math.max(0.01, hy - inset), Math.max(0.01, hz - inset));
            float dent = dentLevel(s, on, face, uv, half);
            if (dent <= 0) { out.add(q); continue; }
            //at most 0.8 of a model pixel deep
            float push = dent * 0.8f * 0.0625f;
            Vector3f[] moved = new Vector3f[4];
            // Moving against the normal pushes the face into the cube.
            for (int k = 0; k < 4; k++) moved[k] = new Vector3f(q.corners()[k]).fma(-push, n);
            out.add(new VoxelCarver.Quad(moved, q.u(), q.v(), q.normal(), q.skin(), q.color()));
            // A glint quad reuses the moved corners, carries the tilted normal from slope, and
            // keeps its strength in the colour's low byte, which emitGlint reads back.
            float shine = ArmourAnswer.glint(dent);
            if (shine > 0) glints.add(new VoxelCarver.Quad(moved, q.u(), q.v(),
                slope(s, on, face, uv, half, n), true, Math.round(shine * 255)));
        }
        return out;
    }

    /**
     * The same for an item's own model: positions are mapped onto the region's body box, and a
     * face is never pushed deeper than its plate is thick.
     */
    static List<VoxelCarver.Quad> dentShape(List<VoxelCarver.Quad> mesh, ArmourCells.State s,
                                            Predicate<ArmourCells.Cell> on, BodyRegion region,
                                            VoxelCarver carver, List<VoxelCarver.Quad> glints) {
        // Same early return as dent: nothing to push without marks or grids.
        if (s.marks.isEmpty() || carver.grids.isEmpty()) return mesh;
        // Six values, minimum x, y, z then maximum x, y, z, as the indexing here and in spotOf
        // reads them.
        double[] box = ArmourCells.bodyBox(region);
        Vector3f mid = new Vector3f((float) ((box[0] + box[3]) / 2), (float) ((box[1] + box[4]) / 2), (float) ((box[2] + box[5]) / 2));
        double hx = (box[3] - box[0]) / 2, hy = (box[4] - box[1]) / 2, hz = (box[5] - box[2]) / 2;
        List<VoxelCarver.Quad> out = new ArrayList<>(mesh.size());
        var c = new Vector3f();
        var away = new Vector3f();
        for (VoxelCarver.Quad q : mesh) {
            Vector3f n = q.normal();
            c.zero();
            for (Vector3f v : q.corners()) c.add(v);
            c.mul(0.25F);
            //only textured faces turned away from the body's centre dent
            if (!q.skin() || n.dot(away.set(c).sub(mid)) <= 0) { out.add(q); continue; }
            // Maps the quad centre onto the region's body box, so the same cells and marks as the
            // vanilla path apply.
            double[] nb = ArmourCells.onBody(region, c.x, c.y, c.z);
            int face = ArmourCells.faceOf(nb[0], nb[1], nb[2]);
            float[] uv = ArmourCells.uvOf(face, nb[0], nb[1], nb[2]);
            double[] half = ArmourCells.halfUv(face, hx, hy, hz);
            float dent = dentLevel(s, on, face, uv, half);
            //0.8 of a model pixel at most, and no deeper than the plate is thick
            float push = dent * 0.8f * Math.min(0.0625f, plateThickness(carver, c, n));
            // A flat plate has thickness 0, so its faces are left in place rather than pushed
            // through.
            if (push <= 1e-5f) { out.add(q); continue; }
            Vector3f[] moved = new Vector3f[4];
            for (int k = 0; k < 4; k++) moved[k] = new Vector3f(q.corners()[k]).fma(-push, n);
            out.add(new VoxelCarver.Quad(moved, q.u(), q.v(), q.normal(), q.skin(), q.color()));
            float shine = ArmourAnswer.glint(dent);
            if (shine > 0) glints.add(new VoxelCarver.Quad(moved, q.u(), q.v(),
                slope(s, on, face, uv, half, n), true, Math.round(shine * 255)));
        }
        return out;
    }

    /** Cell thickness along the normal in the root cube holding {@code c}; one model pixel if none does. */
    static float plateThickness(VoxelCarver carver, Vector3f c, Vector3f n) {
        // Searches only root grids for the cube holding the point; the first match decides the
        // result.
        var p = new Vector3f();
        var d = new Vector3f();
        Matrix4f toCube = new Matrix4f();
        for (VoxelCarver.Grid g : carver.grids) {
            if (g.parent != null) continue;          //root grids only
            // cubeToPart inverted brings the part-space point and normal into the cube's own
            // frame.
            g.cube.cubeToPart().invert(toCube);
            toCube.transformPosition(c, p);
            // E.g. a 0.0625 cell gives slack 0.001 + 0.000625, enough for faces lying on the
            // cube's surface.
            float slack = 1e-3f + Math.max(g.cell.x, Math.max(g.cell.y, g.cell.z)) * 0.01f;   //tolerance scaled to the cell size
            Vector3f lo = g.cube.min(), hi = g.cube.max();
            if (p.x < lo.x - slack || p.x > hi.x + slack || p.y < lo.y - slack
                || p.y > hi.y + slack || p.z < lo.z - slack || p.z > hi.z + slack) continue;
            toCube.transformDirection(n, d);
            // The dominant axis of the normal in cube space; ties go to x, then y.
            int axis = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? 0
                : Math.abs(d.y) >= Math.abs(d.z) ? 1 : 2;
            //a flat cube has no thickness along this axis
            return Math.min(g.cell.get(axis), hi.get(axis) - lo.get(axis) <= 1e-4f ? 0 : g.cell.get(axis));
        }
        // Without a containing root cube, one model pixel is assumed.
        return 0.0625f;
    }

    /** Tilts the glint normal toward the centre of the strongest mark at this spot. */
    private static Vector3f slope(ArmourCells.State s, Predicate<ArmourCells.Cell> on,
                                  int face, float[] uv, double[] half, Vector3f n) {
        // Only the single strongest mark at this spot tilts the glint; others are ignored.
        ArmourCells.Mark best = null;
        float most = 0;
        for (ArmourCells.Mark m : s.marks) {
            if (!on.test(m.cell())) continue;
            float at = m.at(face, uv[0], uv[1], half[0], half[1]);
            if (at > most) { most = at; best = m; }
        }
        Vector3f out = new Vector3f(n);
        if (best == null) return out;
        //along the face, in box units, toward the mark's centre
        int axis = face / 2;
        // The two in-face axes: x faces use y and z, y faces use x and z, z faces use x and y.
        int ua = axis == 0 ? 1 : 0, va = axis == 2 ? 1 : 2;
        Vector3f in = new Vector3f();
        in.setComponent(ua, (float) ((best.u() - uv[0]) * half[0]));
        in.setComponent(va, (float) ((best.v() - uv[1]) * half[1]));
        // Adds 0.7 of a unit vector toward the mark and renormalises, tilting the glint about 35
        // degrees when the offset is not near zero.
        if (in.lengthSquared() > 1e-8f) out.fma(0.7f, in.normalize());
        return out.normalize();
    }

    /** Draws the glint quads with a per-vertex specular term, scaled by how lit the part is. */
    static void emitGlint(VertexConsumer vc, List<VoxelCarver.Quad> glints, Matrix4f pose,
                          Matrix3f normal, int light) {
        // Computed once per call, so all glint quads of the part share one brightness.
        float lit = litBy(light);
        if (lit <= 0.02f) return;                    //too dark to glint
        Vector3f n = new Vector3f();
        Vector3f p = new Vector3f();
        for (VoxelCarver.Quad q : glints) {
            // Normal into view space, so the specular term is taken against the view-space corner
            // positions.
            normal.transform(q.normal(), n).normalize();
            // E.g. shine byte 255 at full light gives strength 0.45 before the specular factor.
            float strength = ((q.color() & 0xFF) / 255f) * lit * GLINT;
            for (int c = 0; c < 4; c++) {
                Vector3f v = q.corners()[c];
                pose.transformPosition(v, p);
                int g = clamp255(strength * ArmourAnswer.specular(n.x, n.y, n.z, p.x, p.y, p.z));
                // The glint colour is grey; uv 0.5 samples the middle of WHITE.
                Vx.of(vc).vertex(pose, v.x, v.y, v.z).color(g, g, g, 255)
                    .uv(0.5F, 0.5F)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                    .normal(n.x, n.y, n.z).endVertex();
            }
        }
    }

    /** Brightness at the packed light: block light, or sky light scaled by daylight, whichever is brighter. */
    private static float litBy(int light) {
        // Block light sits in bits 4 to 7 and sky light in bits 20 to 23, e.g. 0xF000F0 gives 15
        // and 15, both 1.0.
        float block = ((light & 0xFFFF) >> 4) / 15F;
        float sky = ((light >> 20) & 0xF) / 15F;
        ClientLevel level = Minecraft.getInstance().level;
        // getSkyDarken(1) at 0.2 maps to 0 and at 1 maps to 1, e.g. 0.6 gives 0.5; with no level
        // the sky counts fully.
        float day = level == null ? 1 : Math.max(0, Math.min(1, (level.getSkyDarken(1) - 0.2f) / 0.8f));
        return Math.max(block, sky * day);
    }

    /** Key of the holes, which decide what is carved. */
    static String holesKey(ArmourCells.State s) {
        // Rounded to 1/100, finer than wearKey, because these positions decide which voxels are
        // removed.
        StringBuilder b = new StringBuilder();
        for (ArmourCells.Hole h : s.holes)
            b.append(h.cell().ordinal()).append(':').append(h.face()).append(':')
                .append(Math.round(h.u() * 100)).append(':').append(Math.round(h.v() * 100)).append(';');
        return b.toString();
    }

    /**
     * Selects the cells of one region, so marks, stains and holes on other regions do not affect
     * this part.
     */
    private static Predicate<ArmourCells.Cell> regionCells(BodyRegion region) {
        return c -> c.region() == region;
    }

    /** How far the armour model is inflated for the slot, in model pixels. */
    private static float growOf(EquipmentSlot slot) {
        // Model pixels: leggings are inflated 0.5, every other slot 1.0.
        return slot == EquipmentSlot.LEGS ? 0.5F : 1.0F;
    }

    /** The body region each covered model part stands for. */
    static Map<ModelPart, BodyRegion> partsOf(HumanoidModel<?> model, EquipmentSlot slot) {
        // Identity map because parts are keyed as objects; for a custom model these are the item
        // model's own parts.
        Map<ModelPart, BodyRegion> out = new IdentityHashMap<>();
        switch (slot) {
            case HEAD -> out.put(model.head, BodyRegion.HEAD);
            case CHEST -> {
                out.put(model.body, BodyRegion.TORSO);
                out.put(model.leftArm, BodyRegion.LEFT_ARM);
                out.put(model.rightArm, BodyRegion.RIGHT_ARM);
            }
            case LEGS -> {
                out.put(model.body, BodyRegion.TORSO);
                out.put(model.leftLeg, BodyRegion.LEFT_LEG);
                out.put(model.rightLeg, BodyRegion.RIGHT_LEG);
            }
            case FEET -> {
                out.put(model.leftLeg, BodyRegion.LEFT_LEG);
                out.put(model.rightLeg, BodyRegion.RIGHT_LEG);
            }
            default -> {
            }
        }
        return out;
    }

    /** Carves each covered part into voxels, keeping only what the textures show. */
    private static Piece build(ItemStack stack, EquipmentSlot slot, HumanoidModel<?> model,
                               ResourceLocation texture, @Nullable ResourceLocation overlay,
                               boolean custom) {
        Piece piece = new Piece();
        piece.item = stack.getItem();
        piece.texture = texture;
        // Zero, one or two layers: missing or unreadable textures are left out.
        List<Layer> layers = layers(texture, overlay);
        ModelInfo info = ModelInfo.of(model);
        for (Map.Entry<ModelPart, BodyRegion> e : partsOf(model, slot).entrySet()) {
            List<CubeGeo> cubes;
            // The item's own model is flattened: the part and every shown child cube, each in the
            // part's space.
            if (custom) {
                cubes = new ArrayList<>();
                gather(info, e.getKey(), new Matrix4f(), cubes);
                //the hat is carved with the head
                if (e.getValue() == BodyRegion.HEAD) gather(info, model.hat, new Matrix4f(), cubes);
            } else cubes = info.cubeGeometry(e.getKey());
            // A part with no cubes or over MOST_CUBES gets no carver, and draw renders it whole.
            if (cubes.isEmpty() || cubes.size() > MOST_CUBES) continue;
            VoxelCarver carver = new VoxelCarver(cubes);
            //keep only voxels that show on an opaque texel
            plateOnly(carver, texels(cubes, layers));
            piece.parts.put(e.getValue(), new PartVox(e.getValue(), carver, custom));
        }
        return piece;
    }

    /**
     * Collects the cubes of a part and of its shown children, each carrying its transform into the
     * space of the part the gathering started from.
     */
    static void gather(ModelInfo info, Object part, Matrix4f toRoot, List<CubeGeo> out) {
        // Each copied cube carries toRoot times its own cube-to-part matrix, so the carver sees
        // every cube in the starting part's frame.
        for (CubeGeo cube : info.cubeGeometry(part))
            out.add(new CubeGeo(cube.min(), cube.max(), cube.faces(),
                new Matrix4f(toRoot).mul(cube.cubeToPart())));
        // Children are found by scanning all parts for ones whose parent is this part; hidden
        // children and their subtrees are skipped.
        for (Object child : info.all)
            if (info.parent.get(child) == part && info.isShown(child))
                gather(info, child, new Matrix4f(toRoot).mul(info.localMatrix(child, new Matrix4f())), out);
    }

    /** Whether any outer face of the voxel shows an opaque texel of the image. */
    static boolean opaque(NativeImage image, VoxelCarver.Removed v) {
        VoxelCarver.Grid g = v.grid();
        int[][] faces = {{0, -1, v.i() == 0 ? 1 : 0}, {0, 1, v.i() == g.nx - 1 ? 1 : 0},
            {1, -1, v.j() == 0 ? 1 : 0}, {1, 1, v.j() == g.ny - 1 ? 1 : 0},
            {2, -1, v.k() == 0 ? 1 : 0}, {2, 1, v.k() == g.nz - 1 ? 1 : 0}};
        Vector3f c = g.cellMin(v.i(), v.j(), v.k(), new Vector3f()).add(g.cell.x * 0.5f, g.cell.y * 0.5f, g.cell.z * 0.5f);
        for (int[] f : faces) {
            if (f[2] == 0) continue;
            var face = VoxelCarver.findFace(g.cube, f[0], f[1]);
            if (face == null) continue;
            Vector3f p = new Vector3f(c);
            p.setComponent(f[0], f[1] < 0 ? g.cube.min().get(f[0]) : g.cube.max().get(f[0]));
            if (alpha(image, face.uvAt(p)) > 0) return true;
        }
        return false;
    }

    /** The readable textures as alpha tests, base first, then overlay. */
    static List<Layer> layers(ResourceLocation texture, @Nullable ResourceLocation overlay) {
        // Order matters only in that any layer showing a texel makes it opaque.
        List<Layer> layers = new ArrayList<>(2);
        for (ResourceLocation t : new ResourceLocation[]{texture, overlay}) {
            NativeImage img = t == null ? null : image(t);
            // Each lambda captures its own image, so layers stay valid while TEXTURES keeps them;
            // clearTextures closes them.
            if (img != null) layers.add((u, v) -> alpha(img, new float[]{u, v}) > 0);
        }
        return layers;
    }

    /** Whether a cube face is opaque at a point in any layer; with no readable layer every face counts as solid. */
    static ArmourShape.Texels texels(List<CubeGeo> cubes, List<Layer> layers) {
        // box is an index into cubes; at is a point on the face in that cube's frame.
        return (box, axis, sign, at) -> {
            var f = VoxelCarver.findFace(cubes.get(box), axis, sign);
            if (f == null) return false;
            // With no readable layer every found face is solid, so the whole cube shell is kept.
            if (layers.isEmpty()) return true;                  //no readable texture: treat as solid
            float[] uv = f.uvAt(at);
            for (Layer layer : layers) if (layer.shows(uv[0], uv[1])) return true;
            return false;
        };
    }

    /** Keeps only the voxels of the carver that show on an opaque texel. */
    static void plateOnly(VoxelCarver carver, ArmourShape.Texels texels) {
        // Maps each voxel's grid back to a cube index with indexOf, so this relies on carver.grids
        // being in the same order as the cubes list it was built from.
        carver.shell(v -> VoxelCarver.showsOn(v, (axis, sign, at) ->
            texels.opaque(carver.grids.indexOf(v.grid()), axis, sign, at)));
    }

    private static int alpha(NativeImage image, float[] uv) {
        // uv is scaled to pixels and clamped, e.g. u = 1.0 on a 64-wide image gives 64, clamped to
        // 63.
        int x = Math.max(0, Math.min(image.getWidth() - 1, (int) (uv[0] * image.getWidth())));
        int y = Math.max(0, Math.min(image.getHeight() - 1, (int) (uv[1] * image.getHeight())));
        // The alpha byte is the top byte of the ABGR pixel.
        return (Gfx.abgr(image, x, y) >>> 24) & 0xFF;
    }

    @Nullable
    static NativeImage image(ResourceLocation texture) {
        // containsKey rather than a null check, so a texture that failed once returns its cached
        // null without another read.
        if (TEXTURES.containsKey(texture)) return TEXTURES.get(texture);
        NativeImage img = null;
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(texture);
            // The stream is closed whether or not NativeImage.read succeeds.
            if (res.isPresent()) try (InputStream in = res.get().open()) {
                img = NativeImage.read(in);
            }
        } catch (Exception e) {
            //cached as null, so the texture is not tried again and is left out of the layers
            Visceral.LOGGER.debug("Visceral: cannot read armour texture {} ({})", texture, e.toString());
        }
        // Stored even when null, as the caught case relies on.
        TEXTURES.put(texture, img);
        return img;
    }

    /** Whether the voxel lies in a hole of the wear. */
    static boolean open(ArmourCells.State s, EquipmentSlot slot, BodyRegion region,
                        VoxelCarver.Removed v, float grow, boolean custom, boolean modded) {
        VoxelCarver.Grid g = v.grid();
        Spot spot = spotOf(g, g.cellMin(v.i(), v.j(), v.k(), new Vector3f())
            .add(g.cell.x * 0.5f, g.cell.y * 0.5f, g.cell.z * 0.5f), region, grow, custom);
        //modded pieces look their cell up through the slot's coverage, vanilla ones through the region
        ArmourCells.Cell cell = modded
            ? ArmourCells.cellOf(slot, region, spot.nx, spot.ny, spot.nz)
            : ArmourCells.cellFor(region, spot.nx, spot.ny, spot.nz, slot);
        // A voxel with no cell is never open; otherwise it is open when any hole covers its face
        // and uv.
        return cell != null && s.holeAt(cell, spot.face, spot.uv[0], spot.uv[1], spot.half[0], spot.half[1]) != null;
    }

    /**
     * Normalised position on the box (-1..1), face index, uv on that face and the face's half
     * extents.
     */
    record Spot(double nx, double ny, double nz, int face, float[] uv, double[] half) {}

    /**
     * Where a voxel centre {@code c} sits on its region: normalised position, face, uv and half
     * extents. An item's own model is mapped onto the region's body box; a vanilla cube uses its
     * own box, inset by how much it is inflated.
     */
    static Spot spotOf(VoxelCarver.Grid g, Vector3f c, BodyRegion region, float grow, boolean custom) {
        double nx, ny, nz, hx, hy, hz;
        if (custom) {
            // The voxel centre goes from cube space into the part's frame, then onto the body box.
            Vector3f p = g.cube.cubeToPart().transformPosition(c, new Vector3f());
            double[] n = ArmourCells.onBody(region, p.x, p.y, p.z);
            double[] box = ArmourCells.bodyBox(region);
            nx = n[0]; ny = n[1]; nz = n[2];
            hx = (box[3] - box[0]) / 2; hy = (box[4] - box[1]) / 2; hz = (box[5] - box[2]) / 2;
        } else {
            Vector3f min = g.cube.min(), max = g.cube.max();
            hx = (max.x - min.x) / 2; hy = (max.y - min.y) / 2; hz = (max.z - min.z) / 2;
            // E.g. a cube from x = -4 to 4 gives hx = 4, and a voxel centre at x = 3 gives nx =
            // 0.75.
            nx = (c.x - (min.x + max.x) / 2) / hx;
            ny = (c.y - (min.y + max.y) / 2) / hy;
            nz = (c.z - (min.z + max.z) / 2) / hz;
            //the cube is inflated by the grow: take that off the half extents
            double inset = grow / 16.0;
            // The floor of 0.01 keeps the half extents positive for very thin cubes.
            hx = Math.max(0.01, hx - inset); hy = Math.max(0.01, hy - inset); hz = Math.max(0.01, hz - inset);
        }
        int face = ArmourCells.faceOf(nx, ny, nz);
        return new Spot(nx, ny, nz, face, ArmourCells.uvOf(face, nx, ny, nz), ArmourCells.halfUv(face, hx, hy, hz));
    }

    /**
     * Removes a slot's piece; once none remain the entity's entry goes too.
     */
    private static void forget(LivingEntity entity, EquipmentSlot slot) {
        EnumMap<EquipmentSlot, Piece> m = STATE.get(entity);
        if (m != null && m.remove(slot) != null && m.isEmpty()) STATE.remove(entity);
    }

    /**
     * Used for the cut faces and the glint, which take their colour from vertex colour alone.
     */
    static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    /** Emits the quads whose skin flag matches, tinted; untextured quads sample the texture centre. */
    static void emit(VertexConsumer vc, List<VoxelCarver.Quad> mesh, boolean skin,
                             Matrix4f pose, Matrix3f normal, int light, int tint) {
        // Tint channels multiply the quad's own colour, e.g. a quad colour of 0xFFFFFF with tint
        // 0xA06540 emits (160, 101, 64).
        int tr = (tint >> 16) & 0xFF, tg = (tint >> 8) & 0xFF, tb = tint & 0xFF;
        var n = new Vector3f();
        for (VoxelCarver.Quad q : mesh) {
            if (q.skin() != skin) continue;
            normal.transform(q.normal(), n).normalize();
            int r = ((q.color() >> 16) & 0xFF) * tr / 255;
            int g = ((q.color() >> 8) & 0xFF) * tg / 255;
            int b = (q.color() & 0xFF) * tb / 255;
            for (int c = 0; c < 4; c++) {
                Vector3f v = q.corners()[c];
                Vx.of(vc).vertex(pose, v.x, v.y, v.z).color(r, g, b, 255)
                    .uv(skin ? q.u()[c] : 0.5F, skin ? q.v()[c] : 0.5F)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                    .normal(n.x, n.y, n.z).endVertex();
            }
        }
    }

    /** Throws the carved-off voxels as loose debris, flung away from the part's centre. */
    static void throwPieces(List<VoxelCarver.Removed> gone, Matrix4f partWorld, ResourceLocation texture) {
        // Returns at once when gibs are off or more than 700 are already loose, so armour debris
        // never pushes past that cap.
        RagdollManager manager = RagdollManager.get();
        if (!VisceralConfig.CLIENT.gibs.get() || manager.gibCount() > 700) return;
        // Debris positions are measured from the camera position taken as origin.
        Vector3d origin = new Vector3d(RenderState.cam);
        RagdollManager.Loose loose = new RagdollManager.Loose(RenderState.now());
        Vector3f partCentre = partWorld.getTranslation(new Vector3f());
        // One gib per piece the carver groups the removed voxels into.
        for (VoxelCarver.Piece c : VoxelCarver.pieces(gone, 10)) {
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            Gibs.Gib chip = Gibs.piece(loose.debris, cubeWorld, c.min(), c.max(),
                VoxelCarver.pieceMesh(c, false, false, EDGE), c.voxels().size(), origin, texture);
            //outward from the part, with some upward and sideways scatter
            Vector3d at = new Vector3d(chip.body.pos).sub(origin);
            Vector3d away = new Vector3d(at.x - partCentre.x, at.y - partCentre.y, at.z - partCentre.z);
            // A chip at the part's centre keeps a zero outward direction, and its launch comes
            // from the random terms only.
            if (away.lengthSquared() > 1e-6) away.normalize();
            // Speed 1.5 to 4 outward, then sideways scatter with spread 0.6 and an upward kick of
            // 0.8 to 2.
            double speed = 1.5 + RANDOM.nextDouble() * 2.5;
            chip.body.vel.set(away).mul(speed)
                .add(RANDOM.nextGaussian() * 0.6, 0.8 + RANDOM.nextDouble() * 1.2, RANDOM.nextGaussian() * 0.6);
            // Spin on each axis is a normal sample times 10.
            chip.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(10.0);
            loose.gibs.add(chip);
        }
        // The debris group is woken and registered only when it holds at least one chip.
        if (!loose.gibs.isEmpty()) {
            loose.debris.wake();
            manager.addLoose(loose);
        }
    }

    /** Most cubes a part of an item's own model may have to be described to the server. */
    private static final int MOST_SHAPE_CUBES = 256;

    //slots already described to the server this session, a bit per slot for each item
    private static final Map<Item, Integer> TOLD = new IdentityHashMap<>();

    /**
     * Describes to the server, once per item and slot, which parts of the armour its texture
     * covers, if the server has the mod. Without a layer, the one {@link EfArmour} gives for the
     * entity is used.
     */
    public static void tell(@Nullable HumanoidArmorLayer<?, ?, ?> layer, LivingEntity entity, EquipmentSlot slot) {
        ItemStack stack = entity.getItemBySlot(slot);
        if (!(stack.getItem() instanceof ArmorItem) || Gear.armourSlot(stack) != slot) return;
        // One bit per slot ordinal, e.g. ordinal 3 gives bit 8; TOLD keeps a mask per item.
        int bit = 1 << slot.ordinal();
        Integer told = TOLD.get(stack.getItem());
        if (told != null && (told & bit) != 0) return;
        // Checked after TOLD, so items are not marked told while the server lacks the mod.
        if (!ClientHooks.serverHasMod()) return;
        HumanoidArmorLayer<?, ?, ?> drawing = layer != null ? layer : EfArmour.armourLayer(entity);
        if (drawing == null) return;
        // Marked before the id, model and textures are checked, so a piece that returns early
        // below is not tried again this session.
        TOLD.put(stack.getItem(), (told == null ? 0 : told) | bit);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The armour model comes from the layer through the accessor mixin.
        HumanoidModel<?> model = ((HumanoidArmorLayerAccessor) drawing).visceral$armorModel(slot);
        if (id == null || model == null) return;
        //the textures the layer itself draws with
        ResourceLocation texture = ArmourTextures.base(drawing, entity, stack, slot);
        List<Layer> layers = layers(texture, ArmourTextures.overlay(drawing, entity, stack, slot));
        //the item may supply its own model, which is measured through its own cubes
        HumanoidModel<?> shape = Platform.client().getHumanoidArmorModel(entity, stack, slot, model);
        // A null or unchanged model means the vanilla cubes are measured.
        if (shape != null && shape != model) {
            //an item's own model is described only for modded coverage
            if (ArmourCoverage.modded(stack)) {
                ModelInfo.of(shape).armour = true;
                tellShape(id, slot, shape, layers);
            }
        } else tellCoverage(id, slot, model, layers);
    }

    /** Sends a 16x16 coverage mask per face of each covered vanilla cube, measured from the texture. */
    private static void tellCoverage(ResourceLocation id, EquipmentSlot slot, HumanoidModel<?> model, List<Layer> layers) {
        //no readable texture, nothing to measure
        if (layers.isEmpty()) return;
        ModelInfo info = ModelInfo.of(model);
        for (Map.Entry<ModelPart, BodyRegion> e : partsOf(model, slot).entrySet()) {
            List<CubeGeo> cubes = info.cubeGeometry(e.getKey());
            if (cubes.isEmpty()) continue;
            //measured on the part's first cube
            CubeGeo cube = cubes.get(0);
            ArmourShape.Texels texels = texels(List.of(cube), layers);
            // 24 longs hold 1536 bits, enough for 6 faces of 16 by 16 cells.
            long[] bits = new long[24];
            Vector3f mid = new Vector3f(cube.min()).add(cube.max()).mul(0.5f);
            Vector3f half = new Vector3f(cube.max()).sub(cube.min()).mul(0.5f);
            for (int face = 0; face < 6; face++) {
                // Faces run axis * 2 plus 1 for the positive side, the same numbering used by dent
                // and spotOf.
                int axis = face / 2, sign = face % 2 == 0 ? -1 : 1;
                int ua = axis == 0 ? 1 : 0, va = axis == 2 ? 1 : 2;
                for (int vi = 0; vi < 16; vi++) for (int ui = 0; ui < 16; ui++) {
                    // Cell centres mapped to -1..1, e.g. ui = 0 gives (0.5 / 16) * 2 - 1 =
                    // -0.9375.
                    float u = (ui + 0.5f) / 16 * 2 - 1, v = (vi + 0.5f) / 16 * 2 - 1;
                    Vector3f p = new Vector3f(mid);
                    // The sample point lies on the face plane, spread across its two in-face axes.
                    p.setComponent(axis, sign < 0 ? cube.min().get(axis) : cube.max().get(axis));
                    p.setComponent(ua, mid.get(ua) + u * half.get(ua));
                    p.setComponent(va, mid.get(va) + v * half.get(va));
                    // Box index 0, because the texel test here was built over just this one cube.
                    if (texels.opaque(0, axis, sign, p))
                        ArmourCoverage.set(bits, ArmourCoverage.bit(face, u, v));
                }
            }
            // One packet per covered region, tagged with item id, slot ordinal and region ordinal.
            VisceralNetwork.CHANNEL.sendToServer(new ArmourCoveragePacket(id, slot.ordinal(), e.getValue().ordinal(), bits));
        }
    }

    /** Sends the coverage mask {@link ArmourShape} builds from the cubes of an item's own model. */
    private static void tellShape(ResourceLocation id, EquipmentSlot slot, HumanoidModel<?> shape, List<Layer> layers) {
        ModelInfo info = ModelInfo.of(shape);
        for (Map.Entry<ModelPart, BodyRegion> e : partsOf(shape, slot).entrySet()) {
            List<CubeGeo> cubes = new ArrayList<>();
            gather(info, e.getKey(), new Matrix4f(), cubes);
            if (e.getValue() == BodyRegion.HEAD) gather(info, shape.hat, new Matrix4f(), cubes);
            // Parts with no cubes or over MOST_SHAPE_CUBES are not described.
            if (cubes.isEmpty() || cubes.size() > MOST_SHAPE_CUBES) continue;
            List<ArmourShape.Box> boxes = new ArrayList<>(cubes.size());
            for (CubeGeo c : cubes) boxes.add(new ArmourShape.Box(c.min(), c.max(), c.cubeToPart()));
            // ArmourShape.mask may return null, and then nothing is sent for that region.
            long[] bits = ArmourShape.mask(e.getValue(), boxes, texels(cubes, layers));
            if (bits != null) VisceralNetwork.CHANNEL.sendToServer(
                new ArmourCoveragePacket(id, slot.ordinal(), e.getValue().ordinal(), bits));
        }
    }

    /** Drops the carved pieces, the record of what was told, and the cached textures. */
    static void clear() {
        // After this every piece is rebuilt and every item is described to the server again.
        STATE.clear();
        TOLD.clear();
        clearTextures();
    }

    /** Closes and drops the cached textures. */
    static void clearTextures() {
        // Null entries mark failed reads and have nothing to close.
        for (NativeImage img : TEXTURES.values()) if (img != null) img.close();
        TEXTURES.clear();
    }
}
