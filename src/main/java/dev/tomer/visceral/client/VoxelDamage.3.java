/*
 * Holds voxel carve state per living entity and turns queued hits, sand work and regrowth into
 * carved part meshes that replace the model's own parts when drawn. Work is only applied inside a
 * pose callback, where the pose model and the camera-relative world matrices of each part are
 * known; poseOffscreen supplies that pose for entities that were not rendered this frame. Drawing
 * rebuilds a part's mesh lazily when it is missing or dirty, then emits it in a skin pass and a
 * white pass. The shared DAMAGE map, the posingUnseen flag and the per-frame fine-tile counters
 * are static, so all callers share them.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.blood.BodyFrame;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.LimbPendulum;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.AimMath;
import dev.tomer.visceral.hit.PartHint;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Entity-side bridge for the voxel damage system: it keeps per-entity, per-part carve state, applies
 * pending hits inside a pose (picking the struck part) and draws carved parts through {@link VoxelCarver}
 * meshes.
 */
public final class VoxelDamage {

    /** Plain white texture, used for the non-skin pass of a carved part. */
    private static final net.minecraft.resources.ResourceLocation WHITE = dev.tomer.visceral.Visceral.id("textures/gore/white.png");

    /** A robed model: the torso, its cloth overlays, whether the robe cube flexes with the torso, the
     *  cube set, and the legs under the robe. */
    private record Robe(Object torso, List<Object> overlays, boolean robeCube, BitSet cubes, List<Object> legs) {
        /**
         * Overlay parts always flex; the torso flexes only when the robe cube is set.
         */
        boolean flexes(Object part) {
            return overlays.contains(part) || (robeCube && part == torso);
        }
    }

    /**
     * Carve state per entity; a missing entry means nothing is tracked, which fineReport reports
     * as "not carved".
     */
    private static final Map<LivingEntity, EntityDamage> DAMAGE = EntityMaps.weakIdentity();

    /** True while {@link #poseUnseen} is running a pose. */
    private static boolean posingUnseen;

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
}
