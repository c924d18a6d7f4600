/*
 * Draws a horse's worn armour as carved voxels once the stored armour state is no longer pristine.
 * The armour layer brackets its draw with begin and end, and within that window drawInstead
 * replaces the layer's model draw. The draw first checks or rebuilds the horse's cached Piece
 * through update and build. It then walks the model's part tree, drawing uncarved cubes as usual
 * and carved parts from their voxel meshes. It finishes with edge and glint passes over every
 * carved part it drew. Outside a begin/end window, or when any check fails, it returns false so
 * vanilla drawing runs.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.armour.ArmourCells;
import dev.tomer.visceral.combat.armour.Barding;
import dev.tomer.visceral.compat.EmfCompat;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.render.classic.AgeableListModelAccessor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Worn horse armour drawn as carved voxels, so it shows holes, dents, wear and flying chips the same way
 * {@link ArmourVoxels} does for armour worn by other entities. Parts of the armour model that have no carver are
 * drawn as the layer would draw them.
 */
public final class BardingVoxels {

    private BardingVoxels() { }

    /** How far each box is grown before carving. */
    static final float GROW = 0.1f;

    /** The carved armour for one horse. */
    private static final class Piece {
        /** What is worn; a different item, texture or model rebuilds the piece. */
        Item item;
        /**
         * The armour texture it was carved from, and also the texture thrown pieces are drawn
         * with.
         */
        ResourceLocation texture;
        /** The model it was built against. */
        Object model;
        /** Only the parts that carry a carver. Other parts are drawn as they are. */
        final Map<ModelPart, PartVox> parts = new IdentityHashMap<>();
        /**
         * Holes key plus wear key from the last carve; when the state's key differs, update carves
         * again.
         */
        String key = "";
    }

    /** One carver and the part it is posed by. */
    private static final class PartVox {
        /**
         * Looked up by identity, since walk passes the model's own ModelPart objects.
         */
        final ModelPart part;
        final BodyRegion region;
        /**
         * The armour cell whose holes and wear this part shows, as chosen by Barding.cellFor in
         * build.
         */
        final ArmourCells.Cell cell;
        final VoxelCarver carver;

        /** Null until rebuilt on the next draw. */
        @Nullable List<VoxelCarver.Quad> mesh;
        /**
         * Quads that dent produced while the mesh was rebuilt; empty means this part takes no
         * glint pass.
         */
        List<VoxelCarver.Quad> glint = List.of();
        /**
         * Batches of voxels removed by update, held until walk knows the part's pose and can throw
         * them.
         */
        final List<List<VoxelCarver.Removed>> chips = new ArrayList<>();

        PartVox(ModelPart part, BodyRegion region, ArmourCells.Cell cell, VoxelCarver carver) {
            this.part = part;
            this.region = region;
            this.cell = cell;
            this.carver = carver;
        }
    }

    /**
     * One cached Piece per horse, dropped by draw whenever the armour is pristine or not a stock
     * item.
     */
    private static final Map<LivingEntity, Piece> PIECES = EntityMaps.weakIdentity();

    // The wearer and the buffers being drawn to. Set by `begin`, cleared by `end`.
    @Nullable private static LivingEntity drawing;
    @Nullable private static MultiBufferSource buffers;
    /** The armour layer's model, and the body model it sits on. */
    @Nullable private static EntityModel<?> layerModel;
    @Nullable private static EntityModel<?> bodyModel;

    /**
     * Marks the start of the armour layer's draw for this horse. Paired with {@link #end()}.
     */
    public static void begin(LivingEntity horse, MultiBufferSource source, EntityModel<?> model,
            EntityModel<?> body) {
        // These four fields are the only link between the layer's calls, so drawInstead works only
        // between begin and end.
        drawing = horse;
        buffers = source;
        layerModel = model;
        bodyModel = body;
    }

    public static void end() {
        drawing = null;
        buffers = null;
        layerModel = null;
        bodyModel = null;
    }

    /**
     * Draws the armour layer's model as carved voxels when it is the model set up by {@link #begin}. Returns true when
     * it drew, false to fall back to vanilla drawing.
     */
    public static boolean drawInstead(EntityModel<?> model, PoseStack poseStack, VertexConsumer vc, int light,
            int overlay, float r, float g, float b, float a) {
        LivingEntity horse = drawing;
        // Identity check: only the exact model passed to begin is replaced, and any other model
        // draws normally.
        if (horse == null || model != layerModel) return false;
        // The stack depth is recorded so the finally block can pop whatever a failed draw left
        // pushed.
        int depth = PoseStacks.depth(poseStack);
        try {
        // Safe.test is given false as its fallback, so the layer falls back to its own drawing.
        return Safe.test("worn horse armour", () ->
                draw(model, poseStack, vc, light, overlay, r, g, b, a), false);
        } finally {
        // Leave the pose stack as it was, even if the draw failed part way.
        PoseStacks.unwindTo(poseStack, depth);
        }
    }

    /** The armour image of the stock item, or null for other items. */
    @Nullable
    private static ResourceLocation texture(ItemStack stack) {
        // Items that are not AnimalArmorItem give null, which makes draw fall back to the layer.
        return stack.getItem() instanceof AnimalArmorItem item ? item.getTexture() : null;
    }

    private static boolean draw(EntityModel<?> model, PoseStack poseStack, VertexConsumer vc, int light, int overlay,
            float r, float g, float b, float a) {
        LivingEntity horse = drawing;
        MultiBufferSource source = buffers;
        if (horse == null || source == null || bodyModel == null || !(model instanceof AgeableListModel<?> ageable)) return false;
        // Young models and the less detailed armour setting both fall back to the layer's own
        // draw.
        if (model.young || !Armor.drawsDetailed()) return false;

        ItemStack stack = Barding.of(horse);
        ArmourCells.State s = stack.isEmpty() ? null : Barding.stored(stack);
        ResourceLocation texture = s != null && !s.pristine() ? texture(stack) : null;
        if (texture == null) {
            // Pristine, or not a stock armour item: the layer draws it as it always did.
            PIECES.remove(horse);
            return false;
        }

        Piece piece = update(horse, stack, s, model, bodyModel, texture);
        if (piece.parts.isEmpty()) return false; // nothing to carve

        // the blood colour the carved edges are shaded with
        GoreMaterial gore = GoreMaterials.forEntity(horse, RagdollProfiles.forType(horse.getType()));
        // The colour is set on ArmourVoxels before the walk so carved edges use this horse's gore
        // colour.
        ArmourVoxels.bloodColour = ArmourVoxels.shadeDark(gore.color());

        // the layer's colour, packed as RGB
        int dye = Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);

        List<Drawn> drawn = new ArrayList<>();
        // EMF is animated before the walk so part poses are current when translateAndRotate reads
        // them.
        if (EmfCompat.EMF) EmfCompat.animateAsDrawn(model);
        AgeableListModelAccessor acc = (AgeableListModelAccessor) ageable;
        // Head parts are walked before body parts, and each walk recurses into child parts.
        for (ModelPart top : acc.visceral$headParts()) {
            walk(top, poseStack, piece, s, vc, light, overlay, r, g, b, a, dye, drawn);
        }
        for (ModelPart top : acc.visceral$bodyParts()) {
            walk(top, poseStack, piece, s, vc, light, overlay, r, g, b, a, dye, drawn);
        }

        if (!drawn.isEmpty()) {
            // One buffer for the edges of every carved part, one for the glint.
            VertexConsumer edges = source.getBuffer(RenderType.entityCutoutNoCull(ArmourVoxels.WHITE));
            for (Drawn d : drawn) ArmourVoxels.emit(edges, d.vox.mesh, false, d.pose, d.normal, light, 0xFFFFFF);
            VertexConsumer glints = null;
            for (Drawn d : drawn) {
                if (d.vox.glint.isEmpty()) continue;
                // The glint buffer is fetched only when some part actually has glint quads.
                if (glints == null) glints = source.getBuffer(RenderType.eyes(ArmourVoxels.WHITE));
                ArmourVoxels.emitGlint(glints, d.vox.glint, d.pose, d.normal, light);
            }
        }
        // Returns true even when no carved part was visible, because the walk has already drawn
        // the uncarved cubes.
        return true;
    }

    /** A carved part drawn this frame, with the pose it was drawn at, for the edge and glint passes. */
    private record Drawn(PartVox vox, Matrix4f pose, Matrix3f normal) { }

    /**
     * Walks one part and its children depth-first, keeping pushPose and popPose balanced at every
     * level.
     */
    private static void walk(ModelPart part, PoseStack poseStack, Piece piece, ArmourCells.State s,
            VertexConsumer vc, int light, int overlay, float r, float g, float b, float a, int dye,
            List<Drawn> drawn) {
        if (!part.visible || (EmfCompat.EMF && EmfCompat.hiddenInVariant(part))) return;

        List<ModelPart.Cube> cubes = ModelInfo.cubes(part);
        Map<String, ModelPart> children = ModelInfo.childMap(part);
        // Returns before pushing, so an empty leaf leaves the pose stack untouched.
        if (cubes.isEmpty() && children.isEmpty()) return;

        PoseHooks.onPartRender(part, poseStack);
        poseStack.pushPose();
        // Children are walked inside this push, so they inherit this part's transform.
        part.translateAndRotate(poseStack);
        // skipDraw hides only this part's own cubes; its children are still walked below.
        if (!part.skipDraw) {
            PartVox p = piece.parts.get(part);
            if (p == null) {
                // Not a carved part: drawn as the layer would.
                for (ModelPart.Cube cube : cubes) {
                    Draw.cube(cube, poseStack.last(), vc, light, overlay, r, g, b, a);
                }
            } else {
                // Both matrices are copied so the later edge and glint passes still have this
                // part's pose after the stack has moved on.
                Matrix4f pose = new Matrix4f(poseStack.last().pose());
                Matrix3f normal = new Matrix3f(poseStack.last().normal());
                // Removed voxels become flying pieces from where the part is now.
                if (!p.chips.isEmpty()) {
                    // RenderState.viewInv is combined with the part's pose so chips are thrown
                    // from the part's world placement.
                    Matrix4f partWorld = new Matrix4f(RenderState.viewInv).mul(pose);
                    for (List<VoxelCarver.Removed> gone : p.chips) ArmourVoxels.throwPieces(gone, partWorld, piece.texture);
                    // Clearing after throwing ensures each removal is thrown only once.
                    p.chips.clear();
                }
                if (p.mesh == null) {
                    // Rebuild the mesh with the current wear and dents.
                    List<VoxelCarver.Quad> glints = new ArrayList<>();
                    // Limits wear and dents to this part's own cell, so other cells' damage does
                    // not show here.
                    Predicate<ArmourCells.Cell> on = c -> c == p.cell;
                    List<VoxelCarver.Quad> mesh = p.carver.mesh(false, false, 0x55585C,
                            ArmourVoxels.wearTint(s, on, GROW, p.region, false));
                    // dent adds its glint quads to the glints list, which becomes this part's
                    // glint.
                    p.mesh = ArmourVoxels.dent(mesh, s, on, p.carver, GROW, glints);
                    p.glint = glints;
                }
                // The first pass goes to the layer's own consumer, tinted with the packed dye
                // colour.
                ArmourVoxels.emit(vc, p.mesh, true, pose, normal, light, dye);
                drawn.add(new Drawn(p, pose, normal));
            }
        }
        for (ModelPart child : children.values()) {
            walk(child, poseStack, piece, s, vc, light, overlay, r, g, b, a, dye, drawn);
        }
        poseStack.popPose();
    }

    /**
     * The horse's piece, rebuilt when the worn item, texture or model changed, and carved to the current holes and
     * wear.
     */
    private static Piece update(LivingEntity horse, ItemStack stack, ArmourCells.State s, EntityModel<?> model,
            EntityModel<?> body, ResourceLocation texture) {
        Piece piece = PIECES.get(horse);
        // The piece is rebuilt when nothing is cached or when the item, texture or model (by
        // identity) differs from what it was built against.
        boolean quiet = piece == null || piece.item != stack.getItem()
                || !texture.equals(piece.texture) || piece.model != model;
        if (quiet) {
            piece = build(stack, model, body, texture);
            PIECES.put(horse, piece);
        }
        // Any change in holes or wear changes this string and so triggers a carve of every part.
        String key = ArmourVoxels.holesKey(s) + ArmourVoxels.wearKey(s);
        if (!key.equals(piece.key)) {
            for (PartVox p : piece.parts.values()) {
                // Removes each voxel whose centre lies in an open hole of this part's cell, and
                // returns the removed voxels.
                List<VoxelCarver.Removed> gone = p.carver.removeWhere(v -> open(s, p.cell, v));
                // Wear may have changed even with no voxel removed, so the mesh is always rebuilt.
                p.mesh = null; // rebuilt on the next pass
                // A freshly built piece carves its existing holes without throwing pieces.
                if (!gone.isEmpty() && !quiet) p.chips.add(gone);
            }
            piece.key = key;
        }
        return piece;
    }

    /**
     * Fits the armour model's parts over the body model's parts and builds a carver for each armour part that has
     * plate texels.
     */
    private static Piece build(ItemStack stack, EntityModel<?> model, EntityModel<?> body, ResourceLocation texture) {
        Piece piece = new Piece();
        piece.item = stack.getItem();
        piece.texture = texture;
        piece.model = model;

        ModelInfo armour = ModelInfo.of(model);
        ModelInfo horse = ModelInfo.of(body);

        // The texture's layers are read once and shared by every part's plateOnly call.
        List<ArmourVoxels.Layer> layers = ArmourVoxels.layers(texture, null);

        record Over(ModelPart part, BodyRegion region, double volume) { }
        List<Over> over = new ArrayList<>();
        EnumMap<BodyRegion, Double> biggest = new EnumMap<>(BodyRegion.class);

        // First pass: pairs each drawn body part with the armour part over it, and records the
        // largest body volume in each region.
        for (Object bodyPart : horse.all) {
            Object on = horse.drawnStandIn(bodyPart);
            float[] bounds = on == null ? null : horse.bounds(on);
            if (bounds == null) continue;
            if (!(armour.partOver(horse, bodyPart) instanceof ModelPart part)) continue;
            BodyRegion region = ClientHitShapes.regionOfPart(horse, on);
            // Bounds are read as min xyz then max xyz; bounds 0..4, 0..2, 0..6 give a volume of
            // 4*2*6 = 48.
            double volume = (double) (bounds[3] - bounds[0]) * (bounds[4] - bounds[1]) * (bounds[5] - bounds[2]);
            over.add(new Over(part, region, volume));
            // Keeps the larger volume for each region, so after this loop biggest has an entry for
            // every region in over.
            biggest.merge(region, volume, Math::max);
        }

        for (Over o : over) {
            List<CubeGeo> cubes = armour.everyCube(o.part());
            if (cubes.isEmpty()) continue;
            // Parts with more than 96 cubes are skipped and drawn as plain cubes.
            if (cubes.size() > 96) continue;
            VoxelCarver carver = new VoxelCarver(cubes);
            // Clears voxels that have no plate texel, so only plate voxels are kept.
            ArmourVoxels.plateOnly(carver, ArmourVoxels.texels(cubes, layers));
            // A part with no solid voxel left gets no carver and draws as plain cubes.
            if (carver.solidCount() == 0) continue;
            // The largest part in a region is its main cell.
            ArmourCells.Cell cell = Barding.cellFor(o.region(), Barding.main(o.volume(),
                    biggest.getOrDefault(o.region(), o.volume())));
            piece.parts.put(o.part(), new PartVox(o.part(), o.region(), cell, carver));
        }
        return piece;
    }

    /** Whether the voxel's centre falls in a hole of the given cell. */
    private static boolean open(ArmourCells.State s, ArmourCells.Cell cell, VoxelCarver.Removed v) {
        VoxelCarver.Grid g = v.grid();
        // The centre is the cell's minimum corner plus half a cell; min (1,2,3) with cell size 0.5
        // gives (1.25,2.25,3.25).
        Vector3f c = g.cellMin(v.i(), v.j(), v.k(), new Vector3f()).add(
                g.cell.x * 0.5f, g.cell.y * 0.5f, g.cell.z * 0.5f);
        ArmourVoxels.Spot spot = ArmourVoxels.spotOf(g, c, cell.region(), GROW, false);
        // The centre is mapped to a face and uv on the grown box, and it counts as open when the
        // state has a hole there.
        return s.holeAt(cell, spot.face(), spot.uv()[0], spot.uv()[1], spot.half()[0], spot.half()[1]) != null;
    }
}
