/*
 * Builds physics-driven gore pieces (gibs) from model cubes, voxel meshes or plain boxes, turns
 * their recorded impacts into knock sounds, goo landings and blood decals, and draws them each
 * frame. Every builder follows the same steps: it lays out faces in the body's local space, adds a
 * box body to the debris Ragdoll, places and rotates it from the world matrix plus origin, applies
 * a GibMaterial and snapshots it for interpolation. Rendering gathers an interpolated pose and
 * light per piece into pooled static arrays, then emits skin, flesh and flat-colour layers in
 * separate passes. Static state is shared by all calls: the pools, the current alpha and tint that
 * emit reads, the shrink and fullbright switches, and the global knock token bucket.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.BodyLight;
import dev.tomer.visceral.client.Jelly;
import dev.tomer.visceral.client.PoseMath;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.GibMaterial;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Turns model parts into physics-driven pieces (gibs), handles their impact
 * effects (sounds, goo, blood splats) and renders them.
 */
public final class Gibs {
    /** UV rectangle of the flesh texture on the decal sheet. */
    private static final float FLESH_U0 = 0.296875F;
    private static final float FLESH_U1 = 0.34375F;
    private static final float FLESH_V0 = 0.71875F;
    private static final float FLESH_V1 = 0.8125F;

    /**
     * One quad of a piece in body-local coordinates: four corners with per-corner UVs and a
     * normal. When flat is true, emit ignores the UVs and draws the colour on the white texture,
     * and this takes precedence over flesh.
     */
    public record Face(Vector3f[] corners, float[] u, float[] v, Vector3f normal, boolean flesh, int color, boolean flat) {
        /**
         * Textured face with the default white colour and flat off, so emit draws it as skin or
         * flesh depending on the flag.
         */
        public Face(Vector3f[] corners, float[] u, float[] v, Vector3f normal, boolean flesh) {
            this(corners, u, v, normal, flesh, 0xFFFFFF, false);
        }
    }

    /** A raw lump of meat with one flat colour per face. */
    public static Gib lump(Ragdoll debris, Vector3d half, int[] colors, Vector3d at) {
        // Builds an untextured box of six flat faces. Colours are taken in AXES order (-x, +x, -y,
        // +y, -z, +z) and cycle when fewer than six are given, so the array must not be empty or
        // the modulo divides by zero. Mass is volume times 300: a half extent of 0.1 gives
        // 8*0.001*300 = 2.4, while 0.02 gives 0.0192 and is raised to the 0.05 floor.
        Vector3f mn = new Vector3f((float) -half.x, (float) -half.y, (float) -half.z);
        Vector3f mx = new Vector3f((float) half.x, (float) half.y, (float) half.z);
        List<Face> faces = new ArrayList<>(6);
        for (int f = 0; f < 6; f++) {
            int axis = AXES[f][0];
            int sign = AXES[f][1];
            Vector3f normal = new Vector3f(axis == 0 ? sign : 0, axis == 1 ? sign : 0, axis == 2 ? sign : 0);
            faces.add(new Face(faceCorners(mn, mx, axis, sign), new float[4], new float[4],
                    normal, false, colors[f % colors.length], true));
        }
        RigidBody b = debris.addBody(new Vector3d(half), Math.max(0.05, 8 * half.x * half.y * half.z * 300));
        b.pos.set(at);
        GibMaterial.FLESH.apply(b);
        b.snapshotForRender();
        return new Gib(b, faces, WHITE);
    }

    /**
     * Render-side wrapper around one RigidBody: its faces, its texture and per-piece counters for
     * splats, knocks, goo landings and cached light.
     */
    public static final class Gib {
        public final RigidBody body;
        final List<Face> faces;
        final ResourceLocation texture;
        /** Light cache: re-sampled when the piece changes block, after an age limit,
         *  or when the frame counter went backwards. */
        long lightAt = Long.MIN_VALUE;
        long lightFrame;
        int light;
        /** Renders fullbright. */
        public boolean glow;
        /** Blood decals stamped so far, and when the last one went down. */
        int splats;
        /**
         * Starting at -10 means the spacing check on the first impact always passes for any
         * non-negative time.
         */
        double lastSplat = -10;
        /** Drawn in the translucent pass. */
        public boolean translucent;
        /** Particle for goo pieces (slime, magma); null for anything else. */
        @Nullable public ParticleOptions goo;
        /** When the last goo landing fired. */
        double lastGoo = -10;
        /** Goo landings never count as loud. */
        public boolean quietGoo;
        /** Landing squash amount; applied by {@link #flatten} along {@link #squashAxis}. */
        public float squash;
        /** Surface normal the squash is applied along. Defaults to up. */
        public final Vector3f squashAxis = new Vector3f(0, 1, 0);
        /** Surface sound material, if any. */
        @Nullable public SoundMaterial sound;
        /** Impact sounds played so far, and when the last one played. */
        int knocks;
        /**
         * Same -10 start as lastSplat, so the first knock is never blocked by SPLAT_GAP_SECONDS.
         */
        double lastKnock = -10;

        /** Source voxel count of a carved piece; {@code -1} when it isn't voxel-derived. */
        public int voxels = -1;

        Gib(RigidBody body, List<Face> faces, ResourceLocation texture) {
            this.body = body;
            this.faces = faces;
            this.texture = texture;
        }
    }

    /**
     * Pairs of (axis, sign) in face order -x, +x, -y, +y, -z, +z. The outer flags in shatter and
     * the colour index in lump rely on this order.
     */
    private static final int[][] AXES = {{0,-1},{0,1},{1,-1},{1,1},{2,-1},{2,1}};
    /**
     * Plain texture that flat-colour faces and translucent goo layers are drawn on, with UV fixed
     * at 0.5.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    private Gibs() {}

    /** Shatter one part's cubes into small pieces carrying the {@code tex} skin. */
    public static List<Gib> shatter(Ragdoll debris, PoseModel info, Object part, Matrix4f partWorld, Vector3d origin, ResourceLocation tex, boolean gore, int budget) {
        // Falls back to one box built from info.bounds (min in b[0..2], max in b[3..5]) under an
        // identity cube-to-part matrix when the part has no cube geometry. It returns an empty
        // list when bounds are null too.
        List<Gib> out = new ArrayList<>();
        List<CubeGeo> cubes = info.cubeGeometry(part);
        if (cubes.isEmpty()) {
            // No cube geometry available — shatter the part's bounding box instead.
            float[] b = info.bounds(part);
            if (b == null) return out;
            cubes = List.of(new CubeGeo(new Vector3f(b[0], b[1], b[2]), new Vector3f(b[3], b[4], b[5]),
                    List.of(), new Matrix4f()));
        }
        // The part's budget is shared out evenly; every cube gets at least one piece.
        int perCube = Math.max(1, budget / cubes.size());
        for (CubeGeo cube : cubes) {
            // Cube space to world, so scale and rotation are taken from the composed matrix and
            // every piece of this cube shares them.
            Matrix4f m = new Matrix4f(partWorld).mul(cube.cubeToPart());
            Vector3f scale = m.getScale(new Vector3f());
            Quaternionf rot = PoseMath.rotationOf(m, new Quaternionf());
            Vector3f size = new Vector3f(cube.max()).sub(cube.min());
            // Each axis is cut into 1 to 3 cells, giving at most 27 pieces per cube whatever
            // perCube asks for.
            int[] n = divisions(size, perCube);
            Vector3f cell = new Vector3f(size.x / n[0], size.y / n[1], size.z / n[2]);
            for (int i = 0; i < n[0]; i++) for (int j = 0; j < n[1]; j++) for (int k = 0; k < n[2]; k++) {
                Vector3f cmin = new Vector3f(cube.min()).add(cell.x * i, cell.y * j, cell.z * k);
                Vector3f cmax = new Vector3f(cmin).add(cell);
                // Marks which of the six faces (in AXES order) lie on the cube's surface. makeGib
                // gives inner faces of gore parts the flesh texture instead of skin.
                boolean[] outer = {i == 0, i == n[0]-1, j == 0, j == n[1]-1, k == 0, k == n[2]-1};
                out.add(makeGib(debris, cube, m, scale, rot, cmin, cmax, outer, origin, tex, gore));
            }
        }
        return out;
    }

    /** One voxel-derived piece whose mass follows its voxel count.
     *  {@code cubeWorld} maps cube space to world space; {@code cmin/cmax} give the
     *  piece's extent in cube space and place its body at their centre. */
    public static Gib piece(Ragdoll debris, Matrix4f cubeWorld, Vector3f cmin, Vector3f cmax,
                            List<VoxelCarver.Quad> quads, int voxels, Vector3d origin, ResourceLocation tex) {
        // Mass follows the voxel count itself.
        return piece(debris, cubeWorld, cmin, cmax, quads, voxels, voxels, origin, tex);
    }

    /** As above, with the mass taken from {@code weight} voxels instead of {@code voxels}. */
    public static Gib piece(Ragdoll debris, Matrix4f cubeWorld, Vector3f cmin, Vector3f cmax,
                            List<VoxelCarver.Quad> quads, int voxels, float weight,
                            Vector3d origin, ResourceLocation tex) {
        // Only scale and rotation come from cubeWorld. Translation enters through worldCenter, and
        // the corners are rescaled so the body stays unscaled.
        Vector3f scale = cubeWorld.getScale(new Vector3f());
        Quaternionf rot = PoseMath.rotationOf(cubeWorld, new Quaternionf());
        Vector3f center = new Vector3f(cmin).add(cmax).mul(0.5f);
        Vector3f half = new Vector3f(cmax).sub(cmin).mul(0.5f);
        List<Face> faces = new ArrayList<>(quads.size());
        for (VoxelCarver.Quad q : quads) {
            Vector3f[] local = new Vector3f[4];
            for (int c = 0; c < 4; c++)
                local[c] = new Vector3f(q.corners()[c]).sub(center).mul(scale);
            float[] u = q.u(), v = q.v();
            faces.add(q.skin() ? new Face(local, u, v, q.normal(), false)
                               : new Face(local, new float[4], new float[4],
                                          q.normal(), false, q.color(), true));
        }
        // The piece's centre in world space relative to origin. It becomes the body position once
        // origin is added.
        Vector3f worldCenter = cubeWorld.transformPosition(center, new Vector3f());
        // Collision box in world units.
        Vector3d halfWorld = new Vector3d(Math.abs(half.x * scale.x), Math.abs(half.y * scale.y),
                                          Math.abs(half.z * scale.z));
        // Mass from the voxel count: one voxel is a sixteenth of a unit, scaled to world size.
        double cell = 0.0625F * Math.abs(scale.x);
        // Example: scale 1 and weight 20 give cell 0.0625, cell cubed about 0.000244, and mass
        // 20*0.000244*300, about 1.46. Very small pieces are raised to 0.05.
        double mass = Math.max(0.05, weight * cell * cell * cell * 300);
        RigidBody b = debris.addBody(halfWorld, mass);
        // origin is added separately, so the world matrices are expected to be relative to it.
        b.pos.set(origin).add(worldCenter.x, worldCenter.y, worldCenter.z);
        b.rot.set(rot.x, rot.y, rot.z, rot.w);
        // Voxel pieces always use CHUNK; shatter pieces use FLESH only when gore is set.
        GibMaterial.CHUNK.apply(b);
        b.snapshotForRender();
        Gib gib = new Gib(b, faces, tex);
        gib.voxels = voxels;
        return gib;
    }

    /** One body built from several carved meshes, laid out in the shared {@code frame}
     *  about the centre of their combined bounds. Returns null when there are no quads. */
    @Nullable
    public static Gib compound(Ragdoll debris, List<Matrix4f> cubeWorlds,
                               List<List<VoxelCarver.Quad>> meshes, int voxels, double cell,
                               Quaternionf frame, Vector3d origin, ResourceLocation tex) {
        // Corners go through each mesh's world matrix and then the inverse of frame, so all meshes
        // share one local frame. Corners stay in world units and are not rescaled, unlike in
        // piece.
        Quaternionf inv = new Quaternionf(frame).conjugate();
        Vector3f mn = new Vector3f(Float.MAX_VALUE), mx = new Vector3f(-Float.MAX_VALUE);
        List<Vector3f[]> fc = new ArrayList<>();
        List<Vector3f> fn = new ArrayList<>();
        List<VoxelCarver.Quad> local = new ArrayList<>();
        for (int m = 0; m < meshes.size(); m++) {
            Matrix4f w = cubeWorlds.get(m);
            for (VoxelCarver.Quad q : meshes.get(m)) {
                Vector3f[] corn = new Vector3f[4];
                for (int i = 0; i < 4; i++) {
                    // The bounds grow from every transformed corner, so they enclose all meshes
                    // together.
                    corn[i] = inv.transform(w.transformPosition(q.corners()[i], new Vector3f()));
                    mn.min(corn[i]);
                    mx.max(corn[i]);
                }
                fc.add(corn);
                // Normals are transformed as directions and renormalised, since a scaled matrix
                // changes their length.
                fn.add(inv.transform(w.transformDirection(q.normal(), new Vector3f())).normalize());
                local.add(q);
            }
        }
        // With no quads the bounds stay at their inverted start values, so no body is created.
        if (local.isEmpty()) {
            return null;
        }
        // Re-centre the corners on the middle of the bounds so the half-box fits symmetrically.
        Vector3f c4 = new Vector3f(mn).add(mx).mul(0.5f);
        // Corners are shifted in place by the bounds centre. The fc arrays are consumed here and
        // not reused.
        List<Face> faces = new ArrayList<>(local.size());
        for (int f = 0; f < local.size(); f++) {
            VoxelCarver.Quad q = local.get(f);
            Vector3f[] corn = fc.get(f);
            for (Vector3f v : corn) {
                v.sub(c4);
            }
            faces.add(q.skin() ? new Face(corn, q.u(), q.v(), fn.get(f), false)
                               : new Face(corn, new float[4], new float[4],
                                          fn.get(f), false, q.color(), true));
        }
        // Each half extent is at least 0.02, so a flat or single-sheet mesh still gets a collision
        // box with thickness.
        Vector3d half = new Vector3d(Math.max(0.02, (mx.x - mn.x) * 0.5),
                                     Math.max(0.02, (mx.y - mn.y) * 0.5),
                                     Math.max(0.02, (mx.z - mn.z) * 0.5));
        // cell here is supplied by the caller in world units, unlike piece, which derives it from
        // the matrix scale.
        double mass = Math.max(0.05, voxels * cell * cell * cell * 300);
        RigidBody b = debris.addBody(half, mass);
        // The local centre offset is rotated back by frame, so the body sits where the meshes were
        // in world space.
        Vector3f pw = frame.transform(new Vector3f(c4));
        b.pos.set(origin).add(pw.x, pw.y, pw.z);
        b.rot.set(frame.x, frame.y, frame.z, frame.w);
        GibMaterial.CHUNK.apply(b);
        b.snapshotForRender();
        Gib gib = new Gib(b, faces, tex);
        gib.voxels = voxels;
        return gib;
    }

    /** Minimum impact speed for a blood splat. */
    static final double SPLAT_SPEED = 3.0;
    /** Decals per piece. */
    private static final int MAX_SPLATS_PER_GIB = 3;
    /** Seconds between a piece's stamps. */
    private static final double SPLAT_GAP_SECONDS = 0.2;

    /** Minimum impact speed for a knock sound. */
    static final double KNOCK_SPEED = 2.5;
    /**
     * Limit on knock sounds per piece over its lifetime.
     */
    private static final int MAX_KNOCKS_PER_GIB = 3;
    /** Refill rate of the global knock budget. */
    private static final double KNOCKS_PER_SECOND = 8;

    /** Decal size: grows with the piece's radius and with impact speed above the splat threshold. */
    static float splatSize(double radius, double speed) {
        // Example: radius 0.1 at speed 5 gives 0.06+0.14+2*0.012 = 0.224. Radius 0.3 at speed 3
        // gives 0.48 and is clamped to 0.40.
        double s = 0.06 + radius * 1.4 + Math.max(0, speed - SPLAT_SPEED) * 0.012;
        return (float) Math.max(0.08, Math.min(0.40, s));
    }

    /** Consumes each piece's latest impact: knock sound, goo landing and blood splat. */
    public static void splatImpacts(List<Gib> gibs, int blood, double now) {
        // Call once per physics step after impacts have been recorded. Setting maxImpact back to 0
        // makes each impact count once, so a second call in the same step sees no hits. blood is a
        // packed colour, or negative for no decals.
        for (Gib g : gibs) {
            RigidBody b = g.body;
            double impact = b.maxImpact;
            b.maxImpact = 0;
            // Disabled pieces make no sound.
            if (!b.disabled) knock(g, blood, impact, now);
            // Goo landings need an impact of at least 1.5 and 0.15 s since the last one. The final
            // flag asks for a loud landing only while the piece is under its splat limit and is
            // not marked quiet.
            if (g.goo != null && impact >= 1.5 && now - g.lastGoo > 0.15 && !b.disabled) {
                g.lastGoo = now;
                Jelly.pieceLanded(g.goo, b.impactPoint, impact,
                                  b.boundingRadius * 2, g.splats < MAX_SPLATS_PER_GIB && !g.quietGoo);
            }
            // A negative blood value, as returned by bloodOf for non-bleeding materials, turns off
            // decals entirely, while knocks and goo above still run.
            if (blood < 0 || b.disabled || !leavesSplat(impact, g.splats, now - g.lastSplat)) continue;
            g.splats++;
            g.lastSplat = now;
            Vector3d n = b.impactNormal;
            // The impact normal is snapped to the nearest block face, so the decal lies flat on
            // one axis-aligned side.
            Direction face = Gfx.nearest(n.x, n.y, n.z);
            Vec3 at = new Vec3(b.impactPoint.x, b.impactPoint.y, b.impactPoint.z);
            DecalManager.addSplat(at, face, splatSize(b.boundingRadius, impact), blood, now);
        }
    }

    /** Whether a piece leaves a stamp: a hard enough hit, only the first few per
     *  piece, and never two in quick succession. */
    static boolean leavesSplat(double impact, int splatsSoFar, double sinceLast) {
        // Example: impact 4 with one splat so far and 0.1 s since the last one fails only the
        // spacing check, which needs 0.2 s.
        return impact >= SPLAT_SPEED && splatsSoFar < MAX_SPLATS_PER_GIB
                && sinceLast >= SPLAT_GAP_SECONDS;
    }

    /** Render scale for the whole pass; below 1 the pieces shrink and translucent ones fade. */
    public static float shrink = 1f;

    /** Alpha of the see-through layers of translucent pieces. */
    public static final int GOO_ALPHA = 175;

    /** Renders gibs untinted. */
    public static void render(List<Gib> gibs, PoseStack poseStack, MultiBufferSource buffers,
                              Vector3d cam, double alpha, double sink, float charLevel) {
        // White tint leaves every colour unchanged, because each channel is multiplied by 255/255.
        render(gibs, poseStack, buffers, cam, alpha, sink, charLevel, 0xFFFFFF);
    }

    /** Renders gibs. {@code tint} multiplies every colour drawn; {@code charLevel}
     *  darkens toward black. */
    public static void render(List<Gib> gibs, PoseStack poseStack, MultiBufferSource buffers,
                              Vector3d cam, double alpha, double sink, float charLevel, int tint) {
        // Set before the early returns so the tint field always reflects the latest call.
        currentTint = tint;
        if (gibs.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // charLevel 0 gives 255, 0.5 gives 127 and 1 gives 0. emit multiplies vertex colours by
        // shade/255.
        int shade = (int) (255 * (1f - charLevel)); // full char = 0 shade

        // The pools are sized to the gib count and reused across frames. drawn is cleared for this
        // range because culled pieces are skipped without being written.
        ensurePool(gibs.size());
        Matrix4f[] poses = POSES;
        Matrix3f[] normals = NORMALS;
        int[] lights = LIGHTS;
        boolean[] drawn = DRAWN;
        // Only the first gibs.size() entries are valid this frame; later entries keep stale data.
        Arrays.fill(drawn, 0, gibs.size(), false);

        Vector3d pos = POS;
        Quaterniond rot = ROT;
        PoseStack.Pose base = poseStack.last();

        // Culling: a hard draw distance, pieces well behind the camera, and small
        // chips beyond the LOD distance.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f look = camera.getLookVector();
        double lod = VisceralConfig.CLIENT.lodDistance.get();
        double lodSq = lod * lod;
        // The effective range is min(48, 2*lod). With lod 16 pieces beyond 32 blocks are dropped,
        // and chips under LOD_SMALL_CHIP radius are dropped beyond 16.
        double maxSq = Math.min(GIB_DRAW_DISTANCE * GIB_DRAW_DISTANCE, lodSq * 4);

        // Gather: interpolated pose + light per gib.
        for (int i = 0; i < gibs.size(); i++) {
            Gib g = gibs.get(i);
            g.body.renderPos(alpha, pos);
            double dx = pos.x - cam.x, dy = pos.y - cam.y, dz = pos.z - cam.z;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Counts as behind when more than 3 blocks away and the dot product of offset and look
            // direction is below -0.35 times the distance, which is an angle over roughly 110
            // degrees. Nearby pieces always pass so large ones beside the camera don't pop.
            boolean behind = d2 > 9 && dx * look.x() + dy * look.y() + dz * look.z() < -0.35 * Math.sqrt(d2);
            // Culled pieces skip rotation, light and pose work, and keep drawn false for every
            // pass below.
            if (d2 > maxSq || behind || (d2 > lodSq && g.body.boundingRadius < LOD_SMALL_CHIP)) continue;
            g.body.renderRot(alpha, rot);

            // Packs the block coordinates of the piece so a move into another block forces a new
            // light sample.
            long at = BlockPos.asLong(Mth.floor(pos.x), Mth.floor(pos.y), Mth.floor(pos.z));
            long frame = RenderState.frame;
            // Adding (i & 15) spreads re-samples over 41 to 55 frames so they don't all land on
            // one frame. frame < lightFrame catches a counter that was reset.
            if (g.lightAt != at || frame - g.lightFrame > 40 + (i & 15) || frame < g.lightFrame) {
                // Re-sample on block change, or every ~40 frames staggered by index.
                g.light = BodyLight.at(level, pos.x, pos.y, pos.z);
                g.lightAt = at;
                g.lightFrame = frame;
            }
            // Glowing pieces and the fullbright mode use maximum light.
            lights[i] = g.glow || fullBright ? 15728880 : g.light;

            // Scratch quaternion reused each iteration; its values are read immediately by
            // translate and rotate.
            Quaternionf qf = ROT_F.set((float) rot.x, (float) rot.y, (float) rot.z, (float) rot.w);
            // The pose is camera-relative. sink lowers every piece by the same amount along world
            // Y.
            poses[i].set(base.pose()).translate((float) (pos.x - cam.x), (float) (pos.y - sink - cam.y), (float) (pos.z - cam.z));
            // Flatten runs before the body rotation, so the squash follows squashAxis in world
            // space whatever way the piece is turned.
            if (g.squash > 0) flatten(poses[i], g);
            poses[i].rotate(qf);
            // Scaling after the rotation shrinks the piece about its own centre. The 0.01 floor
            // avoids a degenerate zero matrix.
            if (shrink < 1) poses[i].scale(Math.max(0.01f, shrink));
            // The normal matrix takes only the rotation, not the squash or shrink scaling.
            normals[i].set(base.normal()).rotate(qf);
            drawn[i] = true;
        }

        // Opaque passes: skin textures, then flesh from the decal sheet, then flat colours.
        ResourceLocation lastTex = null;
        VertexConsumer skinVc = null;
        boolean anyClear = false;

        // Skin pass. Buffers are fetched again only when the texture reference changes, so
        // consecutive gibs holding the same ResourceLocation instance share one fetch; equal but
        // distinct instances still trigger a fetch.
        for (int i = 0; i < gibs.size(); ++i) {
            Gib g = gibs.get(i);
            if (!drawn[i]) continue;
            if (g.translucent) anyClear = true; else {
                if (g.texture != lastTex) {
                    skinVc = buffers.getBuffer(RenderType.entityCutoutNoCull(g.texture));
                    lastTex = g.texture;
                }
                emit(skinVc, g, poses[i], normals[i], lights[i], shade, 0);
            }
        }
        // All flesh faces sample the shared decal sheet through one buffer.
        VertexConsumer fleshVc = buffers.getBuffer(RenderType.entityCutoutNoCull(DecalManager.SHEET));
        for (int i = 0; i < gibs.size(); ++i) {
            if (drawn[i] && !gibs.get(i).translucent) emit(fleshVc, gibs.get(i), poses[i], normals[i], lights[i], shade, 1);
        }
        // Flat faces draw their colour on the white texture.
        VertexConsumer flatVc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        for (int i = 0; i < gibs.size(); ++i) {
            if (drawn[i] && !gibs.get(i).translucent) emit(flatVc, gibs.get(i), poses[i], normals[i], lights[i], shade, 2);
        }
        // Translucent gibs last.
        if (!anyClear) return;
        // Translucent pieces fade out with the shrink factor.
        VertexConsumer clearVc = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        // gone is 1 at shrink 1 and 0 at shrink 0.15 or below. At shrink 0.5 it is about 0.41,
        // giving goo alpha around 72 and skin alpha around 105.
        float gone = Math.max(0f, Math.min(1f, (shrink - 0.15f) / 0.85f));
        // emit reads currentAlpha, so it must be set before each translucent layer.
        currentAlpha = (int) (GOO_ALPHA * gone);
        for (int i = 0; i < gibs.size(); ++i) {
            if (!drawn[i] || !gibs.get(i).translucent) continue;
            emit(clearVc, gibs.get(i), poses[i], normals[i], lights[i], shade, 1);
            emit(clearVc, gibs.get(i), poses[i], normals[i], lights[i], shade, 2);
        }
        // Skin of translucent pieces fades from full 255, not from GOO_ALPHA, and is drawn after
        // the goo layers.
        currentAlpha = (int) (255 * gone); // skin layer of translucent pieces
        lastTex = null;
        for (int i = 0; i < gibs.size(); ++i) {
            Gib g = gibs.get(i);
            if (!drawn[i] || !g.translucent) continue;
            if (g.texture != lastTex) {
                skinVc = buffers.getBuffer(RenderType.entityTranslucent(g.texture));
                lastTex = g.texture;
            }
            emit(skinVc, g, poses[i], normals[i], lights[i], shade, 0);
        }
        // Restored so later opaque calls emit fully opaque vertices.
        currentAlpha = 255;
    }

    /** Squeeze {@code pose} to a landing pancake: crush along the impact normal and
     *  swell sideways. */
    private static void flatten(Matrix4f pose, Gib g) {
        // With squash 1 the piece keeps 40% of its height along the axis and widens to 132% across
        // it.
        float down = 1f - 0.6f * g.squash;
        float wide = 1f + 0.32f * g.squash;
        Quaternionf toFace = new Quaternionf().rotationTo(0, 1, 0,
                g.squashAxis.x, g.squashAxis.y, g.squashAxis.z);
        // Sink toward the surface in proportion to the piece's radius.
        float sunk = (float) g.body.boundingRadius * 0.28f * g.squash;
        // The shift is opposite the axis, pushing the piece into the surface by 28% of its radius
        // at full squash.
        pose.translate(-g.squashAxis.x * sunk, -g.squashAxis.y * sunk, -g.squashAxis.z * sunk);
        // Conjugating the rotation applies the non-uniform scale along squashAxis instead of the
        // local Y axis.
        pose.rotate(toFace).scale(wide, down, wide).rotate(new Quaternionf(toFace).conjugate());
    }

    /** Draws every gib at full brightness. */
    public static boolean fullBright;

    /**
     * Alpha emit writes to every vertex. It is only lowered during the translucent passes of
     * render.
     */
    private static int currentAlpha = 255;
    /** The tint of the render pass in progress. */
    private static int currentTint = 0xFFFFFF;

    /**
     * Per-frame pools indexed by gib position, grown by ensurePool and never shrunk.
     */
    private static Matrix4f[] POSES = new Matrix4f[0];
    private static Matrix3f[] NORMALS = new Matrix3f[0];
    private static int[] LIGHTS = new int[0];
    private static boolean[] DRAWN = new boolean[0];
    /** Scratch for the interpolator reads. */
    private static final Vector3d POS = new Vector3d();
    private static final Quaterniond ROT = new Quaterniond();
    private static final Quaternionf ROT_F = new Quaternionf();

    /** Maximum distance at which gibs render. */
    private static final double GIB_DRAW_DISTANCE = 48;
    private static final double LOD_SMALL_CHIP = 0.08; // radius below which a piece is culled beyond the LOD distance

    /**
     * Grows to at least double the old size so repeated small growths don't reallocate each frame.
     * Existing matrices are kept and new slots get fresh ones.
     */
    private static void ensurePool(int n) {
        if (POSES.length >= n) return;
        int size = Math.max(n, POSES.length * 2);
        int old = POSES.length;
        POSES = Arrays.copyOf(POSES, size);
        NORMALS = Arrays.copyOf(NORMALS, size);
        for (int i = old; i < size; i++) {
            POSES[i] = new Matrix4f();
            NORMALS[i] = new Matrix3f();
        }
        // LIGHTS and DRAWN are reallocated without copying, which is fine because render fills
        // them every frame before reading.
        LIGHTS = new int[size];
        DRAWN = new boolean[size];
    }

    /** Emits the faces of one kind: 0 skin, 1 flesh, 2 flat colour. */
    private static void emit(VertexConsumer vc, Gib g, Matrix4f pose, Matrix3f normal, int light, int shade, int sel) {
        // Every call walks all faces and keeps those of kind sel, so one gib costs three walks
        // when drawn opaque.
        for (Face f : g.faces) {
            // Flat wins over flesh. A flesh face built with a flat colour, as in piñata mode, is
            // drawn in the flat pass.
            int kind = f.flat ? 2 : f.flesh ? 1 : 0;
            if (kind != sel) continue;
            // Flat faces scale their own colour by shade; textured faces use shade as a grey
            // multiplier on the texture.
            int r = f.flat ? ((f.color >> 16) & 0xFF) * shade / 255 : shade;
            int gr = f.flat ? ((f.color >> 8) & 0xFF) * shade / 255 : shade;
            int b = f.flat ? (f.color & 0xFF) * shade / 255 : shade;
            // Example: colour 0xC03020 with shade 255 and tint 0x808080 gives red 192*128/255 =
            // 96.
            r = r * ((currentTint >> 16) & 0xFF) / 255;
            gr = gr * ((currentTint >> 8) & 0xFF) / 255;
            b = b * (currentTint & 0xFF) / 255;
            for (int c = 0; c < 4; c++) {
                Vector3f v = f.corners[c];
                Vx.of(vc).vertex(pose, v.x, v.y, v.z)
                        .color(r, gr, b, currentAlpha)
                        .uv(f.flat ? 0.5f : f.u[c], f.flat ? 0.5f : f.v[c])
                        .overlayCoords(OverlayTexture.NO_OVERLAY)
                        .uv2(light)
                        .normal(normal, f.normal.x, f.normal.y, f.normal.z)
                        .endVertex();
            }
        }
    }

    private static Gib makeGib(Ragdoll debris, CubeGeo cube, Matrix4f m, Vector3f scale, Quaternionf rot,
                               Vector3f cmin, Vector3f cmax, boolean[] outer, Vector3d origin, ResourceLocation tex, boolean gore) {
        // cmin and cmax are in cube space, and the centre becomes the body origin for this piece's
        // corners.
        Vector3f center = new Vector3f(cmin).add(cmax).mul(0.5f);
        Vector3f half = new Vector3f(cmax).sub(cmin).mul(0.5f);

        List<Face> faces = new ArrayList<>();
        for (int f = 0; f < 6; f++) {
            int axis = AXES[f][0];
            int sign = AXES[f][1];
            Vector3f[] cornersCube = faceCorners(cmin, cmax, axis, sign);
            CubeGeo.Face source = findFace(cube, axis, sign);
            // Faces without a matching cube face, and inner faces of bleeding parts, show flesh.
            boolean flesh = source == null || (!outer[f] && gore);
            // UVs stay zero when no source face matches; those faces are flesh and get flesh UVs
            // below.
            float[] u = new float[4], v = new float[4];
            Vector3f[] corners = new Vector3f[4];
            for (int c = 0; c < 4; c++) {
                // UVs are looked up at the piece's own corners, so each piece keeps its part of
                // the skin texture.
                if (source != null) {
                    float[] uv = source.uvAt(cornersCube[c]);
                    u[c] = uv[0];
                    v[c] = uv[1];
                }

                // Corners are made relative to the piece centre and multiplied by the matrix
                // scale, so they are in world units around the body position.
                corners[c] = new Vector3f(cornersCube[c]).sub(center).mul(scale);
            }

            // Flesh faces map the whole flesh rectangle of the decal sheet, the same on every
            // piece.
            if (flesh) {
                u = new float[] {FLESH_U0, FLESH_U1, FLESH_U1, FLESH_U0};
                v = new float[] {FLESH_V0, FLESH_V0, FLESH_V1, FLESH_V1};
            }
            Vector3f normal = new Vector3f(axis == 0 ? sign : 0, axis == 1 ? sign : 0, axis == 2 ? sign : 0);

            // In piñata mode flesh faces become flat candy colours, seeded from the face index and
            // the piece centre so neighbouring pieces vary.
            if (flesh && GoreMaterials.pinata()) {
                faces.add(new Face(corners, u, v, normal, false, GoreMaterials.candyDrop(f * 3 + (int) (center.x * 97 + center.y * 31)), true));
            } else {
                faces.add(new Face(corners, u, v, normal, flesh));
            }
        }

        Vector3f worldCenter = m.transformPosition(center, new Vector3f());
        // Collision box: the piece's extent scaled into world units.
        Vector3d halfWorld = new Vector3d(Math.abs(half.x * scale.x), Math.abs(half.y * scale.y), Math.abs(half.z * scale.z));
        // Mass is the world-space box volume times 300, with the same 0.05 floor as the other
        // builders.
        double mass = Math.max(0.05, 8 * halfWorld.x * halfWorld.y * halfWorld.z * 300);
        RigidBody b = debris.addBody(halfWorld, mass);
        b.pos.set(origin).add(worldCenter.x, worldCenter.y, worldCenter.z);
        b.rot.set(rot.x, rot.y, rot.z, rot.w);
        (gore ? GibMaterial.FLESH : GibMaterial.CHUNK).apply(b);
        b.snapshotForRender();
        return new Gib(b, faces, tex);
    }

    /** One piece cut from a cube already placed in the world. */
    public static Gib chip(Ragdoll debris, CubeGeo cube, Matrix4f cubeWorld, Vector3f cmin, Vector3f cmax,
                           boolean[] outer, Vector3d origin, ResourceLocation tex, boolean gore) {
        // Same as the shatter path, but scale and rotation are taken from the given cube-to-world
        // matrix.
        Vector3f scale = cubeWorld.getScale(new Vector3f());
        Quaternionf rot = PoseMath.rotationOf(cubeWorld, new Quaternionf());
        return makeGib(debris, cube, cubeWorld, scale, rot, cmin, cmax, outer, origin, tex, gore);
    }

    /** Split each dimension so the cube yields about {@code budget} pieces, at most
     *  three per axis and at least one. */
    private static int[] divisions(Vector3f size, int budget) {
        // The volume floor keeps the cube root finite for a zero-size cube. An axis of size 0
        // still rounds to at least one division.
        float volume = Math.max(size.x * size.y * size.z, 1e-6f);
        // Target edge for a cubic cell. Example: size (8,12,4) with budget 8 gives cbrt(48), about
        // 3.63, so divisions are 2, 3 and 1 for 6 pieces.
        float edge = (float) Math.cbrt(volume / Math.max(1, budget));
        edge = Math.max(edge, 0.09375f); // minimum piece edge
        int[] n = new int[3];
        for (int a = 0; a < 3; ++a)
            n[a] = Math.max(1, Math.min(3, Math.round(size.get(a) / edge)));
        return n;
    }

    /** The cube face whose normal best matches the given axis direction, or null. */
    private static CubeGeo.Face findFace(CubeGeo cube, int axis, int sign) {
        // Starting at 0.5 means only faces whose normal is within 60 degrees of the axis can
        // match; otherwise the result is null and the face becomes flesh.
        CubeGeo.Face best = null;
        float bestDot = 0.5f;
        for (CubeGeo.Face f : cube.faces()) {
            float d = f.normal().get(axis) * sign;
            if (d > bestDot) {
                bestDot = d;
                best = f;
            }
        }
        return best;
    }

    /** The four corners of an axis-aligned box face. */
    private static Vector3f[] faceCorners(Vector3f mn, Vector3f mx, int axis, int sign) {
        // The face lies on the min plane for negative sign and on the max plane for positive sign.
        float w = sign < 0 ? mn.get(axis) : mx.get(axis);
        // The other two axes in cyclic order: for axis 1 (Y) they are Z then X.
        int a1 = (axis + 1) % 3;
        int a2 = (axis + 2) % 3;
        Vector3f[] c = new Vector3f[4];
        // Corners go around the rectangle in the order (min,min), (max,min), (max,max), (min,max)
        // over those two axes, which is the order the flesh UV arrays in makeGib assume.
        float[][] uv = {{mn.get(a1), mn.get(a2)}, {mx.get(a1), mn.get(a2)}, {mx.get(a1), mx.get(a2)}, {mn.get(a1), mx.get(a2)}};
        for (int i = 0; i < 4; i++) {
            Vector3f p = new Vector3f();
            p.setComponent(axis, w);
            p.setComponent(a1, uv[i][0]);
            p.setComponent(a2, uv[i][1]);
            c[i] = p;
        }
        return c;
    }

    /** A material's blood colour, or {@code -1} (no stamp) unless it bleeds and leaves decals. */
    public static int bloodOf(GoreMaterial gore) {
        // Returns the -1 sentinel that splatImpacts and knock treat as no blood.
        return gore.bleeds() && gore.decals() ? gore.color() : -1;
    }

    /** Applies the physics material matching {@code gore} to the piece's body. */
    public static void material(Gib g, GoreMaterial gore) {
        // Sets only the physics material; g.sound stays null, so knocks fall back to flesh or
        // silence.
        SoundMaterial.gibMaterial(SoundMaterial.of(gore)).apply(g.body);
    }

    /** {@link #material}, plus the sound, and for goo materials the particle,
     *  translucency and (for magma) glow. */
    public static void goo(Gib g, GoreMaterial gore, boolean clear) {
        // Stored on the piece so knock uses this material's sound instead of the flesh fallback.
        g.sound = SoundMaterial.of(gore);
        SoundMaterial.gibMaterial(g.sound).apply(g.body);
        // Non-goo materials stop here with sound and physics set.
        if (gore.kind() != GoreMaterial.Kind.GOO) return;
        // Magma uses flame particles and glows. Every other goo uses slime particles.
        boolean magma = "magma".equals(gore.id());
        g.goo = magma ? ParticleTypes.FLAME
                      : ParticleTypes.ITEM_SLIME;
        g.translucent = clear;
        // OR-assigned, so this never turns off a glow set earlier.
        g.glow |= magma;
    }

    /**
     * Bucket starts full at its cap of 4 tokens, the same value the refill clamps to, so a burst
     * of at most 4 knocks can play at once.
     */
    private static double knockTokens = KNOCKS_PER_SECOND * 0.5;
    private static double knockTime = -10;
    static final double GOO_SPEED = 1.5;

    /**
     * Per-piece limits are checked first, so the shared bucket is only drawn down by knocks that
     * would otherwise play.
     */
    private static void knock(Gib g, int blood, double impact, double now) {
        // Pieces without their own sound material fall back to flesh when they bleed.
        SoundMaterial m = g.sound != null ? g.sound
                : blood >= 0 ? SoundMaterial.FLESH : null;
        // Goo pieces make no knock sound.
        String name = m != null && g.goo == null ? SoundMaterial.gib(m) : null;
        // The knock reuses the splat spacing of 0.2 s. A null name covers goo pieces and
        // non-bleeding pieces that have no sound.
        if (name == null || impact < KNOCK_SPEED || g.knocks >= MAX_KNOCKS_PER_GIB || now - g.lastKnock < SPLAT_GAP_SECONDS) return;
        // Global rate limit (token bucket), regardless of piece count.
        knockTokens = Math.min(KNOCKS_PER_SECOND * 0.5, knockTokens + (now - knockTime) * KNOCKS_PER_SECOND);
        // The time is recorded even when no token is available, so the refill on the next call
        // counts only the time since this call.
        knockTime = now;
        // Refills 8 tokens per second. After a burst empties the bucket, the next knock needs
        // 0.125 s of refill.
        if (knockTokens < 1) return;
        knockTokens--;
        g.knocks++;
        g.lastKnock = now;
        // Example: impact 4.5 and radius 0.1 give 0.04+0.05+0.05 = 0.14, capped at 0.35. Pitch is
        // random between 0.85 and 1.15.
        float volume = (float) Math.min(0.35, 0.04 + (impact - KNOCK_SPEED) * 0.025 + g.body.boundingRadius * 0.5);
        GoreSounds.play(g.body.impactPoint, name, volume, 0.85f + (float) Math.random() * 0.3f);
    }
}
