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
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.LimbPendulum;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.Calibre;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.mixin.LivingEntityAccessor;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.Vx;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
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

}
