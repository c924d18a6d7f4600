/*
 * Spawns, simulates and draws strands of cord, sinew or gut that hang out of wounds, some of them
 * ending in an organ, and turns organs that come loose into bleeding gibs. Wound events (carved,
 * burst, bridged, limbOff, limbLost) create Dangle entries, each anchored by a Hold on either a
 * posed model part or a ragdoll rigid body. posed refreshes part anchors from the pose, render
 * advances every strand with a fixed 1/60 s step and draws it, and tick expires strands and lays
 * blood drops and decals. When a strand tears or its anchor vanishes, its organ goes to
 * throwOrgan, which hands a gib to RagdollManager and tracks it in BLEEDING. All state is static
 * and shared, and OUT and LAST_OUT limit how many organs each entity can lose and how quickly.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreSounds;
import dev.tomer.visceral.client.gore.OrganModels;
import dev.tomer.visceral.client.gore.OrganStrand;
import dev.tomer.visceral.client.gore.Organs;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class OrganDangles {

    /**
     * MAX_CORDS caps strands across all entities and PER_BODY caps them per entity; room checks
     * both before anything is made, while spawn itself rechecks only the global cap.
     */
    private static final int MAX_CORDS = 24;
    private static final int PER_BODY = 4;
    /**
     * When BLEEDING is full, throwOrgan evicts the oldest entry at index 0 before adding a new
     * one.
     */
    private static final int MAX_BLEEDING = 24;

    /**
     * Physics runs in fixed steps of 1/60 s, at most MAX_STEPS per frame, so a frame simulates no
     * more than 0.05 s and any time beyond that is dropped by the accumulator cap in render.
     */
    private static final double STEP = 1.0 / 60.0;
    private static final int MAX_STEPS = 3;
    private static final double GRAVITY = 18.0;
    /**
     * Strands are made only within min(32, 2 × lodDistance) of the camera and drawn within min(48,
     * 2 × lodDistance); with lodDistance 20 that gives 32 and 40 blocks.
     */
    private static final double MAKE_RANGE = 32.0;
    private static final double DRAW_RANGE = 48.0;
    /**
     * All ages are seconds on RenderState.now(): drips for the first 20 s, a strand lives at most
     * 150 s, and a part-anchored strand is dropped after 15 s without a pose update.
     */
    private static final double BLEED_SECONDS = 20.0;
    private static final double CORD_SECONDS = 150.0;
    private static final double UNSEEN_SECONDS = 15.0;

    /**
     * Every vertex samples this texture at uv (0.5, 0.5), so the colour comes entirely from the
     * per-vertex tone.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Anchor for one end of a strand. With body null it follows a model part: placePart turns
     * local and outLocal through the part's camera-relative matrix into world at and out. With
     * body set, place derives them from the rigid body. stepped is the anchor position at the last
     * physics step and is used for interpolation; seen is the last time the anchor was placed;
     * gone marks an anchor that vanished. grid and vi, vj, vk name the carved voxel the anchor
     * sits in, which tick uses to notice the wound filling in again.
     */
    static final class Hold {
        @Nullable final Object part;
        @Nullable final RigidBody body;
        final Vector3f local;
        final Vector3f outLocal;
        final Vector3d at = new Vector3d();
        final Vector3d stepped = new Vector3d();
        final Vector3f out = new Vector3f();
        double seen;
        boolean gone;
        @Nullable VoxelCarver.Grid grid;
        int vi, vj, vk;

        Hold(@Nullable Object part, @Nullable RigidBody body, Vector3f local, Vector3f outLocal) {
            this.part = part; this.body = body; this.local = local; this.outLocal = outLocal;
        }

        /**
         * Converts the world point and outward direction into the body's frame, places the hold at
         * once and copies at into stepped, so the first physics step sees no jump.
         */
        static Hold onBody(RigidBody body, Vector3d world, Vector3d outWorld) {
            Vector3d l = body.worldToLocal(world, new Vector3d());
            Vector3d o = body.rot.transformInverse(new Vector3d(outWorld));
            Hold h = new Hold(null, body, new Vector3f((float) l.x, (float) l.y, (float) l.z),
                    new Vector3f((float) o.x, (float) o.y, (float) o.z));
            h.place(RenderState.now());
            h.stepped.set(h.at);
            return h;
        }

        /**
         * Part holds are not moved here, because posed moves them, so they only report whether
         * they are still present. A disabled body marks the hold gone for good. The return value
         * tells render whether the anchor is current.
         */
        boolean place(double now) {
            if (body == null) return !gone;
            if (body.disabled) { gone = true; return false; }
            body.localToWorld(new Vector3d(local.x, local.y, local.z), at);
            Vector3d o = body.rot.transform(new Vector3d(outLocal.x, outLocal.y, outLocal.z));
            out.set((float) o.x, (float) o.y, (float) o.z);
            seen = now;
            return true;
        }
    }

    /**
     * One strand: a head hold, an optional tail hold (only for cords strung between two bodies by
     * bridged) and an optional organ drawn at the free end. px is the world size of one model
     * pixel and scales cord length, thickness and the organ mesh. born drives expiry, and markX is
     * NaN while no smear trail is being laid.
     */
    static final class Dangle {
        final LivingEntity entity;
        final GoreMaterial gore;
        final boolean rotten;
        final float px;
        final OrganModels.Cord cord;
        @Nullable OrganModels.Organ organ;
        OrganStrand strand;
        final Hold head;
        @Nullable final Hold tail;
        final double born;
        double markX = Double.NaN;
        double markZ;

        Dangle(LivingEntity entity, GoreMaterial gore, boolean rotten, float px, OrganModels.Cord cord,
               @Nullable OrganModels.Organ organ, OrganStrand strand, Hold head, @Nullable Hold tail, double born) {
            this.entity = entity; this.gore = gore; this.rotten = rotten; this.px = px;
            this.cord = cord; this.organ = organ; this.strand = strand;
            this.head = head; this.tail = tail; this.born = born;
        }
    }

    /**
     * A thrown organ gib that drips and smears blood; last is where the previous smear ended, and
     * pooled is a one-element array because record fields are final, which lets seep set it
     * exactly once.
     */
    private record Bleeding(Gibs.Gib gib, RagdollManager.Loose group, GoreMaterial gore,
                            double born, Vector3d last, boolean[] pooled) {}

    /**
     * render walks a copy of DANGLES because tear and drop remove entries and add new ones while
     * it runs; tick removes through its iterator.
     */
    private static final List<Dangle> DANGLES = new ArrayList<>();
    private static final List<Bleeding> BLEEDING = new ArrayList<>();
    // [0]: bits of organs and eyes already taken out, [1]: how many guts came out
    private static final Map<LivingEntity, int[]> OUT = EntityKeys.weakMap();
    /**
     * Organ meshes are built lazily, once per organ for each of the fresh and rotten looks, and
     * shared by the drawn and thrown organs.
     */
    private static final Map<OrganModels.Organ, List<VoxelCarver.Quad>> MESH_FRESH = new EnumMap<>(OrganModels.Organ.class);
    private static final Map<OrganModels.Organ, List<VoxelCarver.Quad>> MESH_ROTTEN = new EnumMap<>(OrganModels.Organ.class);

    /**
     * acc holds simulated-time debt and stays within [0, STEP]; a lastFrame of -1 means there was
     * no previous frame, so the next dt is 0.
     */
    private static double acc;
    private static double lastFrame = -1;

    /**
     * Reference volumes in cubic pixels for pixel(): a part of this volume at unit scale gets px =
     * 1/16. HEAD_REF is an 8×8×8 cube.
     */
    private static final double TORSO_REF = 384.0, HEAD_REF = 8 * 8 * 8, LIMB_REF = 192.0;
    /**
     * Window in seconds within which a later cut counts as part of the same blow.
     */
    private static final double SAME_BLOW = 0.1;

    private OrganDangles() {}

    /**
     * When this turns false, tick clears every strand and bleeding gib.
     */
    private static boolean on() {
        return VisceralConfig.look(VisceralConfig.CLIENT.innerOrgans) && VoxelDamage.enabled();
    }

    /**
     * RenderState.cam is the camera position; with lodDistance 10 the range is min(32, 20) = 20
     * blocks.
     */
    private static boolean near(Vector3d at) {
        double range = Math.min(MAKE_RANGE, VisceralConfig.CLIENT.lodDistance.get() * 2.0);
        return at.distanceSquared(RenderState.cam) <= range * range;
    }

    /**
     * Linear scan, kept cheap by the cap of 24 strands; posed uses it to bail out early for
     * entities without strands.
     */
    static boolean has(LivingEntity entity) {
        for (Dangle d : DANGLES) if (d.entity == entity) return true;
        return false;
    }

    private static int cordsOn(LivingEntity entity) {
        int n = 0;
        for (Dangle d : DANGLES) if (d.entity == entity) n++;
        return n;
    }

    /**
     * Records that an organ has left the entity and returns false if the organ has already been
     * used up. GUTS may come out twice, counted in out[1]; every other organ gets one bit by
     * ordinal in out[0], so it comes out once. Callers make their random roll first, so a failed
     * roll never uses up the slot.
     */
    private static boolean takeOut(LivingEntity entity, OrganModels.Organ organ) {
        int[] out = OUT.computeIfAbsent(entity, e -> new int[2]);
        if (organ == OrganModels.Organ.GUTS) {
            if (out[1] >= 2) return false;
            out[1]++;
            return true;
        }
        int bit = 1 << organ.ordinal();
        if ((out[0] & bit) != 0) return false;
        out[0] |= bit;
        return true;
    }

    private static boolean room(LivingEntity entity) {
        return DANGLES.size() < MAX_CORDS && cordsOn(entity) < PER_BODY;
    }

    /**
     * Picks a pixel size from the part's volume. Bounds are in blocks, and × 4096 (16³) turns them
     * into cubic pixels. Scale is the cube root of the volume ratio times the matrix's mean axis
     * scale, clamped to 0.5–4, then divided by 16. Example: a 4×4×4 limb gives 64 against LIMB_REF
     * 192, cbrt(1/3) ≈ 0.693, so at scale 1 px ≈ 0.0433. Missing bounds give 1/16.
     */
    static float pixel(PoseModel info, Object part, Matrix4f m, double ref) {
        float[] b = info.bounds(part);
        if (b == null) return 1f / 16;
        double vol = Math.abs((b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2])) * 4096;
        Vector3f sc = m.getScale(new Vector3f());
        double scale = (Math.abs(sc.x) + Math.abs(sc.y) + Math.abs(sc.z)) / 3.0;
        double s = Math.cbrt(vol / ref) * scale;
        return (float) (1.0 / 16 * Math.max(0.5, Math.min(4, s)));
    }


    /**
     * Called after voxels are carved from a part; it may let one or two organs, or eyes on the
     * head, hang out of the wound.
     */
    static void carved(LivingEntity entity, PoseModel info, Object part, VoxelCarver carver,
                       List<VoxelCarver.Removed> removed, Matrix4f m,
                       Vector3f dir, boolean big, float force, Matrix4f rest, boolean yUp, VoxelCarver.Tool tool) {
        // Bullet and arrow holes never pull anything out, and an empty removal list has no wound
        // to use.
        if (!on() || removed.isEmpty() || tool == VoxelCarver.Tool.BULLET || tool == VoxelCarver.Tool.ARROW) return;
        VoxelCarver.Grid main = Organs.main(carver);
        if (main == null || Organs.kind(main) == 0) return;
        // The hit point is the centre of the main grid's cube, taken through cubeToPart and then
        // m; m is camera-relative, so the camera position is added to get world space.
        Vector3d hit = new Vector3d(m.transformPosition(main.cube.cubeToPart().transformPosition(
                new Vector3f(main.cube.min()).add(main.cube.max()).mul(0.5f), new Vector3f()), new Vector3f())).add(RenderState.cam);
        if (!near(hit) || !room(entity)) return;
        int kind = Organs.kind(main);
        // A kind of 0 stops at the check above, kind 2 means rotten organs, and kind 3 gets no
        // eyes on the head.
        boolean rotten = kind == 2;
        double now = RenderState.now();
        double[] last = LAST_OUT.get(entity);
        // a second cut from the same blow only goes on after a huge wound
        if (last != null && now - last[0] < SAME_BLOW) {
            if (last[1] == 0) return;
        }
        // The head part never lets out body organs; only eyes can come from it.
        if (part == info.headHint) {
            if (kind != 3) eyes(entity, info, part, main, removed, m, rest, yUp, rotten, now);
            return;
        }
        if (!Organs.mapped(main)) return;
        // Counts the removed voxels of each organ in the main grid; an organ needs at least two
        // removed voxels to be picked.
        int[] count = new int[OrganModels.Organ.values().length];
        for (VoxelCarver.Removed r : removed)
            if (r.grid() == main) {
                OrganModels.Organ o = OrganModels.fromCode(Organs.codeAt(r));
                if (o != null) count[o.ordinal()]++;
            }
        float[] mouth = Organs.mouth(main, removed);
        // The wound mouth is measured in the part's units, so its area is scaled by scale² and its
        // span by scale; at scale 0.5 an area of 8 becomes 2.
        double scale = scaleOf(m);
        double area = mouth[0] * scale * scale, span = mouth[1] * scale;
        float px = pixel(info, part, m, TORSO_REF);
        boolean huge = false;
        // Runs at most twice: the second pass, for a second organ, happens only if the first wound
        // was huge, and zeroing the chosen organ's count keeps it from being picked again.
        for (int out = 0; out < 2; out++) {
        OrganModels.Organ organ = null;
        // Chooses the organ with the most removed voxels whose size fits through the mouth; ties
        // keep the earlier enum value because the comparison is strict.
        for (OrganModels.Organ o : OrganModels.Organ.values())
            if (count[o.ordinal()] >= 2 && (organ == null || count[o.ordinal()] > count[organ.ordinal()])
                    && OrganModels.fits(area, span, o, px)) organ = o;
        if (organ == null || !room(entity)) return;
        count[organ.ordinal()] = 0;
        // A big hit lets out at 85%, otherwise 0.25 + 0.15 × force capped at 0.7; force 2 gives
        // 0.55 and force 3 or more gives 0.7.
        float chance = big ? 0.85f : Math.min(0.7f, 0.25f + force * 0.15f);
        if (RANDOM.nextFloat() >= chance || !takeOut(entity, organ)) return;
        letOut(entity, info, part, main, removed, m, dir, organ, rotten, px, force);
        huge = OrganModels.huge(area, organ, px);
        LAST_OUT.put(entity, new double[]{now, huge ? 1 : 0});
        if (!huge) return;
        }
    }

    private static double scaleOf(Matrix4f m) {
        Vector3f sc = m.getScale(new Vector3f());
        return (Math.abs(sc.x) + Math.abs(sc.y) + Math.abs(sc.z)) / 3.0;
    }


    /**
     * Anchors the organ at the removed voxel of that organ nearest the mean centre of all such
     * voxels, so the anchor always sits in a cell that was actually cut out. The caller picked the
     * organ with at least two such voxels, so n is never zero here. The outward direction is the
     * reverse of the hit direction, turned into part space through the inverse of m.
     */
    private static void letOut(LivingEntity entity, PoseModel info, Object part, VoxelCarver.Grid main,
                               List<VoxelCarver.Removed> removed, Matrix4f m,
                               Vector3f dir, OrganModels.Organ organ, boolean rotten, float px, float force) {
        Vector3f mid = new Vector3f(), c = new Vector3f();
        int n = 0;
        for (VoxelCarver.Removed r : removed)
            if (r.grid() == main && OrganModels.fromCode(Organs.codeAt(r)) == organ) { mid.add(r.grid().centerInPart(r.i(), r.j(), r.k(), c)); n++; }
        mid.div(n);
        VoxelCarver.Removed at = null;
        float bestD = Float.MAX_VALUE;
        for (VoxelCarver.Removed r : removed)
            if (r.grid() == main && OrganModels.fromCode(Organs.codeAt(r)) == organ) {
                float d = r.grid().centerInPart(r.i(), r.j(), r.k(), c).distanceSquared(mid);
                if (d < bestD) { bestD = d; at = r; }
            }
        Matrix4f inv = new Matrix4f(m).invert();
        Vector3f outLocal = inv.transformDirection(new Vector3f(dir).negate()).normalize();
        Hold h = new Hold(part, null, main.centerInPart(at.i(), at.j(), at.k(), new Vector3f()), outLocal);
        h.grid = main; h.vi = at.i(); h.vj = at.j(); h.vk = at.k();
        placePart(h, m, RenderState.now());
        // Pop speed is 0.6 + 0.3 × force capped at 1.2; force 1 gives 0.9.
        spawn(entity, VoxelDamage.goreOf(entity), rotten, px, organ, OrganModels.cordOf(organ), h, Math.min(1.2, 0.6 + force * 0.3));
    }

    /**
     * Builds a head frame from the rest matrix: front is rest −Z, up is ±Y depending on yUp, and
     * side = up × front. Each socket sits half a cell inside the front face, a tenth of the height
     * above centre and half the width to either side. An eye comes out only if a removed voxel
     * lies within 1.8 cells of its socket and a 75% roll passes.
     */
    private static void eyes(LivingEntity entity, PoseModel info, Object part, VoxelCarver.Grid g,
                             List<VoxelCarver.Removed> removed, Matrix4f m, Matrix4f rest, boolean yUp, boolean rotten, double now) {
        Matrix4f restInv = new Matrix4f(rest).invert();
        Vector3f front = restInv.transformDirection(new Vector3f(0, 0, -1)).normalize();
        Vector3f up    = restInv.transformDirection(new Vector3f(0, yUp ? 1 : -1, 0)).normalize();
        Vector3f side  = new Vector3f(up).cross(front).normalize();
        Matrix4f toPart = g.cube.cubeToPart();
        Vector3f centre = toPart.transformPosition(new Vector3f(g.cube.min()).add(g.cube.max()).mul(0.5f), new Vector3f());
        Vector3f half = new Vector3f(g.cube.max()).sub(g.cube.min()).mul(0.5f);
        float cell = Math.max(g.cell.x, Math.max(g.cell.y, g.cell.z));
        float depth  = extent(toPart, half, front);
        float height = extent(toPart, half, up);
        float width  = extent(toPart, half, side);
        Vector3f c = new Vector3f();
        float px = pixel(info, part, m, HEAD_REF);
        float[] mouth = Organs.mouth(g, removed);
        double scale = scaleOf(m);
        double area = mouth[0] * scale * scale, span = mouth[1] * scale;
        // One fit test on the whole wound mouth serves both eyes.
        if (!OrganModels.fits(area, span, OrganModels.Organ.EYE, px)) return;
        for (int e = 0; e < 2; e++) {
            OrganModels.Organ eye = OrganModels.Organ.EYE;
            Vector3f socket = new Vector3f(centre)
                    .fma(depth - cell * 0.5f, front)
                    .fma(height * 0.1f, up)
                    .fma((e == 0 ? 1 : -1) * width * 0.5f, side);
            boolean hit = false;
            for (VoxelCarver.Removed r : removed)
                if (r.grid() == g && r.grid().centerInPart(r.i(), r.j(), r.k(), c).distance(socket) <= cell * 1.8f)
                    { hit = true; break; }
            // Both eyes share the organ bit field; the existing per-eye bit stops an eye from
            // coming out twice.
            int[] out = OUT.computeIfAbsent(entity, x -> new int[2]);
            // eye bits sit above the organ bits
            int bit = 1 << (OrganModels.Organ.values().length + e);
            if (!hit || (out[0] & bit) != 0 || RANDOM.nextFloat() > 0.75f || !room(entity)) continue;
            out[0] |= bit;
            Hold h = new Hold(part, null, socket, new Vector3f(front));
            placePart(h, m, RenderState.now());
            spawn(entity, VoxelDamage.goreOf(entity), rotten, px, eye, OrganModels.Cord.NERVE, h, 0.6);
            boolean huge = OrganModels.huge(area, eye, px);
            LAST_OUT.put(entity, new double[]{now, huge ? 1 : 0});
            // Without a huge wound at most one eye comes out per cut.
            if (!huge) break;
        }
    }

    /**
     * Half-extent of an oriented box along dir: the sum of |axis·dir| × half over the three cube
     * axes. For half (2, 3, 1), axis-aligned, and dir (0, 1, 0) the result is 3. The axes keep any
     * scale in cubeToPart.
     */
    private static float extent(Matrix4f cubeToPart, Vector3f half, Vector3f dir) {
        float e = 0;
        for (int a = 0; a < 3; a++) {
            Vector3f axis = cubeToPart.transformDirection(new Vector3f(a == 0 ? 1 : 0, a == 1 ? 1 : 0, a == 2 ? 1 : 0));
            e += Math.abs(axis.dot(dir)) * half.get(a);
        }
        return e;
    }

    /**
     * Throws a whole set of organs loose when a part bursts. An organPlace of 0 stops, 2 is the
     * head, and anything else uses the torso set; kind 3 swaps in TNT and powder. Unlike the other
     * entry points it does not go through takeOut or the strand caps, only the limit of 700 gibs,
     * checked before each throw.
     */
    static void burst(Corpse corpse, Object part, Matrix4f partWorld, Vector3d origin, double strength, Vector3d push) {
        if (!on() || corpse.rig == null || !VisceralConfig.CLIENT.gibs.get()) return;
        PoseModel info = corpse.rig.info;
        int place = VoxelDamage.organPlace(info, part), kind = VoxelDamage.organKind(corpse.entity);
        float[] b = info.bounds(part);
        if (place == 0 || kind == 0 || b == null) return;
        Vector3d centre = new Vector3d(partWorld.transformPosition(new Vector3f((b[0]+b[3])/2, (b[1]+b[4])/2, (b[2]+b[5])/2))).add(origin);
        if (!near(centre)) return;
        boolean head = place == 2;
        float px = pixel(info, part, partWorld, head ? HEAD_REF : TORSO_REF);
        OrganModels.Organ[] out = kind == 3
                ? (head ? new OrganModels.Organ[]{OrganModels.Organ.POWDER} : new OrganModels.Organ[]{OrganModels.Organ.TNT, OrganModels.Organ.POWDER, OrganModels.Organ.POWDER})
                : head      ? new OrganModels.Organ[]{OrganModels.Organ.BRAIN, OrganModels.Organ.EYE, OrganModels.Organ.EYE}
                : new OrganModels.Organ[]{OrganModels.Organ.HEART, OrganModels.Organ.LUNGS, OrganModels.Organ.LIVER, OrganModels.Organ.STOMACH, OrganModels.Organ.GUTS};
        for (OrganModels.Organ o : out) {
            if (RagdollManager.get().gibCount() > 700) return;
            // Launch direction is an upward-biased random unit vector, scaled by 1 + min(strength,
            // 12) × 0.25 × a random value (up to 4× at strength 12), plus half the push.
            Vector3d v = new Vector3d(RANDOM.nextGaussian(), 0.6 + RANDOM.nextDouble(), RANDOM.nextGaussian()).normalize()
                    .mul(1 + Math.min(strength, 12) * 0.25 * RANDOM.nextDouble()).fma(0.5, push);
            Vector3d at = new Vector3d(centre).add(RANDOM.nextGaussian()*px*2, RANDOM.nextGaussian()*px*2, RANDOM.nextGaussian()*px*2);
            // 6.3 rad is just over a full turn, so each organ starts at any rotation.
            Quaternionf rot = new Quaternionf().rotateXYZ(RANDOM.nextFloat()*6.3f, RANDOM.nextFloat()*6.3f, RANDOM.nextFloat()*6.3f);
            throwOrgan(corpse.gore, o, kind == 2, px, at, rot, v,
                    new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(4));
        }
    }

    /**
     * When a ragdoll body is cut from a kept body that carries the torso part, strings a gut cord
     * (a fuse for kind 3) between the two bodies. The ends are each body's box point nearest the
     * other body's centre. The cord's tail hold rides the cut body, so it stretches until it tears
     * in render. A 50% roll may also hang a coil of guts or powder from the kept body; that uses a
     * second takeOut, so both GUTS slots can be spent here.
     */
    static void bridged(Corpse corpse, RigidBody kept, RigidBody cut) {
        if (!on() || corpse.rig == null || corpse.knockdown) return;
        int kind = VoxelDamage.organKind(corpse.entity);
        Object torso = null;
        Matrix4f partWorld = null;
        for (var e : corpse.rig.bindings.entrySet()) {
            if (e.getValue().body() == kept && VoxelDamage.organPlace(corpse.rig.info, e.getKey()) == 1) {
                torso = e.getKey();
                // The part's world matrix is the kept body's matrix times the binding's relative
                // matrix; pixel() needs it for scale.
                partWorld = new Matrix4f(SkeletonBuilder.bodyMatrix(kept, kept.pos)).mul(e.getValue().rel());
                break;
            }
        }
        if (torso == null || kind == 0 || !near(kept.pos) || !room(corpse.entity)) return;
        if (!takeOut(corpse.entity, OrganModels.Organ.GUTS)) return;
        boolean rotten = kind == 2, creeper = kind == 3;
        float px = pixel(corpse.rig.info, torso, partWorld, TORSO_REF);
        Vector3d a = kept.clampToBox(cut.pos, new Vector3d());
        Vector3d b = cut.clampToBox(kept.pos, new Vector3d());
        Vector3d out = new Vector3d(b).sub(a);
        // When the two box points meet, the cord falls back to pointing straight down.
        if (out.lengthSquared() < 1e-8) out.set(0, -1, 0);
        out.normalize();
        Hold ha = Hold.onBody(kept, a, out);
        Hold hb = Hold.onBody(cut, b, new Vector3d(out).negate());
        OrganModels.Cord cord = creeper ? OrganModels.Cord.FUSE : OrganModels.Cord.GUT;
        // Two extra segments let the strung cord span the gap between the bodies; a weight of 0
        // means no organ hangs at its end.
        OrganStrand s = new OrganStrand(cord.segments + 2, cord.length * px, cord.tear, 0, cord.thick * px * 0.5).string(a.x, a.y, a.z, b.x, b.y, b.z);
        double now = RenderState.now();
        DANGLES.add(new Dangle(corpse.entity, corpse.gore, rotten, px, cord, null, s, ha, hb, now));
        OrganModels.Organ coil = creeper ? OrganModels.Organ.POWDER : OrganModels.Organ.GUTS;
        if (RANDOM.nextFloat() < 0.5f && room(corpse.entity) && takeOut(corpse.entity, coil))
            spawn(corpse.entity, corpse.gore, rotten, px, coil, cord, Hold.onBody(kept, a, out), 0.8);
    }


    /**
     * Leaves a sinew stub where a limb was torn from a ragdoll, anchored on the parent body at the
     * joint and pointing along outLocal turned into world. Heads, small bones, kind 0 and kind 3
     * get none. If the bone has no binding, an identity matrix stands in for scale.
     */
    static void limbOff(Corpse corpse, Bone bone, RigidBody parent, Vector3d anchor, Vector3d outLocal, Vector3d push) {
        if (!on() || corpse.rig == null || bone.role == Bone.Role.HEAD || bone.role == Bone.Role.SMALL) return;
        int kind = VoxelDamage.organKind(corpse.entity);
        Vector3d at = parent.localToWorld(anchor, new Vector3d());
        if (kind == 0 || kind == 3 || !near(at) || !room(corpse.entity)) return;
        Vector3d out = parent.rot.transform(new Vector3d(outLocal));
        Rig.Binding bound = corpse.rig.bindings.get(bone.part);
        float px = pixel(corpse.rig.info, bone.part, bound == null ? new Matrix4f() : bound.rel(), LIMB_REF);
        boolean rotten = kind == 2;
        spawn(corpse.entity, corpse.gore, rotten, px, null, OrganModels.Cord.SINEW, Hold.onBody(parent, at, out), 0.8);
        // a leg torn hard off the torso can pull guts out with it
        if (bone.role == Bone.Role.LEG && bone.parent != null && bone.parent.role == Bone.Role.TORSO
                && push.length() > 3.0 && RANDOM.nextFloat() < 0.5f && room(corpse.entity)
                && takeOut(corpse.entity, OrganModels.Organ.GUTS))
            spawn(corpse.entity, corpse.gore, rotten, px, OrganModels.Organ.GUTS, OrganModels.Cord.GUT, Hold.onBody(parent, at, out), 1.2);
    }


    /**
     * Same sinew stub for an entity that is still posed: the anchor is the lost part's pivot, held
     * in the frame of the part above it, and it points from that part's pivot toward the lost
     * pivot. The world matrices are camera-relative, hence the camera is added for the range
     * check.
     */
    static void limbLost(LivingEntity entity, PoseModel info, Object part, Map<Object, Matrix4f> world) {
        if (!on()) return;
        Object above = LostLimbs.above(info, part);
        Matrix4f pm = above == null ? null : world.get(above), m = world.get(part);
        int kind = VoxelDamage.organKind(entity);
        if (pm == null || m == null || kind == 0 || kind == 3 || !room(entity)) return;
        Vector3f pivot = info.pivotAt(part, m, new Vector3f());
        if (!near(new Vector3d(pivot).add(RenderState.cam))) return;
        Matrix4f inv = new Matrix4f(pm).invert();
        Vector3f local = inv.transformPosition(pivot, new Vector3f());
        Vector3f out = new Vector3f(pivot).sub(info.pivotAt(above, pm, new Vector3f()));
        if (out.lengthSquared() < 1e-8f) out.set(0, -1, 0);
        Hold h = new Hold(above, null, local, inv.transformDirection(out.normalize(), new Vector3f()).normalize());
        placePart(h, pm, RenderState.now());
        spawn(entity, VoxelDamage.goreOf(entity), kind == 2, pixel(info, part, m, LIMB_REF), null, OrganModels.Cord.SINEW, h, 0.6);
    }


    /**
     * Kicks every strand of the struck entity. Kick is min(9, 2 + 4 × force), so force 1 gives 6,
     * and it falls off linearly with the distance from the head anchor to the hit point down to
     * 20%, so anything a block or more away gets a fifth. An extra 1.5 is added upward.
     */
    static void struck(LivingEntity entity, Vector3d point, Vector3f dir, float force) {
        if (DANGLES.isEmpty()) return;
        double kick = Math.min(9, 2 + force * 4);
        for (Dangle d : DANGLES) {
            if (d.entity != entity) continue;
            double reach = d.head.at.distance(point);
            double share = Math.max(0.2, 1 - reach);
            d.strand.kick(dir.x * kick * share, (dir.y * kick + 1.5) * share, dir.z * kick * share, STEP);
        }
    }


    /**
     * A null cord makes nothing. The strand is laid from the anchor along the outward direction
     * tilted down, then kicked along it by pop, plus 0.8 up and some random sideways spread. A
     * bare cord gets weight 1. Blood and sound play only when an organ is attached.
     */
    private static void spawn(LivingEntity entity, GoreMaterial gore, boolean rotten, float px,
                              @Nullable OrganModels.Organ organ, @Nullable OrganModels.Cord cord, Hold h, double pop) {
        if (cord == null || DANGLES.size() >= MAX_CORDS) return;
        Vector3d out = new Vector3d(h.out.x, h.out.y, h.out.z);
        if (out.lengthSquared() < 1e-8) out.set(0, -1, 0);
        out.normalize();
        // Tilting by −0.6 in y turns a horizontal out of (1, 0, 0) into about (0.857, −0.514, 0).
        Vector3d lay = new Vector3d(out).add(0, -0.6, 0).normalize();
        OrganStrand s = new OrganStrand(cord.segments, cord.length * px, cord.tear, organ == null ? 1 : OrganModels.weight(organ), cord.thick * px * 0.5)
                .lay(h.at.x, h.at.y, h.at.z, lay.x, lay.y, lay.z);
        s.kick(out.x * pop + RANDOM.nextGaussian() * 0.3, out.y * pop + 0.8, out.z * pop + RANDOM.nextGaussian() * 0.3, STEP);
        h.stepped.set(h.at);
        DANGLES.add(new Dangle(entity, gore, rotten, px, cord, organ, s, h, null, RenderState.now()));
        if (organ != null) {
            GoreEffects.burst(new Vec3(h.at.x, h.at.y, h.at.z), gore, 8, 0.2);
            GoreSounds.play(h.at, "wound.wet", 0.45f, 0.8f + RANDOM.nextFloat() * 0.2f);
        }
    }

    /**
     * m is camera-relative, so the camera position is added to give world coordinates. If the
     * direction collapses to nearly zero, the previous out is kept.
     */
    private static void placePart(Hold h, Matrix4f m, double now) {
        Vector3f p = m.transformPosition(h.local, new Vector3f());
        h.at.set(p.x + RenderState.cam.x, p.y + RenderState.cam.y, p.z + RenderState.cam.z);
        Vector3f o = m.transformDirection(h.outLocal, new Vector3f());
        if (o.lengthSquared() > 1e-10f) h.out.set(o.normalize());
        h.seen = now;
    }


    /**
     * Moves every part-anchored hold of this entity to its current pose. A part with no matrix,
     * hidden on the corpse, or neither shown nor drawn as voxels marks its hold gone, and render
     * then drops the strand.
     */
    static void posed(LivingEntity entity, PoseModel info, Matrix4f entityFrame, @Nullable Corpse corpse) {
        if (DANGLES.isEmpty() || !has(entity)) return;
        Map<Object, Matrix4f> world = PoseWorldCache.get(entity, info, entityFrame);
        double now = RenderState.now();
        for (Dangle d : DANGLES) {
            if (d.entity != entity) continue;
            // Visits the head, then the tail if there is one, then stops.
            for (Hold h = d.head; h != null; h = h == d.head ? d.tail : null) {
                if (h.part == null) continue;
                Matrix4f m = world.get(h.part);
                if (m == null || (corpse != null && corpse.hiddenParts.contains(h.part)) || (!info.isShown(h.part) && !VoxelDamage.drawnAsVoxels(h.part))) h.gone = true;
                else placePart(h, m, now);
            }
        }
    }


    /**
     * Floor callback for OrganStrand.step: the top of the collision shape of the block just under
     * a point, or NaN when there is none.
     */
    private static final OrganStrand.Floor FLOOR = OrganDangles::floorTop;
    private static long floorAt = Long.MIN_VALUE;
    private static double floorTop = Double.NaN;
    private static double floorBottom;

    private static double floorTop(double x, double y, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;
        // Sampling 0.05 below the point finds the block a resting node lies on even when the node
        // sits exactly on its top face.
        BlockPos at = BlockPos.containing(x, y - 0.05, z);
        long key = at.asLong();
        // cached per block, reset each frame
        if (key != floorAt) {
            floorAt = key;
            BlockState s = level.getBlockState(at);
            VoxelShape shape = s.getCollisionShape(level, at);
            floorTop = shape.isEmpty() ? Double.NaN : at.getY() + shape.max(Direction.Axis.Y);
            floorBottom = at.getY();
        }
        return y >= floorBottom - 0.01 ? floorTop : Double.NaN;
    }

    /**
     * Advances and draws the strands after entities render. dt is capped at 0.1 s and is 0 on the
     * first frame or while paused. The leftover after whole steps is capped at one STEP and
     * becomes alpha for interpolation. Example: dt 0.04 from acc 0 gives 2 steps (0.0333) and a
     * leftover of 0.0067, so alpha is 0.4. dt 0.1 gives 6 possible steps, cut to 3, and the
     * leftover is capped so alpha is 1.
     */
    static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (DANGLES.isEmpty()) { lastFrame = -1; return; }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) { clear(); return; }
        double now = RenderState.now();
        double dt = lastFrame < 0 ? 0 : Math.min(now - lastFrame, 0.1);
        lastFrame = now;
        if (mc.isPaused()) dt = 0;
        acc += dt;
        int steps = (int) Math.min(MAX_STEPS, Math.floor(acc / STEP));
        acc = Math.min(acc - steps * STEP, STEP);
        double alpha = acc / STEP;
        // Resets the floor cache so block changes since the last frame are seen.
        floorAt = Long.MIN_VALUE;

        Vec3 cam = e.getCamera().getPosition();
        double drawSq = Math.min(DRAW_RANGE * DRAW_RANGE, 4.0 * Math.pow(VisceralConfig.CLIENT.lodDistance.get(), 2));
        List<Dangle> fall = new ArrayList<>(), drawn = new ArrayList<>();
        for (Dangle d : new ArrayList<>(DANGLES)) {
            // The non-short-circuit & places the tail even when the head fails.
            boolean placed = d.head.place(now) & (d.tail == null || d.tail.place(now));
            if (d.head.gone) { fall.add(d); continue; }
            // A lost tail tears the cord at its second-to-last link, so nearly all of it stays
            // hanging from the head.
            if (d.tail != null && d.tail.gone) { tear(d, d.strand.nodes - 2); continue; }
            // Strands that are not placed, whose head was not posed in the last 0.25 s, or that
            // are out of draw range are neither stepped nor drawn, so they freeze in place.
            if (!placed || now - d.head.seen > 0.25 || d.head.at.distanceSquared(cam.x, cam.y, cam.z) > drawSq) continue;
            // Zero steps still draws; stepOne returns false when the strand tore and was replaced.
            if (steps <= 0 || stepOne(d, steps)) drawn.add(d);
        }
        for (Dangle d : fall) drop(d);
        if (drawn.isEmpty()) return;

        PoseStack ps = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // All strands share one buffer, flushed once after the loop.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        for (Dangle d : drawn) draw(vc, ps.last(), d, alpha, cam, level);
        buffers.endBatch(RenderType.entityCutoutNoCull(WHITE));
    }

    /**
     * Spreads the anchors' motion since the last step evenly over this frame's substeps: with 3
     * steps the anchor is at 1/3, 2/3 and 1 of the way. A tear ends stepping at once, syncs
     * stepped so the replacement strands start without a jump, and returns false.
     */
    private static boolean stepOne(Dangle d, int steps) {
        Hold h = d.head, t = d.tail;
        // a big jump of the anchor moves the whole strand along with it
        if (h.at.distanceSquared(h.stepped) > 1.5 * 1.5) {
            d.strand.shift(h.at.x - h.stepped.x, h.at.y - h.stepped.y, h.at.z - h.stepped.z);
            h.stepped.set(h.at);
        }
        for (int k = 0; k < steps; k++) {
            double f = (k + 1.0) / steps;
            double ax = h.stepped.x + (h.at.x - h.stepped.x) * f, ay = h.stepped.y + (h.at.y - h.stepped.y) * f, az = h.stepped.z + (h.at.z - h.stepped.z) * f;
            double tx = 0, ty = 0, tz = 0;
            if (t != null) {
                tx = t.stepped.x + (t.at.x - t.stepped.x) * f;
                ty = t.stepped.y + (t.at.y - t.stepped.y) * f;
                tz = t.stepped.z + (t.at.z - t.stepped.z) * f;
            }
            // A non-negative result is the index of the link that tore.
            int torn = d.strand.step(STEP, ax, ay, az, tx, ty, tz, GRAVITY, FLOOR);
            if (torn >= 0) {
                h.stepped.set(h.at);
                if (t != null) t.stepped.set(t.at);
                tear(d, torn); return false;
            }
        }
        h.stepped.set(h.at);
        if (t != null) t.stepped.set(t.at);
        return true;
    }

    /**
     * Removes the strand and splits it where it tore, with blood and sound at the first node past
     * the break. A two-ended cord becomes two bare strands, one on each hold, which keep the
     * original born so they expire on schedule. A single-ended strand throws its organ, if any,
     * and leaves only the part still attached to the head.
     */
    private static void tear(Dangle d, int torn) {
        DANGLES.remove(d);
        // The effect node is clamped to the last node in case the tear was at the final link.
        int at = Math.min(torn + 1, d.strand.nodes - 1);
        Vector3d p = new Vector3d(d.strand.x(at), d.strand.y(at), d.strand.z(at));
        GoreEffects.burst(new Vec3(p.x, p.y, p.z), d.gore, 6, 0.15);
        GoreSounds.play(p, "wound.wet", 0.35f, 1.0f + RANDOM.nextFloat() * 0.3f);
        double now = RenderState.now();
        if (d.tail != null) {
            OrganStrand a = d.strand.upTo(torn), b = d.strand.from(torn + 1);
            if (a != null) DANGLES.add(new Dangle(d.entity, d.gore, d.rotten, d.px, d.cord, null, a, d.head, null, d.born));
            // The tail becomes the head of the new strand, so its stepped is synced to avoid a
            // jump on the next step.
            if (b != null) { d.tail.stepped.set(d.tail.at); DANGLES.add(new Dangle(d.entity, d.gore, d.rotten, d.px, d.cord, null, b, d.tail, null, d.born)); }
            return;
        }
        if (d.organ != null) loosen(d);
        OrganStrand stub = d.strand.upTo(torn);
        if (stub != null) DANGLES.add(new Dangle(d.entity, d.gore, d.rotten, d.px, d.cord, null, stub, d.head, null, Math.min(d.born, now)));
    }

    /**
     * A vanished anchor drops the whole strand and throws its organ, if any, without leaving a
     * stub.
     */
    private static void drop(Dangle d) {
        DANGLES.remove(d);
        if (d.organ != null) loosen(d);
    }

    /**
     * Throws the organ from the strand's last node with that node's velocity, capped at 20 (400 =
     * 20²), so 30 becomes 20. It keeps the orientation it was drawn with.
     */
    private static void loosen(Dangle d) {
        OrganStrand s = d.strand;
        int last = s.nodes - 1;
        Vector3d at = new Vector3d(s.x(last), s.y(last), s.z(last));
        Vector3d v = new Vector3d(s.speed(last, 0, STEP), s.speed(last, 1, STEP), s.speed(last, 2, STEP));
        if (v.lengthSquared() > 400) v.normalize(20);
        Quaternionf rot = new Quaternionf().setFromNormalized(basis(d, s, at));
        throwOrgan(d.gore, d.organ, d.rotten, d.px, at, rot, v,
                new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(2));
    }

    /**
     * Wraps one organ gib in a new loose group and hands it to RagdollManager. The gib's box is
     * centred in x and z and runs from −n[1] to 0 in y, so the organ lies below its origin,
     * rotated and scaled by px. Nothing is thrown above 700 gibs or when gibs are off. The gib is
     * tracked for blood only when the gore both bleeds and makes decals.
     */
    private static void throwOrgan(GoreMaterial gore, @Nullable OrganModels.Organ organ, boolean rotten, float px,
                                   Vector3d at, Quaternionf rot, Vector3d v, Vector3d spin) {
        if (organ == null || !VisceralConfig.CLIENT.gibs.get() || RagdollManager.get().gibCount() > 700) return;
        double now = RenderState.now();
        RagdollManager.Loose loose = new RagdollManager.Loose(now);
        loose.blood = Gibs.bloodOf(gore);
        int[] n = OrganModels.size(organ);
        Matrix4f cubeWorld = new Matrix4f().rotate(rot).scale(px);
        Gibs.Gib g = Gibs.piece(loose.debris, cubeWorld, new Vector3f(-n[0] / 2f, -n[1], -n[2] / 2f),
                new Vector3f(n[0] / 2f, 0, n[2] / 2f), mesh(organ, rotten), OrganModels.voxels(organ) * 4096, at, WHITE);
        Gibs.goo(g, gore, false);
        g.body.vel.set(v); g.body.angVel.set(spin);
        loose.gibs.add(g);
        loose.debris.wake();
        RagdollManager.get().addLoose(loose);
        if (gore.bleeds() && gore.decals()) {
            if (BLEEDING.size() >= MAX_BLEEDING) BLEEDING.remove(0);
            BLEEDING.add(new Bleeding(g, loose, gore, now, new Vector3d(g.body.pos), new boolean[1]));
        }
    }

    private static List<VoxelCarver.Quad> mesh(OrganModels.Organ organ, boolean rotten) {
        return (rotten ? MESH_ROTTEN : MESH_FRESH).computeIfAbsent(organ, o -> OrganModels.mesh(o, rotten));
    }

    private static Matrix3f basis(Dangle d, OrganStrand s, Vector3d end) {
        int last = s.nodes - 1;
        Vector3f up = new Vector3f((float) (s.x(last - 1) - end.x), (float) (s.y(last - 1) - end.y), (float) (s.z(last - 1) - end.z));
        return basis(up, d.head.out);
    }

    /**
     * Orthonormal frame whose columns are right, up and back. up defaults to +Y, and back is −out
     * with its up component removed; if out is parallel to up, the X axis (or Z when up is near X)
     * is used instead. Example: up (0, 1, 0) and out (1, 0, 0) give back (−1, 0, 0) and right = up
     * × back = (0, 0, 1).
     */
    private static Matrix3f basis(Vector3f upIn, Vector3f outIn) {
        Vector3f up = new Vector3f(upIn);
        if (up.lengthSquared() < 1e-10f) up.set(0, 1, 0);
        up.normalize();
        Vector3f back = new Vector3f(outIn).negate().fma(-new Vector3f(outIn).negate().dot(up), up);
        if (back.lengthSquared() < 1e-6f) back.set(Math.abs(up.x) < 0.9f ? 1 : 0, 0, Math.abs(up.x) < 0.9f ? 0 : 1)
                .fma(-back.dot(up), up);
        back.normalize();
        Vector3f right = new Vector3f(up).cross(back).normalize();
        return new Matrix3f(right, up, back);
    }


    /**
     * Shared scratch for node positions: 48 doubles hold 16 nodes, so draw renders at most the
     * first 16 nodes of a strand.
     */
    private static final double[] NODES = new double[48];

    /**
     * Fills NODES with node positions interpolated at alpha, then pins the first node to the head
     * anchor and the last to the tail anchor if there is one, so the strand meets its anchors
     * exactly this frame. Light is sampled once, 0.1 above the middle node, for the whole strand.
     * Geometry is emitted relative to the camera.
     */
    private static void draw(VertexConsumer vc, PoseStack.Pose pose, Dangle d, double alpha, Vec3 cam, ClientLevel level) {
        OrganStrand s = d.strand;
        int n = Math.min(s.nodes, NODES.length / 3);
        for (int i = 0; i < n; i++) s.drawn(i, alpha, NODES, i * 3);
        NODES[0] = d.head.at.x; NODES[1] = d.head.at.y; NODES[2] = d.head.at.z;
        if (d.tail != null) { NODES[(n - 1) * 3] = d.tail.at.x; NODES[(n - 1) * 3 + 1] = d.tail.at.y; NODES[(n - 1) * 3 + 2] = d.tail.at.z; }
        int mid = (n / 2) * 3;
        BlockPos lightAt = BlockPos.containing(NODES[mid], NODES[mid + 1] + 0.1, NODES[mid + 2]);
        int light = LevelRenderer.getLightColor(level, lightAt);

        float half = d.cord.thick * d.px * 0.5f;
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        for (int i = 0; i + 1 < n; i++) {
            Vector3f a = new Vector3f((float) (NODES[i * 3] - cam.x), (float) (NODES[i * 3 + 1] - cam.y), (float) (NODES[i * 3 + 2] - cam.z));
            Vector3f b = new Vector3f((float) (NODES[i * 3 + 3] - cam.x), (float) (NODES[i * 3 + 4] - cam.y), (float) (NODES[i * 3 + 5] - cam.z));
            float len = a.distance(b);
            // stretched links get thinner
            float neck = (float) Math.max(0.45, Math.min(1.0, Math.sqrt(s.rest / Math.max(1e-6, len))));
            // The top face uses tone 0, and the other faces alternate tones 1 and 2 by link index.
            // The first link is capped at its start, and the last link at its end only when no
            // organ covers it.
            link(vc, m, nm, a, b, half * neck, d.cord.tone(0, d.rotten), d.cord.tone(1 + (i & 1), d.rotten), light, i == 0, (i + 2) == n && d.organ == null);
        }
        if (d.organ == null) return;

        // The organ sits at the last node with up pointing back along the strand, using the same
        // basis as loosen, so a thrown organ keeps its drawn orientation; scaling by px makes one
        // mesh unit one pixel.
        int at = n - 1;
        Vector3d end = new Vector3d(NODES[at * 3], NODES[at * 3 + 1], NODES[at * 3 + 2]);
        Vector3f up = new Vector3f((float) (NODES[(at - 1) * 3] - end.x), (float) (NODES[(at - 1) * 3 + 1] - end.y), (float) (NODES[(at - 1) * 3 + 2] - end.z));
        Matrix3f rot = basis(up, d.head.out);
        Matrix4f om = new Matrix4f(m).translate((float) (end.x - cam.x), (float) (end.y - cam.y), (float) (end.z - cam.z))
                .mul(new Matrix4f(rot)).scale(d.px);
        Matrix3f on = new Matrix3f(nm).mul(rot);

        for (VoxelCarver.Quad q : mesh(d.organ, d.rotten)) {
            int c = q.color();
            for (int k = 0; k < 4; k++) {
                Vector3f v = q.corners()[k];
                // Quad colours are packed as 0xRRGGBB and drawn opaque.
                Vx.of(vc).vertex(om, v.x, v.y, v.z).color((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 0xFF)
                        .uv(0.5f, 0.5f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                        .normal(on, q.normal().x, q.normal().y, q.normal().z).endVertex();
            }
        }
    }

    /**
     * Draws one link as a square prism from a to b. The reference axis for the cross product
     * switches from Y to X when the link is nearly vertical (|u.y| ≥ 0.95), so the sides never
     * collapse. Both ends reach 0.7 × half past the nodes so neighbouring links overlap at the
     * joints.
     */
    private static void link(VertexConsumer vc, Matrix4f m, Matrix3f nm, Vector3f a, Vector3f b,
                             float half, int wet, int band, int light, boolean capA, boolean capB) {
        Vector3f u = new Vector3f(b).sub(a);
        float len = u.length();
        if (len < 1e-5f) return;
        u.div(len);
        Vector3f s = Math.abs(u.y) < 0.95f ? new Vector3f(u).cross(0, 1, 0) : new Vector3f(u).cross(1, 0, 0);
        s.normalize();
        Vector3f t = new Vector3f(u).cross(s).normalize();
        Vector3f a0 = new Vector3f(a).fma(-half * 0.7f, u), b0 = new Vector3f(b).fma(half * 0.7f, u);
        Vector3f[] sides = {s, t, new Vector3f(s).negate(), new Vector3f(t).negate()};
        // the upward facing side gets the wet tone
        int top = 0;
        for (int f = 1; f < 4; f++) if (sides[f].y > sides[top].y) top = f;
        for (int f = 0; f < 4; f++) {
            Vector3f nrm = sides[f], across = sides[(f + 1) % 4];
            int c = (f == top) ? wet : band;
            quad(vc, m, nm, c, light, nrm,
                    new Vector3f(a0).fma(half, nrm).fma(-half, across), new Vector3f(b0).fma(half, nrm).fma(-half, across),
                    new Vector3f(b0).fma(half, nrm).fma(half, across), new Vector3f(a0).fma(half, nrm).fma(half, across));
        }
        if (capA) { Vector3f n = new Vector3f(u).negate(); quad(vc, m, nm, band, light, n, new Vector3f(a0).fma(half, s).fma(half, t), new Vector3f(a0).fma(-half, s).fma(half, t), new Vector3f(a0).fma(-half, s).fma(-half, t), new Vector3f(a0).fma(half, s).fma(-half, t)); }
        if (capB) quad(vc, m, nm, band, light, u, new Vector3f(b0).fma(half, s).fma(half, t), new Vector3f(b0).fma(-half, s).fma(half, t), new Vector3f(b0).fma(-half, s).fma(-half, t), new Vector3f(b0).fma(half, s).fma(-half, t));
    }

    /**
     * c is 0xRRGGBB, drawn opaque; the corners go out in the caller's order.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f nm, int c, int light, Vector3f n, Vector3f... p) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        for (Vector3f v : p)
            Vx.of(vc).vertex(m, v.x, v.y, v.z).color(r, g, b, 0xFF).uv(0.5f, 0.5f)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(nm, n.x, n.y, n.z).endVertex();
    }


    /**
     * Removes strands whose entity is gone with no corpse, whose corpse is invalid, whose wound
     * has healed, that are older than 150 s, or whose part anchor has gone 15 s unseen; these go
     * without throwing their organ. The survivors bleed. Bleeding gibs end after 20 s, when their
     * body is disabled, or when their group has fully faded; the rest seep.
     */
    static void tick(double now) {
        if (DANGLES.isEmpty() && BLEEDING.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !on()) { clear(); return; }
        RagdollManager manager = RagdollManager.get();
        Iterator<Dangle> it = DANGLES.iterator();
        while (it.hasNext()) {
            Dangle d = it.next();
            Corpse body = manager.corpseOf(d.entity);
            // Healed means the anchor's carved voxel is solid again while the entity is not an
            // active ragdoll.
            boolean healed = d.head.grid != null && (body == null || body.knockdown) && d.head.grid.isSolid(d.head.vi, d.head.vj, d.head.vk);
            if ((d.entity.isRemoved() && body == null) || (body != null && body.invalid) || healed
                    || now - d.born > CORD_SECONDS || (d.head.part != null && now - d.head.seen > UNSEEN_SECONDS)) { it.remove(); continue; }
            bleed(d, now, level);
        }
        Iterator<Bleeding> bt = BLEEDING.iterator();
        while (bt.hasNext()) {
            Bleeding b = bt.next();
            if (now - b.born() > BLEED_SECONDS || b.gib().body.disabled || b.group().fade(now) >= 1) { bt.remove(); continue; }
            seep(b, now, level);
        }
    }

    /**
     * Runs only at FULL gore for gore that bleeds. During the first 20 s the end drips each tick
     * with a 12% chance under an organ, 5% for a bare cord. A strike above 3 leaves a splat, and
     * struck is then reset every tick. While the end drags on the ground within 40 s, a smear is
     * laid every 0.12 blocks of horizontal travel; lifting the end resets the trail.
     */
    private static void bleed(Dangle d, double now, ClientLevel level) {
        if (!d.gore.bleeds() || GoreEffects.level() != VisceralConfig.GoreLevel.FULL) return;
        OrganStrand s = d.strand;
        int last = s.nodes - 1;
        Vec3 end = new Vec3(s.x(last), s.y(last), s.z(last));
        if (now - d.born < BLEED_SECONDS && RANDOM.nextFloat() < (d.organ != null ? 0.12f : 0.05f))
            GoreEffects.drop(end, d.gore);
        if (!d.gore.decals()) return;
        if (s.struck > 3.0) {
            // Splat size is 0.08 + 2.5 × px capped at 0.3; px 1/16 gives about 0.236.
            DecalManager.addSplat(end, Direction.UP, Math.min(0.3f, 0.08f + d.px * 2.5f), d.gore.color(), now);
            GoreSounds.play(new Vector3d(end.x, end.y, end.z), "gib.splat", 0.2f, 0.9f + RANDOM.nextFloat() * 0.2f);
        }
        s.struck = 0;
        // a dragged end leaves a smear trail
        if (!s.endDown || now - d.born > BLEED_SECONDS * 2) { d.markX = Double.NaN; return; }
        if (Double.isNaN(d.markX)) { d.markX = end.x; d.markZ = end.z; return; }
        double dx = end.x - d.markX, dz = end.z - d.markZ;
        if (dx * dx + dz * dz >= 0.12 * 0.12) {
            DecalManager.addSplat(new Vec3(end.x, end.y - d.cord.thick * d.px * 0.5 + 0.01, end.z),
                    Direction.UP, Math.max(0.06f, d.px * (d.organ != null ? 3.0f : 1.6f)), d.gore.color(), now);
            d.markX = end.x; d.markZ = end.z;
        }
    }

    /**
     * Drips during the first 10 s with an 8% chance per tick, then works only when the gib is
     * within its radius + 0.15 of the ground under it. Travel of 0.12 to 2 blocks since the last
     * mark is filled with up to 5 evenly spaced splats; 0.3 blocks gives 2, at t = 0.25 and 0.75.
     * A move of 2 or more counts as a jump and only moves the mark. A gib slower than 0.2 (0.04 =
     * 0.2²) and older than 0.5 s leaves one pool, once.
     */
    private static void seep(Bleeding b, double now, ClientLevel level) {
        RigidBody body = b.gib().body;
        Vec3 p = new Vec3(body.pos.x, body.pos.y, body.pos.z);
        double age = now - b.born();
        if (age < BLEED_SECONDS / 2 && RANDOM.nextFloat() < 0.08f) GoreEffects.drop(p, b.gore());
        BlockPos below = BlockPos.containing(p.x, p.y - body.boundingRadius - 0.1, p.z);
        VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        if (shape.isEmpty()) return;
        double ground = below.getY() + shape.max(Direction.Axis.Y);
        if (p.y - ground > body.boundingRadius + 0.15) return;
        Vector3d last = b.last();
        double dx = p.x - last.x, dz = p.z - last.z;
        double moved = Math.sqrt(dx * dx + dz * dz);
        float size = (float) Math.max(0.07, Math.min(0.3, body.boundingRadius * 1.2));
        if (moved >= 0.12 && moved < 2.0) {
            int steps = (int) Math.min(5, moved / 0.12);
            for (int i = 0; i < steps; i++) {
                double t = (i + 0.5) / steps;
                DecalManager.addSplat(new Vec3(last.x + dx * t, ground + 0.01, last.z + dz * t),
                        Direction.UP, size, b.gore().color(), now);
            }
            last.set(p.x, p.y, p.z);
        } else if (moved >= 2.0) {
            last.set(p.x, p.y, p.z);
        } else if (!b.pooled()[0] && body.vel.lengthSquared() < 0.04 && age > 0.5) {
            b.pooled()[0] = true;
            DecalManager.addPool(new Vec3(p.x, ground + 0.01, p.z), (float) Math.min(0.6, 0.2 + body.boundingRadius * 1.5), b.gore().color(), now);
        }
    }

    /**
     * Resets every list, both per-entity maps and the frame timing; tick calls it when there is no
     * level or the feature is off, and render calls it when there is no level.
     */
    static void clear() {
        DANGLES.clear();
        BLEEDING.clear();
        OUT.clear();
        LAST_OUT.clear();
        acc = 0;
        lastFrame = -1;
    }

    // time of the last organ let out, and 1 if it came from a huge wound
    private static final Map<LivingEntity, double[]> LAST_OUT = EntityKeys.weakMap();

}
