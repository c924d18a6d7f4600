/*
 * Keeps carved voxel damage for each entity and turns it into draw calls, debris pieces, slime
 * bodies and gradual healing. render draws every part's carved mesh in four passes, rebuilding
 * meshes first when their layout changed or they are dirty. tick trims the meshes of long-unseen
 * dead bodies, runs healing and drops entries whose entity is gone and has no corpse. slimeBody,
 * wholePieces and remainingChips rebuild a body or part in other forms, and the slime and chip
 * paths remove the part states they use. The static scratch matrices and emitRotten flag are
 * overwritten for each entity and part, so render and emit must not run at the same time.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.ReanimatedRules;
import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.SlimeBody;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.combat.Healing;
import dev.tomer.visceral.compat.EmfCompat;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.Vx;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class VoxelDamage {

    /**
     * Bound for the two non-skin passes, where emit samples every vertex at UV 0.5,0.5, so only
     * the quad color shows.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    /**
     * A garment's built mesh. Each is looked up by garment part in PartState.covers and drawn over
     * the skin part with that part's pose during skin passes.
     */
    private static final class Cover {
        final List<VoxelCarver.Quad> mesh;
        final int solid;

        Cover(List<VoxelCarver.Quad> mesh, int solid) {
            this.mesh = mesh;
            this.solid = solid;
        }
    }

    /** A garment part and its cubes, drawn as a cover over a skin part. */
    record Garment(Object part, List<CubeGeo> cubes) {}

    /**
     * Damage state per entity, read by render, tick and the conversion paths. tick removes an
     * entry only after its entity is gone and has no corpse.
     */
    private static final Map<LivingEntity, EntityDamage> DAMAGE = EntityMaps.weakIdentity();

    /**
     * Running total of nanoseconds spent rebuilding meshes inside render.
     */
    private static long remeshNanos;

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
     * Set for each entity in render just before its parts are emitted. When true, emit tints
     * non-bone skin quads by ReanimatedRules.tint.
     */
    private static boolean emitRotten;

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

    private static int trimTicks;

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
}
