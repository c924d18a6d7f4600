/*
 * Turns a slime's death on the client into effects. onPacket resolves the server's entity id to a
 * Slime and hands it to RagdollManager, which calls burst. burst gets a voxel body (from a taken
 * SlimeSac, else built from the resting pose), plays the sound and spray, and pools a stain below.
 * With gibs on, it first tries to pop a living gel through pop and blowAt; only if that yields
 * nothing does it cut the voxels into labelled blobs launched as one loose batch. busySince and
 * busy are static counters shared by every burst, throttling detail within a one-second window.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.BloodQuality;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.SlimeBody;
import dev.tomer.visceral.client.gore.SlimeGibCut;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.SlimeBroodPacket;
import dev.tomer.visceral.physics.GelCuts;
import dev.tomer.visceral.physics.GelLattice;
import dev.tomer.visceral.physics.GelVoxels;
import dev.tomer.visceral.platform.Rays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side slime deaths: the wet burst and a floor stain, then either the living gel torn apart where it was hit, or the
 * resting body's voxels cut into blobs and flung as gibs.
 */
final class SlimeBursts {
    private static final double LIFE = 11.0;
    /** Bursts per second that get full detail; past it, the cut runs coarser. */
    private static final int BUSY = 3;
    private static final int RESOLUTION = 2;
    private static final int TILE = 2;

    /**
     * Start of the current counting window; starting at -10 makes the first burst at any
     * non-negative time open a fresh window.
     */
    private static double busySince = -10.0;
    /**
     * Bursts counted in the current window, reset to zero whenever a burst comes more than one
     * second after busySince.
     */
    private static int busy;

    /** The cap on gel pieces one pop makes. */
    static final int MOST_GEL_PIECES = 18;

    private SlimeBursts() {
    }

    /** A burst sent by the server for a dead slime. */
    static void onPacket(SlimeBroodPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets that arrive before a level exists, or whose id is not a Slime on this client,
        // are dropped without effect.
        if (level == null || !(level.getEntity(p.entityId()) instanceof Slime slime)) return;
        RagdollManager.get().slimeBurst(slime, p.seed(), p.left(), new Vector3d(p.dx(), p.dy(), p.dz()));
    }

    /**
     * The client's burst. Returns false when there is no body to burst.
     */
    static boolean burst(Slime slime, long seed, int alive, Vector3d force, @Nullable Vector3d at, double now) {
        double r = slime.getBbWidth();
        double sz = slime.getBbHeight();
        Vector3d base = new Vector3d(slime.getX(), slime.getY(), slime.getZ());
        // A given hit point is treated as the centre, so the base sits half the height below it;
        // at.y 64.5 with height 1.0 gives base.y 64.0 and centre.y back at 64.5.
        if (at != null) base.set(at.x, at.y - sz * 0.5, at.z);
        Vector3d centre = new Vector3d(base.x, base.y + sz * 0.5, base.z);

        boolean magma = slime instanceof MagmaCube;
        GoreMaterial mat = GoreMaterials.forEntity(slime, RagdollProfiles.forType(slime.getType()));
        // When a sac comes back, its body is used as-is and the living-gel pop below is skipped,
        // going straight to the voxel cut.
        SlimeSac sac = SlimeSacs.take(slime.getId());
        // The cut's quality is gated by distance to the camera and by how many others were cut in the last second; the wet
        // burst always shows.
        boolean cutout = slime.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z)
            <= sq(VisceralConfig.CLIENT.lodDistance.get());
        // More than a second since the window opened starts a new one, so bursts are counted per
        // one-second window, not per sliding second.
        if (now - busySince > 1.0) {
            busySince = now;
            busy = 0;
        }
        // The pre-increment counts this burst; with BUSY at 3 the first three in a window pass and
        // the fourth onward get coarser cuts.
        boolean busyOk = ++busy <= BUSY;
        // Resolution 2 only when within the LOD distance, under the busy cap and with detail
        // enabled; otherwise 1.
        SlimeBody body = sac != null
            ? sac.body()
            : solidBody(slime, seed, cutout && busyOk && BloodQuality.details() ? 2 : 1, now);
        // No sac and no blob resting pose leaves nothing to carve, so the caller gets false before
        // any sound or spray plays.
        if (body == null) return false;

        // The wet burst, audible the same tick as the pop.
        Sounds.play(centre, magma ? "slime.burst_magma" : "slime.burst", (float) Math.min(1.0, 0.65 + r * 0.2),
            0.85f + slime.getRandom().nextFloat() * 0.25f);
        Vec3 c = new Vec3(centre.x, centre.y, centre.z);
        double speed = force.length();
        // Particle count scales with width (r 1.0 gives 40), and spread grows with both width and
        // the force's length.
        GoreEffects.burst(c, mat, (int) (14 + r * 26), 0.3 + r * 0.12 + speed * 0.015);
        stain(c, r, mat, now);
        RagdollManager frag = RagdollManager.get();
        // Gibs off, gore off or more than 700 gibs alive: the burst and stain stand alone and the
        // call still counts as done.
        if (!VisceralConfig.CLIENT.gibs.get() || GoreEffects.level() == VisceralConfig.GoreLevel.OFF
            || frag.gibCount() > 700) return true;

        // The drop setting, capped at 1, is halved when far or busy; drops 1.5 nearby and not busy
        // gives 1.0, far away gives 0.5.
        double qual = Math.min(1, BloodQuality.drops()) * (cutout && busyOk ? 1.0 : 0.5);
        // A death wearing the living gel hands it over and it flies apart; otherwise a gel is stood up from the body and
        // popped the same way.
        if (sac == null) {
            GelSlime alive2 = LivingGels.take(slime);
            if (alive2 == null) {
                // Mass scales with width squared times height, floored at 5; r 1.0 and sz 1.0 give
                // 450, while r 0.2 and sz 0.2 give 3.6, raised to 5.
                double mass = Math.max(5, r * r * sz * 450);
                // Delta movement is per tick; times 20 turns it into blocks per second for the
                // standing gel.
                Vec3 v = slime.getDeltaMovement().scale(20);
                Vector3d vel = new Vector3d(v.x, v.y, v.z);
                GelLattice.Start stand = GelSlime.standing(body, base, vel);
                alive2 = GelSlime.living(body, texture(slime), mat, magma, seed, r, mass, GelCuts.cellsAcross(r) + 1,
                    r * 0.01, stand, now);
            }
            // If the pop makes nothing, control falls through to the voxel-gib path below with the
            // same piece count.
            if (alive2 != null
                && pop(slime, alive2, seed, SlimeGibCut.pieces(slime.getSize(), qual, alive), force, centre, now)) return true;
        }

        // The body's voxels, cut into blobs and launched as gibs.
        int parts = SlimeGibCut.pieces(slime.getSize(), qual, alive);
        // One label per voxel; a negative label marks a voxel that belongs to no chunk.
        int[] labels = SlimeGibCut.cut(body.solid, body.nx, body.ny, body.nz, parts, seed);
        // Labels run from 0 to n-1, so n is the highest label plus one; empty or all-negative
        // labels give n 0 and no gibs.
        int n = Arrays.stream(labels).max().orElse(-1) + 1;
        int[] sizes = new int[n];
        for (int l : labels) {
            if (l >= 0) sizes[l]++;
        }
        List<List<VoxelCarver.Quad>> lists = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            lists.add(new ArrayList<>());
        }
        // Features come in groups of six quads, each group going to the chunk nearest it.
        List<VoxelCarver.Quad> feats = body.features;
        // A trailing group of fewer than six quads is left out, as is any group whose nearest
        // chunk comes back negative.
        for (int i = 0; i + 6 <= feats.size(); i += 6) {
            int lab = body.chunkNear(feats.get(i), labels);
            if (lab >= 0) {
                for (int q = 0; q < 6; q++) {
                    lists.get(lab).add(feats.get(i + q));
                }
            }
        }
        ResourceLocation skin = MobTextures.of(slime);
        RagdollManager.Loose batch = new RagdollManager.Loose(now);
        batch.life = 11.0;
        batch.blood = Gibs.bloodOf(mat);
        SlimeSplats splats = new SlimeSplats(seed);
        // The seed is XORed with a constant so rotation and launch draws repeat for a given seed
        // without sharing the cut's stream.
        Random rot = new Random(seed ^ 0xb0057L);
        for (int lab = 0; lab < n; lab++) {
            List<VoxelCarver.Quad> mine = lists.get(lab);
            for (VoxelCarver.Quad q : body.mesh(labels, lab)) {
                // Only the carved mesh quads are warped; the feature quads added above keep their
                // shape.
                mine.add(warped(q, body.cell, seed));
            }
            Gibs.Gib gib = Gibs.compound(batch.debris, List.of(new Matrix4f()), List.of(mine),
                sizes[lab], body.cell, body.frame, base, skin);
            // A label that yields no gib is skipped, so it gets no velocity and no splat.
            if (gib == null) continue;
            Gibs.goo(gib, mat, !magma);
            gib.quietGoo = true; // A popped slime splats as one burst.
            Vector3d from = new Vector3d(gib.body.pos).sub(centre);
            // Each piece flies out along its own direction from the centre, blended with the hit's force.
            double[] v = SlimeGibCut.launch(from.x, from.y, from.z, force.x, force.y, force.z, r, rot);
            gib.body.vel.set(v[0], v[1], v[2]);
            // Spin grows with the hit; speed 10 gives a spread of 8 on each axis's Gaussian draw.
            double spin = 5 + speed * 0.3;
            gib.body.angVel.set(rot.nextGaussian() * spin, rot.nextGaussian() * spin, rot.nextGaussian() * spin);
            batch.gibs.add(gib);
            splats.add(gib);
        }
        batch.splats = splats;
        // The shared debris is woken after every gib is added, so the whole batch starts moving
        // together.
        batch.debris.wake();
        frag.addLoose(batch);
        return true;
    }

    private static ResourceLocation texture(Slime slime) {
        return MobTextures.of(slime);
    }

    /**
     * Breaks a living gel into pieces at the point it was hit and flings them away from that point, weighted by the hit's
     * force. Returns false when nothing came of the tear.
     */
    static boolean pop(Slime slime, GelSlime gel, long seed, int pieces, Vector3d force, Vector3d centre, double now) {
        // Room is what is left under a total of 40 loose gels; it can go negative when more than
        // 40 are out.
        int room = 40 - GelSlimes.loose();
        // Chunks stay between 2 and the smaller of 18, the room and the requested pieces; with 30
        // loose and 15 requested, room 10 gives 10 chunks, and with 45 loose it still gives 2.
        int chunks = Math.max(2, Math.min(Math.min(MOST_GEL_PIECES, Math.max(2, room)), pieces));
        Vector3d blow = blowAt(slime, gel, force, centre, now);
        GelSlime.Shape shape = gel.shape;
        SlimeBody sb = shape.body;
        // The world-space blow point is converted to voxel coordinates, which burstAt needs as its
        // seed cell.
        Vector3d at = gel.toVoxels(blow, new Vector3d());
        // The tear starts at the struck cell; the shape's next id moves past the ids it handed out.
        List<Integer> ids = GelVoxels.burstAt(shape.owner, sb.nx, sb.ny, sb.nz, gel.id, chunks, seed,
            shape.nextId, new double[]{at.x, at.y, at.z});
        if (!ids.isEmpty()) {
            // Keeps nextId past every id handed out, so later tears never reuse one; a highest id
            // of 7 makes nextId at least 8.
            shape.nextId = Math.max(shape.nextId, Collections.max(ids) + 1);
        }
        List<GelSlime> made = new ArrayList<>(gel.partWith(ids, now));
        // Whatever the torn gel still holds flies too.
        if (shape.count(gel.id) > 0) made.add(gel);
        if (made.isEmpty()) return false;
        // A separate stream from the voxel path's, so pieces from the same seed still launch the
        // same way each time.
        Random rng = new Random(seed ^ 0x6e1L);
        double sz = slime.getBbWidth();
        for (GelSlime piece : made) {
            Vector3d from = new Vector3d(piece.gel.centre).sub(blow);
            double[] v = SlimeGibCut.launch(from.x, from.y, from.z, force.x, force.y, force.z, sz, rng);
            piece.gel.addVelocity(v[0], v[1], v[2]);
            piece.overlay = OverlayTexture.NO_OVERLAY; // Clean goo, not the hit flash it inherited.
            piece.fadeFrom = -1;          // and crisp - the entity fade was the slime dissolving, not torn-off gel.
        }
        GelSlimes.add(made, now);
        return true;
    }

    /**
     * Where the gel tears: the latest recorded hit while it is fresh, else the side of the body the force came from, else
     * the centre. Returned as a world point.
     */
    private static Vector3d blowAt(Slime slime, GelSlime gel, Vector3d force, Vector3d centre, double now) {
        // Only a hit recorded within 1.0 of now counts; it is snapped to the nearest gel point so
        // the tear starts inside the gel.
        ImpactCache.Impact read = ImpactCache.latest(slime.getId(), now, 1.0);
        if (read != null && read.hit() != null && read.hit().point() != null) {
            Vec3 p = read.hit().point();
            int i = gel.gel.nearest(p.x, p.y, p.z);
            return new Vector3d(gel.gel.x[i], gel.gel.y[i], gel.gel.z[i]);
        }
        Vector3d dir = new Vector3d(gel.gel.centre);
        if (force.lengthSquared() > 1e-8) {
            // Steps one gel size back against the force from the centre, reaching the side the
            // blow came from, then snaps to the nearest gel point.
            Vector3d back = new Vector3d(force).normalize().negate().mul(gel.size());
            int i = gel.gel.nearest(dir.x + back.x, dir.y + back.y, dir.z + back.z);
            return new Vector3d(gel.gel.x[i], gel.gel.y[i], gel.gel.z[i]);
        }
        // With no hit and almost no force, the dir vector is reused to return the burst centre.
        return dir.set(centre);
    }

    private static double sq(double v) {
        return v * v;
    }

    /** The resting body's voxel solid, or null when its resting pose is missing or not a blob. */
    private static @Nullable SlimeBody solidBody(Slime slime, long seed, int resolution, double now) {
        PoseSnapshot resting = SlimeSac.restingPose(slime, now);
        if (resting != null && resting.info.blob) {
            // The resolution chosen by burst sets how finely the resting pose is voxelised.
            return VoxelDamage.slimeBody(slime, resting, resolution, 2, seed, now, false);
        }
        return null;
    }

    /** Pools gore on an upward floor face just below the burst, if there is one. */
    private static void stain(Vec3 c, double r, GoreMaterial mat, double now) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !mat.decals()) return;
        // The ray starts 0.2 above the centre and runs 3 + r down, so wider slimes search further
        // for a floor.
        Vec3 top = c.add(0, 0.2, 0);
        BlockHitResult floor = level.clip(Rays.noEntity(top, top.add(0, -3 - r, 0), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE));
        if (floor.getType() == HitResult.Type.BLOCK && floor.getDirection() == Direction.UP) {
            // Walls, ceilings and misses get no pool; the pool radius is r times 1.3, capped at 3.
            DecalManager.addPool(floor.getLocation(), (float) Math.min(3, r * 1.3), mat.color(), now);
        }
    }

    /** `q` with each corner displaced by the slime warp. */
    private static VoxelCarver.Quad warped(VoxelCarver.Quad q, double cell, long seed) {
        Vector3f[] v = new Vector3f[4];
        float[] w = new float[3];
        for (int i = 0; i < 4; i++) {
            Vector3f p = q.corners()[i];
            // warp writes each corner's offset into w, which is reused for all four corners.
            SlimeGibCut.warp(p.x, p.y, p.z, cell, seed, w);
            v[i] = new Vector3f(p.x + w[0], p.y + w[1], p.z + w[2]);
        }
        // UV, normal, skin and colour are kept, so only the geometry changes.
        return new VoxelCarver.Quad(v, q.u(), q.v(), q.normal(), q.skin(), q.color());
    }
}
