/*
 * Keeps client-side carving state for damaged entities and draws skin layers and worn covers over
 * body parts that are rendered as carved voxel meshes. The draw methods share static state:
 * VOXELED, voxeledEntity and voxeledDamage name the single entity being drawn as voxels. Those
 * methods return false unless that entity is the one PoseRestore is currently posing, and they
 * only draw parts seen in the current frame. Hits wait as Pending records, which can be moved onto
 * the entity's drawn position or onto a ragdoll body through Follow before use. A cut traced on
 * the client is weighed against waiting server cuts from the same attacker by swept length, and
 * only one of the two is kept.
 */
package dev.tomer.visceral.client;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.PartRole;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.ReanimatedRules;
import dev.tomer.visceral.client.blood.BodyFrame;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.gore.CalibreHoles;
import dev.tomer.visceral.client.gore.CarveScale;
import dev.tomer.visceral.client.gore.CrackVoxels;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.LimbPendulum;
import dev.tomer.visceral.client.gore.Organs;
import dev.tomer.visceral.client.gore.SlimeBody;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.client.skeleton.BakedPartNames;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Healing;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.EmfCompat;
import dev.tomer.visceral.compat.Prosthetics;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.AimMath;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.Calibre;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.GunWoundSize;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.StrongHitMath;
import dev.tomer.visceral.mixin.LivingEntityAccessor;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.MobKinds;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.size.BlastMath;
import dev.tomer.visceral.size.BodySize;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Holds only static state and helpers. CARVED, FOLLOWS_CARVED and VOXELED are identity-backed, so
 * two distinct part objects that are equal by equals are still tracked separately.
 */
public final class VoxelDamage {

    /** Per entity damage, weakly held so entries die with their entity. */
    private static final Map<LivingEntity, EntityDamage> DAMAGE = EntityMaps.weakIdentity();

    // the hit traced on the client, set only while clientCut queues it
    private static final ThreadLocal<HitInfo> CLIENT_TRACED = new ThreadLocal<>();

    /** How a part's surface is being stripped away. */
    enum Strip {
        FIRE,
        ACID,
        DISSOLVE,
        ROT,
        MELT,
        DECAY,
        CARVE,
        DUST
    }

    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    private static final RandomSource RANDOM = RandomSource.create();

    private static final int MAX_CHIPS_PER_HIT = 10;

    /** Parts that are drawn only through their carved geometry. */
    private static final Set<Object> CARVED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Membership is by reference, since CARVED is backed by an IdentityHashMap.
     */
    public static boolean carvedOnly(Object part) {
        return CARVED.contains(part);
    }

    /** Maps a part to the part it follows; a follower counts as carved when that part is. */
    private static final Map<Object, Object> FOLLOWS_CARVED = new IdentityHashMap<>();

    public static boolean followsCarved(Object part) {
        // A part with no entry has no leader, so it never counts as carved through this method
        // even if it is in CARVED itself; carvedOnly answers that case.
        Object under = FOLLOWS_CARVED.get(part);
        return under != null && CARVED.contains(under);
    }

    /** Parts of the one entity currently drawn as voxels. */
    private static final Set<Object> VOXELED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Set together with voxeledDamage and VOXELED, and cleared with them by clearCarved. The draw
     * methods compare it with PoseRestore.currentEntity(), so layers drawn for any other entity
     * are left alone.
     */
    @Nullable private static LivingEntity voxeledEntity;
    @Nullable private static EntityDamage voxeledDamage;

    /** How far layer quads are pushed off the surface along their normal. */
    static final float LAYER_LIFT = 0.00390625F;

    static boolean drawnAsVoxels(Object part) {
        return VOXELED.contains(part);
    }

    /** Like drawnAsVoxels(part), but only for the entity currently drawn as voxels. */
    static boolean drawnAsVoxels(LivingEntity entity, Object part) {
        // The entity check stops a part object that is reused by another entity's model from
        // reading as voxeled for an entity that is not the current one.
        return entity == voxeledEntity && VOXELED.contains(part);
    }

    /**
     * Resets every shared voxel record at once. Afterwards anyVoxeled is false, and drawLayerOver
     * and drawCoverOver return false until a new entity is set up.
     */
    static void clearCarved() {
        CARVED.clear();
        FOLLOWS_CARVED.clear();
        VOXELED.clear();
        voxeledEntity = null;
        voxeledDamage = null;
    }

    /** True while an entity is being drawn as carved geometry. */
    static boolean anyVoxeled() {
        return voxeledDamage != null;
    }

    /** Records the overlay the entity was drawn with, and the frame it was noted in. */
    static void noteBaseOverlay(@Nullable LivingEntity entity, int overlay) {
        // Null entities are ignored, and so is any entity without a damage record, so an overlay
        // is only kept for entities already in DAMAGE.
        if (entity == null) return;
        EntityDamage d = DAMAGE.get(entity);
        if (d != null) {
            d.baseOverlay = overlay;
            // Storing the frame as well lets a later reader tell whether the overlay was noted
            // this frame or is left over from an earlier one.
            d.baseOverlayFrame = RenderState.frame;
        }
    }

    /** The overlay the voxel flesh is drawn at: none for the dead, otherwise the noted overlay,
     * otherwise the fallback. */
    static int voxelOverlay(boolean dead, boolean noted, int baseOverlay, int fallback) {
        // Example: a dead entity always gets NO_OVERLAY; a living one with noted true and overlay
        // 5 gets 5, and with noted false it gets the fallback.
        if (dead) return OverlayTexture.NO_OVERLAY;
        return noted ? baseOverlay : fallback;
    }

    /** Draws a layer's skin quads over the voxeled parts seen this frame. Returns whether anything
     *  was drawn. */
    static boolean drawLayerOver(Object model, VertexConsumer vc, int light, int overlay,
            float r, float g, float b, float a) {
        EntityDamage d = voxeledDamage;
        // Bails out unless there is a voxeled entity with a model, that entity is the one
        // currently posed, and layerDrawsOver accepts the layer model.
        if (d == null || VOXELED.isEmpty() || d.model == null
                || PoseRestore.currentEntity() != voxeledEntity || !layerDrawsOver(d.model, model)) {
            return false;
        }
        long frame = RenderState.frame;
        // The 0..1 tint is turned into 0..255 integers once, so 0.5 rounds to 128. emitLayer can
        // then scale each quad colour with integer maths.
        int rr = Math.round(r * 255f);
        int gg = Math.round(g * 255f);
        int bb = Math.round(b * 255f);
        int aa = Math.round(a * 255f);
        // The 3x3 view part is copied again for each part before multiplying, because JOML mul
        // changes the matrix it is called on.
        Matrix3f viewNormal = new Matrix3f(RenderState.view);
        boolean drew = false;
        for (Object part : VOXELED) {
            PartState s = d.parts.get(part);
            // Parts not seen in the current frame are skipped, so world matrices left over from
            // earlier frames are never drawn.
            if (s == null || s.mesh == null || s.translucent || s.seenFrame != frame) continue;
            // A swinging part with a bridge is split: its inner mesh uses world and outerMesh uses
            // outerWorld. Otherwise an active skirt with a mask puts outerMesh at skirtWorld.
            // Split wins over skirt.
            boolean split = s.swinging && s.bridge != null;
            boolean skirt = !split && s.skirtOn && s.skirtMask != null;
            emitLayer(vc, s.mesh, new Matrix4f(RenderState.view).mul(s.world),
                    new Matrix3f(viewNormal).mul(s.world.normal(new Matrix3f())),
                    light, overlay, rr, gg, bb, aa, LAYER_LIFT);
            if ((split || skirt) && s.outerMesh != null) {
                Matrix4f outerWorld = split ? s.outerWorld : s.skirtWorld;
                emitLayer(vc, s.outerMesh, new Matrix4f(RenderState.view).mul(outerWorld),
                        new Matrix3f(viewNormal).mul(outerWorld.normal(new Matrix3f())),
                        light, overlay, rr, gg, bb, aa, LAYER_LIFT);
            }
            // Garment covers cached on the part are drawn at the part's own world matrix, and only
            // where layerShows allows the worn part.
            for (Garment worn : s.wornNow) {
                Cover c = s.covers.get(worn.part);
                if (c != null && layerShows(d.model, worn.part))
                    emitLayer(vc, c.mesh, new Matrix4f(RenderState.view).mul(s.world),
                            new Matrix3f(viewNormal).mul(s.world.normal(new Matrix3f())), light, overlay, rr, gg, bb, aa, LAYER_LIFT);
            }
            // Set for every part that passed the checks, even if none of its quads are skin quads.
            drew = true;
        }
        return drew;
    }

    /** Whether a layer model is drawn over the carved flesh. Armour and cover layers are not. */
    static boolean layerDrawsOver(PoseModel info, Object layerModel) {
        // Blob models never take layers; the body's own model object always does.
        if (info.blob) return false;
        if (layerModel == info.model) return true;
        if (layerModel instanceof EntityModel<?> layer
                && (ModelInfo.of(layer).armour || ModelInfo.of(layer).cover)) return false;
        // same model class, unless it is the plain humanoid model
        return layerModel.getClass() == info.model.getClass() && layerModel.getClass() != HumanoidModel.class;
    }

    /** Whether a worn part covered on the carved flesh would show in the current pose. */
    private static boolean layerShows(PoseModel info, Object part) {
        return !(info instanceof ModelInfo body) || visible(body, part);
    }

    /** Pushes a vertex off the surface along its normal. */
    static Vector3f lifted(Vector3f v, Vector3f n, float lift, Vector3f out) {
        // fma adds lift times n onto out after copying v, so the input corner is left untouched;
        // out must not be the same object as n.
        return out.set(v).fma(lift, n);
    }

    private static void emitLayer(VertexConsumer vc, List<VoxelCarver.Quad> mesh, Matrix4f pose,
            Matrix3f normal, int light, int overlay, int r, int g, int b, int a, float lift) {
        Vector3f n = new Vector3f();
        Vector3f at = new Vector3f();
        for (VoxelCarver.Quad q : mesh) {
            // Non-skin quads are never drawn by a layer.
            if (!q.skin()) continue;
            // Normals go through the normal matrix and are renormalised, while positions go
            // through pose inside the vertex call.
            normal.transform(q.normal(), n).normalize();
            // Each channel is the quad's own colour times the tint over 255. For example, a red of
            // 200 with a tint of 128 gives 200*128/255 = 100 after integer division.
            int qr = ((q.color() >> 16) & 0xFF) * r / 255;
            int qg = ((q.color() >> 8) & 0xFF) * g / 255;
            int qb = (q.color() & 0xFF) * b / 255;
            for (int c = 0; c < 4; c++) {
                // The lift is applied in model space along the untransformed quad normal, before
                // pose. With lift 0 the stored corner is passed as is.
                Vector3f v = lift == 0 ? q.corners()[c] : lifted(q.corners()[c], q.normal(), lift, at);
                Vx.of(vc).vertex(pose, v.x, v.y, v.z).color(qr, qg, qb, a)
                        .uv(q.u()[c], q.v()[c]).overlayCoords(overlay).uv2(light)
                        .normal(n.x, n.y, n.z).endVertex();
            }
        }
    }

    /** A worn part's mesh laid over one carved body part, cached against the carver's solid count. */
    private static final class Cover {
        final List<VoxelCarver.Quad> mesh;
        /**
         * The body carver's solid count when this mesh was built; a different count makes
         * drawCoverOver rebuild the mesh.
         */
        final int solid;
        Cover(List<VoxelCarver.Quad> mesh, int solid) { this.mesh = mesh; this.solid = solid; }
    }

    /** Draws the cubes of a worn layer over the voxeled parts they cover. Returns whether anything
     *  was drawn. */
    static boolean drawCoverOver(Object model, VertexConsumer vc, int light, int overlay,
            float r, float g, float b, float a) {
        EntityDamage d = voxeledDamage;
        // On top of the drawLayerOver checks, this refuses blob bodies, layers that are not
        // EntityModels, the body's own model, and bodies without ModelInfo.
        if (d == null || VOXELED.isEmpty() || d.model == null
                || PoseRestore.currentEntity() != voxeledEntity || d.model.blob
                || !(model instanceof EntityModel<?> layerModel) || layerModel == d.model.model
                || !(d.model instanceof ModelInfo body)) {
            return false;
        }
        boolean sameKind = layerModel.getClass() == d.model.model.getClass();
        ModelInfo layer = ModelInfo.of(layerModel);
        // humanoid armour, and same-kind models that are not covers, are left out
        if (layer.armour ? layerModel instanceof HumanoidModel : sameKind && !layer.cover) return false;
        long frame = RenderState.frame;
        int rr = Math.round(r * 255f);
        int gg = Math.round(g * 255f);
        int bb = Math.round(b * 255f);
        int aa = Math.round(a * 255f);
        Matrix3f viewNormal = new Matrix3f(RenderState.view);
        // non-armour covers soak up blood on a body that bleeds
        boolean soaks = !layer.armour && voxeledEntity != null && material(voxeledEntity).bleeds() && Blood.shown();
        boolean drew = false;
        for (Object part : VOXELED) {
            PartState s = d.parts.get(part);
            if (s == null || s.translucent || s.seenFrame != frame) continue;
            // Parts that are being stripped, are swinging, or are in skirt mode get no cover.
            if (s.stripMode != null || s.swinging || s.skirtOn) continue;
            Object over = layer.partOver(body, part);
            // Only a ModelPart with skipDraw set, whose whole chain of parents is visible, gets
            // covered here.
            if (!(over instanceof ModelPart cover) || !cover.skipDraw || !visible(layer, over)) continue;
            List<CubeGeo> cubes = layer.everyCube(over);
            if (cubes.isEmpty()) continue;
            // Example: after a hit removes voxels, the carver's solid count differs from c.solid,
            // so the shell is rebuilt around the new shape. An unchanged count reuses the cached
            // mesh.
            int solid = s.carver.solidCount();
            Cover c = s.covers.get(over);
            if (c == null || c.solid != solid) {
                VoxelCarver shell = new VoxelCarver(cubes);
                shell.coverOver(s.carver, soaks);
                c = new Cover(shell.mesh(false, false, 0xFFFFFF), solid);
                s.covers.put(over, c);
            }
            // Cover meshes get no lift, unlike the layer quads in drawLayerOver.
            emitLayer(vc, c.mesh, new Matrix4f(RenderState.view).mul(s.world),
                    new Matrix3f(viewNormal).mul(s.world.normal(new Matrix3f())), light, overlay, rr, gg, bb, aa, 0);
            drew = true;
        }
        return drew;
    }

    /** Whether the part and every parent above it is visible in the current pose. */
    private static boolean visible(ModelInfo layer, Object over) {
        // Walks up layer.parent until a part has no parent. Every object on the way is cast to
        // ModelPart, so the chain must hold only ModelParts.
        for (Object o = over; o != null; o = layer.parent.get(o)) {
            if (!((ModelPart) o).visible) return false;
        }
        return true;
    }

    /**
     * Drops the part from the carved and follower records but leaves VOXELED alone.
     */
    static void uncarve(Object part) {
        CARVED.remove(part);
        FOLLOWS_CARVED.remove(part);
    }

    /** One in four of a model's parts, never fewer than 12 and never more than 32. */
    static int mostParts(PoseModel info) {
        return mostParts(info.all.size());
    }

    static int mostParts(int partCount) {
        // MAX_DAMAGED_PARTS acts as the floor and MOST_DAMAGED_PARTS as the ceiling. Example: 40
        // parts give 10, raised to 12; 80 parts give 20; 200 parts give 50, lowered to 32.
        return Math.max(MAX_DAMAGED_PARTS, Math.min(MOST_DAMAGED_PARTS, (int) (partCount * DAMAGED_PART_SHARE)));
    }

    private static final int MAX_DAMAGED_PARTS = 12;

    private static final int MOST_DAMAGED_PARTS = 32;

    private static final double DAMAGED_PART_SHARE = 0.25;

    static final float MAX_BACK_OFF = 48f;

    private static final double LOD_PLAIN_ABOVE = 0.85;

    private static final double LOD_DECAY_PLAIN = 0.35;

    private static final double LOD_DECAY_SOLID = 0.6;

    private static final double LIVING_MAX_LOSS = 0.3;

    private static final double COLLAPSE_BELOW = 0.4;

    private static final double CLIENT_WAIT = 0.25;

    private static final double CLIENT_CUT_SECONDS = 0.6;

    /** A hit waiting to be carved. */
    private record Pending(Vector3d point, Vector3d dir, VoxelCarver.Tool tool, PartHint hint, float damage,
            boolean big, @Nullable Object part, double time, boolean seared, @Nullable BladeCut cut,
            boolean awaitClient, @Nullable Vector3d anchor, int seed, @Nullable Follow follow, Calibre calibre,
            float woundSize) {
        /**
         * Shorter form for hits without a ragdoll follow: follow is null, calibre is NONE and
         * wound size is 1.
         */
        Pending(Vector3d point, Vector3d dir, VoxelCarver.Tool tool, PartHint hint, float damage, boolean big,
                @Nullable Object part, double time, boolean seared, @Nullable BladeCut cut, boolean awaitClient,
                @Nullable Vector3d anchor, int seed) {
            this(point, dir, tool, hint, damage, big, part, time, seared, cut, awaitClient, anchor, seed, null,
                    Calibre.NONE, 1.0F);
        }

        /**
         * Records are immutable, so each builder below returns a copy with one field changed.
         */
        Pending following(Follow f) {
            return new Pending(point, dir, tool, hint, damage, big, part, time, seared, cut, awaitClient, anchor, seed,
                    f, calibre, woundSize);
        }

        Pending withCut(BladeCut other) {
            return new Pending(point, dir, tool, hint, damage, big, part, time, seared, other, awaitClient, anchor,
                    seed, follow, calibre, woundSize);
        }

        /**
         * Clearing awaitClient takes the hit out of the group that clientCut compares and removes.
         */
        Pending released() {
            return new Pending(point, dir, tool, hint, damage, big, part, time, seared, cut, false, anchor, seed,
                    follow, calibre, woundSize);
        }

        /**
         * Setting time to now restarts the clock that dropStale measures from.
         */
        Pending heard(double now) {
            return new Pending(point, dir, tool, hint, damage, big, part, now, seared, cut, awaitClient, anchor, seed,
                    follow, calibre, woundSize);
        }

        /** Moves the hit to where the entity is drawn now, or onto the followed body if it is still valid. */
        Pending reanchored(Vector3d drawn) {
            // A follow that still resolves takes priority. The copy drops both anchor and follow,
            // so later calls do not move it again.
            if (follow != null) {
                Vector3d at = new Vector3d();
                Vector3d way = new Vector3d();
                if (follow.world(at, way)) {
                    return new Pending(at, way, tool, hint, damage, big, part, time, seared, cut, awaitClient, null,
                            seed, null, calibre, woundSize);
                }
            }
            // Without an anchor the hit is already in place and is returned unchanged.
            if (anchor == null) {
                return this;
            }
            // Example: anchor (10, 64, 10) and drawn (10.5, 64, 10) give an offset of (0.5, 0, 0),
            // and both the point and the blade cut move by it. The anchor is then cleared, so the
            // shift happens once.
            Vector3d offset = new Vector3d(drawn).sub(anchor);
            BladeCut moved = cut == null ? null : cut.shifted(new Vec3(offset.x, offset.y, offset.z));
            return new Pending(new Vector3d(point).add(offset), dir, tool, hint, damage, big, part, time, seared, moved,
                    awaitClient, null, seed, follow, calibre, woundSize);
        }
    }

    /** A hit point and direction held in a ragdoll body's local space. */
    record Follow(Corpse corpse, RigidBody body, Vector3d local, Vector3d localDir) {
        static Follow of(Corpse corpse, RigidBody body, Vector3d worldPoint, Vector3d worldDir) {
            // The point goes into body space through worldToLocal, while the direction only goes
            // through the inverse rotation, because directions are not translated.
            Vector3d local = body.worldToLocal(new Vector3d(worldPoint), new Vector3d());
            Vector3d dir = body.rot.transformInverse(new Vector3d(worldDir), new Vector3d());
            // A near-zero direction is kept unnormalised, which makes world() return false later.
            return new Follow(corpse, body, local, dir.lengthSquared() > 1e-12 ? dir.normalize() : dir);
        }

        /** Writes the current rendered world point and direction; false if the body is gone or the result is not finite. */
        boolean world(Vector3d point, Vector3d dir) {
            // Refuses invalid corpses, disabled bodies, a non-finite local point, and a local
            // direction whose squared length is under 1e-12.
            if (!corpse.invalid && !body.disabled && local.isFinite() && !(localDir.lengthSquared() < 1e-12)) {
                // The ragdoll's interpolation alpha places the point where the body is drawn
                // between physics steps, not at its last step.
                double alpha = RagdollManager.get().alpha;
                Quaterniond rot = body.renderRot(alpha, new Quaterniond());
                rot.transform(new Vector3d(local), point).add(body.renderPos(alpha, new Vector3d()));
                // The corpse's sink offset is subtracted from the height, so the point follows the
                // body as it sinks.
                point.y -= corpse.sinkOffset(RenderState.frameTime);
                rot.transform(new Vector3d(localDir), dir).normalize();
                // The caller's point and dir are written even when the result is non-finite and
                // false is returned.
                return point.isFinite() && dir.isFinite();
            }
            return false;
        }
    }

    private static Vector3d drawnAt(LivingEntity entity, @Nullable Corpse corpse) {
        // Corpses use the entity's current position; living entities use the position interpolated
        // by partialTick, which matches where they are drawn this frame.
        if (corpse != null) {
            return new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        }
        Vec3 p = entity.getPosition(RenderState.partialTick);
        return new Vector3d(p.x, p.y, p.z);
    }

    /** The position the server last sent, while the client is still interpolating toward it. */
    private static Vector3d serverPosition(LivingEntity entity) {
        LivingEntityAccessor acc = (LivingEntityAccessor) entity;
        // While lerp steps remain, the accessor fields hold the target the client is moving
        // toward; otherwise the current position already is that target.
        if (acc.visceral$lerpSteps() > 0) {
            return new Vector3d(acc.visceral$lerpX(), acc.visceral$lerpY(), acc.visceral$lerpZ());
        }
        return new Vector3d(entity.getX(), entity.getY(), entity.getZ());
    }

    private record ClientCut(int attacker, double time, double length) {}

    /** Whether length is longer than than by over 15% plus a small margin. */
    static boolean longer(double length, double than) {
        // Example: with than at 2.0, length must exceed 2.0*1.15 + 0.05 = 2.35, so 2.4 counts and
        // 2.3 does not.
        return length > than * 1.15 + 0.05;
    }

    /**
     * Weakly keyed by entity; clientCut stores the attacker, the time and the length of the cut
     * that was kept.
     */
    private static final Map<LivingEntity, ClientCut> CLIENT_CUTS = EntityKeys.weakMap();
    private static final double PENDING_SECONDS = 0.5;

    private static final double CORPSE_WAIT = 0.3;

    private static final double STALE_SECONDS = 1.0;

    /** Queues a cut traced on the client. If the server already sent a clearly longer cut from the same
     *  attacker, that one is released and the client's is not queued; otherwise it replaces the server's. */
    static void clientCut(LivingEntity entity, HitInfo hit, int attacker) {
        // A hit without a blade cut counts as length 0, so any waiting server cut longer than 0.05
        // beats it.
        double length = hit.cut() != null ? hit.cut().sweptLength() : 0.0;
        EntityDamage d = DAMAGE.get(entity);
        if (d != null) {
            double serverLength = 0.0;
            // Only server hits that still wait on the client and carry a blade cut from the same
            // attacker are compared, and the longest of them is used.
            for (Pending p : d.pending) {
                if (p.awaitClient && p.cut != null && p.cut.attacker() == attacker) {
                    serverLength = Math.max(serverLength, p.cut.sweptLength());
                }
            }
            // Example: server 2.0 against client 1.5 gives 2.0 > 1.775, so the server cuts are
            // released and the client's is dropped. Against client 1.8 the bound is 2.12, so the
            // server cuts are removed and the client's is queued.
            if (longer(serverLength, length)) {
                d.pending.replaceAll(p -> p.awaitClient && p.cut != null
                        && p.cut.attacker() == attacker ? p.released() : p);
                // The recorded length is the server's, because that is the cut that stands.
                CLIENT_CUTS.put(entity, new ClientCut(attacker, RenderState.now(), serverLength));
                return;
            }
            // Removes the waiting server cuts from this attacker, so only the client's version of
            // the swing stays queued.
            d.pending.removeIf(p -> p.awaitClient && p.cut != null && p.cut.attacker() == attacker);
        }
        CLIENT_CUTS.put(entity, new ClientCut(attacker, RenderState.now(), length));
        // The traced hit is visible through CLIENT_TRACED only while queue runs, and the finally
        // block clears it even if queue throws.
        CLIENT_TRACED.set(hit);
        try {
            queue(entity, hit, false);
        } finally {
            CLIENT_TRACED.remove();
        }
    }

    private static void dropStale(EntityDamage d, double now) {
        // Removes any pending hit whose time is more than STALE_SECONDS, one second, before now;
        // heard(now) is how a hit's time is renewed.
        d.pending.removeIf(p -> now - p.time > STALE_SECONDS);
    }

    /**
     * The server's word on the cuts of {@code attacker} given within CLIENT_CUT_SECONDS: true to
     * carve, false to drop, null while none came.
     */
    @Nullable
    private static Boolean recentVerdict(EntityDamage d, int attacker, double now) {
        if (now - d.verdictAt > CLIENT_CUT_SECONDS || d.verdictBy != -1 && d.verdictBy != attacker) return null;
        return d.verdictSaid;
    }

    /**
     * A hit the server confirmed: the client cuts held for its attacker are carved when gore is
     * allowed and dropped when not, and the word stands for the cuts that follow shortly.
     */
    static void verdict(LivingEntity entity, HitInfo hit, boolean allowed) {
        EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
        double now = RenderState.now();
        int attacker = hit.cut() != null ? hit.cut().attacker() : -1;
        d.verdictBy = attacker;
        d.verdictAt = now;
        d.verdictSaid = allowed;
        for (Iterator<Pending> it = d.held.iterator(); it.hasNext(); ) {
            Pending p = it.next();
            if (attacker != -1 && p.cut != null && p.cut.attacker() != attacker) continue;
            it.remove();
            if (allowed && d.pending.size() < 8) d.pending.add(p.heard(now));
        }
    }

    /** Carving and drawing state of one body part. */
    private static final class PartState {
        /**
         * Its solidCount is the value cached covers are checked against.
         */
        final VoxelCarver carver;
        @Nullable
        List<VoxelCarver.Quad> mesh;
        /**
         * Keyed by the worn part object, by reference.
         */
        final Map<Object, Cover> covers = new IdentityHashMap<>();
        boolean dirty;
        boolean trimmed;
        final Matrix4f world = new Matrix4f();
        /**
         * drawLayerOver and drawCoverOver only draw a part when this value equals the current
         * RenderState.frame.
         */
        long seenFrame = -1L;
        @Nullable
        List<VoxelCarver.Removed> burnPlan;
        int burned;
        boolean skull;
        @Nullable
        Strip stripMode;
        int dropped;
        @Nullable
        VoxelCarver.Bridge bridge;
        @Nullable
        LimbPendulum pendulum;
        /**
         * When true and bridge is set, drawLayerOver draws outerMesh separately at outerWorld.
         */
        boolean swinging;
        boolean meshSplit;
        @Nullable
        List<VoxelCarver.Quad> outerMesh;
        final Matrix4f outerWorld = new Matrix4f();
        double lastSwing = -1.0;
        final Set<Object> cutChildren = Collections.newSetFromMap(new IdentityHashMap<>());
        double cutAt = 1.0;
        final double[] sideCutAt = {1.0, 1.0};
        boolean cloth;
        boolean translucent;
        boolean alwaysDraw;
        @Nullable
        boolean[][] skirtMask;
        float skirtHip = Float.NaN;
        /**
         * When true, with skirtMask set and no split, drawLayerOver draws outerMesh at skirtWorld,
         * and drawCoverOver skips the part.
         */
        boolean skirtOn;
        boolean meshSkirt;
        final Matrix4f skirtWorld = new Matrix4f();
        /**
         * Garments over this part that drawLayerOver draws through their cached covers.
         */
        final List<Garment> wornNow = new ArrayList<>(2);
        final Set<Object> bareTrims = Collections.newSetFromMap(new IdentityHashMap<>());
        int trimSolid = -1;
        final Set<Object> bareBrims = Collections.newSetFromMap(new IdentityHashMap<>());
        int brimSolid = -1;
        int healOwed;
        boolean healed;
        boolean regrowing;
        boolean regrowHead;
        @Nullable
        ToDoubleFunction<VoxelCarver.Removed> regrowOrder;

        PartState(VoxelCarver carver) {
            this.carver = carver;
        }
    }

    /** Carving state of one entity: its queued hits and each part's state. */
    private static final class EntityDamage {
        /** Each carved part's state, keyed by the model part object, by reference. */
        final Map<Object, PartState> parts = new IdentityHashMap<>();
        /** The model the parts were built from; a new model drops them. */
        @Nullable
        PoseModel model;
        /** Wounds waiting to be carved, at most 8. */
        final List<Pending> pending = new ArrayList<>();
        /** Client cuts held until the server's verdict comes. */
        final List<Pending> held = new ArrayList<>();
        /** Region bits still to regrow. */
        int regrowPending;
        /** The last hit taken, kept to drop repeats. */
        @Nullable
        BladeCut lastCut;
        @Nullable
        Vector3d lastPoint;
        double lastTime;
        boolean lastBig;
        /** Health marks the heal is measured from; -1 while unset. */
        float lastHealth = -1f;
        float lowHealth = -1f;
        double healedAt = Double.NEGATIVE_INFINITY;
        int healTicks;
        int lastMissing;
        @Nullable
        ResourceLocation texture;
        @Nullable
        MaterialForm form;
        /** Frame stamps; -1 before the first. */
        long posedFrame = -1L;
        long seenFrame = -1L;
        double seenAt;
        int baseOverlay;
        long baseOverlayFrame = -1L;
        /** The server's last word on a cut: whose cut (-1 for any), when, and whether it lands. */
        int verdictBy = -1;
        double verdictAt = Double.NEGATIVE_INFINITY;
        boolean verdictSaid;
    }

    /** Robe-like parts of a model: overlay children of the torso, or torso cubes that reach below the main one. */
    private record Robe(Object torso, List<Object> overlays, boolean robeCube, BitSet cubes, List<Object> legs) {
        /**
         * Overlay children always flex; the torso itself flexes only when it has robe cubes.
         */
        boolean flexes(Object part) {
            return overlays.contains(part) || robeCube && part == torso;
        }
    }

    private static final Map<PoseModel, Optional<Robe>> ROBES = new WeakHashMap<>();

    @Nullable
    private static Robe robeOf(PoseModel info) {
        // ROBES caches results per model, including models found to have no robe, so findRobe runs
        // once per model for as long as the weak key lives.
        return ROBES.computeIfAbsent(info, VoxelDamage::findRobe).orElse(null);
    }

    private static Optional<Robe> findRobe(PoseModel info) {
        Object torso = info.torsoHint;
        if (torso == null) {
            return Optional.empty();
        }
        List<Object> overlays = new ArrayList<>();
        for (Object child : info.children(torso)) {
            String name = info.nameOf(child).toLowerCase(Locale.ROOT);
            // A child counts when its name holds jacket, robe, coat or cloak, it follows no other
            // part, and it has at least one cube.
            if (!info.followerOf.containsKey(child) && (name.contains("jacket") || name.contains("robe")
                    || name.contains("coat") || name.contains("cloak")) && !info.everyCube(child).isEmpty()) {
                overlays.add(child);
            }
        }
        List<CubeGeo> cubes = info.cubeGeometry(torso);
        boolean robeCube = false;
        BitSet robeCubes = new BitSet();
        if (cubes.size() >= 2) {
            // torso cubes whose bottom hangs clearly lower than the first cube's count as robe
            float main = new VoxelCarver(List.of(cubes.get(0))).bottom();
            for (int i = 1; i < cubes.size(); i++) {
                // Example: with the main bottom at 0.75, a cube with a bottom of 0.9 passes the
                // 0.875 bound and is marked, while one at 0.8 is not.
                if (new VoxelCarver(List.of(cubes.get(i))).bottom() > main + 0.125F) {
                    robeCube = true;
                    robeCubes.set(i);
                }
            }
        }
        List<Object> legs = new ArrayList<>();
        for (BodyRegion r : new BodyRegion[]{BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG}) {
            List<Object> parts = LostLimbs.partsFor(info, r);
            // Only the first part of each leg region is kept, and a part that appears for both
            // legs is added once.
            if (!parts.isEmpty() && !legs.contains(parts.get(0))) {
                legs.add(parts.get(0));
            }
        }
        // Parsed as (no overlays and no robe cube) or no legs, so either lack means no robe.
        if (overlays.isEmpty() && !robeCube || legs.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Robe(torso, overlays, robeCube, robeCubes, legs));
    }

    static boolean wornCube(PoseModel info, Object part, int cube) {
        Robe robe = robeOf(info);
        // Every cube of an overlay counts as worn; on the torso, only the indices marked in cubes
        // count.
        return robe != null && (robe.overlays().contains(part) || part == robe.torso() && robe.cubes().get(cube));
    }

    record Garment(Object part, List<CubeGeo> cubes) {}

    private record Trim(Object part, Vector3f at) {}

    /**
     * Both caches are weakly keyed by model, with an inner identity-free map per key object.
     */
    private static final Map<PoseModel, Map<Object, List<Garment>>> GARMENTS = new WeakHashMap<>();
    private static final Map<PoseModel, Map<Object, List<Trim>>> TRIMS = new WeakHashMap<>();
    private static final float TRIM_REACH = 0.09375F;
    private static final double TRIM_SHARE = 0.15;
    /** What hangs on the garments worn over each part, weakly keyed by model. */
    private static final Map<PoseModel, Map<Object, List<Trim>>> BRIMS = new WeakHashMap<>();

    /** The parts worn over a part: its children that are clothing or worn on the head, and follow no other part. */
    private static List<Garment> garmentsOver(PoseModel info, Object part) {
        return GARMENTS.computeIfAbsent(info, k -> new HashMap<>()).computeIfAbsent(part, p -> {
            List<Garment> out = new ArrayList<>();
            for (Object child : info.children(p)) {
                String name = info.nameOf(child);
                List<CubeGeo> cubes = info.everyCube(child);
                if (!info.followerOf.containsKey(child) && !cubes.isEmpty()
                        && (PoseModel.clothing(name) || PoseModel.wornOnHead(name))) {
                    out.add(new Garment(child, cubes));
                }
            }
            return out;
        });
    }

    /** The garment's cover over the part's voxels, rebuilt when the part's solid count changed. */
    private static Cover coverOf(PartState s, Garment g, boolean bleeds) {
        int solid = s.carver.solidCount();
        Cover c = s.covers.get(g.part());
        if (c == null || c.solid != solid) {
            VoxelCarver shell = new VoxelCarver(g.cubes());
            shell.coverOver(s.carver, bleeds && Blood.shown());
            c = new Cover(shell.mesh(false, false, 0xFFFFFF), solid);
            s.covers.put(g.part(), c);
        }
        return c;
    }

    /**
     * Small parts hanging on a part, no bigger than TRIM_SHARE of it, that are no garment or
     * follower, with where each hangs in the part's space.
     */
    private static List<Trim> trimsOf(PoseModel info, Object part) {
        return TRIMS.computeIfAbsent(info, k -> new HashMap<>()).computeIfAbsent(part, p -> {
            List<Trim> out = new ArrayList<>();
            float[] own = info.bounds(p);
            if (own == null) return out;
            for (Object child : LostLimbs.hangers(info, p)) {
                String name = info.nameOf(child);
                float[] b = info.bounds(child);
                if (b == null || info.followerOf.containsKey(child)
                        || PoseModel.clothing(name) || PoseModel.wornOnHead(name)
                        || volume(b) > volume(own) * TRIM_SHARE) continue;
                Vector3f at = hangPoint(info, p, child);
                if (at != null) out.add(new Trim(child, at));
            }
            return out;
        });
    }

    /** What hangs below the garments worn over a part, such as a hat's brim, placed in the part's space. */
    private static List<Trim> brimsOf(PoseModel info, Object part) {
        return BRIMS.computeIfAbsent(info, k -> new HashMap<>()).computeIfAbsent(part, p -> {
            List<Trim> out = new ArrayList<>();
            for (Garment g : garmentsOver(info, p)) {
                for (Object hung : LostLimbs.distal(info, g.part())) {
                    Vector3f at = hungAt(info, p, hung);
                    if (at != null) out.add(new Trim(hung, at));
                }
            }
            return out;
        });
    }

    private static double volume(float[] b) {
        return (double) (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]);
    }

    /** Hides the trims of a carved part that nothing stands under any more; judged again only when the carver changed. */
    private static void trim(PoseModel info, Object part, PartState s) {
        int solid = s.carver.solidCount();
        if (solid != s.trimSolid) {
            s.trimSolid = solid;
            s.bareTrims.clear();
            for (Trim t : trimsOf(info, part)) {
                if (!s.carver.standsNear(t.at(), TRIM_REACH)) s.bareTrims.add(t.part());
            }
        }
        for (Object bare : s.bareTrims) hideTree(info, bare);
    }

    /** Hides what hangs on a covered garment where the flesh beneath it was carved away. */
    private static void brims(PoseModel info, Object part, PartState s) {
        if (s.wornNow.isEmpty()) return;
        int solid = s.carver.solidCount();
        if (solid != s.brimSolid) {
            s.brimSolid = solid;
            s.bareBrims.clear();
            for (Trim t : brimsOf(info, part)) {
                if (!s.carver.standsNear(t.at(), TRIM_REACH)) s.bareBrims.add(t.part());
            }
        }
        for (Object bare : s.bareBrims) info.setShown(bare, false);
    }

    /*
     * Turns hits, contacts and acid into pending wounds for each entity, then carves them into the
     * parts of the posed model and decides which parts are drawn as voxels instead of their normal
     * cubes. The queue methods only add Pending entries to an entity's EntityDamage, kept in maps
     * weakly keyed by entity. onPosed must run after the model is posed for the frame: it binds the
     * model, drains the wounds that are old enough, runs the sand, bite and crack effects, and hides
     * each carved part together with its garments and followers. CARVED and VOXELED are cleared at the
     * start of every onPosed, so they only describe the entity posed last. woundStamp and carvedAny
     * let callers notice when the wounds have changed.
     */

	/** Nanoseconds spent carving. */
	private static long carveNanos;
	/** The frame carveAllowed last saw, and carveNanos as that frame began. */
	private static long carveFrame = -1L;
	private static long carveFrameStart;
	/** Carving time a frame may spend before wounds younger than 0.3 s wait for the next. */
	private static final long CARVE_NANOS_PER_FRAME = 2_000_000L;
	// While set, posing does not count as the entity being seen.
	private static boolean posingUnseen;

	/**
	 * onPosed tests isEmpty before containsKey, so entities without jaw bites are rejected
	 * cheaply.
	 */
	private static final Map<LivingEntity, List<JawBite>> JAW_BITES =
			EntityMaps.weakIdentity();

	/** Hash of the pending count and every grid's edit count; changes whenever the wounds change. */
	static long woundStamp(final LivingEntity entity) {
		// With no damage state, the stamp is 0. For example, 2 pending wounds and one grid with 5
		// edits give 2*1000003 = 2000006, then 2000006*31 + 6 = 62000192. Overflow only wraps,
		// which is harmless for a change stamp. The +1 per grid makes the number of grids count
		// even when their edit counts are zero.
		EntityDamage d = DAMAGE.get(entity);
		if (d == null) {
			return 0L;
		}
		long stamp = d.pending.size() * 1000003L;
		for (PartState s : d.parts.values()) {
			for (VoxelCarver.Grid g : s.carver.grids) {
				stamp = stamp * 31L + g.edits() + 1L;
			}
		}
		return stamp;
	}

	/**
	 * Wounds still pending count as carving, even before any grid has changed.
	 */
	static boolean carvedAny(final LivingEntity entity) {
		EntityDamage d = DAMAGE.get(entity);
		if (d == null) {
			return false;
		}
		if (!d.pending.isEmpty()) {
			return true;
		}
		for (PartState s : d.parts.values()) {
			if (s.carver.damaged()) {
				return true;
			}
		}
		return false;
	}

	/** Forget every carved part of one entity. */
	static void dropCarved(final LivingEntity entity) {
		// Only the part states are cleared. Pending wounds stay and are carved again on the next
		// pose.
		EntityDamage d = DAMAGE.get(entity);
		if (d != null) {
			d.parts.clear();
		}
	}

	static boolean woundsPending(final LivingEntity entity) {
		EntityDamage d = DAMAGE.get(entity);
		return d != null && !d.pending.isEmpty();
	}

	// --- Queueing wounds -----------------------------------------------------

	public static boolean enabled() {
		// All three must hold: partial damage is on, the gore level is FULL and streamer-safe mode
		// is off.
		VisceralConfig.Client cfg = VisceralConfig.CLIENT;
		return cfg.partialDamage.get()
				&& VisceralConfig.look(cfg.goreLevel)
				== VisceralConfig.GoreLevel.FULL
				&& !VisceralConfig.look(cfg.streamerSafe);
	}

	/**
	 * Material of the whole entity, from its ragdoll profile.
	 */
	private static GoreMaterial material(final LivingEntity e) {
		return GoreMaterials.forEntity(e, RagdollProfiles.forType(e.getType()));
	}

	/** The whole entity's gore material, for effects outside the carving. */
	static GoreMaterial goreOf(final LivingEntity e) {
		return material(e);
	}

	/**
	 * A part's first state: a carver over its cubes, with the skin-only cubes hollowed, the bone
	 * core shaped for the part and the insides stamped in.
	 */
	private static PartState newState(final LivingEntity entity, final PoseModel info, final Object part,
			final List<CubeGeo> cubes) {
		VoxelCarver carver = new VoxelCarver(cubes);
		PartState s = new PartState(carver);
		s.cloth = PoseModel.clothing(info.nameOf(part));
		s.translucent = info.translucent.contains(part);
		carver.skinOnly(info.skinOnlyCubes(part));
		carver.innerBones(bonesFor(info, part, null));
		organs(entity, info, part, carver);
		return s;
	}

	/** Stamps the insides onto a torso's or a head's carver. */
	private static void organs(final LivingEntity entity, final PoseModel info, final Object part,
			final VoxelCarver carver) {
		int place = organPlace(info, part);
		if (place == 1) {
			Organs.torso(carver, restOf(info, part), info.yUp(), organKind(entity));
		} else if (place == 2) {
			Organs.head(carver, organKind(entity));
		}
	}

	/** Where a part keeps insides: 1 for the torso, 2 for the head, 0 for any other part. */
	static int organPlace(final PoseModel info, final Object part) {
		return part == info.headHint ? 2 : part == info.torsoHint ? 1 : 0;
	}

	/** The kind of insides the entity shows, one of Organs' kinds; a creeper holds TNT. */
	static int organKind(final LivingEntity entity) {
		return entity instanceof Creeper ? Organs.CREEPER
				: Organs.kindOf(goreOf(entity), MobKinds.undead(entity), MobKinds.arthropod(entity));
	}

	/** Per-part material, only looked up when the entity has part materials or prosthetics. */
	private static GoreMaterial material(final LivingEntity e,
			final PoseModel info, final Object part) {
		// Shortcut: without part materials or prosthetics, every part shares the entity's
		// material.
		if (!AdjustmentStore.hasPartMaterials(e.getType(), true) && !Prosthetics.any(e)) {
			return material(e);
		}
		return GoreMaterials.forPart(e, RagdollProfiles.forType(e.getType()),
				ModelRoles.regionOf(info, part));
	}

	/** Creature material of one part, falling back to the entity's own. */
	private static CreatureMaterial stuff(final LivingEntity e, final PoseModel info, final Object part) {
		if (!AdjustmentStore.hasPartMaterials(e.getType(), true) && !Prosthetics.any(e)) {
			return Materials.of(e);
		}
		String region = ModelRoles.regionOf(info, part);
		// A part with no region, or a region with no material of its own, falls back to the
		// entity's material.
		CreatureMaterial own = region == null ? null : Materials.partOwn(e, region);
		return own != null ? own : Materials.of(e);
	}

	static void queue(final LivingEntity entity, final HitInfo hit, final boolean big) {
		queue(entity, hit, big, null, null);
	}

	/**
	 * Rejected when carving is off, the material is NONE or the part has no cubes. A part already
	 * tracked is always accepted. A new part is accepted only while fewer than mostParts(info) are
	 * tracked.
	 */
	static boolean canCarve(final LivingEntity entity, final PoseModel info, final Object part) {
		if (!enabled() || material(entity).kind() == GoreMaterial.Kind.NONE
				|| info.cubeGeometry(part).isEmpty()) {
			return false;
		}
		EntityDamage d = DAMAGE.get(entity);
		return d == null || d.parts.containsKey(part) || d.parts.size() < mostParts(info);
	}

	static void queue(final LivingEntity entity, final HitInfo hit, final boolean big,
			@Nullable final Vector3d aim, @Nullable final Object part) {
		queue(entity, hit, big, aim, part, null);
	}

	static void queue(final LivingEntity entity, final HitInfo hit, boolean big,
			@Nullable final Vector3d aim, @Nullable final Object part,
			@Nullable final Follow follow) {
		// A hit is still taken when carving is off but SandVoxels tracks the entity. Falls, OTHER
		// hits and any set GoreEffects.sink end it at once.
		HitKind kind = hit.kind();
		if ((!enabled() && !SandVoxels.tracks(entity)) || GoreEffects.sink != null
				|| kind == HitKind.FALL
				|| kind == HitKind.OTHER) {
			return;
		}
		if (material(entity).kind() == GoreMaterial.Kind.NONE) {
			return;
		}

		Vector3d point = new Vector3d(hit.point().x, hit.point().y, hit.point().z);
		Vector3d dir;
		// Only a large entity (scale at least 1.2) keeps a blast's own nonzero direction. Other
		// blasts carve from the hit point toward the aim or the body's middle.
		if (kind == HitKind.EXPLOSION && BodySize.scale(entity) >= 1.2
				&& hit.direction().lengthSqr() > 1e-6) {
			dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
		} else if (kind == HitKind.EXPLOSION) {
			// Blasts carve toward the aim point or the middle of the body.
			Vector3d center = aim != null ? new Vector3d(aim)
					: new Vector3d(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
					entity.getZ());
			dir = center.sub(point);
		} else {
			dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
		}
		BladeCut cut = hit.cut();
		// An entity with a corpse counts as not living, even if it is still alive.
		boolean living = entity.isAlive()
				&& RagdollManager.get().corpseOf(entity) == null;
		@Nullable Vector3d anchor = null;
		boolean clientCut = isClientCut(hit);
		// The anchor records where a living entity was, from the cut's anchor or the server
		// position. Blasts get no anchor, and neither do client hits without a blade cut or cuts
		// that FirstPersonCuts recentres.
		if (living && kind != HitKind.EXPLOSION && (!clientCut || cut != null)
				&& (cut == null || !FirstPersonCuts.recentres(cut))) {
			anchor = cut != null ? new Vector3d(cut.anchor().x, cut.anchor().y, cut.anchor().z)
					: serverPosition(entity);
		}
		if (cut != null && kind == HitKind.MELEE && cut.followed() && anchor != null) {
			// Stabs follow their axis and other cuts their travel. A near-zero vector keeps the
			// earlier direction.
			Vec3 way = cut.kind() == BladeCut.Kind.STAB && cut.axis() != null ? cut.axis() : cut.travel();
			if (way != null && way.lengthSqr() > 1e-8) {
				dir = new Vector3d(way.x, way.y, way.z);
			}
		} else if (cut != null && kind == HitKind.MELEE && cut.followed()) {
			// Without an anchor, move the cut from where it was made to where the entity is now.
			Vec3 offset = clientCut ? Vec3.ZERO :
					entity.position().subtract(cut.anchor());
			cut = cut.shifted(offset);
			point.add(offset.x, offset.y, offset.z);
			if (FirstPersonCuts.recentres(cut)) {
				FirstPersonCuts.Placed placed = FirstPersonCuts.place(entity, cut);
				if (placed != null) {
					cut = placed.cut();
					point.set(placed.struck().x, placed.struck().y, placed.struck().z);
				}
			}
			Vec3 way = cut.kind() == BladeCut.Kind.STAB && cut.axis() != null ? cut.axis() : cut.travel();
			if (way != null && way.lengthSqr() > 1e-8) {
				dir = new Vector3d(way.x, way.y, way.z);
			}
		}
		// A non-finite point or direction, or a direction of near-zero length, drops the hit
		// without queueing anything.
		if (Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z)
				&& Double.isFinite(dir.x) && Double.isFinite(dir.y) && Double.isFinite(dir.z)
				&& !(dir.lengthSquared() < 1e-8)) {
			dir.normalize();
			EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
			double now = RenderState.now();
			boolean awaitClient = false;
			BladeCut serverCut = hit.cut();
			// Only a server melee cut is checked against CLIENT_CUTS. It may also be flagged to
			// wait for the client's trace.
			if (serverCut != null && kind == HitKind.MELEE && !isClientCut(hit)) {
				// A server cut already drawn by this client is skipped unless it is bigger or longer.
				ClientCut done = CLIENT_CUTS.get(entity);
				if (done != null && done.attacker == serverCut.attacker()
						&& now - done.time < 0.6 && !big
						&& !longer(serverCut.sweptLength(), done.length)) {
					return;
				}
				awaitClient = entity.isAlive()
						&& EfCorpseSwings.tracing(serverCut.attacker(), now);
			}
			// Buckshot pellets land close together, so they need a tighter sameness radius.
			double sameWithin = hit.calibre() == Calibre.BUCKSHOT ? 0.0009 : 0.01;
			// Blade hits match by cut equality. Other hits match by distance: under 0.1 block
			// (sqrt 0.01), or 0.03 (sqrt 0.0009) for buckshot.
			boolean same = hit.cut() != null ? hit.cut().equals(d.lastCut)
					: d.lastPoint != null && d.lastPoint.distanceSquared(point) < sameWithin;
			// A repeat within 0.5 seconds is dropped, unless it is big and the last one was not.
			if (same && now - d.lastTime < 0.5 && (!big || d.lastBig)) {
				// A repeated hit only lends its follow to a matching pending wound.
				if (follow != null) {
					Vector3d p = point;
					d.pending.replaceAll(q -> q.follow == null && q.cut == null
							&& q.point.distanceSquared(p) < 0.01 ? q.following(follow) : q);
				}
				return;
			}
			// Stored even when the wound ends up held or over the cap, so the next duplicate check
			// uses this hit.
			d.lastCut = hit.cut();
			d.lastPoint = point;
			d.lastTime = now;
			d.lastBig = big;
			float damage = hit.damage();
			boolean bigSwing = cut != null && cut.heavy();
			// Light melee damage is scaled by the meleeWounds setting, and a big hit stays big
			// only if the scaled damage is at least 8. For example, 10 damage times 0.5 gives 5,
			// so big becomes false.
			if (kind == HitKind.MELEE && !bigSwing) {
				damage *= ((Double) VisceralConfig.CLIENT.meleeWounds.get()).floatValue();
				big &= damage >= 8f;
			}
			dropStale(d, now);
			Pending made = new Pending(point, dir, woundTool(hit), hit.hint(), damage, big, part, now,
					hit.burning(), kind == HitKind.MELEE ? cut : null, awaitClient,
					anchor, CorpseHits.seed(), follow, hit.calibre(), hit.woundSize());
			// A client cut on a living entity waits for the server's verdict.
			if (clientCut && living && ClientHooks.serverHasMod()) {
				ClientCut mine = CLIENT_CUTS.get(entity);
				// The verdict comes from recentVerdict, or is taken as yes when OwnHits says this
				// attacker cuts at once. With no verdict yet, the wound is held instead of queued.
				// A no verdict discards it.
				@Nullable Boolean said = recentVerdict(d,
						mine != null ? mine.attacker : -1, now);
				if (said == null && mine != null
						&& OwnHits.cutsAtOnce(entity, mine.attacker)) {
					said = Boolean.TRUE;
				}
				if (said == null) {
					// Held wounds older than 0.6 seconds are pruned first. At most 8 are held, and
					// extras are lost.
					d.held.removeIf(p -> now - p.time > 0.6);
					if (d.held.size() < 8) {
						d.held.add(made);
					}
					return;
				}
				if (!said) {
					return;
				}
			}
			// At most 8 wounds are pending. Further hits are silently dropped.
			if (d.pending.size() < 8) {
				d.pending.add(made);
			}
		}
	}

	static VoxelCarver.Tool woundTool(final HitInfo hit) {
		// A melee blade cut picks its tool from the cut kind. Every other hit picks it from the
		// hit kind and weapon, with toolFor as the default.
		return hit.cut() != null && hit.kind() == HitKind.MELEE
				? WeaponWounds.cutTool(hit.cut().kind())
				: WeaponWounds.tool(hit.kind(), hit.weapon(), toolFor(hit));
	}

	static void queueContact(final LivingEntity entity, final Vec3 point, final Vec3 dir,
			final VoxelCarver.Tool tool, final float damage, final PartHint hint) {
		// Unlike queue, contacts skip the duplicate and verdict checks. Zero, negative or NaN
		// damage is rejected by !(damage > 0f).
		if (!enabled() || GoreEffects.sink != null
				|| material(entity).kind() == GoreMaterial.Kind.NONE
				|| !(damage > 0f) || dir.lengthSqr() < 1e-8) {
			return;
		}
		double now = RenderState.now();
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		dropStale(d, now);
		Vec3 way = dir.normalize();
		if (d.pending.size() < 8) {
			d.pending.add(new Pending(new Vector3d(point.x, point.y, point.z),
					new Vector3d(way.x, way.y, way.z), tool, hint, damage, false,
					null, now, false, null, false, serverPosition(entity), 0));
		}
	}

	/** Queues an acid wound entering from a random direction toward the middle of the body. */
	static void queueAcid(final LivingEntity entity, final float strength) {
		if (!enabled() || material(entity).kind() == GoreMaterial.Kind.NONE) {
			return;
		}
		AABB box = entity.getBoundingBox();
		Vector3d center = new Vector3d(box.getCenter().x, box.getCenter().y, box.getCenter().z);
		// The vertical part is scaled by 0.6, so acid tends to enter from the sides rather than
		// from above or below.
		Vector3d dir = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.6,
				RANDOM.nextGaussian());
		// A near-zero random vector would not normalize, so a fixed direction is used.
		if (dir.lengthSquared() < 1e-6) {
			dir.set(1, 0, 0);
		}
		dir.normalize();
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		dropStale(d, RenderState.now());
		if (d.pending.size() < 8) {
			// The wound starts 0.3 blocks back from the centre along -dir and carves along dir
			// toward it.
			d.pending.add(new Pending(new Vector3d(center).fma(-0.3, dir), dir,
					VoxelCarver.Tool.ACID, PartHint.NONE, strength, false, null,
					RenderState.now(), false, null, false, null, 0));
		}
	}

	static VoxelCarver.Tool toolFor(final HitInfo hit) {
		return switch (hit.kind()) {
			case EXPLOSION -> VoxelCarver.Tool.BLAST;
			case HITSCAN -> VoxelCarver.Tool.BULLET;
			// Fast projectiles, at speed 90 or more, cut like bullets. Slower ones cut like
			// arrows.
			case PROJECTILE -> hit.projectileSpeed() >= 90f
					? VoxelCarver.Tool.BULLET : VoxelCarver.Tool.ARROW;
			case MELEE -> switch (hit.weapon()) {
				case BLADE -> VoxelCarver.Tool.BLADE;
				case CHOP -> VoxelCarver.Tool.CHOP;
				case BLUNT -> VoxelCarver.Tool.BLUNT;
				case PIERCE -> VoxelCarver.Tool.ARROW;
				case NONE -> VoxelCarver.Tool.OTHER;
			};
			default -> VoxelCarver.Tool.OTHER;
		};
	}

	// --- Posing ------------------------------------------

	/**
	 * Called once the entity's parts are posed: applies pending wounds and hides the parts
	 * that are drawn as carved voxels this frame.
	 */
	static void onPosed(final LivingEntity entity, final PoseModel info, final Matrix4f entityFrame,
			@Nullable final Corpse corpse) {
		// Cleared for every posed entity, so these sets reflect only the current entity.
		CARVED.clear();
		VOXELED.clear();
		EntityDamage d = DAMAGE.get(entity);
		// An entity waiting for hard cracks gets damage state before any wound arrives.
		if (d == null && enabled()
				&& HardCracks.waiting(entity) && !entity.isInvisible()) {
			d = new EntityDamage();
			DAMAGE.put(entity, d);
		}
		// Robes apply only to corpses, and only while carving is enabled.
		Robe robe = corpse != null && enabled() ? robeOf(info) : null;
		boolean dust = corpse != null && corpse.dust != null;
		boolean sand = SandVoxels.tracks(entity)
				&& (corpse == null || SandVoxels.posesRagdoll(entity));
		boolean bitten = SandBitesClient.tracks(entity);
		boolean jawed = !JAW_BITES.isEmpty() && JAW_BITES.containsKey(entity) && enabled();
		// Any effect that draws voxels needs damage state, even without wounds.
		if (d == null && (robe != null || dust || sand || bitten || jawed)
				&& !entity.isInvisible()) {
			d = new EntityDamage();
			DAMAGE.put(entity, d);
		}
		// Dust, sand and bites still run with carving disabled. Invisible entities are never
		// processed.
		if (d == null || !(enabled() || dust || sand || bitten) || entity.isInvisible()) {
			return;
		}
		d.posedFrame = RenderState.frame;
		// Must run before drain, so wounds carve into parts of the current model.
		useModel(d, info);
		if (dust && corpse.dust.wantsParts() && corpse.rig != null
				&& DustFade.mayBuild()) {
			DustFade.build(corpse, dustParts(corpse, d, info), info, MobTextures.of(entity));
		}

		// With no overlays, the torso itself is the robe. New parts still respect mostParts and
		// the corpse's hidden parts, and every robe part is forced to draw as voxels.
		if (robe != null) {
			List<Object> overlays = robe.overlays().isEmpty()
					? List.of(robe.torso()) : robe.overlays();
			for (Object part : overlays) {
				if (!d.parts.containsKey(part) && d.parts.size() < mostParts(info)
						&& !corpse.hiddenParts.contains(part)) {
					List<CubeGeo> cubes = info.cubeGeometry(part);
					if (!cubes.isEmpty()) {
						d.parts.put(part, newState(entity, info, part, cubes));
					}
				}
				@Nullable final PartState s = d.parts.get(part);
				if (s != null) {
					// Robe parts are drawn as voxels even when uncarved.
					s.alwaysDraw = true;
				}
			}
		}
		Map<Object, Matrix4f> world = PoseWorldCache.get(entity, info, entityFrame);
		// Wounds are carved before the cracks, sand and bite passes. Each of those passes runs
		// under Safe.run with its own label.
		drain(entity, d, info, world, corpse);
		Safe.run("hard cracks", () -> HardCracks.posed(entity, info, world, corpse));
		if (sand) {
			EntityDamage posedNow = d;
			Safe.run("sand voxels", () -> sandPosed(entity, posedNow, info, world, corpse));
		}
		if (bitten) {
			EntityDamage posedNow = d;
			Safe.run("sand bites", () -> bitesPosed(entity, posedNow, info, world, corpse));
		}
		if (jawed) {
			EntityDamage posedNow = d;
			Safe.run("carnivore bites", () -> jawPosed(entity, posedNow, info, world, corpse));
		}
		startRegrowth(entity, d, info);

		if (d.parts.isEmpty()) {
			return;
		}
		// LOD 1 or higher counts as far away.
		boolean far = corpse != null && corpse.lod >= 1;
		@Nullable ResourceLocation drawn = MobTextures.of(entity);
		if (drawn != null) {
			d.texture = drawn;
		}
		d.form = corpse != null ? corpse.form() : StatueTextures.formOf(entity);
		PoseRestore.saveOnce(info);
		for (final Map.Entry<Object, PartState> e : d.parts.entrySet()) {
			Object part = e.getKey();
			final PartState s = e.getValue();
			Matrix4f m = world.get(part);
			// Skips parts with no matrix, undamaged parts that are not forced, and hidden parts.
			// Far away, it also skips lightly carved parts. For example, a part with nothing
			// dropped, no burn plan, no strip mode and 90 of 100 voxels solid skips, since 0.9 ≥
			// 0.85.
			if (m == null || !s.carver.damaged() && !s.alwaysDraw
					|| !info.isShown(part)
					|| corpse != null && corpse.hiddenParts.contains(part)
					|| far && s.alwaysDraw && !s.carver.damaged()
					|| s.trimmed && s.mesh == null && !admitTrimmed()
					// Far away, barely carved parts keep their normal model.
					|| far && s.burnPlan == null && s.stripMode == null && s.dropped == 0
					&& s.carver.solidCount() >= LOD_PLAIN_ABOVE * s.carver.totalCount()
					|| far && s.stripMode == Strip.DECAY && s.burnPlan != null
					&& s.burned <= s.burnPlan.size() * LOD_DECAY_PLAIN && s.dropped == 0
					&& s.carver.solidCount() >= LOD_DECAY_SOLID * s.carver.totalCount()) {
				continue;
			}
			// The normal model part is hidden so only the voxels draw.
			info.setShown(part, false);
			VOXELED.add(part);
			// Dropped or swinging parts are not counted as merely carved.
			boolean carvedOnly = s.dropped == 0 && s.pendulum == null;
			if (carvedOnly) {
				CARVED.add(part);
			}
			s.wornNow.clear();
			// Garments are covered only on opaque parts that are not stripped or burning. A
			// garment is hidden only if its own state is absent or neither damaged nor forced, so
			// carved garments draw themselves.
			if (!s.translucent && s.stripMode == null && s.burnPlan == null) {
				// Garments over this part are hidden and drawn as a cover on its voxels.
				for (Garment g : garmentsOver(info, part)) {
					PartState own = d.parts.get(g.part());
					if (info.isShown(g.part())
							&& (own == null || !own.carver.damaged() && !own.alwaysDraw)) {
						info.setShown(g.part(), false);
						coverOf(s, g, material(entity).bleeds());
						s.wornNow.add(g);
						if (carvedOnly) {
							FOLLOWS_CARVED.put(g.part(), part);
						}
					}
				}
			}
			// Followers of this part are hidden with it.
			for (Map.Entry<Object, Object> f : info.followerOf.entrySet()) {
				if (f.getValue() == part) {
					info.setShown(f.getKey(), false);
					if (carvedOnly) {
						FOLLOWS_CARVED.put(f.getKey(), part);
					}
				}
			}
			// Runs after the garment and follower hiding, so every part riding on this one is
			// already hidden. Parts cut off below this one are hidden with their whole subtree.
			trim(info, part, s);
			brims(info, part, s);
			for (Object child : s.cutChildren) {
				hideTree(info, child);
			}
			// Copies the matrix into the part state so the voxels draw in this frame's pose.
			s.world.set(m);
			s.seenFrame = RenderState.frame;
			swing(s, m, far);
			// Swinging parts and far parts never skirt, and skirtOn is reset so an earlier skirt
			// does not linger.
			Robe worn = robeOf(info);
			if (worn != null && worn.flexes(part) && !s.swinging) {
				if (far) {
					s.skirtOn = false;
				} else {
					skirt(s, m, info, world, worn, corpse);
				}
			} else {
				s.skirtOn = false;
			}
		}
		// While posingUnseen is set, the seen frame and voxeled entity are left as they were.
		if (posingUnseen) {
			return;
		}
		d.seenFrame = RenderState.frame;
		d.seenAt = RenderState.frameTime;
		if (!VOXELED.isEmpty()) {
			voxeledEntity = entity;
			voxeledDamage = d;
		}
	}

	/** Whether this frame's carving has time left. */
	private static boolean carveAllowed() {
		if (carveFrame != RenderState.frame) {
			carveFrame = RenderState.frame;
			carveFrameStart = carveNanos;
		}
		return carveNanos - carveFrameStart < CARVE_NANOS_PER_FRAME;
	}

	/** Bind {@code info} to {@code d}, dropping parts carved on a different model. */
	private static void useModel(final EntityDamage d, final PoseModel info) {
		// Parts are cleared only when switching from one model to another. Binding the first model
		// keeps any parts already present.
		if (d.model != info) {
			if (d.model != null) {
				d.parts.clear();
			}
			d.model = info;
		}
	}

	private static void drain(final LivingEntity entity, final EntityDamage d, final PoseModel info,
			final Map<Object, Matrix4f> world, @Nullable final Corpse corpse) {
		if (d.pending.isEmpty()) {
			return;
		}
		// A dying entity may get its corpse a little later; wounds briefly wait for it.
		boolean awaitCorpse = corpse == null && entity.isDeadOrDying()
				&& VisceralConfig.CLIENT.ragdollsEnabled.get();
		List<Pending> later = new ArrayList<>();
		// Iterates a copy, and pending is rebuilt from the later list at the end. For example,
		// with carveAllowed false, a wound 0.2 seconds old is kept, one 0.35 seconds old is carved
		// and one 0.6 seconds old is discarded.
		for (final Pending p : new ArrayList<>(d.pending)) {
			double age = RenderState.now() - p.time;
			if (awaitCorpse && age < 0.3) {
				later.add(p);
				continue;
			}
			// A wound flagged to wait for the client waits up to 0.25 seconds.
			if (p.awaitClient && age < 0.25) {
				later.add(p);
				continue;
			}
			if (age >= 0.5 || carveAllowed() || age >= 0.3) {
				// Wounds older than half a second are dropped.
				if (age < 0.5) {
					// Carving time is added both to carveNanos and to the CARVE section of Perf.
					long t = Perf.start();
					long began = System.nanoTime();
					// Each wound is re-anchored to where the entity or corpse is drawn now before
					// it is carved.
					apply(entity, d, info, world, p.reanchored(drawnAt(entity, corpse)), corpse);
					carveNanos += System.nanoTime() - began;
					Perf.stop(Perf.Section.CARVE, t);
				}
			} else {
				later.add(p);
			}
		}
		d.pending.clear();
		d.pending.addAll(later);
	}

    /*
     * Holds voxel carve state per living entity and turns queued hits, sand work and regrowth into
     * carved part meshes that replace the model's own parts when drawn. Work is only applied inside a
     * pose callback, where the pose model and the camera-relative world matrices of each part are
     * known; poseOffscreen supplies that pose for entities that were not rendered this frame. Drawing
     * rebuilds a part's mesh lazily when it is missing or dirty, then emits it in a skin pass and a
     * white pass. The shared DAMAGE map, the posingUnseen flag and the per-frame fine-tile counters
     * are static, so all callers share them.
     */

    /**
     * Re-poses tracked entities that have pending work but were not posed this frame, so pending hits,
     * sand voxels, sand bites and regrowth are applied against a current pose. At most six entities are
     * posed per call.
     */
    static void poseOffscreen() {
        // Nothing to do when no entity is tracked, or when voxel damage is off and neither sand
        // system has anything to apply.
        if (DAMAGE.isEmpty() || (!enabled() && !SandVoxels.any() && !SandBitesClient.any())) {
            return;
        }
        // Cheap reject: skip the pose pass unless some entity has work and was not posed this frame.
        boolean waiting = false;
        for (Map.Entry<LivingEntity, EntityDamage> e : DAMAGE.entrySet()) {
            EntityDamage d = e.getValue();
            if ((!d.pending.isEmpty() || d.regrowPending != 0
                || SandVoxels.wantsPose(e.getKey()) || SandBitesClient.wantsPose(e.getKey()))
                && d.posedFrame != RenderState.frame) {
                waiting = true;
                break;
            }
        }
        if (!waiting) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        int posed = 0;
        // Iterates a snapshot of the entries, so map changes made while posing do not affect the
        // loop.
        for (Map.Entry<LivingEntity, EntityDamage> e : new ArrayList<>(DAMAGE.entrySet())) {
            LivingEntity entity = e.getKey();
            EntityDamage d = e.getValue();
            boolean sand = SandVoxels.wantsPose(entity);
            boolean bitten = SandBitesClient.wantsPose(entity);
            // Work counts pending hits, queued regrowth, or a sand or bite request; dead, removed,
            // invisible or other-level entities and ragdoll corpses are skipped.
            if (!needsOffscreenPose(!d.pending.isEmpty() || d.regrowPending != 0 || sand || bitten,
                d.posedFrame == RenderState.frame,
                entity.isAlive() && !entity.isRemoved() && entity.level() == mc.level
                    && !entity.isInvisible(),
                RagdollManager.get().corpseOf(entity) != null)) {
                continue;
            }
            // The counter is tested before it grows, so the first six qualifying entities are
            // posed and the seventh returns at posed == 6; the rest wait for a later call.
            if (posed++ >= 6) {
                // Per-frame cap on offscreen poses.
                return;
            }
            // posedFrame is stamped first so this entity counts as posed for the rest of the
            // frame; the model is bound before hits are drained, and regrowth starts only after
            // hits and sand work are applied.
            PoseCapture.pose(entity, RenderState.partialTick, (info, world) -> {
                d.posedFrame = RenderState.frame;
                useModel(d, info);
                drain(entity, d, info, world, null);
                if (sand) {
                    Safe.run("sand voxels",
                        () -> sandPosed(entity, d, info, world, null));
                }
                if (bitten) {
                    Safe.run("sand bites",
                        () -> bitesPosed(entity, d, info, world, null));
                }
                startRegrowth(entity, d, info);
            });
        }
    }

    /** Whether {@code entity} has pending hits or regrowth waiting for its next pose. */
    static boolean hasPending(LivingEntity entity) {
        // Sand and bite requests are not counted here.
        EntityDamage d = DAMAGE.get(entity);
        return d != null && (!d.pending.isEmpty() || d.regrowPending != 0);
    }

    /**
     * Run {@code pose} with {@link #posingUnseen} set. Re-entrancy-safe: the previous value is
     * restored afterwards.
     */
    static void poseUnseen(Runnable pose) {
        // Saving the old value lets nested calls restore the outer state instead of clearing the
        // flag early.
        boolean was = posingUnseen;
        posingUnseen = true;
        try {
            pose.run();
        } finally {
            posingUnseen = was;
        }
    }

    /**
     * A part counts as carved only when its carver reports damage and the part is not flagged
     * translucent.
     */
    static boolean carved(LivingEntity entity, Object part) {
        if (!enabled() && !SandVoxels.tracks(entity) && !SandBitesClient.tracks(entity)) {
            return false;
        }
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d == null ? null : d.parts.get(part);
        return s != null && s.carver.damaged() && !s.translucent;
    }

    /**
     * Draw one carved part with the given pose stack. No-op for an uncarved part or when no texture is
     * known; returns whether it drew.
     */
    static boolean drawPart(LivingEntity entity, Object part, PoseStack ps, MultiBufferSource buffers, int light,
                            int overlay) {
        if (!carved(entity, part)) {
            return false;
        }
        // carved() returned true, so the entry and part state both exist here.
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d.parts.get(part);
        // A texture stored on the state wins; otherwise it is looked up from the entity, and a
        // null result skips drawing.
        ResourceLocation tex = d.texture != null ? d.texture : MobTextures.of(entity);
        if (tex == null) {
            return false;
        }
        tex = StatueTextures.forBody(entity, tex);

        GoreMaterial gore = material(entity);
        // The mesh is built on first draw or after the carve changed; the rebuild also drops the
        // outer mesh and clears the split, skirt and trimmed flags, since they described the
        // previous mesh.
        if (s.mesh == null || s.dirty) {
            // Blood and ender bodies layer their wound walls: the flesh colour is blended toward the
            // species flesh tint; other materials keep their own colour.
            boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
            // For blood and ender materials the flesh colour is mixed with the species tint at
            // weight 0.55; every other kind uses the material colour unchanged.
            int flesh = layered
                ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f)
                : gore.color();
            boolean head = d.model != null && part == d.model.headHint;
            s.carver.boneColor(dev.tomer.visceral.client.gore.BoneShapes.color(gore));
            // Cloth parts go through the longer mesh overload; other parts use the short form.
            s.mesh = s.cloth ? s.carver.mesh(layered, head, flesh, null, false, true)
                : s.carver.mesh(layered, head, flesh);
            s.outerMesh = null;
            s.meshSplit = false;
            s.meshSkirt = false;
            s.dirty = false;
            s.trimmed = false;
        }

        Matrix4f pose = ps.last().pose();
        Matrix3f normal = ps.last().normal();
        // Two passes per part: the entity's own skin texture, then white for the non-skin quads.
        for (int pass = 0; pass < 2; pass++) {
            boolean skin = pass == 0;
            VertexConsumer vc = buffers.getBuffer(
                RenderType.entityCutoutNoCull(skin ? tex : WHITE));
            emit(vc, s.mesh, skin, pose, normal, light, overlay, null, false, 255);
            if (s.outerMesh != null) {
                emit(vc, s.outerMesh, skin, pose, normal, light, overlay, null, false, 255);
            }
        }
        return true;
    }

    /**
     * Draw every carved part of an entity rendered in a screen, using the model's world transforms
     * for the given entity frame, and hide the drawn parts (and their followers) so the model does not
     * draw them a second time.
     */
    static void drawInScreen(LivingEntity entity, PoseModel info, org.joml.Matrix4f entityFrame) {
        EntityDamage d = DAMAGE.get(entity);
        // Drawing only happens when the stored state was built against this exact model instance.
        if (d == null || d.model != info || d.parts.isEmpty() || !enabled() || entity.isInvisible()) {
            return;
        }
        IdentityHashMap<Object, org.joml.Matrix4f> world = new IdentityHashMap<>();
        info.computeWorld(null, entityFrame, world);
        MultiBufferSource buffers = net.minecraft.client.Minecraft.getInstance().renderBuffers().bufferSource();
        PoseStack ps = new PoseStack();

        for (Map.Entry<Object, PartState> e : d.parts.entrySet()) {
            Object part = e.getKey();
            org.joml.Matrix4f m = world.get(part);
            if (m == null || !info.isShown(part) || !carved(entity, part)) {
                continue;
            }
            ps.last().pose().set(m);
            // Normals use the inverse transpose of the part matrix so they stay perpendicular
            // under non-uniform scale.
            ps.last().normal().set(new Matrix3f(m).invert().transpose());
            // The model's shown flags are saved before the first setShown below changes them.
            PoseRestore.saveOnce(info);
            // 0xF000F0 is full block and sky light, so screen-drawn parts ignore world lighting.
            if (drawPart(entity, part, ps, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY)) {
                info.setShown(part, false);
                // followerOf maps a follower to the part it follows, so every follower of a drawn
                // part is hidden too.
                for (Map.Entry<Object, Object> f : info.followerOf.entrySet()) {
                    if (f.getValue() == part) {
                        info.setShown(f.getKey(), false);
                    }
                }
            }
        }
    }

    /** An entity needs an offscreen pose when it has work, was not posed this frame, is alive in the
     *  current level and visible, and is not a ragdoll. */
    static boolean needsOffscreenPose(boolean pending, boolean posedThisFrame, boolean aliveHere, boolean ragdoll) {
        // All four conditions must hold; a single failing one leaves the entity for its normal
        // render.
        return pending && !posedThisFrame && aliveHere && !ragdoll;
    }

    /** Hide {@code part} and every part distal to it. */
    private static void hideTree(PoseModel info, Object part) {
        info.setShown(part, false);
        // Distal parts come from LostLimbs, so hiding covers the whole chain below the part.
        for (Object q : LostLimbs.distal(info, part)) {
            info.setShown(q, false);
        }
    }

    /**
     * True when {@code part} is one of the cut-off children recorded on a carved part, or hangs under
     * one of them.
     */
    static boolean cutAway(LivingEntity entity, PoseModel info, Object part) {
        EntityDamage d = DAMAGE.get(entity);
        if (d == null || d.model != info) {
            return false;
        }
        // Each part's recorded cut children are checked, matching the part itself or anything
        // hanging under one of them.
        for (PartState s : d.parts.values()) {
            for (Object c : s.cutChildren) {
                if (c == part || LostLimbs.hangsUnder(info, part, List.of(c))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Advance a hanging part's pendulum one render frame and load its swung transform into
     * {@code s.outerWorld}. Leaves {@code s.swinging} false when the part has no bridge or pendulum, is
     * far, lies beyond the LOD distance, or the result is not finite.
     */
    private static void swing(PartState s, Matrix4f m, boolean far) {
        // Cleared first so every early return below leaves the part unswung.
        s.swinging = false;
        VoxelCarver.Bridge b = s.bridge;
        LimbPendulum p = s.pendulum;
        if (b == null || p == null || far) {
            return;
        }

        // The part matrix is camera-relative, so the hinge's length is its distance from the
        // camera: with an LOD of 32, a hinge 40 away gives 1600 > 1024 and is dropped.
        Vector3f hinge = m.transformPosition(new Vector3f(b.hinge()));
        // Beyond the LOD distance the swing is dropped and the pendulum re-synced on return.
        double lod = dev.tomer.visceral.config.VisceralConfig.CLIENT.lodDistance.get();
        if (hinge.lengthSquared() > lod * lod) {
            // A negative lastSwing marks the pendulum for a resync when the part comes back in
            // range.
            s.lastSwing = -1.0;
            return;
        }
        Vector3f along = m.transformDirection(new Vector3f(b.centre()).sub(b.hinge()));
        float length = along.length();
        // A near-zero or non-finite hinge-to-centre vector gives no usable swing direction.
        if (length < 1.0e-4f || !along.isFinite()) {
            return;
        }
        Vector3d target = new Vector3d(along.x / length, along.y / length, along.z / length);
        double now = RenderState.frameTime;
        // The pendulum works in world space, so the camera position is added back to the hinge.
        Vector3d hingeWorld = new Vector3d(RenderState.cam).add(hinge.x, hinge.y, hinge.z);
        if (s.lastSwing < 0.0) {
            p.resync(hingeWorld);
        }
        // The first step after a resync uses a zero time step.
        p.step(target, hingeWorld,
            s.lastSwing < 0.0 ? 0.0 : (now - s.lastSwing));
        s.lastSwing = now;

        // Rotate about the hinge and compose with the part's transform.
        Quaterniond swung = p.offset(target, new org.joml.Quaterniond());
        Quaternionf rotation = new Quaternionf(swung);
        // Builds T(hinge)·R·T(-hinge)·m, rotating the posed part about its hinge point.
        s.outerWorld.translation(hinge).rotate(rotation).translate(-hinge.x, -hinge.y, -hinge.z).mul(m);
        s.swinging = s.outerWorld.isFinite();
    }

    /**
     * Lets a robe hang with the legs: its cells below the hips go to the outer mesh, which turns
     * about the hips by the legs' mean turn away from their rest against the torso. Legs the corpse
     * lost are left out; with none left the robe stays whole.
     */
    private static void skirt(PartState s, Matrix4f m, PoseModel info, Map<Object, Matrix4f> world, Robe worn,
            @Nullable Corpse corpse) {
        s.skirtOn = false;
        Matrix4f torso = world.get(worn.torso());
        if (torso == null) return;
        Matrix4f restTorso = restOf(info, worn.torso());
        Vector3f hip = new Vector3f();
        Quaternionf turn = null;
        int legs = 0;
        for (Object leg : worn.legs()) {
            Matrix4f at = world.get(leg);
            if (at == null || corpse != null && corpse.hiddenParts.contains(leg)) continue;
            hip.add(info.pivotAt(leg, at, new Vector3f()));
            // The leg as it is drawn, against where it would be drawn if it kept its rest pose on
            // the torso.
            Matrix4f rigid = new Matrix4f(torso).mul(new Matrix4f(restTorso).invert()).mul(restOf(info, leg));
            Quaternionf q = new Matrix4f(at).mul(rigid.invert()).getNormalizedRotation(new Quaternionf());
            turn = turn == null ? q : turn.slerp(q, 1f / (legs + 1));
            legs++;
        }
        if (legs == 0) return;
        hip.div(legs);
        float hipY = new Matrix4f(m).invert().transformPosition(new Vector3f(hip)).y;
        if (!Float.isFinite(hipY)) return;
        // The mask is kept while the hip line stays within a sixteenth, so a walk does not rebuild it.
        if (s.skirtMask == null || s.skirtMask.length != s.carver.grids.size()
                || !(Math.abs(hipY - s.skirtHip) <= 0.0625F)) {
            s.skirtHip = hipY;
            s.skirtMask = s.carver.below(hipY);
            s.dirty = true;
        }
        s.skirtWorld.translation(hip).rotate(turn).translate(-hip.x, -hip.y, -hip.z).mul(m);
        s.skirtOn = s.skirtWorld.isFinite();
    }

    /**
     * Frame stamp and count of fine tiles added this frame; fineWounds resets the count when the
     * frame changes.
     */
    private static long fineFrame = -1L;
    private static int fineThisFrame;
    private static final float BLOB_REACH = 0.15f;
    private static final int MAX_SWEPT_PARTS = 4;
    private static final int MAX_SWEPT_PARTS_LIVING = 4;

    /**
     * Configure fine wounds on a part's carver. The tile budget is limited per body (192 tiles across
     * all parts) and per frame (64 newly added tiles).
     */
    private static void fineWounds(LivingEntity entity, EntityDamage d, PartState s, Matrix4f m) {
        float above = fineAbove(entity);
        if (above <= 0.0f) {
            // A zero threshold and zero budget turn fine wounds off for this carver.
            s.carver.fineWounds(1.0f, 0.0f, 0);
            return;
        }
        if (fineFrame != RenderState.frame) {
            fineFrame = RenderState.frame;
            fineThisFrame = 0;
        }
        int body = 0;
        for (PartState other : d.parts.values()) {
            body += other.carver.tileCount();
        }
        // Budget is the smaller of body room and frame room, floored at zero: with 150 body tiles
        // and 30 added this frame, min(42, 34) = 34; with 200 body tiles it is 0.
        int left = Math.max(0, Math.min(192 - body, 64 - fineThisFrame));
        s.carver.fineWounds(BodyFrame.scaleOf(m), above, left);
    }

    /** A one-line summary of an entity's carve state. */
    public static String fineReport(LivingEntity entity) {
        EntityDamage d = DAMAGE.get(entity);
        if (d == null) {
            return "not carved";
        }
        int parts = 0;
        int tiles = 0;
        int fine = 0;
        int cut = 0;
        for (PartState s : d.parts.values()) {
            parts++;
            tiles += s.carver.tileCount();
            fine += s.carver.fineCount();
            // Cut volume is total voxels minus solid ones, summed over parts.
            cut += s.carver.totalCount() - s.carver.solidCount();
        }
        return parts + " parts carved, " + tiles + " tiles of fine voxels (" + fine + " fine voxels), about " + cut
            + " box voxels' worth cut";
    }

    private static void fineLog(String what, PartState s, Matrix4f m, int cut, int kept, int cap) {
        if (SandShotRun.on()) {
            Visceral.LOGGER.info("[voxlod] {}: scale {}, tiles {} (+{}), cut {}, kept {}, cap {}",
                what, BodyFrame.scaleOf(m), s.carver.tileCount(), s.carver.tilesAdded(), cut, kept, cap);
        }
    }

    private static void fineDone(PartState s) {
        // Adds the tiles just created to the frame count, so later fineWounds calls in the same
        // frame get less budget.
        fineThisFrame += s.carver.tilesAdded();
    }

    /** The configured fine-wound threshold, or 0 when fine wounds are off for this entity. */
    static float fineAbove(LivingEntity entity) {
        // Fine wounds need the config switch on, the entity untracked by sand voxels, and a
        // material with no hard-crack form.
        if (VisceralConfig.CLIENT.fineWounds.get() && !SandVoxels.tracks(entity)
            && HardCracks.formOf(material(entity)) == null) {
            return VisceralConfig.CLIENT.fineWoundsAbove.get().floatValue();
        }
        return 0.0f;
    }

    private static DamageKind kindOf(VoxelCarver.Tool tool) {
        // Any tool not listed falls through to blunt damage.
        return switch (tool) {
            case BULLET, ARROW, STAB -> DamageKind.PIERCE;
            case BLADE, SLICE -> DamageKind.CUT;
            case CHOP, HACK -> DamageKind.CHOP;
            case BLAST -> DamageKind.BLAST;
            case ACID -> DamageKind.ACID;
            default -> DamageKind.BLUNT;
        };
    }

    /**
     * Apply one pending hit inside the current pose: pick the struck part, try a blade sweep for
     * followed cuts, carve the part, then spread the carve to the other parts for seared stabs, blob
     * models and robe partners.
     */
    private static void apply(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world,
                              Pending p, @Nullable Corpse corpse) {
        // The hit point is made camera-relative to match the world matrices of the parts.
        Vector3f hitCam = new Vector3f((float) (p.point.x - RenderState.cam.x), (float) (p.point.y - RenderState.cam.y),
            (float) (p.point.z - RenderState.cam.z));
        Vector3f dir = new Vector3f((float) p.dir.x, (float) p.dir.y, (float) p.dir.z);
        // The pick ray starts behind the hit point along the shot direction, by a distance
        // PartPick.backOff works out from the posed parts.
        Vector3f originCam = new Vector3f(hitCam).fma(-PartPick.backOff(info, world, hitCam, dir, 1.5f, 48.0f), dir);
        // Prefer the recorded part, then a shown head for head hints, then a ray pick.
        Object part;
        // The recorded part is used only when the current pose still has a matrix for it.
        if (p.part != null && world.containsKey(p.part)) {
            part = p.part;
        } else if (p.hint == PartHint.HEAD && info.headHint != null && world.containsKey(info.headHint)
            && info.isShown(info.headHint)) {
            part = info.headHint;
        } else {
            part = PartPick.pick(info, world, originCam, dir, hitCam);
        }
        // Corpses hide parts through hiddenParts; living models use the shown flags instead.
        if (part == null || (corpse != null && corpse.hiddenParts.contains(part))) {
            return;
        }
        if (corpse == null && !info.isShown(part)) {
            return;
        }
        // Only followed cuts from slicing, hacking, blade and chop tools try a sweep; a sweep that
        // handles the hit ends this method.
        if (p.cut != null && p.cut.followed() && (p.tool == VoxelCarver.Tool.SLICE
            || p.tool == VoxelCarver.Tool.HACK || p.tool == VoxelCarver.Tool.BLADE
            || p.tool == VoxelCarver.Tool.CHOP)) {
            // A failed sweep yields false, so the second attempt and then the single-part carve
            // still run.
            if (Safe.test("blade sweep", () -> applySweep(entity, d, info, world, p, corpse), false)) {
                return;
            }
            // Retry with the cut recentred on the hit point.
            Pending through = p.withCut(AimMath.recentre(p.cut, new Vec3(p.point.x, p.point.y, p.point.z)));
            if (Safe.test("blade sweep", () -> applySweep(entity, d, info, world, through, corpse), false)) {
                return;
            }
        }
        // The primary carve passes false as the last argument; carves spread to other parts below
        // pass true.
        carveOne(entity, d, info, world, part, p, hitCam, dir, originCam, corpse, false);
        // A seared stab also carves every visible part that does not follow another, then stops.
        if (p.seared && p.tool == VoxelCarver.Tool.STAB) {
            for (Object other : info.all) {
                if (other != part && !info.followerOf.containsKey(other)
                    && (corpse == null || !corpse.hiddenParts.contains(other))
                    && (corpse != null || info.isShown(other))) {
                    carveOne(entity, d, info, world, other, p, hitCam, dir, originCam, corpse, true);
                }
            }
            return;
        }
        // Blob models carve every other visible part, followers included.
        if (info.blob) {
            for (Object other : info.all) {
                if (other != part && (corpse == null || !corpse.hiddenParts.contains(other))
                    && (corpse != null || info.isShown(other))) {
                    carveOne(entity, d, info, world, other, p, hitCam, dir, originCam, corpse, true);
                }
            }
            return;
        }
        // On a robed model, a hit on the robe also carves the torso and legs, and vice versa.
        Robe robe = robeOf(info);
        if (robe != null) {
            List<Object> partners = new ArrayList<>();
            // A robe overlay hit pulls in the torso and legs; a torso or leg hit pulls in every
            // overlay.
            if (robe.overlays().contains(part)) {
                partners.add(robe.torso());
                partners.addAll(robe.legs());
            } else if (part == robe.torso() || robe.legs().contains(part)) {
                partners.addAll(robe.overlays());
            }
            for (Object partner : partners) {
                // The struck part is skipped, and hidden partners are left alone.
                if (partner != part && (corpse == null || !corpse.hiddenParts.contains(partner))
                    && (corpse != null || info.isShown(partner))) {
                    carveOne(entity, d, info, world, partner, p, hitCam, dir, originCam, corpse, true);
                }
            }
        }
    }

    /*
     * Turns a resolved hit into voxel damage on the parts of a posed creature model, for living bodies
     * and for corpses. carveOne handles one part. It brings the camera-space hit ray into the part's
     * local space, creates the part's carve state on first use, and scales damage by material, strike
     * power and the partial damage setting. A living body loses at most 30% of a part, while a corpse
     * part hollowed below 40% collapses. applySweep does the same work for a swept blade across
     * several parts with one shared seed, and keepWhole with vital stops heads, torsos and holding
     * arms from splitting while the creature lives. The static searing flag is set only while
     * afterCarve runs, so code called from there can read the current hit through searing().
     */

	/**
	 * Carves one part for one pending hit. A partner call is for a part the hit may also reach: it
	 * must prove the ray crosses the part, never paints a flat wound, and skips cracks, exit
	 * effects and blast scaling. A corpse that is null or in knockdown counts as alive.
	 */
	private static void carveOne(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world, Object part, Pending p, Vector3f hitCam, Vector3f dir, Vector3f originCam, @Nullable Corpse corpse, boolean partner) {
		Matrix4f m = world.get(part);
		if (m == null) {
			return;
		}
		// Bullet holes can be switched off in the client config.
		if (p.tool == VoxelCarver.Tool.BULLET && !(boolean) VisceralConfig.setting(VisceralConfig.CLIENT.bulletHoles)) {
			return;
		}
		// The carver works in part-local space, so origin, direction and hit point all go through
		// the inverse world matrix; the direction is renormalised because a scaled matrix changes
		// its length.
		Matrix4f inv = new Matrix4f(m).invert();
		Vector3f o = inv.transformPosition(originCam, new Vector3f());
		Vector3f dl = inv.transformDirection(dir, new Vector3f()).normalize();
		Vector3f pt = inv.transformPosition(hitCam, new Vector3f());
		PartState s = d.parts.get(part);

		// A partner hit only counts where its ray actually crosses this part, or on blob
		// models lands near it. The test carver is not stored, so a miss leaves no state.
		if (partner) {
			// An existing carver is reused; otherwise a throwaway one is built only for the
			// crossing test.
			VoxelCarver test = s != null ? s.carver : null;
			if (test == null) {
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) {
					return;
				}
				test = newState(entity, info, part, cubes).carver;
			}
			if (!test.crossedBy(o, dl) && !(info.blob && near(info.bounds(part), pt, 0.15F))) {
				return;
			}
		}

		if (s == null) {
			// mostParts caps how many parts of one entity hold carve state; past it, untouched
			// parts are ignored.
			if (d.parts.size() >= mostParts(info)) {
				return;
			}
			List<CubeGeo> cubes = info.cubeGeometry(part);
			if (cubes.isEmpty()) {
				// Nothing to carve at this joint: fall back to a flat wound.
				if (!partner) {
					uncarvable(entity, info, part, p, corpse);
				}
				return;
			}
			// State is stored only after every early exit above, so refused hits leave the map
			// unchanged.
			s = newState(entity, info, part, cubes);
			d.parts.put(part, s);
		}

		// Cracks run only for the primary part of a corpse that is not in knockdown.
		if (corpse != null && !corpse.knockdown && !partner) {
			PartState hit = s;
			Safe.run("hard cracks", () -> HardCracks.struckDead(entity, info, part, hit.carver, m, pt,
					dl, p.damage, kindOf(p.tool), corpse));
		}

		CreatureMaterial mat = stuff(entity, info, part);
		// For example, damage 8 on a material with carve 0.5 and effect 1 gives 4.
		float damage = p.damage * mat.carve * mat.effect(kindOf(p.tool));
		// Weak hits on anything but flesh leave no mark.
		if (damage < 0.25f && !mat.isFlesh()) {
			return;
		}
		boolean big = p.big;
		// Stabs and swung blades scale with the strike's power; only a full-power strike
		// can count as big.
		if (p.tool == VoxelCarver.Tool.STAB && p.cut != null) {
			damage *= p.cut.power();
			// The divisor is never below 4: max health 10 gives 3, so 4 is used; max health 40
			// gives 12.
			float f = damage / Math.max(4f, entity.getMaxHealth() * 0.3f);
			big |= p.cut.power() >= 1f && WeaponWounds.stabThrough(damage, f, p.cut.heavy(),
					EdgeQuality.cut(p.cut.clean(), false).severs());
		} else if (p.cut != null && (p.tool == VoxelCarver.Tool.SLICE || p.tool == VoxelCarver.Tool.HACK
				|| p.tool == VoxelCarver.Tool.BLADE || p.tool == VoxelCarver.Tool.CHOP)) {
			damage *= p.cut.power();
			big &= p.cut.power() >= 1f;
		}
		// This also clears an incoming p.big for any stab below full power.
		if (p.tool == VoxelCarver.Tool.STAB && p.cut != null) {
			big &= p.cut.power() >= 1f;
		}
		// For example, damage 3 on a body with max health 40 gives 3 / 12 = 0.25.
		float force = damage / Math.max(4f, entity.getMaxHealth() * 0.3f);
		// The partial damage setting scales the carve.
		float amount = CarveScale.amount((double) VisceralConfig.setting(VisceralConfig.CLIENT.partialDamageAmount));
		// big is decided from the unscaled force before damage and force are scaled by the same
		// amount.
		big = CarveScale.big(big, force, amount);
		damage = CarveScale.scaled(damage, amount);
		force = CarveScale.scaled(force, amount);
		// Blasts on large bodies wound harder and reach deeper into the part.
		double bodyScale = BodySize.scale(entity);
		// Only primary blast hits on bodies with scale 1.2 or more take this path.
		boolean giantBlast = p.tool == VoxelCarver.Tool.BLAST && !partner && bodyScale >= 1.2;
		if (giantBlast) {
			force = (float) Math.max(force, BlastMath.woundForce(damage, entity.getMaxHealth()));
			// Reach is 60% of the part's thinnest size and is reset in the finally block below.
			s.carver.blastReach(0.6f * s.carver.thinnest());
		}
		// Seed 0 means no seed was given.
		int seed = p.seed != 0 ? p.seed : RANDOM.nextInt();
		boolean alive = corpse == null || corpse.knockdown;
		// A living creature loses at most 30% of a part's voxels.
		int total = s.carver.totalCount();
		int carvedOut = Math.max(0, total - s.carver.solidCount() - s.dropped);
		int cap = alive ? Math.max(0, (int) (total * 0.3) - carvedOut) : Integer.MAX_VALUE;
		// A shot too weak to take the hand must not sever the holding arm.
		boolean keepsHand = alive && (p.tool == VoxelCarver.Tool.BULLET || p.tool == VoxelCarver.Tool.ARROW)
				&& !StrongHitMath.shotTakesHand(big, force) && LostLimbs.holdingArm(entity, info, part);
		// Parts that must stay whole remember their piece count, so a carve that splits
		// them can be undone by keepWhole.
		int piecesBefore = alive && (vital(info, part) || keepsHand) ? s.carver.pieceCount() : -1;
		CalibreHoles hole = p.tool == VoxelCarver.Tool.BULLET ? CalibreHoles.of(p.calibre) : null;
		if (hole != null) {
			hole = hole.scaled(GunWoundSize.withinAmount(p.woundSize, amount));
		}
		// Bullet holes never split a part unless the corpse may be dismembered.
		if (hole != null && piecesBefore < 0 && (alive || !corpse.dismemberAllowed())) {
			piecesBefore = s.carver.pieceCount();
		}
		// fineWounds runs before the carve and fineDone after keepWhole, bracketing both steps.
		fineWounds(entity, d, s, m);
		List<VoxelCarver.Removed> raw;
		// The finally block clears reach and calibre even if carve throws, so the next hit starts
		// clean.
		try {
			s.carver.calibre(hole);
			raw = s.carver.carve(o, dl, pt, p.tool, damage, force, big, seed, cap);
		} finally {
			// Per-carve settings never outlive this carve.
			s.carver.blastReach(0);
			s.carver.calibre(null);
		}
		// Voxels that keepWhole puts back are dropped from the list, so no chips or organ effects
		// come from them.
		List<VoxelCarver.Removed> removed = keepWhole(s, raw, piecesBefore);
		fineDone(s);
		fineLog("carve " + p.tool, s, m, raw.size(), removed.size(), cap);
		// With nothing removed, the part is not marked dirty and no effects spawn.
		if (removed.isEmpty()) {
			return;
		}
		s.dirty = true;

		// Living creatures tracked by SandVoxels handle their own wounds.
		if (alive && entity.isAlive() && SandVoxels.tracks(entity)) {
			SandVoxels.wounded(entity, part, s.carver, m, removed, dir);
			return;
		}

		if (p.seared) {
			VoxelCarver.sear(removed);
		}

		// Blasts scorch corpses, and living large bodies when burns are enabled, if the
		// part's material can scorch.
		if (p.tool == VoxelCarver.Tool.BLAST && (!alive || giantBlast && Burns.enabled())
				&& scorches(material(entity, info, part))) {
			s.carver.scorch(removed, seed);
		}
		if (giantBlast) {
			VoxelCarver.woundWalls(removed);
		}

		// Blood and ender materials show a flesh layer tinted between gore colour and flesh.
		GoreMaterial gore = material(entity, info, part);
		boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
		// Layered materials blend 55% of the way between gore colour and flesh tint.
		int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();

		// bigChips starts from the incoming p.big, and needs either the full amount or big
		// surviving the scaling; the base is 14 or 10 chips.
		boolean bigChips = p.big && (amount >= 1f || big);
		int chips = WeaponWounds.chips(p.tool, bigChips ? 14 : 10);
		if (hole != null) {
			chips += hole.chips();
			if (!partner) {
				// Exit effects and wound streams come only from the primary part, so partners do
				// not repeat them.
				calibreExit(entity, p, hole, dir, mat.isFlesh(), gore);
				if (mat.isFlesh()) {
					WoundStreams.bullet(entity, corpse, p.point, new Vector3d(dir.x, dir.y, dir.z),
							p.calibre, p.woundSize, hole);
				}
			}
		}
		if (giantBlast) {
			chips = BlastMath.woundChips(chips, bodyScale);
		}

		spawnChips(entity, m, new Vector3d(RenderState.cam), removed, dir, null, p.tool, bigChips, corpse, layered,
				part == info.headHint, flesh, chips, s.translucent);

		PartState state = s;
		// afterCarve runs with the searing flag set to this hit's value, restored afterwards.
		seared(p.seared, () -> Safe.run("voxel islands",
				() -> afterCarve(entity, info, part, state, m, world, new Vector3d(RenderState.cam), dir, corpse, layered, flesh)));

		// Final copies for the lambda, because big and force are reassigned above.
		boolean hard = big;
		float felt = force;
		Safe.run("organs out", () -> {
			OrganDangles.struck(entity, new Vector3d(p.point), dir, felt);
			OrganDangles.carved(entity, info, part, state.carver, removed, m, dir, hard, felt,
					restOf(info, part), info.yUp(), p.tool);
		});

		// A corpse part hollowed below 40% of its voxels collapses.
		if (!alive && s.carver.solidCount() + s.dropped < total * COLLAPSE_BELOW) {
			corpse.collapsePart(part, new Vector3d(dir.x, dir.y, dir.z));
		}
	}

	/**
	 * Effects where a bullet leaves the body: a spray of gore, and bone chips when the part
	 * is flesh.
	 */
	private static void calibreExit(LivingEntity entity, Pending p, CalibreHoles hole, Vector3f dir,
	                                boolean flesh, GoreMaterial gore) {
		// Neither effect is wanted, so there is nothing to place.
		if (hole.exitBurst() <= 0 && hole.boneChips() <= 0) return;
		Vec3 way = new Vec3(dir.x, dir.y, dir.z);
		// A zero-length direction cannot be normalised and gives no exit side.
		if (way.lengthSqr() < 1.0E-8) return;
		way = way.normalize();
		// The exit lies along the shot, half the body width past the hit, at most 0.6.
		Vec3 exit = new Vec3(p.point.x, p.point.y, p.point.z)
				.add(way.scale(Math.min(0.6, entity.getBbWidth() * 0.5)));
		if (hole.exitBurst() > 0) {
			GoreEffects.spray(exit, way, gore, hole.exitBurst());
		}
		if (hole.boneChips() > 0 && flesh) {
			GoreEffects.boneChips(exit, way, hole.boneChips());
		}
	}

	/** Something hit a part that has no geometry to carve. See {@link #carveOne}. */
	private static void uncarvable(LivingEntity entity, PoseModel info, Object part, Pending p, @Nullable Corpse corpse) {
		if (info.bounds(part) == null) {
			return; // a connector with nothing of its own to hit
		}
		// Baby entities are never reported by cutsUnsupported.
		if (!entity.isBaby()) {
			ModelSupport.cutsUnsupported(entity.getType(), info.model.getClass());
		}
		// Only living or knocked-down bodies get a painted wound; a corpse hit here leaves
		// nothing.
		if (corpse == null || corpse.knockdown) {
			// Damage 5 gives 0.1 + 0.07 = 0.17. Damage is capped at 10, so the size is at most
			// 0.24, or 0.336 for blades.
			float size = 0.1f + Math.min(p.damage, 10f) * 0.014f;
			if (p.tool == VoxelCarver.Tool.BLADE || p.tool == VoxelCarver.Tool.CHOP
					|| p.tool == VoxelCarver.Tool.SLICE || p.tool == VoxelCarver.Tool.HACK) {
				size *= 1.4f;
			}
			// Bullet wounds scale with the calibre and the partial damage setting.
			if (p.tool == VoxelCarver.Tool.BULLET) {
				size *= CalibreHoles.paintScale(p.calibre);
				float amount = CarveScale.amount((double) VisceralConfig.setting(VisceralConfig.CLIENT.partialDamageAmount));
				size *= GunWoundSize.withinAmount(p.woundSize, amount);
			}
			LivingWounds.addAt(entity, p.point, p.dir, size, p.seared, RenderState.now());
			if (p.tool == VoxelCarver.Tool.BULLET && p.calibre != Calibre.NONE) {
				WoundStreams.bullet(entity, corpse, p.point, p.dir, p.calibre, p.woundSize, null);
			}
		}
	}

	/** Whether p lies within reach of the box b, given as min x, y, z then max x, y, z. */
	static boolean near(@Nullable float[] b, Vector3f p, float reach) {
		if (b == null) return false;
		float dx = Math.max(0, Math.max(b[0] - p.x, p.x - b[3]));
		float dy = Math.max(0, Math.max(b[1] - p.y, p.y - b[4]));
		float dz = Math.max(0, Math.max(b[2] - p.z, p.z - b[5]));
		return dx * dx + dy * dy + dz * dz <= reach * reach;
	}

	/** Whether this hit is the one traced on the client in this thread. */
	private static boolean isClientCut(HitInfo hit) {
		return hit.rayOrigin() != null && CLIENT_TRACED.get() == hit;
	}

	/** Whether the carve happening now comes from a searing hit. See {@link #searing()}. */
	private static boolean searing;
	private static final float JOINT_REACH = 5f / 32f;

	private static final float HOLD_REACH = 5f / 32f;

	private static boolean emitRotten;

	static final double TRIM_AFTER = 30;

	private static final int TRIM_EVERY = 100;
	static final int TRIMMED_PER_FRAME = 6;
	private static int trimTicks;

	/**
	 * Carves a swept blade cut through every part it crosses. Returns whether any part
	 * lost voxels.
	 */
	private static boolean applySweep(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world, Pending p, @Nullable Corpse corpse) {
		BladeCut cut = p.cut;
		Vec3 travelWorld = cut.travel();
		if (travelWorld == null || travelWorld.lengthSqr() < 1.0E-8) {
			return false;
		}
		Vector3d cam = new Vector3d(RenderState.cam);

		// The swept blade as camera-space triangles, each with its own direction of travel.
		List<Vector3f[]> trisCam = new ArrayList<>();
		List<Vector3f> travelsCam = new ArrayList<>();
		// Each pair of consecutive samples makes a quad split into two triangles. Both take the
		// same direction, so travelsCam stays index-aligned with trisCam; n samples give 2(n - 1)
		// triangles, and fewer than 2 give none.
		for (int i = 0; i + 1 < cut.bases().size(); i++) {
			Vector3f b0 = rel(cut.bases().get(i), cam);
			Vector3f t0 = rel(cut.tips().get(i), cam);
			Vector3f b1 = rel(cut.bases().get(i + 1), cam);
			Vector3f t1 = rel(cut.tips().get(i + 1), cam);
			trisCam.add(new Vector3f[]{b0, t0, t1});
			trisCam.add(new Vector3f[]{b0, t1, b1});
			// Base-to-tip direction, or the blade's movement where that is degenerate.
			Vector3f into = new Vector3f(t0).sub(b0).add(t1).sub(b1).mul(0.5f);
			Vector3f moved = new Vector3f(b1).add(t1).sub(b0).sub(t0).mul(0.5f);
			Vector3f way = into.lengthSquared() > 1.0e-8f ? into : moved;
			travelsCam.add(way);
			travelsCam.add(way);
		}
		Vector3f travelCam = new Vector3f((float) travelWorld.x, (float) travelWorld.y, (float) travelWorld.z).normalize();

		// Damage starts from the body's material; parts of another material are recomputed in the
		// loop.
		CreatureMaterial mat = Materials.of(entity);
		float damage = p.damage * mat.carve * mat.effect(kindOf(p.tool));
		// Weak hits on anything but flesh leave no mark.
		if (damage < 0.25f && !mat.isFlesh()) {
			return false;
		}
		float force = damage / Math.max(4f, entity.getMaxHealth() * 0.3f);
		// Hacking and chopping leave ragged edges.
		boolean ragged = p.tool == VoxelCarver.Tool.HACK || p.tool == VoxelCarver.Tool.CHOP;
		EdgeQuality.Cut edge = EdgeQuality.cut(cut.clean(), ragged);
		float depth = WeaponWounds.sweepDepth(damage, force, cut.heavy(), p.big, ragged, edge, cut.power());
		boolean alive = corpse == null || corpse.knockdown;
		// One seed for every part the cut crosses.
		int seed = p.seed != 0 ? p.seed : RANDOM.nextInt();
		GoreMaterial gore = material(entity);
		boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
		int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();

		int crossed = 0;
		// Blob models have no limit on how many parts one sweep carves.
		int most = info.blob ? Integer.MAX_VALUE : (alive ? 4 : 4);
		for (Object part : info.all) {
			if (crossed >= most) {
				break;
			}
			Matrix4f m = world.get(part);
			float[] bounds = info.bounds(part);
			// Skip parts without a box, followers, hidden parts and parts hidden on the corpse.
			if (m == null || bounds == null || info.followerOf.containsKey(part) || !info.isShown(part)) {
				continue;
			}
			if (corpse != null && corpse.hiddenParts.contains(part)) {
				continue;
			}
			// The triangles are rebuilt in each part's local space, because every part has its own
			// matrix.
			Matrix4f inv = new Matrix4f(m).invert();
			List<Vector3f[]> tris = new ArrayList<>(trisCam.size());
			for (Vector3f[] t : trisCam) {
				tris.add(new Vector3f[]{
						inv.transformPosition(t[0], new Vector3f()),
						inv.transformPosition(t[1], new Vector3f()),
						inv.transformPosition(t[2], new Vector3f())});
			}
			// Cheap reject for parts the sweep is nowhere near.
			if (!WeaponWounds.sweepTouches(tris, bounds, 0.0625f)) {
				continue;
			}
			PartState s = d.parts.get(part);
			if (s == null) {
				// The same per-entity limit on carved parts as in carveOne applies here.
				if (d.parts.size() >= mostParts(info)) {
					continue;
				}
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) {
					continue;
				}
				s = newState(entity, info, part, cubes);
				d.parts.put(part, s);
			}
			int total = s.carver.totalCount();
			int carvedOut = Math.max(0, total - s.carver.solidCount() - s.dropped);
			// The cap works as in carveOne: 30% of the part for a living body, none for a corpse.
			int cap = alive ? Math.max(0, (int) (total * 0.3) - carvedOut) : Integer.MAX_VALUE;
			Vector3f travel = inv.transformDirection(travelCam, new Vector3f()).normalize();
			List<Vector3f> travels = new ArrayList<>(travelsCam.size());
			for (Vector3f t : travelsCam) {
				// Per-triangle directions are not renormalised, unlike the overall travel above.
				travels.add(inv.transformDirection(t, new Vector3f()));
			}
			// Sweeps protect only vital parts; the holding-arm rule used in carveOne does not
			// apply.
			int piecesBefore = alive && vital(info, part) ? s.carver.pieceCount() : -1;
			// A part made of another material than the body gets its own depth and colours.
			float partDepth = depth;
			GoreMaterial partGore = gore;
			boolean partLayered = layered;
			int partFlesh = flesh;
			CreatureMaterial own = stuff(entity, info, part);
			if (own != mat) {
				float ownDamage = p.damage * own.carve * own.effect(kindOf(p.tool));
				if (ownDamage < 0.25f && !own.isFlesh()) {
					continue;
				}
				// Depth follows the part's own damage, at most 1.5 times the body's.
				partDepth = depth * Math.min(1.5f, ownDamage / Math.max(0.001f, damage));
				partGore = material(entity, info, part);
				partLayered = partGore.kind() == GoreMaterial.Kind.BLOOD || partGore.kind() == GoreMaterial.Kind.ENDER;
				partFlesh = partLayered ? mix(partGore.color(), GoreMaterials.fleshTint(partGore), 0.55f) : partGore.color();
			}
			fineWounds(entity, d, s, m);
			List<VoxelCarver.Removed> raw = s.carver.sweep(tris, travels, travel,
				edge.thickness(), edge.jitter(), edge.raggedLips(), partDepth, seed, cap);
			List<VoxelCarver.Removed> removed = keepWhole(s, raw, piecesBefore);
			fineDone(s);
			fineLog("sweep " + p.tool, s, m, raw.size(), removed.size(), cap);
			if (removed.isEmpty()) {
				continue;
			}
			crossed++;
			s.dirty = true;
			if (p.seared) {
				VoxelCarver.sear(removed);
			}
			spawnChips(entity, m, cam, removed, travelCam, null, p.tool, p.big, corpse, partLayered,
					part == info.headHint, partFlesh, Math.min(edge.chips(), p.big ? 14 : 10), s.translucent);
			PartState state = s;
			Object cutPart = part;
			boolean cutLayered = partLayered;
			int cutFlesh = partFlesh;
			seared(p.seared, () -> Safe.run("voxel islands",
					() -> afterCarve(entity, info, cutPart, state, m, world, cam, travelCam, corpse, cutLayered, cutFlesh)));
			// The collapse rule matches carveOne: below 40% of a corpse part's voxels.
			if (!alive && s.carver.solidCount() + s.dropped < total * COLLAPSE_BELOW) {
				corpse.collapsePart(part, new Vector3d(travelCam.x, travelCam.y, travelCam.z));
			}
		}
		return crossed > 0;
	}

	/** Whether the carve running now comes from a searing hit. */
	static boolean searing() {
		return searing;
	}

	/** Runs r with the searing flag set to on, then restores the previous value. */
	private static void seared(boolean on, Runnable r) {
		boolean was = searing;
		searing = on;
		try {
			r.run();
		} finally {
			searing = was;
		}
	}

	/**
	 * Whether the part is the head, the torso, or one of the head's ancestors. The head's
	 * parent chain is walked at most 32 steps.
	 */
	static boolean vital(PoseModel info, Object part) {
		if (part == info.headHint || part == info.torsoHint) return true;
		Object head = info.headHint;
		int guard = 0;
		// The 32-step guard ends the walk if the parent map loops.
		for (Object x = head == null ? null : info.parent.get(head); x != null && guard < 32; x = info.parent.get(x), guard++) {
			if (x == part) return true;
		}
		return false;
	}

	/**
	 * Returns the removed voxels minus those the carver puts back to keep the part from
	 * splitting into more pieces than it had. A negative piecesBefore turns this off.
	 */
	private static List<VoxelCarver.Removed> keepWhole(PartState s, List<VoxelCarver.Removed> removed, int piecesBefore) {
		if (piecesBefore < 0 || removed.isEmpty()) return removed;
		List<VoxelCarver.Removed> back = s.carver.unsever(removed, Math.max(1, piecesBefore));
		if (back.isEmpty()) return removed;
		Set<VoxelCarver.Removed> put = new HashSet<>(back);
		List<VoxelCarver.Removed> kept = new ArrayList<>(removed.size());
		for (VoxelCarver.Removed r : removed) {
			if (!put.contains(r)) kept.add(r);
		}
		return kept;
	}

	/**
	 * Subtracts in double before narrowing to float, so large world coordinates keep precision
	 * near the camera.
	 */
	private static Vector3f rel(Vec3 v, Vector3d cam) {
		return new Vector3f((float) (v.x - cam.x), (float) (v.y - cam.y), (float) (v.z - cam.z));
	}

    /*
     * Carves voxel damage into the model parts of a ragdolled corpse and turns the result into debris.
     * `carveNow` builds or reuses a per-part `PartState`, casts the blow into part-local space and
     * carves it. It then flings chips through `spawnChips` and hands off to `afterCarve`. `afterCarve`
     * drops disconnected islands (`spawnIsland` or `splitOff`), cuts loose children whose joint went
     * (`cutChildren`) and re-derives the swing bridge (`refreshBridge`). All state lives in the static
     * `DAMAGE` map, and every spawn path shares two caps: no new gibs once more than 700 exist, and at
     * most sixteen pendulums across all entities.
     */

    /** The part-local origin, used as the default anchor of a part. */
    private static final Vector3f PIVOT = new Vector3f();

    /**
     * After a carve: drops the islands that no longer hang on the part, splits off the ones
     * that carry child joints, cuts loose the children whose joint went, and refreshes the
     * bridge the part may swing on.
     */
    private static void afterCarve(LivingEntity entity, PoseModel info, Object part,
            PartState s, Matrix4f partWorld, @Nullable Map<Object, Matrix4f> world, Vector3d origin,
            Vector3f dir, @Nullable Corpse corpse, boolean layered, int flesh) {
        // Cloth is never vital, and layered meshes are turned off for it, so cloth pieces always
        // use the plain mesh.
        boolean vital = !s.cloth && vital(info, part);
        if (s.cloth) layered = false;
        /* The live joints of this part, only on a ragdolled corpse and never for cloth. */
        Corpse.PartJoints joints = corpse == null || corpse.knockdown || s.cloth ? null
                : corpse.jointsOf(part);
        // Joints on a halved bone are ignored, so the part falls back to anchoring at its origin.
        if (joints != null && joints.bone().halved) joints = null;
        /*
         * With live joints the part is anchored at the joint to its parent (or its head),
         * otherwise at its origin; vital and blob parts keep their largest island.
         */
        Vector3f anchor = PIVOT;
        // Without a usable joint, vital and blob parts keep their largest island rather than
        // whatever touches the origin; a joint with neither parent nor head leaves both defaults
        // in place.
        boolean keepLargest = vital || info.blob;
        if (joints != null) {
            Vector3f at = joints.parent() != null ? joints.parent() : joints.head();
            if (at != null) { anchor = at; keepLargest = false; }
        }
        // Each returned list is one island that lost its link to the anchor and must be dropped;
        // an empty result means nothing falls.
        List<List<VoxelCarver.Removed>> islands = s.carver.dropIslands(anchor, keepLargest);
        /* Which island each child joint ended up on. */
        int[] on = joints != null && !joints.children().isEmpty()
                ? s.carver.jointPieces(islands, joints.childAt(), 0.15625F) : null;
        if (!islands.isEmpty()) {
            // Marks the part for a rebuild only when something actually fell.
            s.dirty = true;
            boolean head = part == info.headHint;
            int fell = 0;
            for (int i = 0; i < islands.size(); i++) {
                List<VoxelCarver.Removed> island = islands.get(i);
                // `s.dropped` keeps a running voxel total across every carve of this part.
                s.dropped += island.size();
                fell += island.size();
                /*
                 * An island carrying child joints splits off as a branch with those
                 * children still hanging from it; one carrying none falls as a lump.
                 */
                List<Bone> far = new ArrayList<>();
                // Collects the child bones whose joint landed on island `i`; an island with none
                // is spawned as loose pieces, otherwise it becomes a branch on the corpse.
                for (int c = 0; on != null && c < on.length; c++) if (on[c] == i) far.add((Bone) joints.children().get(c));
                if (far.isEmpty()) spawnIsland(entity, part, partWorld, origin, island, dir, corpse, layered, head, flesh);
                else splitOff(entity, corpse, joints.bone(), far, partWorld, origin, island, dir, layered, head, flesh);
            }
            // Children are only re-judged when at least one island fell.
            cutChildren(entity, info, part, s, islands, world, origin, dir, corpse);
            // Limb-loss bookkeeping runs only off a fully ragdolled corpse (none, or a knockdown)
            // and never for vital or blob parts; it receives the carver's reach from the origin
            // and the set of children already cut.
            if ((corpse == null || corpse.knockdown) && !vital && !info.blob)
                LostLimbs.severedByCut(entity, info, part,
                        s.carver.reach(PIVOT), s.carver, s.cutChildren);
        }
        // Runs even when no island fell: children whose joint entry is -2 are loosened at the
        // current time instead of being split off.
        for (int c = 0; on != null && c < on.length; c++)
            if (on[c] == -2)
                corpse.loosen((Bone) joints.children().get(c), RenderState.now());
        // Always runs last, so the bridge reflects the voxels left after every island was removed.
        refreshBridge(s, vital, partWorld);
    }

    /**
     * Splits an island that carries child joints off the corpse, so those children keep
     * hanging beneath it; without gibs the children are only loosened.
     */
    private static void splitOff(LivingEntity entity, Corpse corpse, Bone bone, List<Bone> far, Matrix4f partWorld,
            Vector3d origin, List<VoxelCarver.Removed> island, Vector3f dir, boolean layered, boolean head, int flesh) {
        // One timestamp for every loosen and split in this call.
        double now = RenderState.now();
        // With gibs off, no pieces are built; the children only loosen and stay on the corpse.
        if (!(Boolean) VisceralConfig.CLIENT.gibs.get()) {
            for (Bone b : far) corpse.loosen(b, now);
            return;
        }
        ResourceLocation texture = MobTextures.drawnWith(entity);
        List<Gibs.Gib> pieces = new ArrayList<>();
        for (VoxelCarver.Piece c : VoxelCarver.islandPieces(island)) {
            // Each piece sits on its own grid cube, so its world transform is the part's transform
            // times that cube's cube-to-part matrix.
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            pieces.add(Gibs.piece(corpse.ragdoll, cubeWorld,
                    c.min(), c.max(), VoxelCarver.pieceMesh(c, layered, head, flesh), c.voxels().size(),
                    c.weight(), origin, texture));
        }
        // The split direction is widened to doubles for the corpse API.
        corpse.splitOff(bone, pieces, far, new Vector3d(dir.x, dir.y, dir.z), now);
        // The organ bridge joins the bone's body to the first piece's body, so it needs at least
        // one piece.
        if (!pieces.isEmpty())
            Safe.run("organs out", () -> OrganDangles.bridged(corpse, bone.body, pieces.get(0).body));
    }

    /** A living, vital, non-cloth part holds what hangs from it even where that was carved away. */
    static boolean holdsWhatHangs(PoseModel info, Object part, boolean living, boolean cloth) {
        // Only a living entity holds here; a ragdolled corpse part lets go of what was carved
        // away.
        return living && !cloth && vital(info, part);
    }

    /** What became of the joint a child hangs from after a carve. */
    enum Hold {
        /** Something still stands at the joint. */
        HELD,
        /** The joint went with one of the dropped islands. */
        FELL,
        /** The joint was carved away and nothing stands near it. */
        CARVED_AWAY,
    }

    /** Where {@code child} hangs from {@code part}, in {@code part}'s space. */
    @Nullable
    static Vector3f hangPoint(PoseModel info, Object part, Object child) {
        // A direct child gives its joint from its own local matrix; any other hanger is placed
        // from its rest-pose box through `hungAt`.
        if (info.parent.get(child) == part)
                return info.jointIn(child, info.localMatrix(child, new Matrix4f()), new Vector3f());
        return hungAt(info, part, child);
    }

    /** Judges whether the joint at {@code joint} still holds after the carve. */
    static Hold hold(VoxelCarver carver, @Nullable Vector3f joint, List<List<VoxelCarver.Removed>> islands) {
        // Two radii are used: this tight one first, then 0.15625 as a last check for a joint
        // sitting in a carved hole.
        float reach = 0.09375F;
        // A child with no known hang point is always treated as held, so it is never cut.
        if (joint == null) return Hold.HELD;
        /* A joint outside the carver's geometry is judged at the nearest made voxel. */
        if (!carver.madeNear(joint, reach)) {
            Vector3f at = carver.nearestMade(joint);
            if (at == null) return Hold.HELD;
            joint = at;
        }
        if (carver.standsNear(joint, reach)) return Hold.HELD;
        // The dropped-island test comes before the looser check, so a joint on a fallen island
        // reads FELL even if standing voxels lie within 0.15625. Example: nothing stands within
        // 0.09375, no island is near, one voxel stands within 0.15625, so the result is HELD.
        for (List<VoxelCarver.Removed> island : islands)
            if (VoxelCarver.near(island, joint, reach)) return Hold.FELL;
        return carver.standsNear(joint, 0.15625F) ? Hold.HELD : Hold.CARVED_AWAY;
    }

    /**
     * Cuts loose the children of {@code part} whose joint no longer holds, and throws
     * them and what hangs beneath them as whole pieces.
     */
    private static void cutChildren(LivingEntity entity, PoseModel info, Object part, PartState s,
            List<List<VoxelCarver.Removed>> islands, @Nullable Map<Object, Matrix4f> world, Vector3d origin,
            Vector3f dir, @Nullable Corpse corpse) {
        // "Living" here means no corpse or a knockdown, matching the live-entity case in
        // `holdsWhatHangs`.
        boolean holdsAll = holdsWhatHangs(info, part, corpse == null || corpse.knockdown, s.cloth);
        for (Object child : LostLimbs.hangers(info, part)) {
            // Children already cut and follower parts are never judged again.
            if (s.cutChildren.contains(child) || info.followerOf.containsKey(child)) continue;
            boolean nested = info.parent.get(child) == part;
            boolean otherBody = onOtherBody(corpse, part, child);
            if (nested && otherBody && !corpse.knockdown) continue; // the live joint takes it along with its body
            Hold hold = hold(s.carver, hangPoint(info, part, child), islands);
            // On a living vital part, a carved-away joint still holds; only FELL, or CARVED_AWAY
            // elsewhere, cuts the child.
            if (hold == Hold.HELD || (hold == Hold.CARVED_AWAY && holdsAll)) continue;
            boolean carvedAway = hold == Hold.CARVED_AWAY;
            /* A child on its own ragdoll body is cut loose from the rig rather than spawned as gibs. */
            if (otherBody) {
                Rig.Binding b = corpse.rig.bindings.get(child);
                Bone bone = b == null ? null : corpse.rig.boneOf(b.body());
                if (bone != null && bone != corpse.rig.root)
                        corpse.cutLoose(bone, new Vector3d(dir.x, dir.y, dir.z).mul(1.5).add(0.0, 0.6, 0.0),
                                RenderState.now());
                // Only a knockdown records the child as cut; on a ragdolled corpse it stays
                // unrecorded after being cut loose from the rig.
                if (corpse.knockdown) s.cutChildren.add(child);
                continue;
            }
            s.cutChildren.add(child);
            // The child is recorded before these exits, so a carved-away child, or one skipped for
            // gib budget or a null `world`, is never thrown later.
            if (carvedAway || world == null || !(Boolean) VisceralConfig.CLIENT.gibs.get() || RagdollManager.get().gibCount() > 700) continue;
            // Without a ragdolled corpse the pieces go into a fresh loose bundle with its own
            // debris world and blood; otherwise they join the corpse's debris.
            RagdollManager.Loose loose = corpse == null || corpse.knockdown ? new RagdollManager.Loose(RenderState.now()) : null;
            if (loose != null) loose.blood = Gibs.bloodOf(material(entity));
            Ragdoll debris = loose != null ? loose.debris : corpse.debris;
            ResourceLocation texture = MobTextures.drawnWith(entity);
            List<Gibs.Gib> pieces = new ArrayList<>();
            /* The child and everything hanging beneath it go together. */
            List<Object> going = new ArrayList<>();
            going.add(child);
            going.addAll(LostLimbs.distal(info, child));
            for (Object q : going) {
                Matrix4f qWorld = world.get(q);
                // Parts with no world matrix, followers, hidden parts and parts not drawn add no
                // pieces.
                if (qWorld == null || info.followerOf.containsKey(q) || !info.isShown(q)) continue;
                if (corpse != null && corpse.hiddenParts.contains(q)) continue;
                /* A distal part on its own ragdoll body is cut loose instead. */
                if (q != child && onOtherBody(corpse, part, q)) {
                        // The same cut-loose throw as for the child itself: 1.5 times the blow
                        // direction plus 0.6 upward.
                        Rig.Binding b = corpse.rig.bindings.get(q);
                        Bone bone = b == null ? null : corpse.rig.boneOf(b.body());
                        if (bone != null && bone != corpse.rig.root)
                                corpse.cutLoose(bone, new Vector3d(dir.x, dir.y, dir.z).mul(1.5).add(0.0, 0.6, 0.0),
                                        RenderState.now());
                        continue;
                }
                /* A budget of two pieces per part beneath the cut. */
                List<Gibs.Gib> some = wholePieces(entity, info, q, debris, qWorld, origin, texture, 2);
                if (some != null) pieces.addAll(some);
            }
            // If nothing produced a piece, no bundle is registered and the corpse is not woken.
            if (pieces.isEmpty()) continue;
            {
                // Every piece gets the same velocity and the same spin, so the child and its
                // hangers leave as one. Example: base (0,0,0) and dir (1,0,0) give (1.5, 0.6, 0)
                // for each piece.
                Vector3d base = partVelocity(entity, part, corpse);
                Vector3d angular = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(3.0);
                for (Gibs.Gib g : pieces) {
                    g.body.vel.set(base).fma(1.5, new Vector3d(dir.x, dir.y, dir.z)).add(0.0, 0.6, 0.0);
                    g.body.angVel.set(angular);
                }
                if (loose != null) {
                    loose.gibs.addAll(pieces);
                    loose.debris.wake();
                    RagdollManager.get().addLoose(loose);
                } else {
                    corpse.gibs.addAll(pieces);
                    /* Wake the corpse's debris world so the new pieces start moving. */
                    corpse.debris.wake();
                }
            }
        }
    }

    /**
     * Where {@code hung} hangs from {@code part} at rest, in {@code part}'s space: the
     * middle of the top of its own box.
     */
    @Nullable
    private static Vector3f hungAt(PoseModel info, Object part, Object hung) {
        // Read as min x, y, z in slots 0 to 2 and max x, y, z in slots 3 to 5; a part with no box
        // has no hang point.
        float[] b = info.bounds(hung);
        if (b == null) return null;
        Matrix4f partRest = restOf(info, part);
        Matrix4f hungRest = restOf(info, hung);
        /* Topmost y of the box's corners and the mean of their x and z. */
        float topY = Float.MAX_VALUE;
        Vector3f c = new Vector3f();
        Vector3f mid = new Vector3f();
        // Bits 0, 1 and 2 of `k` pick min or max on x, y and z; for example `k`=5 picks b[3], b[1]
        // and b[5].
        for (int k = 0; k < 8; k++) {
            c.set((k & 1) == 0 ? b[0] : b[3],
                  (k & 2) == 0 ? b[1] : b[4],
                  (k & 4) == 0 ? b[2] : b[5]);
            hungRest.transformPosition(c);
            // Keeps the smallest transformed y, while x and z are averaged, each corner adding an
            // eighth.
            topY = Math.min(topY, c.y);
            mid.add(c.x / 8f, 0f, c.z / 8f);
        }
        Vector3f top = new Vector3f(mid.x, topY, mid.z);
        Matrix4f inv = new Matrix4f(partRest);
        // A near-singular rest matrix yields null instead of an inverse.
        if (Math.abs(inv.determinant()) < 1.0E-9f) return null;
        // Turns the point from the model's rest space into `part`'s rest space.
        return inv.invert().transformPosition(top);
    }

    /** A part's bind-pose transform, composed down its parent chain. */
    private static Matrix4f restOf(PoseModel info, Object part) {
        List<Object> chain = new ArrayList<>();
        // Inserting at the front builds the chain root-first; the cap of 64 stops a looping parent
        // map.
        for (Object x = part; x != null && chain.size() < 64; x = info.parent.get(x)) chain.add(0, x);
        Matrix4f out = new Matrix4f();
        Matrix4f local = new Matrix4f();
        // Multiplies root to leaf, so `out` is root times each link down to `part`.
        for (Object x : chain) out.mul(info.bindLocal(x, local));
        return out;
    }

    private static boolean onOtherBody(@Nullable Corpse corpse, Object part, Object child) {
        // True only when both parts are bound and bound to different bodies; no rig, or an unbound
        // part, means false.
        if (corpse == null || corpse.rig == null) return false;
        Rig.Binding a = corpse.rig.bindings.get(part);
        Rig.Binding b = corpse.rig.bindings.get(child);
        return a != null && b != null && a.body() != b.body();
    }

    /**
     * The velocity at this part: its own body's once it has one, else the tumble body's,
     * else the entity's movement scaled to per second.
     */
    private static Vector3d partVelocity(LivingEntity entity, Object part, @Nullable Corpse corpse) {
        // The copies returned are fresh, so callers may change them without moving any body.
        if (corpse != null && corpse.rig != null) {
            Rig.Binding b = corpse.rig.bindings.get(part);
            if (b != null) return new Vector3d(b.body().vel);
        }
        if (corpse != null && corpse.tumbleBody != null)
                return new Vector3d(corpse.tumbleBody.vel);
        Vec3 v = entity.getDeltaMovement().scale(20.0);
        return new Vector3d(v.x, v.y, v.z);
    }

    /** Spawns an island that carries no child joints as falling pieces. */
    private static void spawnIsland(LivingEntity entity, Object part, Matrix4f partWorld, Vector3d origin,
            List<VoxelCarver.Removed> island, Vector3f dir, @Nullable Corpse corpse,
            boolean layered, boolean head, int flesh) {
        /* Living sand entities shed their islands as sand instead. */
        if (SandVoxels.tracks(entity) && entity.isAlive()) {
                // Tries to chunk the island off as one piece first and sheds it as grains only
                // when that fails.
                if (!SandVoxels.chunkOff(entity, part, partWorld, island)) SandVoxels.grainsOff(partWorld, island);
                return;
        }
        RagdollManager manager = RagdollManager.get();
        // Returns before any piece is built once gibs are off or more than 700 exist.
        if (!(Boolean) VisceralConfig.CLIENT.gibs.get() || manager.gibCount() > 700) return;
        // An island under six voxels is cut into at most two pieces; a larger one keeps its
        // natural pieces.
        boolean tiny = island.size() < 6;
        boolean intoCorpse = corpse != null && !corpse.knockdown;
        RagdollManager.Loose loose = intoCorpse ? null : new RagdollManager.Loose(RenderState.now());
        if (loose != null) loose.blood = Gibs.bloodOf(material(entity));
        // Destination matches `cutChildren`: the corpse's debris world unless there is no
        // ragdolled corpse.
        Ragdoll debris = intoCorpse ? corpse.debris : loose.debris;
        List<Gibs.Gib> sink = intoCorpse ? corpse.gibs : loose.gibs;
        ResourceLocation texture = MobTextures.drawnWith(entity);
        /* The part's own velocity is carried into the pieces. */
        Vector3d base = partVelocity(entity, part, corpse);
        GoreMaterial gore = material(entity);
        EntityDamage owner = DAMAGE.get(entity);
        // Goo is drawn see-through only when this entity's current model lists the part as
        // translucent.
        boolean seeThrough = owner != null && owner.model != null && owner.model.translucent.contains(part);
        List<VoxelCarver.Piece> pieces = tiny
                ? VoxelCarver.pieces(island, 2) : VoxelCarver.islandPieces(island);
        for (VoxelCarver.Piece c : pieces) {
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            Gibs.Gib g = Gibs.piece(debris, cubeWorld,
                    c.min(), c.max(), VoxelCarver.pieceMesh(c, layered, head, flesh), c.voxels().size(),  c.weight(), origin, texture);
            if (tiny) {
                /* Small islands are flung out of the cut. */
                double speed = 2.0 + RANDOM.nextDouble() * 1.5;
                g.body.vel.set(dir.x, dir.y, dir.z).mul(speed)
                        .add(RANDOM.nextGaussian() * 0.6, 1.0 + RANDOM.nextDouble(), RANDOM.nextGaussian() * 0.6);
                g.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(10.0);
            } else {
                // Larger islands leave slower and spin less: 1.2 along the blow, 0.4 up, spin
                // scaled by 2.5 against 10.
                g.body.vel.set(dir.x, dir.y, dir.z).mul(1.2).add(0.0, 0.4, 0.0);
                g.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(2.5);
            }
            // The part's own velocity goes on last for both sizes, so pieces keep the motion of
            // what they fell from.
            g.body.vel.add(base);
            Gibs.goo(g, gore, seeThrough);
            sink.add(g);
        }
        // Woken once after all pieces are in; a loose bundle is registered only now that it holds
        // them.
        debris.wake();
        if (loose != null) manager.addLoose(loose);
    }

    /**
     * Re-derives the bridge a non-vital part may swing on after a carve, retuning its
     * pendulum or creating one while fewer than sixteen exist.
     */
    private static void refreshBridge(PartState s, boolean vital, Matrix4f partWorld) {
        // Vital parts never have a bridge, so they never swing.
        VoxelCarver.Bridge b = vital ? null : s.carver.bridge(PIVOT);
        // Compared by reference; any change of bridge drops the cached outer mesh and forces a
        // rebuild.
        if (b != s.bridge) {
            s.dirty = true;
            s.outerMesh = null;
        }
        s.bridge = b;
        // Losing the bridge also stops any swing in progress.
        if (b == null) { s.pendulum = null; s.swinging = false; return; }
        /* Pendulum length is the hinge-to-centre distance in world space. */
        double length = partWorld.transformDirection(new Vector3f(b.centre())
                .sub(b.hinge())).length();
        // An existing pendulum is always retuned, even over the cap; a new one is made only while
        // fewer than sixteen exist, otherwise the part keeps its bridge without swinging.
        if (s.pendulum != null) s.pendulum.retune(length, b.limpness());
        else if (pendulumCount() < 16) {
            s.pendulum = new LimbPendulum(length, b.limpness());
            s.lastSwing = -1.0;
        }
    }

    private static int pendulumCount() {
        // Walks every part of every tracked entity on each call.
        int n = 0;
        for (EntityDamage d : DAMAGE.values())
                for (PartState s : d.parts.values()) n += s.pendulum != null ? 1 : 0;
        return n;
    }

    /** Flings chips of the carved voxels out of a weapon hit. */
    private static void spawnChips(LivingEntity entity, Matrix4f partWorld, Vector3d origin,
            List<VoxelCarver.Removed> removed, Vector3f dir, @Nullable Vector3d baseVel,
            VoxelCarver.Tool tool, boolean big, @Nullable Corpse corpse,
            boolean layered, boolean head, int flesh, int maxPieces, boolean seeThrough) {
        VisceralConfig.Client cfg = VisceralConfig.CLIENT;
        RagdollManager manager = RagdollManager.get();
        // Acid and a zero piece budget never throw chips, and the 700 gib cap applies here too.
        if (!cfg.gibs.get() || manager.gibCount() > 700 || tool == VoxelCarver.Tool.ACID || maxPieces <= 0) return;
        GoreMaterial gore = material(entity);
        ResourceLocation texture = MobTextures.drawnWith(entity);
        boolean intoCorpse = corpse != null && !corpse.knockdown;
        RagdollManager.Loose loose = null;
        Ragdoll debris;
        List<Gibs.Gib> sink;
        if (intoCorpse) {
            debris = corpse.debris;
            sink = corpse.gibs;
        } else {
            loose = new RagdollManager.Loose(RenderState.now());
            loose.blood = Gibs.bloodOf(gore);
            debris = loose.debris;
            sink = loose.gibs;
        }
        /* Base speed by tool, more for big hits. */
        double speed = (tool == VoxelCarver.Tool.BULLET ? 5.0 : tool == VoxelCarver.Tool.BLAST ? 7.0 : 2.5) * (big ? 1.6 : 1.0);
        /* The entity's movement per second, added to loose chips when no base velocity is given. */
        Vec3 carried = entity.getDeltaMovement().scale(20.0);
        // Both this centre and each chip's position minus `origin` are measured from the same
        // origin, so their difference points outward.
        Vector3f partCentre = partWorld.getTranslation(new Vector3f());
        for (VoxelCarver.Piece c : VoxelCarver.chips(removed, maxPieces)) {
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            Gibs.Gib chip = Gibs.piece(debris, cubeWorld,
                    c.min(), c.max(), VoxelCarver.pieceMesh(c, layered, head, flesh), c.voxels().size(),
                    c.weight(), origin, texture);
            /* Away from the part's centre, for a radial burst. */
            Vector3d at = new Vector3d(chip.body.pos).sub(origin);
            Vector3d away = new Vector3d(at.x - partCentre.x, at.y - partCentre.y, at.z - partCentre.z);
            // A chip at the centre keeps a zero outward push instead of dividing by zero.
            if (away.lengthSquared() > 1.0E-6) away.normalize();
            // Each chip's speed is 0.5 to 1.5 times the base, and 0.6 of it goes outward on top of
            // the blow direction.
            double s = speed * (0.5 + RANDOM.nextDouble());
            chip.body.vel.set(dir.x, dir.y, dir.z).mul(s)
                    .fma(s * 0.6, away)
                    .add(RANDOM.nextGaussian() * 0.8, 1.0 + RANDOM.nextDouble() * 1.5,
                            RANDOM.nextGaussian() * 0.8);
            // A given base velocity always wins; without one, only loose chips inherit the
            // entity's motion, and chips in a corpse get nothing added.
            if (baseVel != null) chip.body.vel.add(baseVel);
            else if (!intoCorpse) chip.body.vel.add(carried.x, carried.y, carried.z);
            chip.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(12.0);
            Gibs.goo(chip, gore, seeThrough);
            sink.add(chip);
        }
        debris.wake();
        if (loose != null) manager.addLoose(loose);
    }

    /**
     * Carves a part of a corpse right away, spawns the chips and handles what falls off.
     * @return the voxels the blow removed
     */
    static List<VoxelCarver.Removed> carveNow(Corpse corpse, Object part, Matrix4f partWorld,
            Vector3d origin, Vector3d point, Vector3d into, Vector3d throwDir,
            VoxelCarver.Tool tool, float damage, float force, boolean big, Vector3d baseVel, int maxPieces) {
        LivingEntity entity = corpse.entity;
        // With carving off or no rig, nothing is carved and an empty list is returned.
        if (!enabled() || corpse.rig == null) return List.of();
        PoseModel info = corpse.rig.info;
        EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
        /* A new model invalidates the carved state of the old one. */
        if (d.model != info) {
            if (d.model != null) d.parts.clear();
            d.model = info;
        }
        PartState s = d.parts.get(part);
        // Part states are made on first hit; a part with no cube geometry can never be carved.
        if (s == null) {
            List<CubeGeo> cubes = info.cubeGeometry(part);
            if (cubes.isEmpty()) return List.of();
            s = newState(entity, info, part, cubes);
            d.parts.put(part, s);
        }
        /* The ray into part-local space, starting one unit before the hit point. */
        Matrix4f inv = new Matrix4f(partWorld).invert();
        Vector3f p = new Vector3f((float) (point.x - origin.x),
                (float) (point.y - origin.y), (float) (point.z - origin.z));
        // The hit point is taken relative to `origin`, the same frame as `partWorld`.
        Vector3f dir = new Vector3f((float) into.x, (float) into.y, (float) into.z).normalize();
        Vector3f o1 = inv.transformPosition(new Vector3f(p).fma(-1.0f, dir), new Vector3f());
        // Re-normalised after the transform, since the part matrix may scale.
        Vector3f dl = inv.transformDirection(new Vector3f(dir), new Vector3f()).normalize();
        Vector3f pl = inv.transformPosition(new Vector3f(p), new Vector3f());
        fineWounds(entity, d, s, partWorld);
        List<VoxelCarver.Removed> removed = s.carver.carve(o1, dl, pl,
                tool, damage, force, big, RANDOM.nextInt());
        fineDone(s);
        // An empty carve skips chips, islands and the bridge refresh alike.
        if (removed.isEmpty()) return removed;
        s.dirty = true;
        GoreMaterial gore = material(entity);
        // Only blood and ender gore get layered meshes, with flesh 55% of the way toward the
        // material's flesh tint; every other kind uses its plain colour.
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        /* Chips are thrown along the caller's direction. */
        Vector3f t = new Vector3f((float) throwDir.x, (float) throwDir.y, (float) throwDir.z);
        if (t.lengthSquared() > 1.0E-6) t.normalize();
        spawnChips(entity, partWorld, origin, removed, t, baseVel, tool, big,
                corpse, layered, part == info.headHint, flesh, WeaponWounds.chips(tool, maxPieces), s.translucent);
        // Copies for the lambda; `push` is its own vector, so `afterCarve` never shares `t` with
        // the chips.
        PartState state = s;
        Vector3f push = new Vector3f(t);
        // `world` is passed as null, so `cutChildren` never throws cut children as gibs from here;
        // only children on their own ragdoll bodies are cut loose.
        Safe.run("voxel islands", () -> afterCarve(entity, info, part, state, partWorld,
                null, origin, push, corpse, layered, flesh));
        return removed;
    }

    /*
     * Keeps per-entity, per-part voxel damage for corpses and applies it: plane cuts that fly the
     * cut-off voxels as gibs, gradual stripping toward bone by fire, acid, rot and similar modes, lava
     * or heat burns, ossifying and mending. Every entry point looks up or creates the entity's
     * EntityDamage, drops all part states when the rig's PoseModel has changed, and lazily builds a
     * PartState (with its VoxelCarver) from the part's cube geometry within a budget of twice
     * mostParts(info) states. Each change sets the part's dirty flag. Query methods (remainingBounds,
     * fleshAt, carvedVersion, remainingFraction) only read existing state and treat an untracked part
     * as intact.
     */

	/** Slices {@code part} of the corpse along the plane through {@code p} with normal {@code n},
	 *  keeping the side given by {@code keepSign}, and returns the cut-off voxels as gib pieces.
	 *  Empty when damage is off, the part has no geometry, or nothing was cut. */
	static List<Gibs.Gib> slice(Corpse corpse, Object part, Matrix4f partWorld,
			Vector3d origin, Vector3d p, Vector3d n, int keepSign, Ragdoll into, boolean seared) {
		final LivingEntity entity = corpse.entity;
		if (!enabled() || corpse.rig == null) return List.of();
		PoseModel info = corpse.rig.info;
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		// Part states hold carvers built from the old model's geometry, so a model change discards
		// all of them before the new model is recorded.
		if (d.model != info) {
			if (d.model != null) d.parts.clear();
			d.model = info;
		}
		PartState s = d.parts.get(part);
		if (s == null) {
			List<CubeGeo> cubes = info.cubeGeometry(part);
			if (cubes.isEmpty()) return List.of();
			s = newState(entity, info, part, cubes);
			d.parts.put(part, s);
		}
		// Plane point relative to {@code origin}; voxels on the far side of {@code keepSign} are cut off.
		Vector3f p1 = new Vector3f((float) (p.x - origin.x), (float) (p.y - origin.y), (float) (p.z - origin.z));
		Vector3f n1 = new Vector3f((float) n.x, (float) n.y, (float) n.z);
		Vector3f w = new Vector3f();
		// A voxel is cut when keepSign times its signed distance from the plane is negative, with
		// w reused for every voxel. Example: n=(0,1,0), p1.y=0.5 and a voxel landing at y=0.2 give
		// -0.3, so keepSign 1 cuts it and keepSign -1 keeps it. Because p1 is taken relative to
		// origin, partWorld has to yield origin-relative positions for the comparison to hold.
		List<VoxelCarver.Removed> removed = s.carver.sliceOff(c -> keepSign * partWorld.transformPosition(c, w).sub(p1).dot(n1) < 0f);
		if (removed.isEmpty()) return List.of();
		// Seared cuts treat both faces of the cut one way; other cuts get wound walls on the
		// removed voxels.
		if (seared) VoxelCarver.searBothSides(removed); else VoxelCarver.woundWalls(removed);
		s.dirty = true;
		// Rebuild the bridge over the cut; head and torso count as vital.
		final PartState state = s;
		Safe.run("voxel bridge", () -> refreshBridge(state, part == info.headHint || part == info.torsoHint, partWorld));
		GoreMaterial gore = material(entity);
		// Blood and ender gore are layered, the same test scorches makes; their flesh colour is
		// the gore colour mixed with the flesh tint by 0.55, while other gore uses its plain
		// colour.
		boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
		int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
		ResourceLocation texture = MobTextures.drawnWith(entity);
		// Split the cut voxels into connected pieces, biggest first, each flown as its own gib.
		List<VoxelCarver.Piece> pieces = new ArrayList<>(VoxelCarver.pieces(removed, 4));
		// Descending by voxel count, so the first gib in the result is always the largest piece.
		pieces.sort((a, b) -> Integer.compare(b.voxels().size(), a.voxels().size()));
		List<Gibs.Gib> out = new ArrayList<>();
		for (VoxelCarver.Piece c : pieces) {
			// Prepending partWorld to the cube's cube-to-part transform lets the piece mesh, built
			// in cube space, be placed directly in world space.
			Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
			out.add(Gibs.piece(into, cubeWorld, c.min(), c.max(),
					VoxelCarver.pieceMesh(c, layered, part == info.headHint, flesh),
					c.voxels().size(), c.weight(), origin, texture));
		}
		return out;
	}

	/** Bounds, in body space, of the voxels still left on {@code part}; null when the part has no
	 *  state or nothing of it is left. */
	@Nullable
	static Vector3f[] remainingBounds(LivingEntity entity, Object part, Matrix4f partWorld, Matrix4f bodyWorld) {
		EntityDamage d = DAMAGE.get(entity);
		PartState s = d == null ? null : d.parts.get(part);
		if (s == null) return null;
		// Inverse body transform times part transform maps part-space points into body space.
		Matrix4f toBody = new Matrix4f(bodyWorld).invert().mul(partWorld);
		// Starting from the float extremes lets the first corner set both bounds.
		Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
		Vector3f c = new Vector3f();
		boolean any = false;
		for (VoxelCarver.Removed r : s.carver.remaining()) {
			VoxelCarver.Grid g = r.grid();
			// Each of a cell's 8 corners comes from the three low bits: bit 0 adds 1 to i, bit 1
			// to j, bit 2 to k. Corner 5 (binary 101) gives (i+1, j, k+1). The cell minimum of the
			// next index is used as the far corner.
			for (int corner = 0; corner < 8; corner++) {
				g.cellMin(r.i() + (corner & 1), r.j() + ((corner >> 1) & 1), r.k() + ((corner >> 2) & 1), c);
				g.cube.cubeToPart().transformPosition(c);
				toBody.transformPosition(c);
				min.min(c);
				max.max(c);
			}
			any = true;
		}
		// any stays false when the carver has no voxels left, and then null is returned rather
		// than the inverted sentinel box.
		return any ? new Vector3f[] { min, max } : null;
	}

	/** Burns the corpse's parts toward the bone, all at the same {@code progress}. */
	static void burnToBone(Corpse corpse, double progress) {
		strip(corpse, progress, Strip.FIRE);
	}

	/** Turns every part straight to bone. */
	static void ossify(Corpse corpse) {
		// forEachPart creates states for parts not yet tracked, so parts that were never damaged
		// are ossified as well, as far as the part budget allows.
		forEachPart(corpse, (part, s, head) -> {
			s.carver.boneAll(head);
			s.dirty = true;
		});
	}

	/** Restores every part's voxels and clears its strip, bridge and swing state. */
	static void mend(Corpse corpse) {
		EntityDamage d = DAMAGE.get(corpse.entity);
		// Mending only touches parts that already have state; an entity with no entry has nothing
		// to restore.
		if (d == null) return;
		for (PartState s : d.parts.values()) {
			s.carver.mendAll();
			// After refilling, cloth parts are shelled again over every voxel.
			if (s.cloth) s.carver.shell(r -> true);
			// Clearing the plan and burned count makes the next strip call build a fresh plan
			// instead of resuming the old one.
			s.burnPlan = null;
			s.burned = 0;
			s.dirty = true;
			s.dropped = 0;
			s.bridge = null;
			s.pendulum = null;
			s.swinging = false;
			s.cutChildren.clear();
		}
	}

	/** A part together with its carver, as handed to the dust sweep. */
	record DustPart(Object part, VoxelCarver carver) {
	}

	private interface PartVisitor {
		void visit(Object part, PartState state, boolean head);
	}

	/** Whether a world point is hot enough to burn. */
	interface WorldHot {
		boolean at(double x, double y, double z);
	}

	/** Shown or already damaged parts that are not cut off, each put into dust mode. */
	private static List<DustPart> dustParts(Corpse corpse, EntityDamage d, PoseModel info) {
		// An identity set, matching the == comparisons of part objects used elsewhere in this
		// class.
		Set<Object> cutOff = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PartState s : d.parts.values()) cutOff.addAll(s.cutChildren);
		List<DustPart> out = new ArrayList<>();
		for (Object part : corpse.rig.bindings.keySet()) {
			if (info.followerOf.containsKey(part) || corpse.hiddenParts.contains(part) || cutOff.contains(part)) continue;
			PartState s = d.parts.get(part);
			// Hidden parts still join the sweep once their carver is damaged.
			if (!info.isShown(part) && (s == null || !s.carver.damaged())) continue;
			if (s == null) {
				// Budget check: with twice mostParts(info) states already held, no new state is
				// created and the part is skipped.
				if (d.parts.size() >= mostParts(info) * 2) continue;
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) continue;
				s = newState(corpse.entity, info, part, cubes);
				d.parts.put(part, s);
			}
			// Setting the mode to DUST means a later strip in any other mode sees a mode change
			// and builds a new plan.
			s.stripMode = Strip.DUST;
			out.add(new DustPart(part, s.carver));
		}
		return out;
	}

	static void dustChanged(LivingEntity entity, Object part) {
		EntityDamage d = DAMAGE.get(entity);
		PartState s = d == null ? null : d.parts.get(part);
		if (s != null) {
			s.dirty = true;
			// Clearing covers along with setting dirty makes the part's next rebuild start without
			// its old covers.
			s.covers.clear();
		}
	}

	/** Visits every drawn part of the corpse, creating its state when the part budget allows. */
	private static void forEachPart(Corpse corpse, PartVisitor visitor) {
		LivingEntity entity = corpse.entity;
		if (!enabled() || corpse.rig == null) return;
		PoseModel info = corpse.rig.info;
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		if (d.model != info) {
			if (d.model != null) d.parts.clear();
			d.model = info;
		}
		for (Object part : corpse.rig.bindings.keySet()) {
			// Follower parts and hidden parts are never visited.
			if (info.followerOf.containsKey(part) || corpse.hiddenParts.contains(part)) continue;
			PartState s = d.parts.get(part);
			if (s == null) {
				if (d.parts.size() >= mostParts(info) * 2) continue;
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) continue;
				s = newState(entity, info, part, cubes);
				d.parts.put(part, s);
			}
			// The head flag is true only for the model's head hint part.
			visitor.visit(part, s, part == info.headHint);
		}
	}

	static void strip(Corpse corpse, double progress, Strip mode) {
		strip(corpse, bone -> progress, mode);
	}

	/** Strips every part toward the bone by its bone's progress (0..1) in the given mode. */
	static void strip(Corpse corpse, ToDoubleFunction<Bone> progressOf, Strip mode) {
		LivingEntity entity = corpse.entity;
		if (!enabled() || corpse.rig == null) return;
		PoseModel info = corpse.rig.info;
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		if (d.model != info) {
			if (d.model != null) d.parts.clear();
			d.model = info;
		}
		ClientLevel level = Minecraft.getInstance().level;
		for (Map.Entry<Object, Rig.Binding> e : corpse.rig.bindings.entrySet()) {
			Object part = e.getKey();
			if (info.followerOf.containsKey(part) || corpse.hiddenParts.contains(part)) continue;
			Bone bone = corpse.rig.boneOf(e.getValue().body());
			double progress = progressOf.applyAsDouble(bone);
			PartState s = d.parts.get(part);
			// Carving skips parts with no progress unless a carve is already under way on them.
			if (mode == Strip.CARVE && progress <= 0.0
					&& (s == null || s.burnPlan == null || s.stripMode != mode)) continue;
			if (s == null) {
				if (d.parts.size() >= mostParts(info) * 2) continue;
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) continue;
				s = newState(entity, info, part, cubes);
				d.parts.put(part, s);
			}
			// A plan is built when there is none or the mode changed, resetting burned to 0, so a
			// mode switch counts the new plan from its start. DISSOLVE leaves no bone core; other
			// modes take the shape from bonesFor.
			if (s.burnPlan == null || s.stripMode != mode) {
				VoxelCarver.Bones kind = mode == Strip.DISSOLVE ? VoxelCarver.Bones.NONE : bonesFor(info, part, bone);
				s.stripMode = mode;
				s.burned = 0;
				s.skull = kind == VoxelCarver.Bones.SKULL;
				// MELT uses a pit plan, DECAY a decay plan and every other mode a skeleton plan,
				// each from a fresh random seed.
				s.burnPlan = mode == Strip.MELT ? s.carver.pitPlan(kind, RANDOM.nextInt())
						: mode == Strip.DECAY ? s.carver.decayPlan(kind, RANDOM.nextInt())
						: s.carver.skeletonPlan(kind, RANDOM.nextInt());
				s.dirty = true;
			}
			// Progress is clamped to 1 and scaled to the plan length. Example: a 200-entry plan at
			// progress 0.3 gives 60; with 40 already burned, entries 40 to 59 go now. Lower
			// progress than before removes nothing and restores nothing.
			int target = (int) Math.round(Math.min(1.0, progress) * s.burnPlan.size());
			if (target > s.burned) {
				List<VoxelCarver.Removed> gone;
				// Read as (not MELT and not DECAY) or no skull: only MELT or DECAY on a part whose
				// skull has not shown yet take the boneAway path.
				if (mode != Strip.MELT && mode != Strip.DECAY || !s.skull) {
					gone = s.carver.burnAway(s.burnPlan, s.burned, target);
					if (mode == Strip.MELT) VoxelCarver.acidWalls(gone);
					else if (mode == Strip.DECAY) VoxelCarver.rotWalls(gone);
				} else {
					gone = s.carver.boneAway(s.burnPlan, s.burned, target);
				}
				s.burned = target;
				s.dirty = true;
				// Now and then a particle rises from one of the voxels just removed.
				if (level != null && s.seenFrame >= 0L && !gone.isEmpty() && RANDOM.nextInt(3) == 0) {
					VoxelCarver.Removed r = gone.get(RANDOM.nextInt(gone.size()));
					// s.world yields camera-relative coordinates, so adding the camera position
					// gives the absolute point for the particle.
					Vector3f c = s.world.transformPosition(r.grid().centerInPart(r.i(), r.j(), r.k(), new Vector3f()));
					double px = RenderState.cam.x + c.x, py = RenderState.cam.y + c.y, pz = RenderState.cam.z + c.z;
					switch (mode) {
						case FIRE -> level.addParticle(RANDOM.nextInt(4) == 0 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
								px, py, pz, 0.0, 0.03, 0.0);
						case ACID, DISSOLVE -> level.addParticle(Particles.dust(new Vector3f(0.55f, 0.95f, 0.2f), 0.8f),
								px, py, pz, 0.0, 0.05, 0.0);
						case ROT, DECAY -> level.addParticle(Particles.dust(new Vector3f(0.28f, 0.3f, 0.16f), 0.9f),
								px, py, pz, 0.0, 0.02, 0.0);
						case MELT -> {
							level.addParticle(Particles.dust(new Vector3f(0.55f, 0.95f, 0.2f), 0.8f),
									px, py, pz, 0.0, 0.05, 0.0);
							if (RANDOM.nextInt(3) == 0) {
								level.addParticle(ParticleTypes.BUBBLE_POP, px, py, pz, 0.0, 0.02, 0.0);
							}
							if (RANDOM.nextInt(3) == 0) {
								level.addParticle(Particles.dust(new Vector3f(0.45f, 0.7f, 0.15f), 0.6f),
										px, py, pz, 0.0, -0.15, 0.0);
							}
						}
						case CARVE -> level.addParticle(new DustParticleOptions(new Vector3f(0.55f, 0.08f, 0.06f), 0.9f),
								px, py, pz, 0.0, -0.04, 0.0);
						default -> {
						}
					}
				}
			}
			// The skull shows once stripping is far enough along.
			if (s.skull && progress >= (mode != Strip.MELT && mode != Strip.DECAY ? 0.45 : 1.0)
					&& mode != Strip.DISSOLVE) {
				s.skull = false;
				s.carver.markSkull();
				s.dirty = true;
			}
		}
	}

	/** True for blood and ender gore. */
	static boolean scorches(GoreMaterial gore) {
		return gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
	}

	private static int rotSeed(Corpse corpse, Object part) {
		// Fixed for a given entity and part object, so repeated rot calls start from the same
		// seed.
		return corpse.entity.getId() * 31 + System.identityHashCode(part);
	}

	/** Rots patches on every solid, non-cloth part and strips bone by {@code boneShare};
	 *  true if anything changed. */
	static boolean rot(Corpse corpse, double patches, double boneShare) {
		if (!enabled() || corpse.rig == null) return false;
		// One-element array so the visitor lambda can set the flag.
		boolean[] any = { false };
		forEachPart(corpse, (part, s, head) -> {
			// Translucent and cloth parts never rot.
			if (s.translucent || s.cloth) return;
			if (s.carver.rotPatches(patches, rotSeed(corpse, part))) {
				s.dirty = true;
				any[0] = true;
			}
		});
		// Any positive bone share reports a change, even when the strip removed no voxels.
		if (boneShare > 0.0) {
			strip(corpse, boneShare, Strip.DECAY);
			any[0] = true;
		}
		return any[0];
	}

	/** Burns the parts whose bodies sit in lava, voxel by voxel below the lava surface. */
	static boolean lavaBurn(Corpse corpse, ClientLevel level, double seconds, boolean toBone) {
		// The lava-height cache lasts one call, so lava that moves is picked up on the next call.
		Map<Long, Float> tops = new HashMap<>();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		return heatBurn(corpse, level, seconds, toBone, b -> b.inLava,
				(x, y, z) -> inLava(level, tops, at, x, y, z));
	}

	/** Burns the parts whose body passes {@code heated}, each voxel where {@code worldHot} reports
	 *  the world hot; {@code toBone} lets the burn go down to the bone. True if anything burned. */
	static boolean heatBurn(Corpse corpse, ClientLevel level, double seconds, boolean toBone,
			Predicate<RigidBody> heated, WorldHot worldHot) {
		// A zero or negative time step changes nothing and returns false.
		if (!enabled() || corpse.rig == null || seconds <= 0.0) return false;
		PoseModel info = corpse.rig.info;
		EntityDamage d = DAMAGE.computeIfAbsent(entity(corpse), e -> new EntityDamage());
		useModel(d, info);
		boolean any = false;
		for (var e : corpse.rig.bindings.entrySet()) {
			Object part = e.getKey();
			RigidBody body = e.getValue().body();
			// Disabled or unheated bodies are skipped before any state is created, so cold parts
			// spend none of the part budget.
			if (body.disabled || !heated.test(body)) continue;
			if (info.followerOf.containsKey(part) || corpse.hiddenParts.contains(part)) continue;
			PartState s = d.parts.get(part);
			if (s == null) {
				if (d.parts.size() >= mostParts(info) * 2) continue;
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) continue;
				s = newState(entity(corpse), info, part, cubes);
				d.parts.put(part, s);
			}
			if (s.translucent) continue; // translucent parts never burn
			Matrix4f rel = e.getValue().rel();
			Vector3f inBody = new Vector3f();
			Vector3d world = new Vector3d();
			// Maps a part-space voxel point through rel into body space, then through the body's
			// rotation and position into world space. inBody and world are reused for every voxel
			// of this part.
			VoxelCarver.Hot hot = p -> {
				rel.transformPosition(p, inBody);
				world.set(inBody.x, inBody.y, inBody.z);
				body.rot.transform(world).add(body.pos);
				return worldHot.at(world.x, world.y, world.z);
			};
			VoxelCarver.Bones kind = bonesFor(info, part, corpse.rig.boneOf(body));
			if (s.carver.heatInLava(hot, seconds, kind, toBone)) {
				s.dirty = true;
				any = true;
				// Flame or smoke now and then over a burning body.
				if (RANDOM.nextInt(3) == 0) {
					// Particles start 0.1 above the body, with a Gaussian horizontal spread of
					// 0.1.
					double sx = body.pos.x + RANDOM.nextGaussian() * 0.1, sz = body.pos.z + RANDOM.nextGaussian() * 0.1;
					level.addParticle(RANDOM.nextInt(4) == 0 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
							sx, body.pos.y + 0.1, sz, 0.0, 0.04, 0.0);
				}
			}
		}
		return any;
	}

	private static net.minecraft.world.entity.LivingEntity entity(Corpse corpse) {
		return corpse.entity;
	}

	/** True where {@code (x,y,z)} lies below the lava surface of its block; each block's surface
	 *  height is looked up once and cached in {@code tops}. */
	private static boolean inLava(ClientLevel level, Map<Long, Float> tops,
			BlockPos.MutableBlockPos at, double x, double y, double z) {
		at.set(Math.floor(x), Math.floor(y), Math.floor(z));
		long key = at.asLong();
		Float top = tops.get(key);
		if (top == null) {
			FluidState f = level.getFluidState(at);
			// Non-lava blocks cache negative infinity, so the test below always fails for them.
			top = f.is(FluidTags.LAVA) ? at.getY() + f.getHeight(level, at) : Float.NEGATIVE_INFINITY;
			tops.put(key, top);
		}
		// Example: lava at block y 64 with fluid height 0.875 has top 64.875; a point at y 64.88
		// still counts because of the 0.02 margin.
		return y < top + 0.02;
	}

	/** The flesh state at a body-local point: 1 when an intact or non-carved part covers it,
	 *  otherwise the best state among the carved parts there; 0 when the body has no drawn parts,
	 *  -1 without a rig. */
	static int fleshAt(Corpse corpse, RigidBody body, Vector3d local) {
		if (corpse.rig == null) return -1;
		EntityDamage d = DAMAGE.get(corpse.entity);
		boolean anyPart = false;
		int best = -1;
		Vector3f p = new Vector3f();
		Matrix4f toPart = new Matrix4f();
		for (var e : corpse.rig.bindings.entrySet()) {
			if (e.getValue().body() != body || corpse.hiddenParts.contains(e.getKey())
					|| corpse.rig.info.followerOf.containsKey(e.getKey())) continue;
			anyPart = true;
			PartState s = d == null ? null : d.parts.get(e.getKey());
			// Any untracked, undamaged or cloth part on this body ends the search with full flesh
			// at once.
			if (s == null || !s.carver.damaged() || s.cloth) return 1; // intact or cloth part = whole flesh
			// rel maps part space to body space, so its inverse brings the body-local point into
			// the part.
			toPart.set(e.getValue().rel()).invert();
			toPart.transformPosition(p.set((float) local.x, (float) local.y, (float) local.z));
			int at = s.carver.stateAt(p);
			if (at == 1) return 1;
			// Without any part at state 1, the highest state found among the carved parts is
			// returned.
			best = Math.max(best, at);
		}
		return anyPart ? best : 0; // body with no drawn parts
	}

	/** Rebuild key for one body: the hidden-part count mixed with the carve versions of the parts
	 *  on it. */
	static int carvedVersion(Corpse corpse, RigidBody body) {
		if (corpse.rig == null) return 0;
		EntityDamage d = DAMAGE.get(corpse.entity);
		// The hidden count is scaled by 7919, then each part on the body folds in its carver
		// version plus 1, so version 0 differs from an untracked part's 0. Overflow only wraps,
		// which is harmless for a key, but the value depends on the bindings' iteration order.
		int v = corpse.hiddenParts.size() * 7919;
		for (var e : corpse.rig.bindings.entrySet()) {
			if (e.getValue().body() != body) continue;
			PartState s = d == null ? null : d.parts.get(e.getKey());
			v = v * 31 + (s == null ? 0 : s.carver.version() + 1);
		}
		return v;
	}

	/** The bone shape of a part's core, from its role (taken from its ragdoll bone when the part
	 *  is only attached) and its name. */
	static VoxelCarver.Bones bonesFor(PoseModel info, Object part, @Nullable Bone bone) {
		PartRole role = ModelRoles.role(info, part);
		// An ATTACHED role is replaced by the bone's role only when the bone belongs to this very
		// part; arms and legs map to the left-side roles.
		if (bone != null && bone.part == part && role == PartRole.ATTACHED) {
			role = switch (bone.role) {
				case HEAD -> PartRole.HEAD;
				case TORSO -> PartRole.TORSO;
				case ARM -> PartRole.LEFT_ARM;
				case LEG -> PartRole.LEFT_LEG;
				default -> role;
			};
		}
		// A neck's core is a rod.
		if (Bone.isNeckName(info.nameOf(part))) return VoxelCarver.Bones.ROD;
		return BoneShapes.kindFor(role, BakedPartNames.nameOf(info, part),
				part == info.headHint, part == info.torsoHint);
	}

	/** Fraction of {@code part}'s voxels still solid (1 when the part is untracked). */
	static double remainingFraction(LivingEntity entity, Object part) {
		EntityDamage d = DAMAGE.get(entity);
		PartState s = d == null ? null : d.parts.get(part);
		// The divisor is at least 1, so a carver with zero voxels yields 0 rather than dividing by
		// zero.
		return s == null ? 1.0 : (double) s.carver.solidCount() / Math.max(1, s.carver.totalCount());
	}

	/** Same as the full overload, with {@code hollowed} set. */
	@Nullable
	static SlimeBody slimeBody(LivingEntity entity, PoseSnapshot pose, int resolution, int tile, long seed,
			double now) {
		return slimeBody(entity, pose, resolution, tile, seed, now, true);
	}

    /*
     * Keeps carved voxel damage for each entity and turns it into draw calls, debris pieces, slime
     * bodies and gradual healing. render draws every part's carved mesh in four passes, rebuilding
     * meshes first when their layout changed or they are dirty. tick trims the meshes of long-unseen
     * dead bodies, runs healing and drops entries whose entity is gone and has no corpse. slimeBody,
     * wholePieces and remainingChips rebuild a body or part in other forms, and the slime and chip
     * paths remove the part states they use. The static scratch matrices and emitRotten flag are
     * overwritten for each entity and part, so render and emit must not run at the same time.
     */

    /**
     * Running total of nanoseconds spent rebuilding meshes inside render.
     */
    private static long remeshNanos;
    /** The frame remeshAllowed last saw, and remeshNanos as that frame began. */
    private static long remeshFrame = -1L;
    private static long remeshFrameStart;
    /** Mesh rebuilding time a frame may spend on dirty parts before they wait for the next. */
    private static final long REMESH_NANOS_PER_FRAME = 2_000_000L;

    /** Whether this frame's mesh rebuilding has time left. */
    private static boolean remeshAllowed() {
        if (remeshFrame != RenderState.frame) {
            remeshFrame = RenderState.frame;
            remeshFrameStart = remeshNanos;
        }
        return remeshNanos - remeshFrameStart < REMESH_NANOS_PER_FRAME;
    }

    /** Scratch matrices reused for every part drawn, so rendering allocates none. */
    private static final Matrix4f R_POSE = new Matrix4f();
    private static final Matrix3f R_NORMAL = new Matrix3f();
    /**
     * R_PART_NORMAL receives the normal matrix of a part's world matrix before it is folded into
     * R_NORMAL. Each emit call must be done with R_POSE and R_NORMAL before they are reset for the
     * outer or worn mesh.
     */
    private static final Matrix3f R_PART_NORMAL = new Matrix3f();

    /**
     * Same as the full overload with takes set, so every part state that is found is removed from
     * the entity's damage.
     */
    @Nullable
    static SlimeBody slimeBody(LivingEntity entity, PoseSnapshot pose, int resolution, int tile,
                               long seed, double now, boolean hollowed) {
        return slimeBody(entity, pose, resolution, tile, seed, now, hollowed, true);
    }

    /**
     * First applies pending cuts younger than half a second. It then sorts each posed cube by its
     * width against the widest cube and adds it to the SlimeBody as a wall, a feature or core
     * quads.
     */
    @Nullable
    static SlimeBody slimeBody(LivingEntity entity, PoseSnapshot pose, int resolution, int tile,
                               long seed, double now, boolean hollowed, boolean takes) {
        PoseModel info = pose.info;
        Vector3d origin = pose.origin;
        EntityDamage d = DAMAGE.get(entity);

        // Pending cuts are applied only while voxel damage is enabled, but they are cleared in
        // either case further down.
        if (d != null && !d.pending.isEmpty() && enabled()) {
            useModel(d, info);
            // Snapshot part matrices are relative to the entity origin. Multiplying by origin
            // minus camera position first makes the matrices given to apply camera-relative.
            Matrix4f shift = new Matrix4f().translation(
                    (float) (origin.x - RenderState.cam.x), (float) (origin.y - RenderState.cam.y),
                    (float) (origin.z - RenderState.cam.z));
            Map<Object, Matrix4f> cam = new IdentityHashMap<>();
            for (Map.Entry<Object, Matrix4f> e : pose.parts.entrySet())
                cam.put(e.getKey(), new Matrix4f(shift).mul(e.getValue()));
            EntityDamage dd = d;
            // Works on a copy of the list. Each cut newer than 0.5 seconds is reanchored to
            // drawnAt(entity, null) before it is applied.
            for (Pending p : new ArrayList<>(d.pending))
                if (now - p.time < 0.5)
                    Safe.run("killing cut",
                            () -> apply(entity, dd, info, cam, p.reanchored(drawnAt(entity, null)), null));
            // Stale cuts are dropped along with the applied ones, so a cut is never tried twice.
            d.pending.clear();
        }

        // The first top-level part's matrix is the reference. With no top-level part, or none
        // posed, there is no body.
        Matrix4f ref = info.topLevel.isEmpty() ? null : pose.parts.get(info.topLevel.get(0));
        if (ref == null) return null;
        Vector3f side = ref.transformDirection(new Vector3f(1, 0, 0), new Vector3f());
        // Yaw comes from the reference x axis flattened onto the ground. If that axis points
        // almost straight up (squared flat length at most 1e-8), yaw is 0. For example, side
        // (0,0,-1) gives atan2(1,0), which is about 1.571.
        float yaw = side.x * side.x + side.z * side.z > 1e-8f ? (float) Math.atan2(-side.z, side.x) : 0f;
        // span is the widest x or z extent of any cube whose part has a matrix in this pose.
        float span = 0f;
        for (Object part : info.all)
            for (CubeGeo c : pose.parts.containsKey(part) ? info.cubeGeometry(part) : List.<CubeGeo>of())
                span = Math.max(span, Math.max(c.max().x - c.min().x, c.max().z - c.min().z));

        GoreMaterial gore = material(entity);
        boolean magma = gore.color() == 0xE0621B;
        int wet = magma ? 0xF2A23A : SlimeBody.wetOf(gore.color());
        SlimeBody body = new SlimeBody(resolution, tile, seed, gore.color(), wet);
        for (Object part : info.all) {
            Matrix4f m = pose.parts.get(part);
            List<CubeGeo> cubes = m == null ? List.<CubeGeo>of() : info.cubeGeometry(part);
            PartState s = d == null ? null : d.parts.get(part);
            for (int c = 0; c < cubes.size(); c++) {
                CubeGeo cube = cubes.get(c);
                // The carved grid is matched by cube index. A part without a state, or with fewer
                // grids, counts as uncarved.
                VoxelCarver.Grid carved = s != null && c < s.carver.grids.size() ? s.carver.grids.get(c) : null;
                float across = Math.max(cube.max().x - cube.min().x, cube.max().z - cube.min().z);
                Matrix4f world = new Matrix4f(m).mul(cube.cubeToPart());
                // With span 10, an 8-wide cube becomes a wall and a 3-wide cube becomes a feature.
                // A 5-wide cube becomes core only when the body is not hollowed. Feature and core
                // cubes are skipped once fully carved away.
                if (across >= span * 0.8f) {
                    body.addWall(cube, world, carved);
                } else if ((across <= span * 0.35f || !hollowed)
                           && (carved == null || carved.anyLeft())) {
                    List<VoxelCarver.Quad> into = across <= span * 0.35f ? body.features : body.core;
                    for (CubeGeo.Face f : cube.faces()) {
                        Vector3f[] corners = new Vector3f[4];
                        for (int i = 0; i < 4; i++)
                            corners[i] = world.transformPosition(f.corners()[i], new Vector3f());
                        // Each cube face becomes one world-space quad with a normalized normal,
                        // the skin flag set and white color.
                        into.add(new VoxelCarver.Quad(corners, f.u(), f.v(),
                                world.transformDirection(f.normal(), new Vector3f()).normalize(), true,
                                0xFFFFFF));
                    }
                }
            }
            // Removing the state means render no longer draws this part as voxel damage.
            if (s != null && takes)
                d.parts.remove(part);
        }
        // Returns null when finish reports nothing usable.
        return body.finish(yaw, hollowed) ? body : null;
    }

    /**
     * Builds a fresh carver from the part's cube geometry, lets organs act on it, and splits what
     * remains into debris pieces. Returns null only when the part has no cubes.
     */
    @Nullable
    static List<Gibs.Gib> wholePieces(LivingEntity entity, PoseModel info, Object part,
            Ragdoll debris, Matrix4f partWorld, Vector3d origin, ResourceLocation texture, int budget) {
        List<CubeGeo> cubes = info.cubeGeometry(part);
        if (cubes.isEmpty()) return null;
        GoreMaterial gore = material(entity);
        // Blood and ender gore get layered meshes, with a flesh color mixed 55% of the way toward
        // the material's flesh tint.
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        VoxelCarver carver = new VoxelCarver(cubes);
        organs(entity, info, part, carver);
        List<Gibs.Gib> out = new ArrayList<>();
        for (VoxelCarver.Piece c : VoxelCarver.pieces(carver.remaining(), budget)) {
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            Gibs.Gib g = Gibs.piece(debris, cubeWorld, c.min(), c.max(),
                    VoxelCarver.pieceMesh(c, layered, part == info.headHint, flesh),
                    c.voxels().size(), c.weight(), origin, texture);
            Gibs.goo(g, gore, info.translucent.contains(part));
            out.add(g);
        }
        return out;
    }

    /**
     * Returns null when the part has no state or its carver is undamaged. Otherwise it removes the
     * state, so render stops drawing it, and splits the remaining voxels into debris.
     */
    @Nullable
    static List<Gibs.Gib> remainingChips(LivingEntity entity, Object part, Ragdoll debris,
            Matrix4f partWorld, Vector3d origin, ResourceLocation texture, boolean bleeds, int budget) {
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d == null ? null : d.parts.get(part);
        if (s == null || !s.carver.damaged()) return null;
        d.parts.remove(part);
        GoreMaterial gore = material(entity);
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        // Checks the model for null before comparing with its head part.
        boolean head = d.model != null && part == d.model.headHint;
        List<Gibs.Gib> out = new ArrayList<>();
        for (VoxelCarver.Piece c : VoxelCarver.pieces(s.carver.remaining(), budget)) {
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            Gibs.Gib g = Gibs.piece(debris, cubeWorld, c.min(), c.max(),
                    VoxelCarver.pieceMesh(c, layered, head, flesh), c.voxels().size(), c.weight(), origin, texture);
            Gibs.goo(g, gore, s.translucent);
            out.add(g);
        }
        return out;
    }

    /**
     * Pass 0 is opaque skin, 1 opaque non-skin, 2 translucent skin and 3 translucent non-skin.
     * Only pass 3 lowers alpha, to 175. A part draws only in the passes that match its translucent
     * flag.
     */
    static void render(PoseStack poseStack, MultiBufferSource buffers) {
        if (DAMAGE.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        // When voxel damage is off, drawing goes on only if dust fading or a sand effect is active
        // somewhere.
        if (level == null || (!enabled() && !DustFade.any() && !SandVoxels.any() && !SandBitesClient.any())) return;
        long frame = RenderState.frame;
        Matrix4f view = poseStack.last().pose();
        Matrix3f viewNormal = poseStack.last().normal();
        boolean all = enabled();

        for (int pass = 0; pass < 4; pass++) {
            boolean skinPass = pass % 2 == 0;
            boolean clearPass = pass >= 2;
            int alpha = clearPass && !skinPass ? 175 : 255;
            ResourceLocation bound = null;
            VertexConsumer vc = null;
            for (Map.Entry<LivingEntity, EntityDamage> e : DAMAGE.entrySet()) {
                EntityDamage d = e.getValue();
                // Only entities seen this frame with both a texture and a model are drawn.
                if (d.seenFrame != frame || d.texture == null || d.model == null) continue;
                LivingEntity entity = e.getKey();
                if (LivingGels.drawsInstead(entity)) continue;
                // With voxel damage off, only entities that are dusting or tracked by a sand
                // effect still draw.
                if (!all && !DustFade.dusting(entity) && !SandVoxels.tracks(entity) && !SandBitesClient.tracks(entity)) continue;
                GoreMaterial gore = material(entity);
                boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
                int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
                Corpse corpse = RagdollManager.get().corpseOf(entity);
                boolean dead = corpse != null && !corpse.knockdown;
                // A dead body passes NO_OVERLAY as the live overlay, and only dead bodies get
                // shade levels.
                int overlay = voxelOverlay(dead, d.baseOverlayFrame == frame, d.baseOverlay,
                        dead ? OverlayTexture.NO_OVERLAY : Gfx.overlay(entity));
                float[] shade = dead ? PoseHooks.deadLevels(corpse, RenderState.frameTime) : null;
                boolean frozen = dead && corpse.frozen;
                emitRotten = ClientTransforms.reanimated(entity);
                // Light comes from a valid corpse when one exists, otherwise from the entity at
                // the current partial tick.
                int light = corpse != null && !corpse.invalid ? BodyLight.drawnWith(corpse, level)
                        : BodyLight.drawnWith(entity, RenderState.partialTick);
                ResourceLocation tex = skinPass ? d.texture : WHITE;
                for (Map.Entry<Object, PartState> pe : d.parts.entrySet()) {
                    PartState s = pe.getValue();
                    if (s.seenFrame != frame || s.translucent != clearPass) continue;
                    // Split takes precedence: the skirt applies only when the part is not split.
                    boolean split = s.swinging && s.bridge != null;
                    boolean skirt = !split && s.skirtOn && s.skirtMask != null;
                    // A missing mesh (after a trim, for example), a change of mode, or a split or
                    // skirt without an outer mesh forces a rebuild at once. A dirty part otherwise
                    // waits for remeshAllowed.
                    boolean structural = s.mesh == null || s.meshSplit != split || s.meshSkirt != skirt
                            || ((split || skirt) && s.outerMesh == null);
                    if (structural || (s.dirty && remeshAllowed())) {
                        long remesh = Perf.start();
                        long began = System.nanoTime();
                        boolean head = pe.getKey() == d.model.headHint;
                        s.carver.boneColor(BoneShapes.color(gore));
                        if (split) {
                            // Split and skirt modes each build two meshes from the same mask,
                            // inner with false and outer with true.
                            s.mesh = s.carver.mesh(layered, head, flesh, s.bridge.outer(), false, s.cloth);
                            s.outerMesh = s.carver.mesh(layered, head, flesh, s.bridge.outer(), true, s.cloth);
                        } else if (skirt) {
                            s.mesh = s.carver.mesh(layered, head, flesh, s.skirtMask, false, s.cloth);
                            s.outerMesh = s.carver.mesh(layered, head, flesh, s.skirtMask, true, s.cloth);
                        } else {
                            s.mesh = s.cloth ? s.carver.mesh(layered, head, flesh, null, false, true)
                                    : s.carver.mesh(layered, head, flesh);
                            s.outerMesh = null;
                        }
                        s.meshSplit = split;
                        s.meshSkirt = skirt;
                        s.dirty = false;
                        // The part has a mesh again, so it no longer counts as trimmed.
                        s.trimmed = false;
                        remeshNanos += System.nanoTime() - began;
                        Perf.stop(Perf.Section.REMESH, remesh);
                    }
                    ResourceLocation partTex = skinPass && EmfCompat.EMF ? EmfCompat.partTexture(pe.getKey(), tex) : tex;
                    if (skinPass && d.form != null) partTex = StatueTextures.of(partTex, d.form);
                    // A buffer is fetched only when the texture reference changes. bound carries
                    // over between entities within a pass and resets each pass.
                    if (partTex != bound) {
                        vc = buffers.getBuffer(clearPass ? RenderType.entityTranslucent(partTex)
                                : RenderType.entityCutoutNoCull(partTex));
                        bound = partTex;
                    }
                    // The part's world matrix placed under the current view.
                    Matrix4f pose = R_POSE.set(view).mul(s.world);
                    Matrix3f normal = R_NORMAL.set(viewNormal).mul(s.world.normal(R_PART_NORMAL));
                    emit(vc, s.mesh, skinPass, pose, normal, light, overlay, shade, frozen, alpha);
                    // The outer mesh uses outerWorld when split and skirtWorld when skirted.
                    if ((split || skirt) && s.outerMesh != null) {
                        Matrix4f outerWorld = split ? s.outerWorld : s.skirtWorld;
                        Matrix4f outerPose = R_POSE.set(view).mul(outerWorld);
                        Matrix3f outerNormal = R_NORMAL.set(viewNormal).mul(outerWorld.normal(R_PART_NORMAL));
                        emit(vc, s.outerMesh, skinPass, outerPose, outerNormal, light, overlay, shade, frozen, alpha);
                    }
                    // Garments draw only in skin passes. The pose is rebuilt because the outer
                    // mesh may have overwritten R_POSE.
                    if (skinPass && !s.wornNow.isEmpty()) {
                        Matrix4f wornPose = R_POSE.set(view).mul(s.world);
                        Matrix3f wornNormal = R_NORMAL.set(viewNormal).mul(s.world.normal(R_PART_NORMAL));
                        for (Garment g : s.wornNow) {
                            Cover c = s.covers.get(g.part());
                            if (c == null) continue;
                            ResourceLocation wornTex = EmfCompat.EMF ? EmfCompat.partTexture(g.part(), tex) : tex;
                            if (d.form != null) wornTex = StatueTextures.of(wornTex, d.form);
                            if (wornTex != bound) {
                                vc = buffers.getBuffer(clearPass ? RenderType.entityTranslucent(wornTex)
                                        : RenderType.entityCutoutNoCull(wornTex));
                                bound = wornTex;
                            }
                            // Covers are emitted with skin true, so only their skin quads show.
                            emit(vc, c.mesh, true, wornPose, wornNormal, light, overlay, shade, frozen, alpha);
                        }
                    }
                }
            }
        }
    }

    /**
     * Emits only the quads whose skin flag matches. So each mesh is drawn textured in a skin pass,
     * and its other quads are drawn flat-colored against WHITE.
     */
    private static void emit(VertexConsumer vc, List<VoxelCarver.Quad> mesh, boolean skin, Matrix4f pose,
                             Matrix3f normal, int light, int overlay, @Nullable float[] shade, boolean frozen, int alpha) {
        Vector3f n = new Vector3f();
        for (VoxelCarver.Quad q : mesh) {
            if (q.skin() != skin) continue;
            normal.transform(q.normal(), n).normalize();
            // Bit 24 of the quad color marks bone.
            boolean bone = (q.color() & 0x1000000) != 0;
            // The channel masks drop bit 24 and anything above it, so the bone mark never enters
            // the color.
            int r = q.color() >> 16 & 0xFF, g = q.color() >> 8 & 0xFF, b = q.color() & 0xFF;
            // shade is non-null only for dead bodies. CorpseLooks.voxel then adjusts each channel
            // by index.
            if (shade != null) {
                r = CorpseLooks.voxel(r, 0, bone, shade[0], shade[1], shade[2], frozen);
                g = CorpseLooks.voxel(g, 1, bone, shade[0], shade[1], shade[2], frozen);
                b = CorpseLooks.voxel(b, 2, bone, shade[0], shade[1], shade[2], frozen);
            }
            // Multiplying an int channel by a float tint truncates the result.
            if (emitRotten && skin && !bone) {
                r *= ReanimatedRules.tint(0);
                g *= ReanimatedRules.tint(1);
                b *= ReanimatedRules.tint(2);
            }
            for (int c = 0; c < 4; c++) {
                Vector3f v = q.corners()[c];
                // Skin quads keep their own UVs. Other quads sample the texture center.
                Vx.of(vc).vertex(pose, v.x, v.y, v.z)
                        .color(r, g, b, alpha)
                        .uv(skin ? q.u()[c] : 0.5f, skin ? q.v()[c] : 0.5f)
                        .overlayCoords(overlay).uv2(light).normal(n.x, n.y, n.z).endVertex();
            }
        }
    }

    /**
     * Linear blend of each RGB channel with truncation; bits above 24 are dropped. For example,
     * mixing 0xFF0000 with 0x0000FF at 0.55 gives r=(int)114.75=114 and b=(int)140.25=140, which
     * is 0x72008C.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) ((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
        int g = (int) ((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    /**
     * The frame the admit count belongs to. The count is reset when a new frame is seen.
     */
    private static long admitFrame = -1L;
    private static int admitted;

    /** Admits at most six per render frame. */
    private static boolean admitTrimmed() {
        if (admitFrame != RenderState.frame) { admitFrame = RenderState.frame; admitted = 0; }
        // Post-increment admits counts 0 through 5. The seventh call in a frame returns false, and
        // the count keeps rising.
        return admitted++ < 6;
    }

    /** A dead body unseen for more than 30 seconds drops its meshes. */
    static boolean trims(boolean deadBody, double seenAt, double now) {
        // A negative seenAt means the body was never seen and is never trimmed. seenAt 100 with
        // now 131 trims, while now 130 does not.
        return deadBody && seenAt >= 0 && now - seenAt > 30.0;
    }

    /**
     * Every 100th call, trims meshes of dead bodies unseen for over 30 seconds; render rebuilds
     * them because a null mesh forces a rebuild. Healing runs on every call.
     */
    static void tick() {
        Iterator<Map.Entry<LivingEntity, EntityDamage>> it = DAMAGE.entrySet().iterator();
        RagdollManager manager = RagdollManager.get();
        // Pre-increment, so the first trim check happens on the 100th call.
        boolean trim = ++trimTicks % 100 == 0;
        while (it.hasNext()) {
            Map.Entry<LivingEntity, EntityDamage> entry = it.next();
            LivingEntity e = entry.getKey();
            if (trim) {
                Corpse body = manager.corpseOf(e);
                EntityDamage d = entry.getValue();
                if (trims(body != null && !body.knockdown, d.seenAt, RenderState.frameTime))
                    for (PartState s : d.parts.values())
                        if (s.mesh != null || s.outerMesh != null) {
                            s.mesh = null;
                            s.outerMesh = null;
                            s.trimmed = true;
                        }
            }
            heal(e, entry.getValue());
            // An entity that is gone, or dead for more than ten death ticks, loses its entry only
            // when no corpse still uses it.
            if (e.isRemoved() || (!e.isAlive() && e.deathTime > 10)) {
                if (manager.corpseOf(e) == null) it.remove();
            }
        }
    }

    /**
     * Heal and regrow steps run on every fifth heal tick.
     */
    private static final int HEAL_EVERY = 5;

    /**
     * Share of the owed voxels regrown per step, used by stepOf.
     */
    static final float HEAL_STEP_SHARE = 0.2f;

    /**
     * Seconds after a health rise during which mendStep is told healing is recent.
     */
    private static final double FADE_WHILE = 4.0;

    static final int REGROW_STEPS = 4;

    /**
     * Turns rising health into owed voxels and mends them in steps every fifth heal tick. A corpse
     * that is not crippled only advances the tick counter.
     */
    private static void heal(LivingEntity e, EntityDamage d) {
        // Reanimated and sand-tracked bodies do not mend; only the health reading is kept current.
        if (ClientTransforms.reanimated(e)) {
            d.lastHealth = e.getHealth();
            return;
        }
        if (SandVoxels.tracks(e)) {
            d.lastHealth = e.getHealth();
            return;
        }
        // (healTicks + 1) checked before the increment falls on the same tick as the later
        // ++healTicks check.
        if (e.isAlive() && (d.healTicks + 1) % HEAL_EVERY == 0) regrowSteps(d);
        Corpse body = RagdollManager.get().corpseOf(e);
        if (body != null && !body.crippled) {
            d.healTicks++;
            return;
        }
        float health = e.getHealth();
        float last = d.lastHealth;
        // lastHealth is updated before the alive and empty-parts check, so it stays current even
        // when nothing mends.
        d.lastHealth = health;
        if (!e.isAlive() || d.parts.isEmpty()) return;
        int missing = missing(d);
        // A fresh wound restarts the low-health mark the heal is measured from.
        if (d.lowHealth < 0f || missing > d.lastMissing) d.lowHealth = health;
        d.lowHealth = Math.min(d.lowHealth, health);
        // last below zero is the unset mark that patchUp leaves, so a reset never counts as
        // healing. A rise must exceed 0.01.
        if (last >= 0f && health > last + 0.01f) {
            owe(d, Healing.closesOpen(last, health, d.lowHealth, e.getMaxHealth()));
            d.healedAt = RenderState.now();
        }
        if (++d.healTicks % HEAL_EVERY == 0) mendStep(d, RenderState.now() - d.healedAt < FADE_WHILE);
        // Recorded after mending, so the next tick's comparison sees only new wounds.
        d.lastMissing = missing(d);
    }

    /**
     * Total missing voxels over all parts, where missing means total count minus solid count.
     */
    private static int missing(EntityDamage d) {
        int n = 0;
        for (PartState s : d.parts.values())
            n += s.carver.totalCount() - s.carver.solidCount();
        return n;
    }

    /**
     * Parts marked regrowing are skipped, and their owed count stays as it is.
     */
    private static void owe(EntityDamage d, float fraction) {
        for (PartState s : d.parts.values()) {
            if (s.regrowing) continue;
            s.healOwed = owed(s.carver.totalCount() - s.carver.solidCount(), s.healOwed, fraction);
        }
    }

    /** Adds the given share of the still-unowed missing voxels (at least one) to the owed count. */
    static int owed(int missing, int owed, float fraction) {
        // With missing 10, owed 2 and fraction 0.3, open is 8 and ceil(2.4 - 0.0001) is 3, giving
        // 5. The small subtraction keeps an exact product such as 8 × 0.25 = 2.0 at 2. With no
        // open voxels, or a fraction of zero or less, owed is only clamped to the range 0 to
        // missing.
        int open = missing - owed;
        if (open <= 0 || fraction <= 0f) return Math.max(0, Math.min(owed, missing));
        return owed + Math.max(1, Math.min(open, (int) Math.ceil(open * fraction - 0.0001f)));
    }

    /** Voxels to regrow this step: a share of what is owed, at least one. */
    static int stepOf(int owed) {
        // Owed 7 gives ceil(1.4) = 2, and owed 3 gives 1.
        if (owed <= 0) return 0;
        return Math.max(1, (int) Math.ceil(owed * HEAL_STEP_SHARE));
    }

    /** Regrows every missing voxel at once and clears any pending burn and heal debt. */
    static void patchUp(LivingEntity e) {
        // With no damage entry there is nothing to patch.
        EntityDamage d = DAMAGE.get(e);
        if (d == null) return;
        // Clearing lastHealth keeps the next heal from reading a health rise against an old
        // reading.
        d.lastHealth = -1f;
        for (Map.Entry<Object, PartState> entry : d.parts.entrySet()) {
            PartState s = entry.getValue();
            s.burnPlan = null;
            s.burned = 0;
            s.dirty = true;
            s.healOwed = 0;
            int missing = s.carver.totalCount() - s.carver.solidCount();
            // Only parts where grow regrew something are marked healed and get their bridge
            // refreshed. Head and torso parts count as vital.
            if (missing > 0 && grow(s, missing) > 0) {
                s.healed = true;
                boolean vital = d.model != null
                        && (entry.getKey() == d.model.headHint || entry.getKey() == d.model.torsoHint);
                Safe.run("voxel bridge", () -> refreshBridge(s, vital, s.world));
            }
        }
        d.healedAt = RenderState.now();
    }

    /*
     * Keeps per-entity voxel damage on the client and moves each body part's voxel carver through
     * cutting, biting, cracking, mending and regrowing. Entry points such as severAt, queueBite,
     * crackCarver and regrowFromNothing create or update an EntityDamage in DAMAGE, and the private
     * pose-time passes (startRegrowth, regrowSteps, mendStep, jawPosed, sandPosed) later act on that
     * stored state. A PartState is built lazily from the model's cube geometry, within a part cap, and
     * is marked dirty whenever its voxels change. All state is static, and clear() empties all of it
     * at once.
     */

    /**
     * Lifetime in seconds of a queued jaw bite, added to RenderState.now() when the bite is
     * queued.
     */
    static final double JAW_WAIT = 1.5;

    /** Heals a living entity: cut parts regrow outward from their joint, every other part owes back
     *  the voxels it lost. */
    static void mendLiving(LivingEntity e) {
        // An entity with no record has nothing to mend.
        EntityDamage d = DAMAGE.get(e);
        if (d == null) return;
        for (Map.Entry<Object, PartState> entry : d.parts.entrySet()) {
            PartState s = entry.getValue();
            // A part counts as cut if its main cut or either side cut is below the full length of
            // 1. This must be read before the three fields are reset below.
            boolean cut = s.cutAt < 1 || s.sideCutAt[0] < 1 || s.sideCutAt[1] < 1;
            s.cutAt = 1;
            s.sideCutAt[0] = 1;
            s.sideCutAt[1] = 1;
            s.burnPlan = null;
            s.burned = 0;
            if (cut) {
                // Cut parts regrow in order along the joint axis and owe nothing, because
                // beginRegrow sets healOwed to 0. The head flag comes from matching the part key
                // against the model's head hint.
                beginRegrow(s, d.model != null && entry.getKey() == d.model.headHint, s.carver.alongFromJoint(PIVOT));
                continue;
            }
            // An uncut part owes exactly its missing voxels. For example, 120 total and 100 solid
            // gives a debt of 20, which mendStep pays back in steps.
            s.healOwed = s.carver.totalCount() - s.carver.solidCount();
        }
        // Stamps the heal time on the entity record.
        d.healedAt = RenderState.now();
    }

    /** Queues the given regions (a bit per {@link BodyRegion} ordinal) to be rebuilt from nothing. */
    public static void regrowFromNothing(LivingEntity e, int regions) {
        // Dead entities, an empty mask or a disabled pipeline queue nothing.
        if (regions == 0 || !enabled() || !e.isAlive()) return;
        EntityDamage d = DAMAGE.computeIfAbsent(e, k -> new EntityDamage());
        // Requests are ORed together, so asking twice for the same region is harmless and separate
        // calls combine. For example, 0b001 then 0b100 leaves 0b101.
        d.regrowPending |= regions;
    }

    public static boolean regrowing(LivingEntity e) {
        EntityDamage d = DAMAGE.get(e);
        if (d == null) return false;
        // A request that startRegrowth has not yet consumed already counts as regrowing.
        if (d.regrowPending != 0) return true;
        for (PartState s : d.parts.values()) {
            if (s.regrowing) return true;
        }
        return false;
    }

    /**
     * Shared by mending and regrowth. It marks the part as regrowing with its order and head flag,
     * and zeroes the heal debt so the mend pass does not restore the same voxels a second time.
     */
    private static void beginRegrow(PartState s, boolean head, ToDoubleFunction<VoxelCarver.Removed> order) {
        s.regrowing = true;
        s.regrowHead = head;
        s.regrowOrder = order;
        s.healOwed = 0;
        s.dirty = true;
    }

    /** Turns the pending regrow request into per-part regrowth: each requested region's parts are
     *  emptied and queued to grow back in a region-specific order. */
    private static void startRegrowth(LivingEntity entity, EntityDamage d, PoseModel info) {
        // Reads the whole pending mask and consumes it in one pass.
        int regions = d.regrowPending;
        if (regions == 0) return;
        // The mask is cleared before the material and alive check, so a refused request is dropped
        // instead of lingering.
        d.regrowPending = 0;
        if (material(entity).kind() == GoreMaterial.Kind.NONE || !entity.isAlive()) return;
        for (BodyRegion r : BodyRegion.values()) {
            // Bit n of the mask selects the region with ordinal n. For example, a mask of 0b101
            // picks ordinals 0 and 2.
            if ((regions & (1 << r.ordinal())) == 0) continue;
            // head and torso are single hinted parts; any other region covers all of its limb parts
            Iterable<Object> parts = switch (r) {
                case HEAD -> info.headHint == null ? List.of() : List.of(info.headHint);
                case TORSO -> info.torsoHint == null ? List.of() : List.of(info.torsoHint);
                default -> LostLimbs.partsFor(info, r);
            };
            for (Object part : parts) {
                PartState s = d.parts.get(part);
                if (s == null) {
                    // a part that was never carved: build its state, within the part cap
                    List<CubeGeo> cubes = info.cubeGeometry(part);
                    // Parts without geometry are skipped, and new parts stop being added once the
                    // entity already tracks mostParts(info) parts.
                    if (cubes.isEmpty() || d.parts.size() >= mostParts(info)) continue;
                    s = newState(entity, info, part, cubes);
                    d.parts.put(part, s);
                }
                // The part is emptied completely and every cut, burn, drop, bridge and child-cut
                // marker is reset, so it grows back to its full shape rather than stopping at an
                // old cut.
                s.carver.emptyAll();
                s.cutAt = 1;
                s.sideCutAt[0] = 1;
                s.sideCutAt[1] = 1;
                s.burnPlan = null;
                s.burned = 0;
                s.dropped = 0;
                s.bridge = null;
                s.pendulum = null;
                s.cutChildren.clear();
                // the head grows out from its middle, the torso from the pivot, limbs outward from the joint
                ToDoubleFunction<VoxelCarver.Removed> order = switch (r) {
                    case HEAD -> VoxelCarver.nearest(s.carver.middle());
                    case TORSO -> VoxelCarver.nearest(PIVOT);
                    default -> s.carver.alongFromJoint(PIVOT);
                };
                beginRegrow(s, r == BodyRegion.HEAD, order);
            }
        }
        // Stamps the heal time once after all the requested regions are set up.
        d.healedAt = RenderState.now();
    }

    /** Grows every regrowing part by a few voxels, with a pink dust puff where the part was last seen. */
    private static void regrowSteps(EntityDamage d) {
        // The level may be null. Regrowth still happens then, just without particles.
        ClientLevel level = Minecraft.getInstance().level;
        for (PartState s : d.parts.values()) {
            if (!s.regrowing || s.regrowOrder == null) continue;
            // Each pass restores at most 4 voxels per part, in the part's stored order. A result
            // of 0 or less means nothing is left to put back.
            int put = s.carver.regrowStep(4, s.regrowHead, s.regrowOrder);
            if (put <= 0) {
                s.regrowing = false;
                s.regrowOrder = null;
                s.healed = true; //nothing left to regrow: the mend pass takes it from here
            } else {
                s.dirty = true;
                // Particles appear only when a level exists and the part has been seen at least
                // once (seenFrame is not negative).
                if (level == null || s.seenFrame < 0L) continue;
                // The part's world matrix is relative to the camera, so RenderState.cam is added
                // back to get absolute particle positions.
                Vector3f t = s.world.getTranslation(new Vector3f());
                level.addParticle(new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.75F), 0.6F),
                        RenderState.cam.x + t.x + (RANDOM.nextDouble() - 0.5) * 0.3,
                        RenderState.cam.y + t.y + RANDOM.nextDouble() * 0.3,
                        RenderState.cam.z + t.z + (RANDOM.nextDouble() - 0.5) * 0.3, 0.0, 0.02, 0.0);
            }
        }
    }

    /** Restores up to {@code count} removed voxels onto this part and returns how many came back. A cut
     *  part only regrows up to its cut, cloth only on its surface, and cracked voxels stay out. */
    private static int grow(PartState s, int count) {
        // A cut part is limited to voxels whose position along the joint axis is within cutAt. An
        // uncut part (cutAt of 1) has no such limit.
        ToDoubleFunction<VoxelCarver.Removed> along = s.cutAt < 1 ? s.carver.alongFromJoint(PIVOT) : null;
        double cutAt = s.cutAt;
        boolean cloth = s.cloth, hard = CrackVoxels.holds(s.carver);
        // When no limit applies, a null filter is passed. Otherwise a voxel passes only if it is
        // within the cut (with a 1e-4 tolerance), at depth 0 for cloth, and not held by a crack.
        int put = s.carver.restore(count, along == null && !cloth && !hard ? null
                : r -> (along == null || along.applyAsDouble(r) <= cutAt + 1.0E-4)
                && (!cloth || r.grid().depth(r.i(), r.j(), r.k()) == 0) && (!hard || !CrackVoxels.held(r)));
        if (put > 0) {
            s.dirty = true;
            // Keeps the dropped count no larger than the number of voxels still missing. For
            // example, with 30 dropped and only 12 missing after a restore, dropped becomes 12.
            s.dropped = Math.min(s.dropped, s.carver.totalCount() - s.carver.solidCount());
        }
        return put;
    }

    /**
     * One step of the mend pass: each part restores part of what it owes, matures its scars, and is
     * dropped from tracking once it is whole, healed and neither scarred nor cracked.
     */
    private static void mendStep(EntityDamage d, boolean healing) {
        // Same null-level handling as regrowSteps: healing goes on and only the particles are
        // skipped.
        ClientLevel level = Minecraft.getInstance().level;
        for (Iterator<Map.Entry<Object, PartState>> it = d.parts.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, PartState> entry = it.next();
            PartState s = entry.getValue();
            if (s.healOwed > 0) {
                // The amount asked for in this step comes from stepOf applied to the remaining
                // debt.
                int want = stepOf(s.healOwed);
                int put = grow(s, want);
                // For example, owing 50 with want 10: if 10 come back the debt becomes 40, and if
                // only 6 come back the debt becomes 0.
                s.healOwed = put < want ? 0 : s.healOwed - put; //nothing more could be restored: the debt is dropped
                if (put > 0) {
                    s.healed = true;
                    // Head and torso count as vital when the bridge is refreshed.
                    boolean vital = d.model != null && (entry.getKey() == d.model.headHint || entry.getKey() == d.model.torsoHint);
                    final boolean v = vital;
                    // The bridge is refreshed right after voxels return, using the part's last
                    // world matrix.
                    Safe.run("voxel bridge", () -> refreshBridge(s, v, s.world));
                    if (level != null && s.seenFrame >= 0L) {
                        Vector3f t = s.world.getTranslation(new Vector3f());
                        // Two pink dust puffs per restoring step, each with the same
                        // camera-relative jitter as regrowSteps.
                        for (int n = 0; n < 2; n++)
                            level.addParticle(Particles.dust(new Vector3f(1.0F, 0.55F, 0.75F), 0.6F),
                                    RenderState.cam.x + t.x + (RANDOM.nextDouble() - 0.5) * 0.3,
                                    RenderState.cam.y + t.y + RANDOM.nextDouble() * 0.3,
                                    RenderState.cam.z + t.z + (RANDOM.nextDouble() - 0.5) * 0.3, 0, 0.02, 0);
                    }
                }
            }
            // scars keep maturing while the body heals or while any are left
            if (healing || s.carver.scarred()) if (s.carver.mature(healing)) s.dirty = true;
            // A part leaves tracking only when it is fully solid, healed (or the body is healing),
            // has no scars and is not cracked. Removal goes through the iterator, so the loop can
            // go on safely.
            if (s.carver.solidCount() >= s.carver.totalCount() && (s.healed || healing)
                    && !s.carver.scarred() && !CrackVoxels.cracked(s.carver)) it.remove();
            else if (s.carver.solidCount() >= s.carver.totalCount()) s.cutChildren.clear(); //whole again: no cut children left
        }
    }

    /** Whether this part (or the given side of it) is already cut at least as deep as {@code remaining}. */
    static boolean isCutAt(LivingEntity entity, Object part, double remaining, @Nullable Boolean side) {
        // No record, or no state for the part, means the part is uncut.
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d == null ? null : d.parts.get(part);
        // For a side cut, true reads index 0 and false reads index 1. With no side given, the main
        // cutAt is used.
        double at = s == null ? 1 : side == null ? s.cutAt : s.sideCutAt[side ? 0 : 1];
        // The 1e-4 tolerance means a stored 0.50005 still counts as cut at 0.5.
        return s != null && at <= remaining + 1.0E-4;
    }

    /**
     * Cuts a part (or one side grid of it) back to {@code remaining} of its length: the voxels beyond
     * the plane are removed, wound walls are laid, the carved-off flesh falls as an island, and the
     * cut cascades to the part's children. Returns false only when nothing could be carved.
     */
    static boolean severAt(LivingEntity entity, PoseModel info, Object part, double remaining,
                           @Nullable Matrix4f partWorld, @Nullable Map<Object, Matrix4f> world, Vector3f dir,
                           @Nullable Corpse corpse, @Nullable Boolean side) {
        if (!enabled() && !SandVoxels.tracks(entity)) return false; //neither pipeline owns this body - sever nothing
        if (material(entity).kind() == GoreMaterial.Kind.NONE) return false;
        // The record is created on first cut. A change of model clears every part, because part
        // keys belong to the model that made them.
        EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
        if (d.model != info) {
            if (d.model != null) d.parts.clear();
            d.model = info;
        }
        PartState s = d.parts.get(part);
        if (s == null) {
            List<CubeGeo> cubes = info.cubeGeometry(part);
            if (cubes.isEmpty()) return false;
            s = newState(entity, info, part, cubes);
            d.parts.put(part, s);
        }
        List<VoxelCarver.Removed> off;
        if (side != null) {
            VoxelCarver.Grid g = s.carver.sideGrid(side);
            if (g == null) return false;
            // Only the smallest cut is kept. A later cut at 0.8 leaves a stored 0.6 unchanged,
            // though the carve itself still uses 0.8.
            s.sideCutAt[side ? 0 : 1] = Math.min(s.sideCutAt[side ? 0 : 1], remaining);
            off = s.carver.cutGridBeyond(g, PIVOT, remaining);
        } else {
            s.cutAt = Math.min(s.cutAt, remaining);
            off = s.carver.cutBeyond(PIVOT, remaining);
        }
        // A cut with nothing beyond the plane still records the smaller cutAt above.
        if (off.isEmpty()) return true; //a region already beyond the plane IS a cut stump - success, nothing new to carve
        // Wound walls are laid on the removed voxels before the island is spawned from them.
        VoxelCarver.woundWalls(off);
        s.dirty = true;
        s.dropped += off.size(); //the carved-off flesh is gone
        GoreMaterial gore = material(entity);
        // Blood and ender gore blend their color with the flesh tint by 0.55. Every other kind
        // uses the plain gore color.
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        boolean head = part == info.headHint;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        // A copy of the camera position is taken once, so the island, the burst and the child cuts
        // all share the same origin.
        Vector3d origin = new Vector3d(RenderState.cam);
        // For a living entity that the sand pipeline tracks, only the island spawns. Otherwise a
        // matrix also adds a 14-particle burst at the first removed voxel.
        if (partWorld != null && entity.isAlive() && SandVoxels.tracks(entity))
            spawnIsland(entity, part, partWorld, origin, off, dir, corpse, layered, head, flesh);
        else if (partWorld != null) {
            spawnIsland(entity, part, partWorld, origin, off, dir, corpse, layered, head, flesh);
            VoxelCarver.Removed edge = off.get(0);
            Vector3f at = partWorld.transformPosition(edge.grid().centerInPart(edge.i(), edge.j(), edge.k(), new Vector3f()));
            GoreEffects.burst(new Vec3(origin.x + at.x, origin.y + at.y, origin.z + at.z), gore, 14, 0.25);
        }
        // The cut cascades to the part's children. The full pose map is passed only when this
        // part's matrix is known.
        cutChildren(entity, info, part, s, List.of(off), partWorld == null ? null : world, origin, dir, corpse);
        // Falls back to the part's stored matrix when no matrix was passed in.
        refreshBridge(s, false, partWorld != null ? partWorld : s.world);
        return true;
    }

    /** The carver of a part for crack handling, creating the part's state within the part cap. */
    @Nullable
    static VoxelCarver crackCarver(LivingEntity entity, PoseModel info, Object part) {
        // Returns null when voxel damage is off, when the part cap is reached, or when the part
        // has no geometry.
        if (!enabled()) return null;
        EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
        useModel(d, info);
        PartState s = d.parts.get(part);
        if (s == null) {
            // The cap is checked before geometry is fetched, so a full entity never builds new
            // part geometry here.
            if (d.parts.size() >= mostParts(info)) return null;
            List<CubeGeo> cubes = info.cubeGeometry(part);
            if (cubes.isEmpty()) return null;
            s = newState(entity, info, part, cubes);
            d.parts.put(part, s);
        }
        return s.carver;
    }

    /**
     * Returns a fresh list of the carvers currently tracked. It is empty when the entity has no
     * record.
     */
    static List<VoxelCarver> crackCarvers(LivingEntity entity) {
        EntityDamage d = DAMAGE.get(entity);
        List<VoxelCarver> out = new ArrayList<>();
        if (d != null) {
            for (PartState s : d.parts.values()) out.add(s.carver);
        }
        return out;
    }

    /**
     * A crack change can affect any part, so every tracked part is marked dirty for a rebuild.
     */
    static void crackChanged(LivingEntity entity) {
        EntityDamage d = DAMAGE.get(entity);
        if (d != null) {
            for (PartState s : d.parts.values()) s.dirty = true;
        }
    }

    /** Voxels that broke out of a cracked part: a whole piece falls as an island, loose bits as chips. */
    static void crackFell(LivingEntity entity, PoseModel info, Object part, @Nullable Matrix4f partWorld,
                          Vector3d origin, List<VoxelCarver.Removed> voxels, boolean whole, Vector3f dir,
                          @Nullable Corpse corpse) {
        // Voxels falling from an untracked part are ignored.
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d == null ? null : d.parts.get(part);
        if (s == null) return;
        // Marked dirty even for an empty list, because the crack state may still have changed.
        s.dirty = true;
        if (voxels.isEmpty()) return;
        // Only a whole falling piece counts as dropped flesh. Loose chips do not.
        if (whole) s.dropped += voxels.size();
        // Without a world matrix there is nowhere to spawn visuals, so only the bookkeeping above
        // takes effect.
        if (partWorld == null) return;
        GoreMaterial gore = material(entity);
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        if (whole)
            spawnIsland(entity, part, partWorld, origin, voxels, dir, corpse, layered, part == info.headHint, flesh);
        else
            spawnChips(entity, partWorld, origin, voxels, dir, null, VoxelCarver.Tool.BLUNT, false, corpse, layered,
                    part == info.headHint, flesh, 10, s.translucent);
    }

    static void crackSettled(LivingEntity entity, PoseModel info, Object part, Matrix4f partWorld, Vector3d origin,
                             Vector3f dir, Corpse corpse) {
        // Untracked parts are ignored. Otherwise the post-carve handling runs with no full pose
        // map.
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d == null ? null : d.parts.get(part);
        if (s == null) return;
        GoreMaterial gore = material(entity);
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        afterCarve(entity, info, part, s, partWorld, null, origin, dir, corpse, layered, flesh);
    }

    /** Moves the damage of one entity instance onto another, resetting its per-instance bookkeeping. */
    static void carry(LivingEntity from, LivingEntity to) {
        // The same instance keeps its record; otherwise the record is taken off the old instance.
        if (from == to) return;
        EntityDamage d = DAMAGE.remove(from);
        if (d == null) return;
        // Health marks, pending and held lists, and frame stamps belong to the old instance, so
        // they are reset. The voxel shape carries over.
        d.lastHealth = -1.0F;
        d.lowHealth = -1.0F;
        d.healedAt = Double.NEGATIVE_INFINITY;
        d.pending.clear();
        d.held.clear();
        d.seenFrame = -1L;
        d.posedFrame = -1L;
        // Heal debts are dropped and every part is marked dirty so it rebuilds for the new
        // instance.
        for (PartState s : d.parts.values()) {
            s.healOwed = 0;
            s.dirty = true;
        }
        DAMAGE.put(to, d);
    }

    static void forget(LivingEntity entity) {
        DAMAGE.remove(entity);
    }

    /**
     * A copy of one posed part handed to the sand and bite pipelines: its key, carver, a copy of
     * the world matrix, its body region and its cut length.
     */
    record SandPart(Object part, VoxelCarver carver, Matrix4f world, @Nullable BodyRegion region, double cutAt) {}

    /**
     * Makes sure a record exists so later sand poses have somewhere to keep part state.
     */
    static void sandTouch(LivingEntity entity) {
        DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
    }

    private static void sandPosed(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world,
                                  @Nullable Corpse corpse) {
        // Parts that the sand pipeline reports as changed are marked dirty and have their covers
        // cleared.
        changed(d, SandVoxels.posed(entity, info.yUp(), sandParts(entity, d, info, world), corpse));
    }

    private static void bitesPosed(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world,
                                   @Nullable Corpse corpse) {
        // Same as sandPosed, except that parts hidden by the corpse are removed first.
        changed(d, SandBitesClient.posed(entity, info.yUp(), shownParts(sandParts(entity, d, info, world), corpse), corpse));
    }

    /** Drops the parts a corpse hides from the list. */
    private static List<SandPart> shownParts(List<SandPart> parts, @Nullable Corpse corpse) {
        // Filters the given list in place and returns that same list.
        if (corpse != null && !corpse.hiddenParts.isEmpty())
            parts.removeIf(p -> corpse.hiddenParts.contains(p.part()));
        return parts;
    }

    /**
     * Parts with no state are skipped. For the rest, dirty forces a rebuild and clearing covers
     * discards the cached coverage.
     */
    private static void changed(EntityDamage d, Collection<Object> parts) {
        for (Object changed : parts) {
            PartState s = d.parts.get(changed);
            if (s != null) {
                s.dirty = true;
                s.covers.clear();
            }
        }
    }

    /** Every shown, non-follower part with a pose, skipping cloaks and ears; part states are created
     *  on demand up to twice the usual part cap. */
    private static List<SandPart> sandParts(LivingEntity entity, EntityDamage d, PoseModel info,
                                            Map<Object, Matrix4f> world) {
        List<SandPart> parts = new ArrayList<>();
        for (Object part : info.all) {
            // Followers and hidden parts are skipped, and so are parts named cloak or ear
            // (ignoring case). Parts with no matrix in the pose are also skipped.
            if (info.followerOf.containsKey(part) || !info.isShown(part)) continue;
            String name = info.nameOf(part);
            if (name != null && (name.equalsIgnoreCase("cloak") || name.equalsIgnoreCase("ear"))) continue;
            Matrix4f m = world.get(part);
            if (m == null) continue;
            PartState s = d.parts.get(part);
            if (s == null) {
                // The sand and bite pipelines may track twice the usual part cap.
                if (d.parts.size() >= mostParts(info) * 2) continue;
                List<CubeGeo> cubes = info.cubeGeometry(part);
                if (cubes.isEmpty()) continue;
                s = newState(entity, info, part, cubes);
                d.parts.put(part, s);
            }
            // The matrix is copied so the snapshot is not affected by later changes to the pose
            // map.
            parts.add(new SandPart(part, s.carver, new Matrix4f(m), ClientHitShapes.regionOfPart(info, part), s.cutAt));
        }
        return parts;
    }

    /**
     * One queued bite. until is an absolute time from RenderState.now(), and mine marks the
     * player's own bite.
     */
    record JawBite(JawMath.Jaw jaw, double until, boolean mine) {}

    /** Queues a jaw bite to be carved on the entity's next pose; at most four wait at once, and each
     *  expires after {@link #JAW_WAIT} seconds. */
    static void queueBite(LivingEntity entity, JawMath.Jaw jaw, boolean mine) {
        // Bites are refused when voxel damage is off or when the entity's gore material is NONE.
        if (!enabled() || material(entity).kind() == GoreMaterial.Kind.NONE) return;
        List<JawBite> list = JAW_BITES.computeIfAbsent(entity, e -> new ArrayList<>());
        // Once four bites are waiting, further ones are dropped until the queue is consumed.
        if (list.size() < 4) list.add(new JawBite(jaw, RenderState.now() + JAW_WAIT, mine));
    }

    /** Carves the queued bites out of every shown part, and credits the eaten volume for the
     *  player's own bites on a corpse. */
    private static void jawPosed(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world,
                                 @Nullable Corpse corpse) {
        // The queue is removed before the checks, so bites on an invisible entity are discarded
        // rather than kept.
        List<JawBite> bites = JAW_BITES.remove(entity);
        if (bites == null || bites.isEmpty() || entity.isInvisible()) return;
        double now = RenderState.now();
        Vector3d cam = new Vector3d(RenderState.cam);
        GoreMaterial gore = material(entity);
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        List<Object> changed = new ArrayList<>();
        for (JawBite bite : bites) {
            // Bites past their deadline are skipped without carving.
            if (bite.until < now) continue;
            double eaten = 0.0;
            Vector3f dir = new Vector3f((float) bite.jaw.forward().x, (float) bite.jaw.forward().y,
                    (float) bite.jaw.forward().z);
            // Each bite is checked against every shown part. The part list is rebuilt for each
            // bite, so part states created by one bite are visible to the next.
            for (SandPart sp : shownParts(sandParts(entity, d, info, world), corpse)) {
                Matrix4f m = sp.world();
                Vector3f w = new Vector3f();
                // Each voxel is moved into camera-relative world space with one reused vector. The
                // camera is then added, so the jaw tests absolute coordinates.
                List<VoxelCarver.Removed> gone = sp.carver().sliceOff(v -> {
                    m.transformPosition(v, w);
                    return bite.jaw.contains(w.x + cam.x, w.y + cam.y, w.z + cam.z);
                });
                if (gone.isEmpty()) continue;
                changed.add(sp.part());
                PartState s = d.parts.get(sp.part());
                if (s == null) continue;
                VoxelCarver.Grid any = gone.get(0).grid();
                // Eaten volume is the voxel count times the absolute 3x3 determinant times the
                // cell volume. For example, 8 voxels, a determinant of 1 and cells of 0.1 on each
                // side give 0.008.
                eaten += gone.size() * Math.abs(m.determinant3x3()) * any.cell.x * any.cell.y * any.cell.z;
                Safe.run("voxel islands",
                        () -> afterCarve(entity, info, sp.part(), s, m, world, cam, dir, corpse, layered, flesh));
            }
            // Only the player's own bites on a corpse that is not a knockdown are credited, and
            // only when some volume was eaten.
            if (bite.mine && corpse != null && !corpse.knockdown && eaten > 0.0) CarnivoreClient.carved(eaten);
        }
        // Changed parts are marked dirty once, after all the bites have been processed.
        changed(d, changed);
    }

    /**
     * Resets all static damage, bite and cut state together.
     */
    static void clear() {
        JAW_BITES.clear();
        DAMAGE.clear();
        clearCarved();
        CLIENT_CUTS.clear();
    }

}
