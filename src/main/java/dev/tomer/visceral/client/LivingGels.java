/*
 * Keeps a soft-body lattice for each of the nearest living slimes on the client and draws it in
 * place of the vanilla slime model. Each tick, tick picks the slimes within reach and builds or
 * rebuilds their lattices. Between ticks, stepAll pulls each lattice toward the slime's
 * interpolated feet and facing, while hit and bitten push impulses into it. While the lattice is
 * drawn, beginSquish and endSquish blank the vanilla squash and then restore it. Three maps hold
 * the shared state: GELS for lattices, FAR for spring state and SQUISH for saved squash, and clear
 * wipes all three. A slime whose build, step or render fails three times keeps its plain body.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.SlimeBody;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.SlimeSplit;
import dev.tomer.visceral.mixin.client.EntityRendererInvoker;
import dev.tomer.visceral.physics.CollisionWorld;
import dev.tomer.visceral.physics.GelCuts;
import dev.tomer.visceral.physics.GelLattice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Soft bodies for living slimes: a {@link GelLattice} grown from the slime's filled voxels that follows the slime,
 *  deforms where it is struck or bitten, is pushed by its neighbours, and is rebuilt when it is {@link VoxelDamage wounded}. */
public final class LivingGels {
    private LivingGels() {}

    /** At most this many of the nearest slimes get a living lattice. */
    static final int FULL_DETAIL = 12;
    /** Rate at which the gel is pulled toward the slime's position. */
    static final double FOLLOW = 16.0;
    /** Rate at which the gel turns toward the slime's facing. */
    static final double TURN = 9.0;
    /** Fraction of the slime's width handed to the living gel when it is built. */
    static final double SOFTEN = 0.01;
    /** Minimum seconds between rebuilds of a gel whose wounds changed. */
    static final double REBUILD_EVERY = 0.2;
    /** Fraction of the clamped hit speed applied to the gel as an impulse. */
    static final double BLOW = 0.6;

    /**
     * Per-slime state. body is null until the first successful build, and again after a step or
     * render failure. size and stamp record the slime size and wound stamp of the last successful
     * build, and tick compares them to decide when the body is stale.
     */
    static final class LivingGel {
        final Slime slime;
        @Nullable GelSlime body;
        int size;
        long stamp;
        /** Slime body rotation when the body was built, so we can tell how far it has turned. */
        float yaw0;
        /** Orientation of the body frame at build time. */
        final Quaterniond frame = new Quaterniond();
        /** Rest centre of the lattice in the build frame's local coordinates, relative to the slime's feet. */
        final Vector3d middle = new Vector3d();
        /**
         * Counts builds that failed while no body existed, plus every step or render failure; from
         * three onward tick stops choosing the slime.
         */
        int failures;
        /**
         * Starts well in the past so the REBUILD_EVERY throttle cannot hold back a wound-driven
         * rebuild just after start-up.
         */
        double lastBuild = -10;

        LivingGel(Slime slime) { this.slime = slime; }
    }

    /**
     * One entry per chosen slime, created before its body is built; entries for settled failures
     * stay while the slime lives.
     */
    private static final Map<LivingEntity, LivingGel> GELS = EntityKeys.weakMap();

    /** Per slime: last vertical speed and whether it was on the ground (1) or not (0), for the far jelly spring. */
    private static final Map<LivingEntity, double[]> FAR = EntityKeys.weakMap();

    /** Distance within which living slimes get a gel. */
    static double reach() { return VisceralConfig.CLIENT.lodDistance.get() * 1.5; }

    /** Anything to do this frame? */
    static boolean any() { return !GELS.isEmpty(); }

    /** Squish values saved while a slime is drawn as gel, restored once it has been drawn. */
    private static final Map<LivingEntity, float[]> SQUISH = EntityKeys.weakMap();
    /** Zero the display squash of a slime that is eligible for a gel; only in the normal render pass. */
    public static void beginSquish(LivingEntity entity) {
        // Other render passes and slimes not drawn as jelly keep their vanilla squash untouched.
        if (!(entity instanceof Slime s) || RenderState.mode != RenderState.Mode.NORMAL
            || !enabled(s))
            return;
        // Both values are saved because the vanilla slime renderer interpolates between oSquish
        // and squish; zeroing only one would still squash the model.
        SQUISH.put(s, new float[] { s.squish, s.oSquish });
        s.squish = 0;
        s.oSquish = 0;
    }

    public static void endSquish(LivingEntity entity) {
        if (SQUISH.isEmpty() || !(entity instanceof Slime s))
            return;
        // Removing the entry means each saved pair is restored exactly once; a slime that
        // beginSquish skipped is left unchanged.
        float[] was = SQUISH.remove(s);
        if (was != null) {
            s.squish = was[0];
            s.oSquish = was[1];
        }
    }

    /**
     * A slime qualifies only when ragdolls are on, its type's profile is in JELLY mode and the
     * ragdoll manager is not leaving it alone.
     */
    private static boolean enabled(Slime slime) {
        VisceralConfig.Client cfg = VisceralConfig.CLIENT;
        return cfg.ragdollsEnabled.get()
            && RagdollProfiles.forType(slime.getType()).mode == RagdollProfile.Mode.JELLY
            && !RagdollManager.leftAlone(slime);
    }

    /** Is this slime drawn as a living gel instead of its vanilla model this frame? */
    public static boolean drawsInstead(Entity entity) {
        // A gel entry with no built body yet, or one dropped after a failure, falls back to the
        // vanilla model.
        if (GELS.isEmpty() || RenderState.mode != RenderState.Mode.NORMAL)
            return false;
        if (!(entity instanceof Slime slime))
            return false;
        LivingGel lg = GELS.get(slime);
        return lg != null && lg.body != null && slime.isAlive();
    }

    /** Draws the vanilla name tag for a slime whose model is replaced by its gel. */
    public static void nameTag(
        EntityRenderer<?> renderer, Entity entity, PoseStack poseStack,
        net.minecraft.client.renderer.MultiBufferSource buffers, int light
    ) {
        Safe.run("living slime name tag", () -> {
            // Draws the tag through the mixin invoker, and only when vanilla's own show-name test
            // passes.
            EntityRendererInvoker r = (EntityRendererInvoker) renderer;
            if (r.visceral$shouldShowName(entity))
                r.visceral$renderNameTag(entity, entity.getDisplayName(), poseStack, buffers, light,
                        RenderState.partialTick);
        });
    }

    /**
     * Chooses the nearest {@link #FULL_DETAIL} slimes within reach for living gels, builds or rebuilds their
     * lattices, and drops the rest. A slime whose build failed three times keeps its plain body.
     */
    static void tick(double now) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, all three maps are emptied so nothing from a previous world
        // survives.
        if (level == null) {
            clear();
            return;
        }
        double reach = reach();
        List<Slime> near = new ArrayList<>();
        for (net.minecraft.world.entity.Entity e : level.entitiesForRendering()) {
            if (!(e instanceof Slime s) || !s.isAlive() || s.isRemoved() || s.isInvisible()
                || !enabled(s))
                continue;
            // Squared distance is compared against squared limits. With a reach of 48, for
            // example, the far spring runs within 96 blocks (d < 9216) and a gel is considered
            // within 48 (d < 2304).
            double d = s.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z);
            if (d < 4.0 * reach * reach) // within twice the reach the jelly spring keeps running
                farSpring(s);
            // slimes already taken over by a corpse, or hidden, get no gel
            if (d < reach * reach && RagdollManager.get().corpseOf(s) == null && !RagdollManager.get().hides(s))
                near.add(s);
        }
        // nearest first: budget goes to the slimes the player can actually see deform
        near.sort((a, b) -> Double.compare(
            a.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z),
            b.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z)
        ));
        // Membership is by identity, matching how the slimes are used as keys.
        Set<Slime> chosen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Settled slimes are skipped without using up the FULL_DETAIL budget, so the next nearest
        // slime takes the slot.
        for (Slime s : near) {
            if (chosen.size() >= FULL_DETAIL)
                break;
            LivingGel lg = GELS.get(s);
            if (lg != null && lg.failures >= 3)
                continue; // settled: keep the jelly blob and stop rebuilding
            chosen.add(s);
        }
        // An unchosen entry is dropped unless it is a settled failure whose slime is still alive.
        // Keeping that entry preserves its failure count, so the slime is not rebuilt when it
        // comes back into range.
        GELS.entrySet().removeIf(en -> !chosen.contains(en.getKey())
            && (en.getValue().failures < 3 || !en.getKey().isAlive())); // settled failures are remembered while the slime lives
        for (Slime s : chosen) {
            LivingGel lg = GELS.computeIfAbsent(s, k -> new LivingGel(s));
            // rebuild when the wounds change, at most every REBUILD_EVERY seconds
            long stamp = dev.tomer.visceral.client.VoxelDamage.woundStamp(s);
            // Stale means there is no body, the size changed, or the wound stamp moved since the
            // last build.
            boolean stale = lg.body == null || lg.size != s.getSize() || lg.stamp != stamp;
            // Nothing is built while wounds are still pending. A missing body or a size change
            // rebuilds at once, but a change of stamp alone waits for REBUILD_EVERY: built at 5.0
            // and wounded at 5.05, it rebuilds at 5.2.
            if (stale && !dev.tomer.visceral.client.VoxelDamage.woundsPending(s)
                && (lg.body == null || lg.size != s.getSize() || now - lg.lastBuild >= REBUILD_EVERY)) {
                // A build that throws is counted as a failed build.
                boolean ok = Safe.test("living slime gel", () -> build(lg, now), false);
                // A failed rebuild of an existing body keeps the old body and the old stamp, so it
                // is retried later without counting as a failure.
                if (!ok && lg.body == null)
                    lg.failures++;
                else if (ok) {
                    lg.stamp = stamp;
                    lg.size = s.getSize();
                }
            }
            // Every chosen slime with a body also gets its neighbour pushes each tick.
            if (lg.body != null)
                GelSlimes.pushers(lg.body, s);
        }
    }

    /** Build (or rebuild) the living lattice from the slime's resting voxel body; only for blob poses. */
    private static boolean build(LivingGel lg, double now) {
        Slime s = lg.slime;
        PoseSnapshot pose = SlimeSac.restingPose(s, now);
        // Only blob resting poses can seed a lattice.
        if (pose == null || !pose.info.blob)
            return false;
        int tile = SlimeSacs.resolution(s);
        long seed = dev.tomer.visceral.hit.SlimeSplit.seed(s.getUUID());
        SlimeBody body = VoxelDamage.slimeBody(s, pose, tile, SlimeSacs.tile(tile), seed, now, false,
            false);
        if (body == null)
            return false;
        Vector3d feet = feet(s, RenderState.partialTick);
        Vector3d vel = velocity(s);
        GelSlime old = lg.body;
        // When the voxel grid dimensions and size are unchanged, the new lattice starts from the
        // old one's state so its motion carries on. Otherwise it starts standing at the feet with
        // the slime's current velocity.
        boolean same = old != null && lg.size == s.getSize()
            && old.shape.body.nx == body.nx && old.shape.body.ny == body.ny && old.shape.body.nz == body.nz;
        GelLattice.Start start = same ? GelSlime.fromLattice(old.gel) : GelSlime.standing(body, feet, vel);
        double w = s.getBbWidth(), h = s.getBbHeight();
        // Mass grows with the box volume, for example w = h = 0.5 gives 0.125 * 450 = 56.25. The
        // floor of 5 applies only when w*w*h falls below about 0.011.
        double mass = Math.max(5, w * w * h * 450); // ~450 kg/m^3
        boolean magma = s instanceof MagmaCube;
        GelSlime g = GelSlime.living(body, MobTextures.of(s),
            GoreMaterials.forEntity(s, RagdollProfiles.forType(s.getType())), magma, seed, w, mass,
            GelCuts.livingCellsAcross(w), w * SOFTEN, start, now);
        if (g == null)
            return false;
        // living bodies are stiffer than the lattice's default
        g.gel.shapeStiffness *= 2;
        lg.body = g;
        lg.yaw0 = s.yBodyRot;
        lg.frame.set(body.frame.x, body.frame.y, body.frame.z, body.frame.w);
        // rest centre of the lattice, stored in the build frame's local coordinates
        Vector3d rc = g.gel.restCentre(new Vector3d());
        // The rest centre is divided by the voxel size to put it in block-grid units before
        // blockToWorld maps it into the world.
        Vector3f centre = body.blockToWorld((float) (rc.x / g.gel.voxel), (float) (rc.y / g.gel.voxel),
                (float) (rc.z / g.gel.voxel), new Vector3f());
        // The inverse build rotation turns the world-space centre into frame-local coordinates;
        // step reapplies the current facing to get the follow target.
        new Quaterniond(lg.frame).conjugate().transform(lg.middle.set(centre.x, centre.y, centre.z));
        // Set only on success, so a failed build does not restart the throttle.
        lg.lastBuild = now;
        return true;
    }

    /** Interpolated position of the slime's feet this frame. */
    private static Vector3d feet(Slime s, float partial) {
        // Lerps between last tick's and this tick's position so the target moves smoothly between
        // ticks.
        return new Vector3d(
            Mth.lerp(partial, s.xo, s.getX()),
            Mth.lerp(partial, s.yo, s.getY()),
            Mth.lerp(partial, s.zo, s.getZ())
        );
    }

    /** Last tick's movement, in blocks per second. */
    private static Vector3d velocity(Slime s) {
        // Per-tick displacement times 20 ticks per second.
        return new Vector3d(s.getX() - s.xo, s.getY() - s.yo, s.getZ() - s.zo).mul(20.0);
    }

    /** The rotation the gel should hold this frame: the build frame turned by the slime's yaw change since the build. */
    private static Quaterniond facing(LivingGel lg, float partial) {
        // rotLerp interpolates across the ±180 seam, and wrapDegrees keeps the turn in range. With
        // yaw0 = 170 and yaw = -170, the difference of -340 wraps to 20 degrees, and a Y rotation
        // of -20 degrees is composed on the world side of the build frame.
        float yaw = Mth.rotLerp(partial, lg.slime.yBodyRotO, lg.slime.yBodyRot);
        return new Quaterniond().rotationY(-Math.toRadians(Mth.wrapDegrees(yaw - lg.yaw0))).mul(lg.frame);
    }

    /** Step every built living gel against the level; one that throws or goes non-finite is dropped. */
    static void stepAll(CollisionWorld world, double dt, double gravity, double now) {
        if (GELS.isEmpty())
            return;
        java.util.Iterator<LivingGel> it = GELS.values().iterator();
        while (it.hasNext()) {
            LivingGel lg = it.next();
            if (lg.body == null)
                continue;
            boolean ok = Safe.test("living slime gel step",
                () -> {
                step(lg, world, dt, gravity);
                return true;
            }, false);
            if (!ok || !lg.body.gel.centre.isFinite()) {
                lg.body = null; // the blob takes over until it is rebuilt
                lg.failures++;
            }
        }
    }

    private static void step(LivingGel lg, CollisionWorld world, double dt, double gravity) {
        Slime s = lg.slime;
        GelLattice gel = lg.body.gel;
        float partial = RenderState.partialTick;
        Quaterniond facing = facing(lg, partial);
        // The target is the stored frame-local rest centre, rotated by this frame's facing and
        // placed at the interpolated feet.
        Vector3d target = facing.transform(new Vector3d(lg.middle)).add(feet(s, partial));
        Vector3d v = velocity(s);
        // snap the lattice over when it has fallen too far behind the slime
        double far = Math.max(2.0, s.getBbWidth() * 2.0f);
        if (gel.centre.distanceSquared(target) > far * far)
            gel.translate(target.x - gel.centre.x, target.y - gel.centre.y, target.z - gel.centre.z);
        // follow vertically too when airborne, in a fluid, or far off in height
        boolean vertical = !s.onGround() || s.isInWater() || s.isInLava()
            || Math.abs(gel.centre.y - target.y) > s.getBbHeight() * 0.6;
        // The vertical flag decides whether the pull also acts on height; on the ground the
        // lattice settles under gravity instead.
        gel.follow(target.x, target.y, target.z, v.x, v.y, v.z, FOLLOW, vertical, dt);
        gel.turnToward(facing, TURN, dt);
        lg.body.step(dt, gravity, world);
        // Reset after every step so maxImpact only ever holds the latest step's value.
        gel.maxImpact = 0;
    }

    /** Drive a hit into the living gel as a momentum impulse at the node nearest the contact point. */
    static void hit(LivingEntity entity, HitInfo hit, double deltaV) {
        LivingGel lg = GELS.get(entity);
        if (lg == null || lg.body == null || hit == null || hit.point() == null
            || hit.direction() == null)
            return;
        GelLattice gel = lg.body.gel;
        Vector3d dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
        // A zero-length direction cannot be normalised, and a non-finite speed would poison the
        // lattice.
        if (dir.lengthSquared() < 1.0e-8 || !Double.isFinite(deltaV))
            return;
        dir.normalize();
        // The speed is clamped to 0.5..12 before scaling. With a total mass of 60, deltaV 20 gives
        // 60 * 12 * 0.6 = 432, while deltaV 0.1 gives 60 * 0.5 * 0.6 = 18.
        double j = gel.totalMass() * Math.min(12, Math.max(0.5, deltaV)) * BLOW;
        int nearest = gel.nearest(hit.point().x, hit.point().y, hit.point().z);
        // The impulse is applied at the nearest node's position rather than the raw hit point,
        // over a radius of half the body size but never under 0.2.
        gel.push(gel.x[nearest], gel.y[nearest], gel.z[nearest], dir.x * j, dir.y * j, dir.z * j,
            Math.max(0.2, lg.body.size() * 0.5));
    }

    /** Pushes the gel back and up from a bite. */
    static void bitten(LivingEntity entity, JawMath.Jaw jaw) {
        LivingGel lg = GELS.get(entity);
        if (lg == null || lg.body == null)
            return;
        GelLattice gel = lg.body.gel;
        Vector3d f = jaw.forward();
        Vector3d at = jaw.centroid();
        double j = gel.totalMass() * 1.2;
        // The horizontal push is against the jaw's forward direction, and the upward part is
        // always 0.2 of the impulse whatever the jaw's pitch. The radius covers the full body
        // size.
        gel.push(at.x, at.y, at.z, -f.x * j, j * 0.2, -f.z * j, lg.body.size());
    }

    /** Removes the slime's living gel and returns it, if it had one built. */
    @Nullable static GelSlime take(LivingEntity entity) {
        // The whole entry goes, failure count included, so the slime may get a fresh gel later.
        LivingGel lg = GELS.remove(entity);
        return lg == null ? null : lg.body;
    }

    /** Like {@link #take} but leaves the gel in place and returns only its lattice. */
    @Nullable static GelLattice lattice(LivingEntity entity) {
        LivingGel lg = GELS.get(entity);
        return lg != null && lg.body != null ? lg.body.gel : null;
    }

    /** The slime's living gel, left in place. */
    @Nullable static GelSlime gelOf(LivingEntity entity) {
        LivingGel lg = GELS.get(entity);
        return lg == null ? null : lg.body;
    }

    /** Left the world: drop the slime's gel and spring state. */
    public static void forget(LivingEntity entity) {
        // SQUISH is left alone here; endSquish restores and removes its pair.
        GELS.remove(entity);
        FAR.remove(entity);
    }

    /** Draws every visible living gel; one that throws while drawing is dropped until rebuilt. */
    static void render(PoseStack poseStack, MultiBufferSource buffers, double alpha) {
        if (GELS.isEmpty())
            return;
        for (LivingGel lg : GELS.values()) {
            GelSlime g = lg.body;
            if (g == null || lg.slime.isInvisible() || lg.slime.isRemoved()
                || !lg.slime.isAlive())
                continue;
            // Off-screen lattices are not drawn (cull on the body's box).
            double[] b = g.bounds();
            // With no frustum set, every gel is drawn.
            if (RenderState.frustum != null
                && !RenderState.frustum.isVisible(new AABB(b[0], b[1], b[2], b[3], b[4], b[5])))
                continue;
            // Recomputed each frame so the hurt tint tracks the slime.
            g.overlay = LivingEntityRenderer.getOverlayCoords(lg.slime, 0);
            boolean magma = lg.slime instanceof MagmaCube;
            // A one-element array lets the lambda report failure. The exception is rethrown so
            // PoseStacks.run still sees it, and the body is dropped afterwards.
            boolean[] ok = { true };
            PoseStacks.run("living slime gel", poseStack, () -> {
                try {
                    g.render(poseStack, buffers, alpha, 1.0, 255);
                } catch (RuntimeException e) { ok[0] = false; throw e; }
            });
            if (!ok[0]) {
                lg.body = null;
                lg.failures++;
            }
        }
    }

    /** Kicks the slime's jelly on landing and on take-off, also beyond the reach of living gels. */
    private static void farSpring(Slime s) {
        // New slimes start as grounded with no vertical speed, so a slime first seen on the ground
        // gets no landing kick.
        double[] was = FAR.computeIfAbsent(s, k -> new double[] { 0, 1 });
        double vy = (s.getY() - s.yo) * 20.0;
        boolean ground = s.onGround();
        // Landing: the previous tick's vertical speed, negated so that falling is positive, sets
        // the kick.
        if (ground && was[1] == 0)
            Jelly.kick(s, SlimeSquash.landingKick(-was[0], s.getBbWidth()));
        else if (!ground && was[1] == 1 && vy > 1.0)
            Jelly.kick(s, -Math.min(1.2, vy * 0.12));
        // Stored every call, so the next tick compares against this tick's speed and ground state.
        was[0] = vy;
        was[1] = ground ? 1 : 0;
    }

    /**
     * Saved squash values are dropped here without being written back to their slimes.
     */
    static void clear() {
        GELS.clear();
        FAR.clear();
        SQUISH.clear();
    }
}
