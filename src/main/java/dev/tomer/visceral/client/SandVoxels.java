/*
 * Keeps the client-side state of mobs in sand form and animates their grains. Server packets
 * (onForm, onGlass, onWound, onControl) create a Body in BODIES, or update one, and move it
 * between phases. posed() receives each frame's part transforms, carves voxels out of the model or
 * puts them back, advances the crumble, dissolve or reform, then steps the grains. render() steps
 * and draws every living body, every dead body in DEAD and the shared WORLD simulation after
 * entities are drawn. tick() finishes phases that would otherwise wait forever for a pose. Each
 * grain carries a Home tag naming the voxel it left, which lets it fly back and restore that
 * voxel.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.SandAim;
import dev.tomer.visceral.chem.SandBody;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.chem.SandMath;
import dev.tomer.visceral.chem.SandPass;
import dev.tomer.visceral.client.gore.DustCrumble;
import dev.tomer.visceral.client.gore.DustMath;
import dev.tomer.visceral.client.gore.SandChunk;
import dev.tomer.visceral.client.gore.SandDissolve;
import dev.tomer.visceral.client.gore.SandDraw;
import dev.tomer.visceral.client.gore.SandLayout;
import dev.tomer.visceral.client.gore.SandSim;
import dev.tomer.visceral.client.gore.SandTerrain;
import dev.tomer.visceral.client.gore.SandTint;
import dev.tomer.visceral.client.gore.SandView;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.MaterialFormPacket;
import dev.tomer.visceral.net.SandControlPacket;
import dev.tomer.visceral.net.SandPacket;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The client half of sand bodies. Each tracked mob has one {@link Body} whose voxels either
 * stand in the carved model or move as grains in its {@link SandSim}: crumbling, lying loose,
 * flying home and rebuilding the shape. Stray grains and glass shards that belong to no body
 * live in one shared world simulation.
 *
 * <p>Grain modes used here: 0 loose sand, 1 free flight, 2 flying home to a target.
 */
final class SandVoxels {

    /** The plain texture every grain and chunk cube is drawn with. */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");
    /**
     * One shared generator supplies every jitter, spread and speed variation below, so grain paths
     * are not reproducible between runs.
     */
    static final RandomSource RANDOM = RandomSource.create();
    /** Grains farther than this from the camera are not drawn. */
    static final double DRAW_RANGE = 64.0;
    /** Camera distances at which the grain simulation drops to coarser detail levels. */
    static final double NEAR_RANGE = 20.0;
    /**
     * step and stepDead turn camera distance into a simulation detail level: under 20 blocks gives
     * level 0, under 44 gives level 1, anything farther gives level 2. A mob 30 blocks away is
     * therefore stepped at level 1.
     */
    static final double FAR_RANGE = 44.0;

    /** A grain flying home has arrived once within this distance of its slot, or this many
     *  seconds after it set off. */
    static final double HOME_NEAR = 0.04;
    /**
     * arrivals compares the squared distance against 0.0016, which is HOME_NEAR squared. The age
     * check runs from the grain's timer, which for a homing grain is the moment its wait ended.
     */
    static final double HOME_LATEST = 1.6;
    /** How long a grain thrown by a blast flies before it heads home. */
    static final double BLAST_FLIGHT = 0.55;

    /** After a blast on a mob that is not a player, its grains wait this long for their homes. */
    static final double MOB_WAIT = 3.0;

    static final double MOB_OVERLAY_BACK = 10.0;
    /** A timer that never runs out: the grain waits until something releases it. */
    static final double WAITS = Double.POSITIVE_INFINITY;
    static final double LOST_LIFE = 1.5;

    /** Between these speeds a moving mob lifts its loose sand into the air; walking lifts
     *  at most {@link #STREAM_WALK} of it. */
    static final double STREAM_FROM = 1.5;
    /**
     * step maps horizontal speed onto a lift share of (speed - 1.5) / (7 - 1.5), clamped to 0..1.
     * At 4.25 blocks per second the share is 0.5, and loose sand on a walking mob then aims for
     * 0.5 * 0.75 = 0.375 air.
     */
    static final double STREAM_FULL = 7.0;
    static final double STREAM_WALK = 0.75;
    /** Seconds airborne before the sand lifts fully, and how fast the lift changes per second. */
    static final double AIR_AFTER = 0.12;
    /**
     * power.air moves toward its target by at most 4 * dt per step. At dt 0.05 that is 0.2 per
     * step, so going from no lift to full lift takes a quarter second.
     */
    static final double AIR_RATE = 4.0;
    /** A torn-off chunk starts breaking into grains this long after landing, and takes
     *  {@link #PIECE_APART} seconds to come apart. */
    static final double PIECE_DELAY = 0.3, PIECE_APART = 0.8;
    /** Colour and opacity of glass shards. */
    static final int GLASS_RGB = 0xCDE7EC;
    /**
     * drawSim rounds 0.75 * 255 to 191. That is below 255, so glass shards always go to the
     * translucent batch, never the cutout one.
     */
    static final float GLASS_ALPHA = 0.75f;
    /** How long a dead body's heap lies without a corpse, and the fallback lifetime of glass. */
    static final double DEAD_HEAP_SECONDS = 30;
    /** Tag marking a world grain as a glass shard. */
    static final Object GLASS = new Object();

    /**
     * SHAPE is the standing model. CRUMBLING turns the model into grains. LOOSE means all of the
     * body is grains. REFORMING rebuilds the model from the feet up. LOST follows a burst or a
     * death and waits to dissolve. formed() is the only way back to SHAPE.
     */
    enum Phase { SHAPE, CRUMBLING, LOOSE, REFORMING, LOST}

    /** A grain's intended resting place: the voxel it came from, and its canonical slot when
     *  it came from a part's main grid. */
    static final class Home {
        /**
         * The identity of the posed part. homePart accepts it only while that part in Body.parts
         * still has the same carver; otherwise the home is moved by region and slot.
         */
        @Nullable Object part;
        @Nullable VoxelCarver carver;
        @Nullable VoxelCarver.Grid grid;
        /**
         * Voxel indices within grid. Homes made by spawnAll leave part and grid null, so they are
         * matched only by region and canonical slot until homePart fills them in.
         */
        int i, j, k;
        /** Region ordinal and canonical slot ({@link SandLayout#canon}); -1 when unknown. */
        int region = -1, canon = -1;

        /** Region and canonical slot packed into one int, or -1 when either is unknown. */
        int key() {
            // Example: region 3 and slot 100 give (3 << 12) | 100 = 12388. Keys stay distinct only
            // while canon is below 4096. Region 0 with slot 0 packs to 0, which keep and remember
            // treat the same as having no home.
            return region >= 0 && canon >= 0 ? (region << 12) | canon : -1;
        }
    }

    /** One posed part carrying a body. */
    static final class Part {
        Object part;
        VoxelCarver carver;
        /**
         * Maps part-local positions into space relative to the camera. It is overwritten on every
         * pose, and by chunkOff.
         */
        final Matrix4f world = new Matrix4f();
        /**
         * The camera position captured together with world. Adding it turns the camera-relative
         * result of world into world coordinates.
         */
        final Vector3d cam = new Vector3d();
        @Nullable BodyRegion region;
        /**
         * The share along the joint past which voxels count as cut off. 1.0 means nothing is cut.
         * posed copies it from each SandPart.
         */
        double cutAt = 1.0;
        /**
         * The grid chosen by SandLayout.main. Only its voxels get canonical slots, and only its
         * voxels fall as limb chunks or take glass.
         */
        VoxelCarver.Grid main;
        /**
         * The cube root of the absolute determinant of the upper 3x3. This is the uniform scale
         * used to size grains as cell.x * scale * 0.5.
         */
        float scale;
        /**
         * The joint projection, built lazily by cutOff. posed clears it whenever cutAt changes, so
         * it is rebuilt against the new cut.
         */
        @Nullable ToDoubleFunction<VoxelCarver.Removed> along;

        /** World position of a voxel centre under the current pose. */
        Vector3d at(VoxelCarver.Grid g, int i, int j, int k, Vector3d dest) {
            // Transforms the voxel centre by the part matrix into camera-relative space, then adds
            // back the camera position recorded at the same pose.
            Vector3f c = world.transformPosition(g.centerInPart(i, j, k, new Vector3f()));
            return dest.set(cam.x + c.x, cam.y + c.y, cam.z + c.z);
        }

        /** Whether the voxel lies beyond the point where this part was cut off. */
        boolean cutOff(VoxelCarver.Removed r) {
            // Any cut share at or above 0.9999 counts as uncut, so a whole part never builds the
            // along function.
            if (cutAt >= 0.9999) return false;
            if (along == null) along = carver.alongFromJoint(new Vector3f());
            // The 1e-4 margin keeps a voxel lying right on the cut. With cutAt 0.5, a voxel at
            // 0.5001 is kept and one at 0.5002 is cut.
            return along.applyAsDouble(r) > cutAt + 1e-4;
        }
    }

    /** A chunk torn free, falling whole until it breaks apart into grains. */
    static final class Piece {
        final SandChunk chunk;
        /** When it starts breaking apart; -1 until decided. */
        double apartFrom = -1;
        /**
         * The cubes already released as grains. stepPieces adds this to left() to get the fixed
         * total it spreads over PIECE_APART.
         */
        int released;

        Piece(SandChunk chunk) {this.chunk = chunk;}
    }

    /** One tracked mob. */
    static final class Body {
        /**
         * The entity id. The constructor also stamps it on the simulation as its owner.
         */
        final int id;
        /** Which canonical cubes the server says are glass. */
        long[] glass = new long[SandBody.ALL_LONGS];
        /** A glass update has been applied at least once while posed. */
        boolean heard;
        /** The first glass update has arrived. */
        boolean glassSeen;
        /** A glass update arrived since the last pose applied it. */
        boolean glassPending;
        /** The glass already applied per region, and the carver it was applied to. */
        final BitSet[] applied = new BitSet[6];
        /**
         * When a region's largest part has a different carver than this slot records, applyGlass
         * starts a new empty BitSet, so glass is applied to the new carver from scratch.
         */
        final VoxelCarver[] appliedTo = new VoxelCarver[6];
        Phase phase = Phase.SHAPE;
        /**
         * The time the current phase began. Crumble, reform and build-front timing all measure
         * from here.
         */
        double phaseAt;
        @Nullable DustCrumble crumble;
        /** The parts a crumble or dissolve was started from, in callback index order. */
        final List<Part> crumbleParts = new ArrayList<>();
        /** Its grains were spawned without carving the model; the next pose empties it. */
        boolean neverCrumbled;
        /** Stop tracking the body once it has reformed. */
        boolean ending;
        /**
         * Keyed by the part object's identity. posed rebuilds it from each pose's list, so parts
         * missing from a pose drop out.
         */
        final Map<Object, Part> parts = new IdentityHashMap<>();
        /**
         * Handed to SandLayout.canon, so canonical slots depend on the model's orientation
         * convention.
         */
        boolean yUp;
        /**
         * -1 until the first step, so the first step always gets dt 0 and moves nothing.
         */
        double lastStep = -1;
        /** Render frame this body was last stepped in, so it steps once per frame. */
        long steppedFrame = -1;
        long posedFrame = -1;
        final SandSim sim = new SandSim();
        final List<Piece> pieces = new ArrayList<>();
        /**
         * Seconds spent continuously airborne. It resets to 0 the moment the mob touches ground or
         * water or rides something.
         */
        double airFor;
        /** Where the last glassing heat hit. */
        @Nullable Vec3 heat;
        /**
         * When LOST began. deadOver uses it to time a dead heap that has no corpse.
         */
        double lostAt = -1;
        /**
         * The body is LOST but its dissolve has not started. lostPosed or tick's fallback clears
         * it.
         */
        boolean lostPending;
        /** Limbs the server said to blow off, and when. */
        int limbsPending;
        double limbsAt = -1;
        /**
         * The point, direction and force of the last burst or limb event. blowLimbs throws chunks
         * from 1.5 blocks behind this point along the direction.
         */
        Vec3 lostFrom = Vec3.ZERO;
        Vec3 lostDir = new Vec3(0, 1, 0);
        float lostStrength = 1;
        /**
         * The running dissolve of a LOST body. dissolveAt is its start time. dissolved is set once
         * every carver has emptied.
         */
        @Nullable SandDissolve dissolve;
        double dissolveAt;
        boolean dissolved;
        /** When a pose last reached this body. */
        double lastPosed = -1;
        /**
         * A skin time stored by sandSkin. posed applies it once the body is standing and has
         * parts, then resets it to -1.
         */
        double sandSkinAt = -1;
        /**
         * Guards the reform's skin so it is started only once, at 0.84 seconds into REFORMING.
         * formed() clears it.
         */
        boolean skinBack;
        /**
         * Set when a reform starts from LOOSE or LOST. buildUp then empties every carver once
         * before rebuilding, so it starts from nothing.
         */
        boolean buildFromNothing;
        /** Carvers already emptied once. */
        final Set<VoxelCarver> emptied = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Set by a death event. Dead bodies ignore form packets, move to DEAD when their mob
         * leaves BODIES, and never fly grains home.
         */
        boolean dead;
        @Nullable WeakReference<Corpse> corpse;
        @Nullable WeakReference<LivingEntity> entity;
        /**
         * The end of the current wait for knocked or blasted grains. -1 means no wait is running,
         * and waiting() is skipped.
         */
        double waitUntil = -1;
        /** Tints of grains that went back into the model, keyed by {@link Home#key}:
         *  wet, bruise, scorch, glaze and the time they were stored. */
        final Map<Integer, float[]> marks = new HashMap<>();
        /** When the power bonus last added or removed grains. */
        double lastBonus = -1;
        /** The entity's uuid, to tell a different mob that reuses the id. */
        @Nullable UUID uuid;

        /**
         * Records the uuid so HideKey.sameEntity can later tell this mob from another one given
         * the same id. It stays null if the entity is not loaded yet.
         */
        Body(int id) {
            this.id = id;
            sim.owner = id;
            ClientLevel level = Minecraft.getInstance().level;
            Entity e = level == null ? null : level.getEntity(id);
            uuid = e == null ? null : e.getUUID();
        }

        /** The part of a region with the largest main grid. */
        @Nullable
        Part partOf(int region) {
            // Picks the part whose main grid has the most cells. A 4x6x4 grid (96 cells) beats a
            // 3x3x3 grid (27). On a tie the first part met in the map wins.
            Part best = null;
            for (Part p : parts.values()) {
                if (p.region != null && p.region.ordinal() == region) {
                    if (best == null || p.main.nx * p.main.ny * p.main.nz
                        > best.main.nx * best.main.ny * best.main.nz) best = p;
                }
            }
            return best;
        }

        /** Whether anything about the body is still changing. */
        boolean moving() {
            // Any phase other than SHAPE, pending glass or limbs, falling chunks or live grains
            // all count as motion.
            return phase != Phase.SHAPE || glassPending || limbsPending != 0
                || !pieces.isEmpty() || sim.n > 0;
        }
    }

    /**
     * Living tracked mobs keyed by entity id. render and tick walk it each frame and each tick.
     */
    private static final Map<Integer, Body> BODIES = new HashMap<>();
    /** Dead bodies, keyed by their entity. */
    private static final Map<Entity, Body> DEAD = new IdentityHashMap<>();
    /** Stray grains and glass shards that belong to no body. */
    private static final SandSim WORLD = new SandSim();
    /**
     * lastWorld at -1 gives the first world step dt 0. lastTinkle limits glass landing sounds to
     * one every 0.15 seconds.
     */
    private static double lastWorld = -1, lastTinkle = -1;
    private static final double[] P3 = new double[3];
    /** Time origin for the tint timestamps kept as floats. */
    private static final double EPOCH = RenderState.now();
    /** Timing shares of the reform and its skin. */
    static final double BUILD_FROM = 0.08;
    /**
     * buildUp restores a voxel at height share up once t >= 0.08 + up * 1.4 * 0.62. A voxel at mid
     * height returns after about 0.51 seconds and the top after about 0.95 seconds.
     */
    static final double BUILD_SHARE = 0.62;
    static final double SKIN_RISE = 0.3;
    /**
     * SKIN_RISE and SKIN_FROM are passed to SandWoundsClient.sandSkin when a stored skin time is
     * applied in posed.
     */
    static final double SKIN_FROM = 0.6;
    /**
     * step scales both shares by 1.4 when it starts the reform's skin, which fits the 1.4-second
     * reform window.
     */
    static final double SKIN_RISE_SHARE = 0.12;
    static final double SKIN_FADE_SHARE = 0.26;
    static final double SPEAR_CRUMBLE = 0.6;
    /** How long knocked-off grains wait for their homes. */
    static final double WOUND_WAIT = 45.0;
    /** Flight time, size factor and bruise of a grain aimed back at its home. */
    static final double SAND_FLIGHT = 0.85;
    /**
     * A homing grain grows by this factor, capped at a half size of 0.06, and is shaded by
     * FLIGHT_SHADE as bruise.
     */
    static final float FLIGHT_SIZE = 1.5F;
    static final double LOOSE_LIFE = 2.5;
    static final float FLIGHT_SHADE = 0.45F;

    private SandVoxels() {}

    /**
     * Counts only living bodies. Dead bodies in DEAD and world grains do not make this true.
     */
    static boolean any() {
        return !BODIES.isEmpty();
    }

    /** A one-line summary of a body for debugging. */
    static String debug(int id) {
        // Counts voxels only in grids without a parent. A solid voxel counts as sand coloured when
        // ashAt returns 0 or more.
        Body b = BODIES.isEmpty() ? null : BODIES.get(id);
        if (b == null) return "no sand body";
        int solid = 0, total = 0, ash = 0;
        for (Part p : b.parts.values()) {
            for (VoxelCarver.Grid g : p.carver.grids) {
                if (g.parent != null) continue;
                for (int i = 0; i < g.nx; i++)
                    for (int j = 0; j < g.ny; j++)
                        for (int k = 0; k < g.nz; k++) {
                            total++;
                            if (g.isSolid(i, j, k)) {solid++; ash += g.ashAt(i, j, k) >= 0 ? 1 : 0;}
                        }
            }
        }
        return String.format(Locale.ROOT, "phase %s for %.2f s, voxels %d of %d, sand coloured %d, grains %d, air %.2f",
            b.phase, RenderState.now() - b.phaseAt, solid, total, ash, b.sim.n, b.sim.power.air);
    }

    /** Whether {@code e}'s body is tracked, alive or dead. */
    static boolean tracks(Entity e) {
        // The isEmpty checks come first, so mobs are not looked up in the maps when nothing is
        // tracked.
        return (!BODIES.isEmpty() && BODIES.containsKey(e.getId())) || (!DEAD.isEmpty() && DEAD.containsKey(e));
    }

    /** Whether the mob's parts must be posed this frame. */
    static boolean wantsPose(Entity e) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(e.getId());
        // A pose is needed for pending limbs, for a LOST body that has not fallen yet or is
        // dissolving, for any other moving body that is neither LOOSE nor LOST, and for a standing
        // body with wounds pending in SandWoundsClient.
        return b != null && (b.limbsPending != 0
            || (b.phase == Phase.LOST && (b.lostPending || b.dissolve != null))
            || (b.phase != Phase.LOOSE && b.phase != Phase.LOST && b.moving())
            || (b.phase == Phase.SHAPE && SandWoundsClient.pending(b.id)));
    }

    /** Whether the mob's pose is handed to the ragdoll. */
    static boolean posesRagdoll(Entity e) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(e.getId());
        // A tracked body hands its pose to the ragdoll when it is dead, LOST or REFORMING, or
        // standing while alive. An untracked entity does so only if it is in DEAD.
        return b != null
            ? b.dead || b.phase == Phase.LOST || b.phase == Phase.REFORMING
            || (b.phase == Phase.SHAPE && e.isAlive())
            : !DEAD.isEmpty() && DEAD.containsKey(e);
    }

    /** Whether the real mob should be hidden: it is loose sand, or has fully dissolved. */
    static boolean hides(Entity e) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(e.getId());
        // The uuid check keeps a new mob that reuses the id from being hidden as though it were
        // the old loose body.
        return b != null && HideKey.sameEntity(b.id, b.uuid, e.getId(), e.getUUID()) && (b.phase == Phase.LOOSE
            || (b.phase == Phase.LOST && b.dissolved && !b.dead));
    }

    /** A different entity joined under a tracked id: forget the old body. */
    static void joined(Entity e) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(e.getId());
        // Forgetting the old body spills its grains, or moves it to DEAD if it was dead, before
        // anything is tracked for the new mob.
        if (b != null && !HideKey.sameEntity(b.id, b.uuid, e.getId(), e.getUUID())) forget(e.getId());
    }

    static boolean noShadow(int id) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(id);
        // True for every phase except SHAPE.
        return b != null && b.phase != Phase.SHAPE;
    }

    static boolean lost(int id) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(id);
        return b != null && b.phase == Phase.LOST && !b.dead;
    }

    static boolean eats(int id) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(id);
        return b != null && b.phase == Phase.LOOSE && !b.dead;
    }

    /** The grain simulation of the body tracked for {@code id}, if any. */
    @Nullable
    static SandSim sim(int id) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(id);
        return b == null ? null : b.sim;
    }

    /** Every body's non-empty simulation. */
    static List<SandSim> sims() {
        // A new list holding only simulations that have at least one grain.
        List<SandSim> out = new ArrayList<>(BODIES.size());
        for (Body b : BODIES.values()) if (b.sim.n > 0) out.add(b.sim);
        return out;
    }

    /** Drop a body whose mob has gone away. */
    static void forget(int id) {
        // A dead body lives on in DEAD so its heap stays visible. A live one spills its grains
        // into WORLD as short-lived free grains.
        Body b = BODIES.remove(id);
        if (b != null) {
            if (b.dead) toDead(b);
            else loseAll(b);
        }
    }

    /** Move a dead body to {@link #DEAD} under its entity, or drop it if the entity is gone. */
    private static void toDead(Body b) {
        // The weak reference may have been cleared, so this falls back to looking up the id in the
        // current level.
        LivingEntity e = b.entity == null ? null : b.entity.get();
        if (e == null) {
            ClientLevel level = Minecraft.getInstance().level;
            e = level != null && level.getEntity(b.id) instanceof LivingEntity l ? l : null;
        }
        // With no entity left to key it by, the body cannot go into DEAD, so its grains fall free
        // instead.
        if (e == null) {loseAll(b);
            return;}
        DEAD.put(e, b);
    }

    static void clear() {
        // Also clears the SandBlocks cache and resets lastWorld, so the next world step starts
        // with dt 0.
        BODIES.clear();
        DEAD.clear();
        WORLD.clear();
        SandBlocks.clear();
        lastWorld = -1;
    }

    /** Apply a server form change. */
    static void onForm(MaterialFormPacket p, @Nullable MaterialForm form) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity e = level.getEntity(p.id());
        double now = RenderState.now();
        Body b = BODIES.get(p.id());
        // A dead body whose entity is no longer dying belongs to the dead.
        if (b != null && b.dead && (!(e instanceof LivingEntity dying) || !dying.isDeadOrDying())) {
            BODIES.remove(p.id());
            toDead(b);
            b = null;
        }

        // Glass shattering.
        if (p.event() == 5) {
            if (e != null) {
                Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
                level.playLocalSound(at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2f, 0.7f, false);
                puff(level, at, 16, Blocks.GLASS.defaultBlockState());
            }
            return;
        }

        // A body still dying ignores every other form change.
        if (b != null && b.dead) return;

        if (form != MaterialForm.SAND) {
            if (b != null) {
                // A scattered body gathers back before it stops being tracked. A standing one is
                // dropped at once and its grains spill to WORLD. A reforming one is only marked,
                // and formed() removes it when the rebuild ends.
                if (b.phase == Phase.LOOSE || b.phase == Phase.CRUMBLING || b.phase == Phase.LOST) {
                    // Gather back into shape, then stop tracking.
                    b.ending = true;
                    toPhase(b, Phase.REFORMING, now);
                } else if (b.phase == Phase.SHAPE) {
                    BODIES.remove(p.id());
                    loseAll(b);
                } else {
                    b.ending = true;
                }
            }
            return;
        }

        // Only living entities get a body. The first body created for a mob also reports the sand
        // contact to VoxelDamage.
        if (!(e instanceof LivingEntity living)) return;
        if (b == null) {
            b = new Body(p.id());
            BODIES.put(p.id(), b);
            VoxelDamage.sandTouch(living);
        }
        // A sand form arriving after a non-sand form cancels the stop that was pending.
        b.ending = false;

        if (p.dispersed() && (b.phase == Phase.SHAPE || b.phase == Phase.REFORMING)) {
            // A standing body skips the crumble unless the event is 3. A mob listed in
            // SandKit.CLIENT_MORPH always skips it. Either way, loose grains are spawned at its
            // feet straight away.
            if (p.event() != 3 && b.phase == Phase.SHAPE) {
                // Dispersed without a crumble: spawn the grains loose straight away.
                b.neverCrumbled = true;
                fillLoose(b, living);
                toPhase(b, Phase.LOOSE, now);
            } else if (SandKit.CLIENT_MORPH.containsKey(p.id())) {
                b.neverCrumbled = true;
                fillLoose(b, living);
                toPhase(b, Phase.LOOSE, now);
            } else {
                toPhase(b, Phase.CRUMBLING, now);
                puff(level, living.position().add(0, 0.9, 0), 8, Blocks.SAND.defaultBlockState());
            }
        }
        else if (!p.dispersed() && (b.phase == Phase.LOOSE || b.phase == Phase.CRUMBLING
            || b.phase == Phase.LOST)) {
            toPhase(b, Phase.REFORMING, now);
        }
    }

    /**
     * Handles what each transition needs. Leaving CRUMBLING drops the crumble. Any phase other
     * than LOST cancels a pending dissolve. LOOSE and CRUMBLING clear the power trail. REFORMING
     * also brings forward the breakup of chunks, cancels the dissolve and times every grain's
     * rise.
     */
    private static void toPhase(Body b, Phase phase, double now) {
        Phase was = b.phase;
        if (b.phase == Phase.CRUMBLING && phase != Phase.CRUMBLING) {
            b.crumble = null;
            b.crumbleParts.clear();
        }
        if (phase != Phase.LOST) b.lostPending = false;
        b.phase = phase;
        b.phaseAt = now;
        if (phase == Phase.LOOSE || phase == Phase.CRUMBLING) b.sim.power.trail.clear();
        if (phase == Phase.REFORMING) {
            // Coming from LOOSE or LOST means the model was emptied, so buildUp must start from an
            // empty carver.
            b.buildFromNothing = was == Phase.LOOSE || was == Phase.LOST;
            LivingEntity e = entityOf(b);
            // Chunks that have not started breaking start now. Chunks already breaking keep their
            // earlier start time.
            for (Piece pc : b.pieces) pc.apartFrom = Math.min(pc.apartFrom < 0 ? now : pc.apartFrom, now);
            b.dissolve = null;
            // Every grain rises after a delay that grows with its height in the body.
            SandSim s = b.sim;
            for (int i = 0; i < s.n; i++) {
                // The delay comes from SandMath.riseDelay of the grain's height share, plus up to
                // 0.04 seconds of jitter. Once it passes, step switches the grain to homing,
                // because REFORMING lets loose grains return.
                s.timer[i] = now + SandMath.riseDelay(heightShare(b, e, s.tag[i]))
                    + RANDOM.nextDouble() * 0.04;
            }
        }
    }

    @Nullable
    private static LivingEntity entityOf(Body b) {
        // Prefers the weak reference. If it has been cleared, it looks the id up in the current
        // level, and returns null when neither yields a living entity.
        LivingEntity e = b.entity == null ? null : b.entity.get();
        if (e != null) return e;
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getEntity(b.id) instanceof LivingEntity l ? l : null;
    }

    /** Height of a grain's home within the body, 0 at the feet to 1 at the top; 0.5 when unknown. */
    private static double heightShare(Body b, @Nullable LivingEntity e, @Nullable Object tag) {
        // A canonical slot within the region's voxel count uses SandMath's table. Otherwise it
        // uses the home's position under the current pose, measured from the feet and divided by
        // the standing height (at least 0.5). A voxel 0.9 above the feet of a 1.8-tall mob gives
        // 0.5.
        if (tag instanceof Home h) {
            if (h.region >= 0 && h.canon >= 0 && h.canon < SandBody.voxels(BodyRegion.values()[h.region]))
                return SandMath.heightShare(BodyRegion.values()[h.region], h.canon);
            Part p = h.part == null ? null : b.parts.get(h.part);
            if (e != null && p != null && h.grid != null) {
                Vector3d at = p.at(h.grid, h.i, h.j, h.k, new Vector3d());
                return Math.max(0, Math.min(1, (at.y - e.getY())
                    / Math.max(0.5, Dims.height(e.getDimensions(Pose.STANDING)))));
            }
            return 0.5;
        }
        return 0.5;
    }

    /** Apply a glass update: cubes that newly turned to glass leave the body as shards. */
    static void onGlass(SandPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // Glass packets for an untracked mob start a body only if that mob is in sand form on the
        // client.
        if (level == null || !(level.getEntity(p.id()) instanceof LivingEntity living)) return;
        Body b = BODIES.get(p.id());
        if (b == null) {
            if (MaterialForms.of(living) != MaterialForm.SAND) return;
            b = new Body(p.id());
            BODIES.put(p.id(), b);
            VoxelDamage.sandTouch(living);
        }
        long[] before = b.glass;
        // The body keeps its own copy of the packet's bits, and before still holds the old array
        // for the comparison below.
        b.glass = p.glass().clone();
        b.glassPending = true;
        b.heat = new Vec3(p.x(), p.y(), p.z());
        SandSim s = b.sim;

        // The first update is not compared with the all-clear starting bits, so a mob that arrives
        // already glassed throws no shards.
        if (!b.glassSeen) {
            // The first update only takes glassed cubes out of grains spawned without carving.
            b.glassSeen = true;
            // spawnAll may have run before any glass was known, so grains whose canonical cube
            // turns out to be glass are dropped without shards. The loop walks backwards so a
            // removal does not disturb grains still to be checked.
            if (b.neverCrumbled) {
                long[] bits = b.glass;
                for (int i = s.n - 1; i >= 0; i--) {
                    if (s.tag[i] instanceof Home h && h.region >= 0
                        && SandBody.partBits(bits, BodyRegion.values()[h.region]).get(h.canon)) {
                        s.remove(i);
                    }
                }
            }
            return;
        }
        double now = RenderState.now();
        Vec3 heat = b.heat;

        // Grains near the heat darken before any of them leave as glass.
        scorch(b, heat);

        // For each newly glassed cube, the grain nearest the heat takes its home and turns to glass.
        List<Integer> turns = new ArrayList<>();
        for (BodyRegion r : BodyRegion.values()) {
            BitSet was = SandBody.partBits(before, r), now2 = SandBody.partBits(b.glass, r);
            // After andNot, now2 holds only the cubes that are glass now but were not before.
            now2.andNot(was);
            for (int c = now2.nextSetBit(0); c >= 0; c = now2.nextSetBit(c + 1)) {
                int own = grainAt(s, r.ordinal(), c);
                // No grain owns the cube. If a falling chunk holds it, that chunk cube becomes a
                // shard; otherwise applyGlass carves it at the next pose.
                if (own < 0) {
                    cubeToGlass(b, r.ordinal(), c, null, now);
                    continue;
                }
                // The grain nearest the heat takes the glassed cube's home and leaves as the
                // shard. The grain that owned that home takes the nearest grain's home, so each
                // home keeps one grain. Grains already chosen and homing grains are never picked.
                int near = nearestTo(s, heat, turns);
                if (near >= 0 && near != own) {
                    Object t = s.tag[own];
                    s.tag[own] = s.tag[near];
                    s.tag[near] = t;
                    turns.add(near);
                } else {
                    turns.add(own);
                }
            }
        }
        if (!turns.isEmpty()) {
            // Highest index first, so removals don't shift the ones still to go.
            turns.sort(Comparator.reverseOrder());
            // Every chosen grain becomes a world shard carrying its own velocity, then leaves the
            // body.
            for (int i : turns) toGlass(s, i, now);
            for (int k = 0; k < 3; k++) {
                level.addParticle(ParticleTypes.SMOKE, heat.x, heat.y, heat.z,
                    RANDOM.nextGaussian() * 0.02, 0.05, RANDOM.nextGaussian() * 0.02);
            }
        }
    }

    /** The grain not flying home and not in {@code skip} that is nearest to {@code at}; -1 when none. */
    private static int nearestTo(SandSim s, Vec3 at, List<Integer> skip) {
        // Compares squared distances. skip.contains is a linear search, so the cost grows with the
        // number of turns already chosen.
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < s.n; i++) {
            if (s.mode[i] == 2 || skip.contains(i)) continue;
            double dx = s.x[i] - at.x, dy = s.y[i] - at.y, dz = s.z[i] - at.z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    /** The first grain whose home is canonical cube ({@code region}, {@code canon}); -1 when none. */
    private static int grainAt(SandSim s, int region, int canon) {
        for (int i = 0; i < s.n; i++) {
            // Returns the first grain found. Other grains with the same home are left in place.
            if (s.tag[i] instanceof Home h && h.region == region && h.canon == canon) return i;
        }
        return -1;
    }

    /** Scorch the grains near a heat source, the more the closer. */
    private static void scorch(Body b, Vec3 at) {
        SandSim s = b.sim;
        for (int i = 0; i < s.n; i++) {
            double dx = s.x[i] - at.x, dy = s.y[i] - at.y, dz = s.z[i] - at.z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Scorch falls off linearly to nothing at 0.8 blocks: a grain 0.2 away is raised to
            // 0.75. Scorch is never lowered here.
            if (d < 0.8) s.scorch[i] = Math.max(s.scorch[i], (float) (1 - d / 0.8));
        }
    }

    /** A grain's home key, or 0 when it has no home. */
    private static int keyOf(@Nullable Object tag) {
        // A grain with no home and one with home key 0 both map to 0, and keep and remember skip
        // both.
        return tag instanceof Home h ? h.key() : 0;
    }

    /** Turn a body grain into a glass shard in the world. */
    private static void toGlass(SandSim s, int i, double now) {
        dropGlass(s.x[i], s.y[i], s.z[i], s.vx[i], s.vy[i], s.vz[i], s.half[i], now);
        s.remove(i);
    }

    /** Throw a glass shard into the world simulation. */
    private static void dropGlass(double x, double y, double z, double vx, double vy, double vz,
                                  float half, double now) {
        // Shards fly in mode 1 with an extra 0.8 to 1.8 upward and a Gaussian sideways kick. add
        // returns a negative index when it takes no grain, and the shard is then skipped.
        int g = WORLD.add(x, y, z, vx + RANDOM.nextGaussian() * 0.6, vy + 0.8 + RANDOM.nextDouble(),
            vz + RANDOM.nextGaussian() * 0.6, half, (byte) 1, GLASS_RGB, GLASS);
        if (g >= 0) WORLD.timer[g] = now + glassSeconds();
    }

    /** How long a glass shard lasts: the corpse lifetime from the config, clamped; guarded
     *  because the config may not be loaded yet. */
    static double glassSeconds() {
        try {
            // The config value is clamped to 12..600 seconds: 5 gives 12 and 1000 gives 600. If
            // reading it throws, the 30-second default is used.
            return Math.max(12, Math.min(600, VisceralConfig.CLIENT.corpseLifetimeSeconds.get()));
        } catch (RuntimeException notLoaded) {
            return DEAD_HEAP_SECONDS;
        }
    }

    /** Turn a matching cube of a falling chunk into a glass shard. Matches by voxel when
     *  {@code at} is given, else by canonical slot. Returns whether a cube was found. */
    private static boolean cubeToGlass(Body b, int region, int canon, @Nullable VoxelCarver.Removed at, double now) {
        // Stops at the first matching cube. Its world centre is read before take empties it. The
        // shard's half size is half the chunk's smallest cell edge.
        Vector3d w = new Vector3d();
        for (Piece pc : b.pieces) {
            SandChunk c = pc.chunk;
            for (int k = 0; k < c.solid.length; k++) {
                if (c.solid[k] && c.tag[k] instanceof Home h) {
                    boolean match = at != null
                        ? h.grid == at.grid() && h.i == at.i() && h.j == at.j() && h.k == at.k()
                        : h.region == region && h.canon == canon;
                    if (!match) continue;
                    c.cube(k, w);
                    c.take(k);
                    dropGlass(w.x, w.y, w.z, c.vel.x, c.vel.y, c.vel.z,
                        (float) (Math.min(c.cx, Math.min(c.cy, c.cz)) * 0.5), now);
                    return true;
                }
            }
        }
        return false;
    }

    /** A hit on a sand body: explosions throw its grains, other hits carve a standing body
     *  or push loose grains. */
    static void onWound(SandPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        HitInfo hit = p.hit();
        if (level == null || hit == null || !(level.getEntity(p.id()) instanceof LivingEntity living)) return;
        Body b = BODIES.get(p.id());
        if (b == null) return;
        Vec3 at = hit.point();
        if (hit.kind() == HitKind.EXPLOSION) {
            // Blasts act in every phase and throw grains within 4 blocks. Strength is damage / 10,
            // at least 0.6, so damage 20 gives strength 2.
            throwFrom(b.sim, at, Math.max(0.6f, hit.damage() / 10f), 4.0);
            level.playLocalSound(at.x, at.y, at.z, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1f, 0.6f, false);
            return;
        }
        // A standing or reforming body has no loose grains to push, so the hit is queued as voxel
        // damage to carve the model instead.
        if (b.phase != Phase.LOOSE && b.phase != Phase.CRUMBLING && b.phase != Phase.LOST) {
            VoxelDamage.queue(living, hit, false);
            return;
        }
        // Damage is clamped to 1..20 before it becomes push strength.
        push(b.sim, at, hit.direction(), Math.max(1f, Math.min(20f, hit.damage())));
    }

    /** Push the grains near a hit along its direction and out from its point. */
    private static void push(SandSim s, Vec3 at, Vec3 dir, float strength) {
        // Force is 2.5 + 0.35 * strength. Dividing dx by dist makes the outward push 0.8 * force,
        // whatever the distance. At strength 10 and dist 0.45, fall is 0.5, so a grain gets 3
        // along the hit, 2.4 outward, 0.75 extra lift and a bruise of 0.35.
        double force = 2.5 + strength * 0.35;
        Vec3 d = dir.lengthSqr() < 1e-6 ? Vec3.ZERO : dir.normalize();
        for (int i = 0; i < s.n; i++) {
            if (s.mode[i] == 2) continue;
            double dx = s.x[i] - at.x, dy = s.y[i] - at.y, dz = s.z[i] - at.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > 0.9) continue;
            double fall = 1 - dist / 0.9;
            double out = dist < 1e-4 ? 0 : force * 0.8 / dist;
            s.vx[i] += (d.x * force + dx * out) * fall;
            s.vy[i] += (d.y * force + dy * out + 1.5) * fall;
            s.vz[i] += (d.z * force + dz * out) * fall;
            s.bruise[i] = Math.max(s.bruise[i], (float) (0.7 * fall));
        }
    }

    /** Throw the grains within {@code reach} away from a blast. */
    private static void throwFrom(SandSim s, Vec3 at, float strength, double reach) {
        // Speed is (4 + 5 * strength) * fall, with fall falling linearly to 0 at reach. At
        // strength 2, reach 4 and dist 1 it is 10.5 outward, plus 6.3 up. A grain exactly at the
        // blast point gets only the upward part.
        for (int i = 0; i < s.n; i++) {
            if (s.mode[i] == 2) continue;
            double dx = s.x[i] - at.x, dy = s.y[i] - at.y, dz = s.z[i] - at.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > reach) continue;
            double fall = 1 - dist / reach;
            double speed = (4 + 5 * strength) * fall;
            double inv = dist < 1e-4 ? 0 : 1 / dist;
            s.vx[i] += dx * inv * speed;
            s.vy[i] += dy * inv * speed + speed * 0.6;
            s.vz[i] += dz * inv * speed;
            s.scorch[i] = Math.max(s.scorch[i], (float) (0.4 * fall));
        }
    }

    /** Apply a server control event: limbs blown off, a burst, or death. */
    static void onControl(SandControlPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // Control packets for an untracked mob start a body only while that mob is in sand form.
        if (level == null || !(level.getEntity(p.id()) instanceof LivingEntity living)) return;
        Body b = BODIES.get(p.id());
        if (b == null) {
            if (MaterialForms.of(living) != MaterialForm.SAND) return;
            b = new Body(p.id());
            BODIES.put(p.id(), b);
            VoxelDamage.sandTouch(living);
        }
        double now = RenderState.now();
        // Refreshed on each packet so the pose and dissolve code can reach the entity without an
        // id lookup.
        b.entity = new WeakReference<>(living);
        Vec3 from = new Vec3(p.x(), p.y(), p.z());
        Vec3 d = new Vec3(p.dx(), p.dy(), p.dz());
        // A near-zero direction falls back to straight up, so normalize never divides by zero.
        d = d.lengthSqr() < 1e-8 ? new Vec3(0, 1, 0) : d.normalize();
        // Event 1 only records limbs. A LOST or dead body ignores it. Masks from repeated events
        // are combined, keeping the low 8 bits, and blowLimbs discards them if no pose comes
        // within 0.6 seconds.
        if (p.event() == 1) {
            // Limbs: recorded here, blown off by the next pose.
            if (b.phase == Phase.LOST || b.dead) return;
            b.limbsPending |= p.limbs() & 0xff;
            b.limbsAt = now;
            b.lostFrom = from;
            b.lostDir = d;
            b.lostStrength = Math.max(0.3f, p.strength());
            return;
        }
        // Event 2 is death. Any other event is a burst, which also records where it came from and
        // turns the mob's form on the client.
        boolean dead = p.event() == 2;
        if (dead) b.dead = true;
        // A body already LOST does not restart its dissolve. A death arriving now only sets the
        // dead flag.
        if (b.phase == Phase.LOST) {
            return;
        }
        if (!dead) {
            b.lostFrom = from;
            b.lostDir = d;
            b.lostStrength = Math.max(0.3f, p.strength());
            MaterialForms.clientTurn(living, true, false, SandMath.burstDropSpeed());
        }
        if (b.phase == Phase.CRUMBLING) {
            b.crumble = null;
            b.crumbleParts.clear();
        }
        // The phase is set directly, not through toPhase, so no rise timers are set. lostPending
        // makes the next pose wait for the fall, and clearing emptied lets every carver be emptied
        // again after the dissolve.
        b.phase = Phase.LOST;
        b.phaseAt = now;
        b.lostAt = now;
        b.lostPending = true;
        b.dissolve = null;
        b.dissolved = false;
        b.emptied.clear();
        b.ending = false;
    }

    /** Voxels carved from a standing body this frame fly out as grains along {@code dir}
     *  and head home shortly after. */
    static void wounded(LivingEntity e, Object part, VoxelCarver carver, Matrix4f partWorld,
                        List<VoxelCarver.Removed> removed, Vector3f dir) {
        Body b = BODIES.get(e.getId());
        if (b == null) return;
        double now = RenderState.now();
        Part pp = b.parts.get(part);
        Vector3d cam = new Vector3d(RenderState.cam);
        // Voxels removed this frame leave at the pose that carved them: their world position is
        // found with the part matrix given here, not the stored Part.
        float scale = (float) Math.cbrt(Math.abs(partWorld.determinant3x3()));
        for (VoxelCarver.Removed r : removed) {
            Vector3f c = partWorld.transformPosition(r.grid().centerInPart(r.i(), r.j(), r.k(), new Vector3f()));
            double speed = 1.5 + RANDOM.nextDouble() * 2.0;
            int i = b.sim.add(cam.x + c.x, cam.y + c.y, cam.z + c.z,
                dir.x * speed + RANDOM.nextGaussian() * 0.8, dir.y * speed + 0.6 + RANDOM.nextDouble(),
                dir.z * speed + RANDOM.nextGaussian() * 0.8, r.grid().cell.x * scale * 0.5f,
                (byte) 1, VoxelCarver.sandGrain(r.i(), r.j(), r.k(),
                    carver.grids.indexOf(r.grid())), home(pp, part, carver, r, b.yUp));
            if (i >= 0) {
                // After 0.3 to 0.5 seconds of free flight, step switches the grain to homing while
                // the body stands.
                b.sim.timer[i] = now + 0.3 + RANDOM.nextDouble() * 0.2;
                b.sim.bruise[i] = 0.5f;
                setRot(b.sim, i, partWorld);
                remember(b, i, now);
            }
        }
    }

    /** The home of a carved voxel; its canonical slot is known only for the part's main grid. */
    private static Home home(@Nullable Part pp, Object part, VoxelCarver carver, VoxelCarver.Removed r, boolean yUp) {
        // A canonical slot is set only for the part's main grid and a known region. Other grids'
        // voxels can find their home only through part and carver.
        Home h = new Home();
        h.part = part;
        h.carver = carver;
        h.grid = r.grid();
        h.i = r.i();
        h.j = r.j();
        h.k = r.k();
        if (pp != null && pp.region != null && r.grid() == pp.main) {
            h.region = pp.region.ordinal();
            h.canon = SandLayout.canon(pp.region, pp.main, r.i(), r.j(), r.k(), yUp);
        }
        return h;
    }

    /** Give a grain the rotation of the part it came from. */
    private static void setRot(SandSim s, int i, Matrix4f world) {
        // rotationOf receives a copy of the matrix, so the part's own transform stays untouched.
        // Grain rotations are stored as four floats starting at i * 4.
        Quaternionf q = PoseMath.rotationOf(new Matrix4f(world), new Quaternionf());
        s.rot[i * 4] = q.x;
        s.rot[i * 4 + 1] = q.y;
        s.rot[i * 4 + 2] = q.z;
        s.rot[i * 4 + 3] = q.w;
    }

    /** Voxels a blast took from a part fly away from it as grains; islands it left hanging
     *  fall off as chunks. */
    static void blasted(int id, LivingEntity e, Object part, List<VoxelCarver.Removed> taken, Vec3 at, float strength,
                        Set<Object> changed) {
        Body b = BODIES.get(id);
        if (b == null) return;
        Part p = b.parts.get(part);
        if (p == null) return;
        double now = RenderState.now();
        // Mobs that are not players make their counted grains wait for their homes.
        boolean slow = !(e instanceof Player);
        if (slow) b.waitUntil = now + MOB_WAIT;
        Vector3d w = new Vector3d();
        for (VoxelCarver.Removed r : taken) {
            p.at(r.grid(), r.i(), r.j(), r.k(), w);
            double dx = w.x - at.x, dy = w.y - at.y, dz = w.z - at.z;
            double d = Math.max(0.2, Math.sqrt(dx * dx + dy * dy + dz * dz));
            // Distance is at least 0.2 and the divisor at least 1, so everything within a block
            // gets the full speed. At strength 1 and 2 blocks away the speed is 6.5 / 2 = 3.25,
            // scaled by a random 0.7 to 1.3.
            double speed = (3 + 3.5 * strength) / Math.max(1, d) * (0.7 + RANDOM.nextDouble() * 0.6);
            int gi = p.carver.grids.indexOf(r.grid());
            int i = b.sim.add(w.x, w.y, w.z, dx / d * speed, dy / d * speed + speed * 0.5, dz / d * speed,
                r.grid().cell.x * p.scale * 0.5f, (byte) 1, VoxelCarver.sandGrain(r.i(), r.j(), r.k(), gi),
                home(p, part, p.carver, r, b.yUp));
            if (i >= 0) {
                // Mobs: slotted grains wait indefinitely for waiting(), and unslotted ones fly 10
                // to 11 seconds. Players: grains fly 0.55 to 0.85 seconds before homing.
                b.sim.timer[i] = slow
                    ? counted(b.sim.tag[i]) ? Double.POSITIVE_INFINITY : now + 10 + RANDOM.nextDouble()
                    : now + BLAST_FLIGHT + RANDOM.nextDouble() * 0.3;
                b.sim.scorch[i] = 0.25f;
                setRot(b.sim, i, p.world);
                remember(b, i, now);
            }
        }
        // A part with no region, or one that is not a limb, is treated as vital when dropIslands
        // decides what falls.
        boolean vital = p.region == null || !p.region.isLimb();
        for (List<VoxelCarver.Removed> island : p.carver.dropIslands(new Vector3f(), vital)) {
            List<VoxelCarver.Removed> own = new ArrayList<>();
            // Only main-grid voxels fall as a chunk. Islands in other grids are put straight back
            // into the model.
            for (VoxelCarver.Removed r : island) {
                if (r.grid() == p.main) own.add(r);
                else VoxelCarver.putBack(r.grid(), r.i(), r.j(), r.k());
            }
            Piece piece = chunkOf(b, e, p, own, at, strength);
            if (piece != null) b.pieces.add(piece);
            // The part is marked changed even when no chunk was made, because putBack and
            // dropIslands have already edited its voxels.
            changed.add(part);
        }
    }

    /** A falling chunk made of the given voxels of one grid, thrown away from {@code from}. */
    @Nullable
    private static Piece chunkOf(Body b, LivingEntity e, Part p, List<VoxelCarver.Removed> voxels, Vec3 from,
                                 float strength) {
        // Only voxels in the first voxel's grid are used. The chunk is their bounding box, with
        // each cell scaled along its own axis by the part's scale.
        if (voxels.isEmpty()) return null;
        VoxelCarver.Grid g = voxels.get(0).grid();
        int i0 = Integer.MAX_VALUE, j0 = Integer.MAX_VALUE, k0 = Integer.MAX_VALUE;
        int i1 = -1, j1 = -1, k1 = -1;
        for (VoxelCarver.Removed r : voxels) {
            if (r.grid() != g) continue;
            i0 = Math.min(i0, r.i());
            j0 = Math.min(j0, r.j());
            k0 = Math.min(k0, r.k());
            i1 = Math.max(i1, r.i());
            j1 = Math.max(j1, r.j());
            k1 = Math.max(k1, r.k());
        }
        if (i1 < 0) return null;
        Vector3f scale = p.world.getScale(new Vector3f());
        SandChunk c = new SandChunk(i1 - i0 + 1, j1 - j0 + 1, k1 - k0 + 1, g.cell.x * scale.x, g.cell.y * scale.y,
            g.cell.z * scale.z);
        int gi = p.carver.grids.indexOf(g);
        double cx = 0, cy = 0, cz = 0;
        int n = 0;
        Vector3d w = new Vector3d();
        for (VoxelCarver.Removed r : voxels) {
            if (r.grid() != g) continue;
            int sand = VoxelCarver.sandGrain(r.i(), r.j(), r.k(), gi);
            c.put(r.i() - i0, r.j() - j0, r.k() - k0, sand, home(p, p.part, p.carver, r, b.yUp));
            p.at(g, r.i(), r.j(), r.k(), w);
            cx += w.x;
            cy += w.y;
            cz += w.z;
            n++;
        }
        // The chunk sits at the middle of its bounding box, but it is thrown away from the
        // centroid of its voxels, so a lopsided chunk flies from where its mass is.
        Vector3f mid = p.world.transformPosition(g.centerInPart(i0, j0, k0, new Vector3f())
            .add(g.centerInPart(i1, j1, k1, new Vector3f())).mul(0.5f));
        c.pos.set(p.cam.x + mid.x, p.cam.y + mid.y, p.cam.z + mid.z);
        Quaternionf q = PoseMath.rotationOf(new Matrix4f(p.world), new Quaternionf());
        c.rot.set(q.x, q.y, q.z, q.w);
        double ox = cx / n - from.x;
        double oz = cz / n - from.z;
        double oy = cy / n - from.y;
        double ol = Math.max(1e-6, Math.sqrt(ox * ox + oy * oy + oz * oz));
        // At strength 0.5 and 2 blocks out the speed is 3.5 / 1.4 = 2.5. The vertical speed is at
        // least 1.5 plus another 1.5 to 2.5, so every chunk leaves upward.
        double speed = (2.5 + 2 * strength) / Math.max(1, ol * 0.7);
        c.vel.set(ox / ol * speed + RANDOM.nextGaussian() * 0.4,
            Math.max(1.5, oy / ol * speed) + 1.5 + RANDOM.nextDouble(),
            oz / ol * speed + RANDOM.nextGaussian() * 0.4);
        c.spin.set(RANDOM.nextGaussian() * 6, RANDOM.nextGaussian() * 6, RANDOM.nextGaussian() * 6);
        return new Piece(c);
    }

    private static void size(SandSim s, int i, VoxelCarver.Grid grid, float scale) {
        s.half[i] = grid.cell.x * scale * 0.5f;
    }

    /** Give a grain back the tints its home cube carried, faded by the time it spent in the model. */
    private static void remember(Body b, int i, double now) {
        // A stored tint is used once and then removed. It fades by the time it spent in the model,
        // at the same rates weather uses for scorch, glaze and bruise.
        int key = keyOf(b.sim.tag[i]);
        if (key <= 0 || b.marks.isEmpty()) return;
        float[] m = b.marks.remove(key);
        if (m == null) return;
        double dt = Math.max(0, now - EPOCH - m[4]);
        SandSim s = b.sim;
        s.wet[i] = SandTint.wet(m[0], false, dt);
        s.bruise[i] = SandTint.fade(m[1], 10, dt);
        s.scorch[i] = SandTint.fade(m[2], 25, dt);
        s.glaze[i] = SandTint.fade(m[3], 45, dt);
    }

    /** Store a grain's tints under its home key before it goes back into the model. */
    private static void keep(Body b, int i, double now) {
        SandSim s = b.sim;
        int key = keyOf(s.tag[i]);
        if (key <= 0) return;
        // Cubes with every tint below 0.02 store nothing, so the map holds only visibly marked
        // cubes.
        if (s.wet[i] < 0.02f && s.bruise[i] < 0.02f && s.scorch[i] < 0.02f && s.glaze[i] < 0.02f) return;
        // Past 3328 entries the whole map is cleared, not trimmed, so every stored mark is lost at
        // once.
        if (b.marks.size() > 3328) b.marks.clear();
        // The time is stored relative to EPOCH so it fits into a float without losing the seconds.
        b.marks.put(key, new float[]{s.wet[i], s.bruise[i], s.scorch[i], s.glaze[i], (float) (now - EPOCH)});
    }

    /** A pose of the mob's sand parts: updates the body, advances its phase and steps it.
     *  Returns the parts whose voxels changed. */
    static Set<Object> posed(LivingEntity e, boolean yUp, List<VoxelDamage.SandPart> parts, @Nullable Corpse corpse) {
        Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        Body b = BODIES.get(e.getId());
        // A dead body is found through its entity, since its id has already left BODIES.
        if (b == null && !DEAD.isEmpty()) b = DEAD.get(e);
        if (b == null) return changed;
        // A weak reference, so a despawned entity can still be collected while the body outlives
        // it.
        if (b.entity == null || b.entity.get() != e) b.entity = new WeakReference<>(e);
        b.yUp = yUp;
        b.posedFrame = RenderState.frame;
        Map<Object, Part> seen = new IdentityHashMap<>();
        for (VoxelDamage.SandPart sp : parts) {
            Part p = b.parts.get(sp.part());
            // A new Part is made for a new part object or a new carver. An existing Part keeps its
            // cut cache unless cutAt changes.
            if (p == null || p.carver != sp.carver()) {
                p = new Part();
                p.part = sp.part();
                p.carver = sp.carver();
                p.main = SandLayout.main(sp.carver());
            }
            p.world.set(sp.world());
            p.cam.set(RenderState.cam);
            p.region = sp.region();
            if (p.cutAt != sp.cutAt()) p.along = null;
            p.cutAt = sp.cutAt();
            p.scale = (float) Math.cbrt(Math.abs(sp.world().determinant3x3()));
            seen.put(sp.part(), p);
        }
        // Only the parts in this pose remain, so homes in parts that disappeared are reassigned by
        // homePart.
        b.parts.clear();
        b.parts.putAll(seen);
        double now = RenderState.now();
        b.lastPosed = now;
        // The grains were spawned without carving: empty the model once.
        if (b.neverCrumbled && b.phase != Phase.LOOSE) {
            for (Part p : b.parts.values()) {
                for (VoxelCarver.Removed r : p.carver.remaining()) VoxelCarver.take(r.grid(), r.i(), r.j(), r.k());
                changed.add(p.part);
            }
            b.neverCrumbled = false;
        }
        // Glass is applied first, so crumble, buildUp and arrivals see the current applied bits
        // and never rebuild a glassed cube.
        applyGlass(b, changed, now);
        if (b.limbsPending != 0) blowLimbs(b, e, changed, now);
        if (b.phase == Phase.LOST) lostPosed(b, e, corpse, changed, now);
        else if (b.phase == Phase.REFORMING && b.dissolved) emptyNew(b, changed);
        if (b.phase == Phase.CRUMBLING) crumble(b, changed, now);
        if (b.phase == Phase.REFORMING) buildUp(b, e, changed, now);
        step(b, e, now);
        // A stored skin time is applied only to a standing body with parts, and every part is then
        // marked changed so its colours redraw.
        if (b.sandSkinAt >= 0 && b.phase == Phase.SHAPE && !b.parts.isEmpty()) {
            SandWoundsClient.sandSkin(b, b.sandSkinAt, SKIN_RISE, e.getY(), e.getBbHeight(), 0.15, SKIN_FROM);
            b.sandSkinAt = -1;
            for (Part p : b.parts.values()) changed.add(p.part);
        }
        SandWoundsClient.posed(b, e, changed, now);
        return changed;
    }

    /** A lost body dissolves once it has fallen: settled as a corpse, or after a short wait. */
    private static void lostPosed(Body b, LivingEntity e, @Nullable Corpse corpse, Set<Object> changed, double now) {
        // With a corpse, the body has fallen once the corpse settles or after 1 second. Without
        // one, it waits 2 seconds if dead or downed, otherwise 0.25 seconds.
        if (b.lostPending) {
            double t = now - b.lostAt;
            boolean fallen;
            if (corpse != null) {
                fallen = corpse.settled || t >= 1.0;
            } else {
                boolean down = b.dead || Knockdowns.isDowned(e);
                fallen = t >= (down ? 2.0 : 0.25);
            }
            if (!fallen) return;
            startDissolve(b, corpse, now);
        }
        if (b.dissolve != null) advanceDissolve(b, changed, now);
        if (b.dissolved) emptyNew(b, changed);
    }

    /** Empty every carver not emptied yet. */
    private static void emptyNew(Body b, Set<Object> changed) {
        // Set.add returns false for a carver emptied before, so each carver is emptied once per
        // LOST episode.
        for (Part p : b.parts.values()) {
            if (b.emptied.add(p.carver)) {
                for (VoxelCarver.Removed r : p.carver.remaining()) VoxelCarver.take(r.grid(), r.i(), r.j(), r.k());
                changed.add(p.part);
            }
        }
    }

    /**
     * crumbleParts fixes the index order the dissolve callbacks use to find a part. The seed is id
     * * 31 + 11, so a given mob always dissolves in the same pattern.
     */
    private static void startDissolve(Body b, @Nullable Corpse corpse, double now) {
        b.lostPending = false;
        if (corpse != null) b.corpse = new WeakReference<>(corpse);
        List<VoxelCarver> carvers = new ArrayList<>();
        b.crumbleParts.clear();
        for (Part p : b.parts.values()) {
            carvers.add(p.carver);
            b.crumbleParts.add(p);
        }
        List<Part> order = b.crumbleParts;
        DustCrumble.Placer placer = (pi, g, i, j, k, out) -> order.get(pi).world
            .transformPosition(g.centerInPart(i, j, k, out));
        DustCrumble.Painter painter = (pi, g, i, j, k) -> VoxelCarver.sandGrain(i, j, k,
            order.get(pi).carver.grids.indexOf(g));
        b.dissolve = new SandDissolve(carvers, placer, painter, b.id * 31 + 11);
        b.dissolveAt = now;
    }

    /**
     * Dissolving voxels become flying grains with a jolt of 0.25. When the dissolve finishes,
     * every part is marked changed and its carver counts as emptied, so emptyNew skips it.
     */
    private static void advanceDissolve(Body b, Set<Object> changed, double now) {
        SandDissolve d = b.dissolve;
        if (d == null) return;
        List<Part> order = b.crumbleParts;
        DustCrumble.Sink sink = (pi, g, i, j, k, rgb) -> release(b, order.get(pi), g, i, j, k, rgb, now, (byte) 1,
            0.25);
        boolean done = d.advance(now - b.dissolveAt, sink);
        for (int pi = 0; pi < order.size(); pi++) {
            if (d.takeChanged(pi) || done) changed.add(order.get(pi).part);
        }
        if (done) {
            for (Part p : order) b.emptied.add(p.carver);
            b.dissolve = null;
            b.dissolved = true;
        }
    }

    /** Spawn a grain where a voxel of the model stood, with a small random jolt. */
    private static void release(Body b, Part p, VoxelCarver.Grid g, int i, int j, int k, int rgb, double now, byte mode,
                                double jolt) {
        // With jolt 0.25 the grain gets a sideways Gaussian of spread 0.15 and an upward push
        // between 0 and 0.25, plus the part's rotation and any stored tint for its home.
        Vector3d at = p.at(g, i, j, k, new Vector3d());
        VoxelCarver.Removed r = new VoxelCarver.Removed(g, i, j, k);
        int s = b.sim.add(at.x, at.y, at.z, RANDOM.nextGaussian() * jolt * 0.6, RANDOM.nextDouble() * jolt,
            RANDOM.nextGaussian() * jolt * 0.6, g.cell.x * p.scale * 0.5f, mode, rgb,
            home(p, p.part, p.carver, r, b.yUp));
        if (s >= 0) {
            setRot(b.sim, s, p.world);
            remember(b, s, now);
        }
    }

    /** Blow the pending limbs off as chunks, unless the request is stale. */
    private static void blowLimbs(Body b, LivingEntity e, Set<Object> changed, double now) {
        // The pending mask is cleared before the age check, so a stale request is dropped for
        // good.
        int mask = b.limbsPending;
        b.limbsPending = 0;
        if (now - b.limbsAt > 0.6) return;
        for (BodyRegion r : BodyRegion.values()) {
            if (!r.isLimb() || (mask & r.bit()) == 0) continue;
            for (Part p : b.parts.values()) {
                if (p.region != r) continue;
                List<VoxelCarver.Removed> voxels = new ArrayList<>();
                for (VoxelCarver.Removed v : p.carver.remaining()) {
                    // Only main-grid voxels before the cut leave, so an already severed stump is
                    // not thrown a second time.
                    if (!p.cutOff(v) && v.grid() == p.main) voxels.add(v);
                }
                if (voxels.isEmpty()) continue;
                // Measured 1.5 blocks back along the burst direction, so chunks are thrown forward
                // with it.
                Vec3 from = b.lostFrom.subtract(b.lostDir.scale(1.5));
                Piece piece = chunkOf(b, e, p, voxels, from, b.lostStrength);
                // The voxels are taken only after chunkOf has placed them, and the chunk then
                // replaces them in the drawing.
                for (VoxelCarver.Removed v : voxels) VoxelCarver.take(v.grid(), v.i(), v.j(), v.k());
                changed.add(p.part);
                if (piece != null) b.pieces.add(piece);
            }
        }
    }

    /** Skip the dissolve: spawn the whole body as a heap at the mob's feet. */
    private static void fillHeap(Body b, LivingEntity e, double now) {
        // Marks the body dissolved without running a dissolve. neverCrumbled makes the next pose
        // empty the model the heap replaces.
        b.lostPending = false;
        b.dissolved = true;
        b.neverCrumbled = true;
        spawnAll(b, e, (byte) 1, 0.6);
    }

    /**
     * Loose grains in mode 0 over a square 0.9 blocks wide. fillHeap uses flying grains over 1.2
     * blocks.
     */
    private static void fillLoose(Body b, LivingEntity e) {
        spawnAll(b, e, (byte) 0, 0.45);
    }

    /** Spawn one grain per non-glass canonical cube, stacked in layers around the mob's feet. */
    private static void spawnAll(Body b, LivingEntity e, byte mode, double spread) {
        double now = RenderState.now();
        float half = 0.029296875f;
        // step comes to about 0.0574, so with spread 0.45 each layer is 15 by 15 grains. Grain
        // number 230 lands in layer 1, column 5, row 0.
        double step = 2.0f * half * 0.96 * 1.02;
        int per = Math.max(1, (int) Math.floor(2 * spread / step));
        int n = 0;
        for (BodyRegion r : BodyRegion.values()) {
            BitSet glass = SandBody.partBits(b.glass, r);
            for (int c = 0; c < SandBody.voxels(r); c++) {
                // Cubes glassed according to the server get no grain, so a reform cannot rebuild
                // them from the pile.
                if (glass.get(c)) continue;
                int layer = n / (per * per);
                int in = n % (per * per);
                double x = e.getX() - spread + (in % per + 0.5) * step;
                double z = e.getZ() - spread + (in / per + 0.5) * step;
                double y = e.getY() + half + layer * step;
                // These homes carry only region and slot. homePart later picks an open cube with
                // that slot in the region's current part.
                Home h = new Home();
                h.region = r.ordinal();
                h.canon = c;
                int i = b.sim.add(x, y, z, 0, 0, 0, half, mode,
                    VoxelCarver.sandGrain(c, r.ordinal(), c >> 3, 0), h);
                if (i >= 0) remember(b, i, now);
                n++;
            }
        }
    }

    /** Carve newly glassed cubes out of the model (as shards once the body has heard glass
     *  before) and put back cubes that are no longer glass. */
    private static void applyGlass(Body b, Set<Object> changed, double now) {
        // Shards fly only after glass has been heard once, so the first application of an already
        // glassed body throws nothing.
        boolean loud = b.heard;
        for (BodyRegion r : BodyRegion.values()) {
            Part p = b.partOf(r.ordinal());
            if (p == null) continue;
            int ri = r.ordinal();
            boolean fresh = b.appliedTo[ri] != p.carver;
            if (fresh) {
                b.applied[ri] = new BitSet();
                b.appliedTo[ri] = p.carver;
            }
            // A region is reworked only when its carver is new or a glass update is waiting.
            if (!fresh && !b.glassPending) continue;
            BitSet glass = SandBody.partBits(b.glass, r);
            // Snapshot of which main-grid cells were solid before the new glass is carved.
            BitSet wasSolid = new BitSet();
            VoxelCarver.Grid m = p.main;
            for (int i = 0; i < m.nx; i++)
                for (int j = 0; j < m.ny; j++)
                    for (int k = 0; k < m.nz; k++)
                        if (m.isSolid(i, j, k)) wasSolid.set(SandLayout.cell(m, i, j, k));
            List<VoxelCarver.Removed> taken = SandLayout.newGlass(r, p.main, glass, b.applied[ri], b.yUp);
            if (!taken.isEmpty()) changed.add(p.part);
            for (VoxelCarver.Removed x : taken) {
                int cell = SandLayout.cell(p.main, x.i(), x.j(), x.k());
                // A cube that was in the model leaves directly as a shard. A cube that was already
                // out has its grains, and on a loud update its chunk cube, turned to glass
                // instead.
                if (loud && !fresh && wasSolid.get(cell)) {
                    Vector3d at = p.at(x.grid(), x.i(), x.j(), x.k(), new Vector3d());
                    dropGlass(at.x, at.y, at.z, 0, 0, 0, x.grid().cell.x * p.scale * 0.5f, now);
                    continue;
                }
                SandSim s = b.sim;
                for (int i = s.n - 1; i >= 0; i--) {
                    if (s.tag[i] instanceof Home h && h.carver == p.carver && h.grid == x.grid()
                        && h.i == x.i() && h.j == x.j() && h.k == x.k()) toGlass(s, i, now);
                }
                if (loud) cubeToGlass(b, ri, -1, x, now);
            }
            // Cubes no longer glass go back into the model only while the body stands and they lie
            // before the cut.
            for (VoxelCarver.Removed x : SandLayout.noLongerGlass(r, p.main, glass, b.applied[ri], b.yUp)) {
                if (b.phase == Phase.SHAPE && !p.cutOff(x) && VoxelCarver.putBack(x.grid(), x.i(), x.j(), x.k())) {
                    changed.add(p.part);
                }
            }
        }
        // heard is set only after a real update, and the pending flag is always cleared, even if
        // no region had a part.
        if (b.glassPending) b.heard = true;
        b.glassPending = false;
    }

    /** Crumble the model into loose grains from the head down over 1.3 seconds. */
    private static void crumble(Body b, Set<Object> changed, double now) {
        // The crumble is built on the first call from the current parts, starting at the head,
        // with seed id * 31 + 7. crumbleParts fixes the index order the callbacks use.
        if (b.crumble == null) {
            List<VoxelCarver> carvers = new ArrayList<>();
            b.crumbleParts.clear();
            for (Part p : b.parts.values()) {
                carvers.add(p.carver);
                b.crumbleParts.add(p);
            }
            List<Part> order = b.crumbleParts;
            DustCrumble.Placer placer = (pi, g, i, j, k, out) -> order.get(pi).world
                .transformPosition(g.centerInPart(i, j, k, out));
            DustCrumble.Painter painter = (pi, g, i, j, k) -> VoxelCarver.sandGrain(i, j, k,
                order.get(pi).carver.grids.indexOf(g));
            b.crumble = new DustCrumble(carvers, placer, painter, VisceralConfig.DustStart.HEAD_DOWN, b.id * 31 + 7);
        }
        DustCrumble c = b.crumble;
        double seconds = 1.3;
        // The first quarter of the 1.3 seconds, 0.325 seconds, is the lead. DustMath sets how many
        // voxels have turned to sand colour and how many have gone at time t.
        double lead = seconds * 0.25;
        double t = now - b.phaseAt;
        int n = c.size();
        List<Part> order = b.crumbleParts;
        DustCrumble.Sink sink = (pi, g, i, j, k, rgb) -> release(b, order.get(pi), g, i, j, k, rgb, now, (byte) 0,
            0.2);
        c.advance(DustMath.ashBy(t, lead, seconds - lead, n), DustMath.goneBy(t, lead, seconds - lead, n), sink);
        // At 1.3 seconds every remaining voxel is released, every part is marked changed and the
        // body becomes LOOSE.
        if (t >= seconds) {
            c.finish(sink);
            for (int pi = 0; pi < order.size(); pi++) {
                c.takeChanged(pi);
                changed.add(order.get(pi).part);
            }
            toPhase(b, Phase.LOOSE, now);
            return;
        }
        for (int pi = 0; pi < order.size(); pi++) {
            if (c.takeChanged(pi)) changed.add(order.get(pi).part);
        }
    }

    /** A grain eaten by a sand body: joins its loose sand, flies into a standing body, or
     *  falls free in the world. */
    static void eatenGrain(int id, double x, double y, double z, double vx, double vy, double vz, float half, int rgb) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(id);
        double now = RenderState.now();
        // A scattered body takes the grain as homeless loose sand. If the simulation takes no
        // grain, it falls through to the free grain at the end.
        if (b != null && (b.phase == Phase.LOOSE || b.phase == Phase.CRUMBLING)) {
            int i = b.sim.add(x, y, z, vx, vy, vz, half, (byte) 0, rgb, null);
            if (i >= 0) return;
        }
        if (b != null && b.phase == Phase.SHAPE) {
            // A standing body takes the grain in flight, and 0.6 to 1.2 seconds later step sends
            // it homing toward the middle of the mob. If that add fails, flowHome tries once more
            // before the grain falls free.
            int i = b.sim.add(x, y, z, vx + (RANDOM.nextDouble() - 0.5) * 1.2, vy + 0.4 + RANDOM.nextDouble() * 0.8,
                vz + (RANDOM.nextDouble() - 0.5) * 1.2, half, (byte) 1, rgb, null);
            if (i >= 0) {
                b.sim.timer[i] = now + 0.6 + RANDOM.nextDouble() * 0.6;
                return;
            }
            flowHome(id, x, y, z, vx, vy + 1, vz, half, rgb);
            return;
        }
        freeGrain(x, y, z, vx, vy, vz, half, rgb, 1.5);
    }

    /** Rebuild the model from the feet up: a cube returns once the build front passes its
     *  height, using up a grain from the pile. */
    private static void buildUp(Body b, LivingEntity e, Set<Object> changed, double now) {
        if (b.parts.isEmpty()) return;
        // The model was emptied by a loose or lost episode, so it is emptied once more before the
        // build front starts filling it.
        if (b.buildFromNothing) {
            b.buildFromNothing = false;
            for (Part p : b.parts.values()) {
                for (VoxelCarver.Removed r : p.carver.remaining()) VoxelCarver.take(r.grid(), r.i(), r.j(), r.k());
                changed.add(p.part);
            }
        }
        double t = now - b.phaseAt;
        double height = Math.max(0.5, Dims.height(e.getDimensions(Pose.STANDING)));
        // For the first 0.84 seconds restored voxels are painted sand coloured, which is when the
        // reform's skin starts in step.
        boolean sand = t < 0.84;
        Vector3d w = new Vector3d();
        for (Part p : b.parts.values()) {
            int ri = p.region == null ? -1 : p.region.ordinal();
            // Glass bits apply only to the carver they were applied to, so a part with a new
            // carver rebuilds with no glass gaps.
            BitSet glass = ri >= 0 && b.appliedTo[ri] == p.carver && b.applied[ri] != null ? b.applied[ri] : null;
            boolean any = false;
            for (VoxelCarver.Grid g : p.carver.grids) {
                if (g.parent != null) continue;
                int gi = p.carver.grids.indexOf(g);
                for (int i = 0; i < g.nx; i++) {
                    for (int j = 0; j < g.ny; j++) {
                        for (int k = 0; k < g.nz; k++) {
                            if (g.isSolid(i, j, k)) continue;
                            if (glass != null && g == p.main && glass.get(SandLayout.cell(g, i, j, k))) continue;
                            VoxelCarver.Removed at = new VoxelCarver.Removed(g, i, j, k);
                            if (p.cutOff(at)) continue;
                            double up = Math.max(0, Math.min(1, (p.at(g, i, j, k, w).y - e.getY()) / height));
                            // Once the build front passes a voxel's height share, putBack returns
                            // it. Only a voxel actually returned uses up a grain from the pile.
                            if (!(t < BUILD_FROM + up * 1.4 * BUILD_SHARE) && VoxelCarver.putBack(g, i, j, k)) {
                                if (sand) p.carver.ash(g, i, j, k, VoxelCarver.sandGrain(i, j, k, gi));
                                any = true;
                                usePileGrain(b.sim, p, g, i, j, k, w);
                            }
                        }
                    }
                }
            }
            if (any) changed.add(p.part);
        }
    }

    /** Remove the grain that belongs to this voxel, or else the one nearest to it. */
    private static void usePileGrain(SandSim s, Part p, VoxelCarver.Grid g, int i, int j, int k, Vector3d at) {
        // An exact home match wins and ends the scan. Otherwise the grain nearest the voxel is
        // used. Homing grains are never used, and an empty simulation gives nothing.
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int a = 0; a < s.n; a++) {
            if (s.mode[a] == 2) continue;
            if (s.tag[a] instanceof Home h && h.grid == g && h.i == i && h.j == j && h.k == k
                && h.carver == p.carver) {
                best = a;
                break;
            }
            double dx = s.x[a] - at.x, dy = s.y[a] - at.y, dz = s.z[a] - at.z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bd) {
                bd = d;
                best = a;
            }
        }
        if (best >= 0) s.remove(best);
    }

    static void sandSkin(int id, double at) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(id);
        // Only stored here. posed applies it once the body is standing.
        if (b != null) b.sandSkinAt = at;
    }

    /** A homeless grain that flies straight to the body, or falls free when there is none. */
    static void flowHome(int id, double x, double y, double z, double vx, double vy, double vz, float half, int rgb) {
        Body b = BODIES.isEmpty() ? null : BODIES.get(id);
        if (b != null) {
            // Mode 2 at once, with the timer set to now, so arrivals gives up after HOME_LATEST
            // seconds even if the grain never arrives.
            int i = b.sim.add(x, y, z, vx, vy, vz, half, (byte) 2, rgb, null);
            if (i >= 0) {
                b.sim.timer[i] = RenderState.now();
                return;
            }
        }
        freeGrain(x, y, z, vx, vy, vz, half, rgb, 1.5);
    }

    /** A voxel knocked off a standing body: a grain that waits for its home to open. */
    static boolean knocked(Body b, Part p, VoxelCarver.Grid g, int i, int j, int k,
                           double vx, double vy, double vz, int rgb) {
        Vector3d at = p.at(g, i, j, k, new Vector3d());
        // Its timer is WAITS, so only waiting() releases it: it flies home once its cube is open,
        // or falls free once the wait ends or its home is gone.
        int s = b.sim.add(at.x, at.y, at.z, vx, vy, vz, g.cell.x * p.scale * 0.5f,
            (byte) 1, rgb, home(p, p.part, p.carver, new VoxelCarver.Removed(g, i, j, k), b.yUp));
        if (s < 0) return false;
        double now = RenderState.now();
        b.sim.timer[s] = WAITS;
        // Extends the wait to at least 45 seconds from now and never shortens one already running.
        b.waitUntil = Math.max(b.waitUntil, now + WOUND_WAIT);
        setRot(b.sim, s, p.world);
        return true;
    }

    /** A grain thrown from a point at the given voxel, arcing to arrive there. */
    static boolean fromSand(Body b, Part p, VoxelCarver.Grid g, int i, int j, int k,
                            double x, double y, double z, int rgb) {
        Vector3d to = p.at(g, i, j, k, new Vector3d());
        // Aims an arc that lands on the voxel after 0.85 seconds, with gravity 16 and drag 1.6.
        // The grain switches to homing after 0.68 to 0.8 seconds, just before it lands.
        double[] v = arc(to.x - x, to.y - y, to.z - z, SAND_FLIGHT, 16.0, 1.6);
        int s = b.sim.add(x, y, z, v[0] + RANDOM.nextGaussian() * 0.2, v[1],
            v[2] + RANDOM.nextGaussian() * 0.2, Math.min(g.cell.x * p.scale * 0.5f * FLIGHT_SIZE, 0.06f),
            (byte) 1, rgb, home(p, p.part, p.carver,
                new VoxelCarver.Removed(g, i, j, k), b.yUp));
        if (s < 0) return false;
        b.sim.timer[s] = RenderState.now() + SAND_FLIGHT * (0.8 + RANDOM.nextDouble() * 0.15);
        b.sim.bruise[s] = FLIGHT_SHADE;
        setRot(b.sim, s, p.world);
        return true;
    }

    static double[] arc(double dx, double dy, double dz, double t, double g, double drag) {
        return SandAim.arc(dx, dy, dz, t, g, drag);
    }

    /** The body tracked for {@code id}, if any. */
    @Nullable
    static Body body(int id) {
        return BODIES.isEmpty() ? null : BODIES.get(id);
    }

    /** A whole limb cut off a standing sand body falls as one chunk. */
    static boolean limbOff(LivingEntity e, Object part, Matrix4f world) {
        return chunkOff(e, part, world, null);
    }

    /**
     * As {@link #limbOff}, taking only the given voxels (null: every remaining voxel of the
     * part). Returns {@code false} when the body is not a live standing sand body or the
     * part is unknown.
     */
    static boolean chunkOff(LivingEntity e, Object part, Matrix4f world, @Nullable List<VoxelCarver.Removed> only) {
        Body b = body(e.getId());
        // Only a live standing body drops chunks here. The voxels are left in the carver for the
        // caller.
        if (b == null || b.dead || b.phase != Phase.SHAPE || !e.isAlive()) return false;
        Part p = b.parts.get(part);
        if (p == null) return false;
        p.world.set(world);
        p.cam.set(RenderState.cam);
        List<VoxelCarver.Removed> voxels = new ArrayList<>();
        for (VoxelCarver.Removed v : only != null ? only : p.carver.remaining()) {
            if (v.grid() == p.main) {
                voxels.add(v);
            }
        }
        // Nothing remains in the main grid, so nothing falls, but the call still counts as
        // handled.
        if (voxels.isEmpty()) return true;
        // Thrown away from the middle of the mob.
        Vec3 from = new Vec3(e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
        Piece piece = chunkOf(b, e, p, voxels, from, 0.5f);
        if (piece != null) b.pieces.add(piece);
        return true;
    }

    /** Turn the given voxels into free world grains. */
    static void grainsOff(Matrix4f partWorld, List<VoxelCarver.Removed> voxels) {
        float scale = (float) Math.cbrt(Math.abs(partWorld.determinant3x3()));
        Vector3f c = new Vector3f();
        for (VoxelCarver.Removed r : voxels) {
            partWorld.transformPosition(r.grid().centerInPart(r.i(), r.j(), r.k(), c));
            // Lives 2.5 to 3.5 seconds as a world grain in flight, with a small random kick.
            freeGrain(RenderState.cam.x + c.x, RenderState.cam.y + c.y, RenderState.cam.z + c.z,
                RANDOM.nextGaussian() * 0.4, RANDOM.nextDouble() * 0.6, RANDOM.nextGaussian() * 0.4,
                r.grid().cell.x * scale * 0.5f, VoxelCarver.sandGrain(r.i(), r.j(), r.k(), 0),
                2.5 + RANDOM.nextDouble());
        }
    }

    /** One free grain in the world that lasts {@code life} seconds. */
    static void freeGrain(double x, double y, double z, double vx, double vy, double vz,
                          float half, int rgb, double life) {
        int i = WORLD.add(x, y, z, vx, vy, vz, half, (byte) 1, rgb, null);
        // A free grain vanishes once its timer passes. stepWorld also removes the grains with the
        // smallest timers first when there are too many.
        if (i >= 0) WORLD.timer[i] = RenderState.now() + life;
    }

    /** How many extra grains a body's power scale is worth. */
    static int bonusGrains(int id) {
        // Share is (scale - 1) / 0.6, so scale 1.3 gives 0.5, and -250 * ln(0.5) rounds to 173
        // grains. Share is capped at 0.999, which caps the count at 1727. A scale of 1 or less
        // gives 0.
        double scale = SandPowerClient.scale(id);
        double share = (scale - 1) / 0.6;
        if (share <= 1e-4) return 0;
        return (int) Math.round(-250 * Math.log(Math.max(1e-3, 1 - Math.min(0.999, share))));
    }

    /** Bring a loose body's homeless grains towards the bonus count, at most twice a second. */
    private static void bonus(Body b, LivingEntity e, double now) {
        // Runs only on LOOSE bodies, and at most every half second.
        if (b.phase != Phase.LOOSE || now - b.lastBonus < 0.5) return;
        b.lastBonus = now;
        SandSim s = b.sim;
        int have = 0;
        for (int i = 0; i < s.n; i++) if (s.tag[i] == null) have++;
        int want = Math.min(2432, bonusGrains(b.id));
        // Keeps an 8-grain margin, so small changes in the bonus do not add and drop grains back
        // and forth.
        if (have > want + 8) {
            int drop = have - want;
            // Drops excess homeless grains from the end of the simulation. Each becomes a free
            // world grain for 1.5 seconds.
            for (int i = s.n - 1; i >= 0 && drop > 0; i--) {
                if (s.tag[i] == null) {
                    freeGrain(s.x[i], s.y[i], s.z[i], s.vx[i], s.vy[i], s.vz[i], s.half[i], s.rgb[i], 1.5);
                    s.remove(i);
                    drop--;
                }
            }
            return;
        }
        if (have >= want - 8) return;
        float half = 0.029296875f;
        // Adds at most 64 grains per call, stacked 0.01 apart just above the feet, so a large
        // bonus builds up over several calls.
        for (int a = 0; a < Math.min(64, want - have); a++)
            s.add(e.getX() + RANDOM.nextGaussian() * 0.15, e.getY() + 0.2 + a * 0.01, e.getZ() + RANDOM.nextGaussian() * 0.15,
                0, 0, 0, half, (byte) 0, VoxelCarver.sandGrain(a, a * 3, a * 7, 0), null);
    }


    /**
     * Advances a living body once per render frame. Posing and render may both call it, and the
     * frame guard keeps it from running twice.
     */
    private static void step(Body b, LivingEntity e, double now) {
        if (b.steppedFrame == RenderState.frame) return;
        b.steppedFrame = RenderState.frame;
        // dt is clamped to 0..0.1 seconds, so a long stall does not launch grains.
        double dt = b.lastStep < 0 ? 0 : Math.max(0, Math.min(0.1, now - b.lastStep));
        b.lastStep = now;
        Vec3 feet = e.getPosition(RenderState.partialTick);
        SandSim s = b.sim;
        // The trail records the feet position even while paused, before the dt check.
        s.power.trail.add(now, feet.x, feet.y, feet.z);
        if (dt <= 0 || Minecraft.getInstance().isPaused()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        SandBlocks blocks = SandBlocks.of(level);

        boolean airborne = !e.onGround() && !e.isInWater() && !e.isPassenger();
        b.airFor = airborne ? b.airFor + dt : 0;
        // Horizontal speed in blocks per second decides how much loose sand is lifted.
        double speed = Math.sqrt((e.getX() - e.xo) * (e.getX() - e.xo)
            + (e.getZ() - e.zo) * (e.getZ() - e.zo)) * 20;
        double flowing = Math.max(0, Math.min(1, (speed - STREAM_FROM) / (STREAM_FULL - STREAM_FROM)));
        boolean loose = b.phase == Phase.LOOSE || b.phase == Phase.CRUMBLING;
        // After 0.12 seconds airborne the sand lifts fully. Otherwise only loose or crumbling sand
        // lifts, and only by the walk share.
        double airWant = b.airFor > AIR_AFTER ? 1 : (loose ? flowing * STREAM_WALK : 0);
        s.power.air += Math.max(-AIR_RATE * dt, Math.min(AIR_RATE * dt, airWant - s.power.air));
        s.power.on = (b.phase == Phase.LOOSE || b.phase == Phase.CRUMBLING || b.phase == Phase.REFORMING)
            && !b.dead;
        // The power radius follows the grain count, so a bigger pile spreads wider.
        s.power.radius = SandSim.moundRadius(s.n, 0.029296875);
        s.blocks = blocks;
        s.obstacles = SandEatClient.obstacles(b.id);
        s.now = now;
        bonus(b, e, now);

        double camDist = Math.sqrt(e.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z));
        int lod = camDist < NEAR_RANGE ? 0 : camDist < FAR_RANGE ? 1 : 2;
        boolean returns = b.phase == Phase.SHAPE || b.phase == Phase.REFORMING;
        // Grains whose timer ran out head home; loose ones only while reforming.
        for (int i = 0; i < s.n; i++) {
            if (s.mode[i] != 2 && returns
                && now >= s.timer[i] && (s.mode[i] != 0 || b.phase == Phase.REFORMING)) {
                s.mode[i] = 2;
            }
        }
        // Waiting grains are checked every fourth frame only.
        if (b.waitUntil >= 0 && (RenderState.frame & 3L) == 0) waiting(b, now);
        // steer aims homing grains before the simulation moves them, and arrivals then puts back
        // the voxels of grains that reached their home.
        steer(b, e, now);
        stepPieces(b, e, now, dt, blocks, returns);
        s.step(dt, lod);
        arrivals(b, e, now);

        weather(s, blocks, dt, RenderState.frame);

        if (b.phase == Phase.REFORMING) {
            double t = now - b.phaseAt;
            // The skin comes back at 0.84 seconds into the reform, and the body becomes whole at
            // 1.4 seconds.
            if (!b.skinBack && t >= 0.84) {
                b.skinBack = true;
                SandWoundsClient.sandSkin(b, now, SKIN_RISE_SHARE * 1.4,
                    e.getY(), e.getBbHeight(), 0, SKIN_FADE_SHARE * 1.4);
            }
            if (t >= 1.4) formed(b, e);
        }
    }

    /** Grains waiting for their homes: those whose home is gone fall free, those whose cube
     *  is open again fly home, and once the wait is over the rest fall free. */
    private static void waiting(Body b, double now) {
        // Looks only at grains held indefinitely, and walks backwards so removals do not disturb
        // grains still to be checked.
        SandSim s = b.sim;
        boolean over = now > b.waitUntil;
        for (int i = s.n - 1; i >= 0; i--) {
            if (s.mode[i] == 2 || s.timer[i] != WAITS) continue;
            Object tag = s.tag[i];
            if (tag instanceof Home h && placeGone(b, h)) {
                freeGrain(s.x[i], s.y[i], s.z[i], s.vx[i], s.vy[i], s.vz[i], s.half[i], s.rgb[i],
                    2.5 + RANDOM.nextDouble());
                s.remove(i);
                continue;
            }
            // A slotted grain flies home once SandWoundsClient no longer lists its cube as
            // missing.
            if (tag instanceof Home claim && claim.region >= 0 && claim.canon >= 0
                && !SandWoundsClient.missing(b.id, BodyRegion.values()[claim.region], claim.canon)) {
                launchHome(b, i, now);
                continue;
            }
            if (over) {
                freeGrain(s.x[i], s.y[i], s.z[i], s.vx[i], s.vy[i], s.vz[i],
                    s.half[i], s.rgb[i], SandWoundsClient.lieSeconds());
                s.remove(i);
            }
        }
        // The wait ends only once no chunks remain, so grains released later by a falling chunk
        // still wait.
        if (over && b.pieces.isEmpty()) b.waitUntil = -1;
    }

    /** Whether a grain's home no longer exists: its limb was lost, or its voxel lies past
     *  the part's cut. */
    private static boolean placeGone(Body b, Home h) {
        // A limb the entity has lost ends the home at once, whatever pose the part is in.
        if (h.region >= 0 && h.region < BodyRegion.values().length) {
            BodyRegion r = BodyRegion.values()[h.region];
            LivingEntity e = b.entity == null ? null : b.entity.get();
            if (r.isLimb() && e != null && (Combat.lostLimbs(e) & r.bit()) != 0) return true;
        }
        if (h.part == null || h.grid == null || b.parts.isEmpty()) return false;
        Part p = b.parts.get(h.part);
        // Only a part that still has the home's carver can say the voxel lies past its cut.
        // Otherwise the home is not counted as gone.
        return p != null && p.carver == h.carver
            && p.cutOff(new VoxelCarver.Removed(h.grid, h.i, h.j, h.k));
    }


    private static boolean counted(@Nullable Object tag) {
        return tag instanceof Home h && h.region >= 0 && h.canon >= 0;
    }

    /** Launch a waiting grain on an arc to its home. */
    private static void launchHome(Body b, int i, double now) {
        // Aims at the home voxel, or at the middle of the part's main grid when the home has no
        // grid.
        SandSim s = b.sim;
        Vector3d to = null;
        if (s.tag[i] instanceof Home h) {
            Part p = homePart(b, h);
            if (p != null && h.grid != null) to = p.at(h.grid, h.i, h.j, h.k, new Vector3d());
            else if (p != null) {
                VoxelCarver.Grid m = p.main;
                to = p.at(m, m.nx / 2, m.ny / 2, m.nz / 2, new Vector3d());
            }
        }
        // No part holds the home, so the grain is woken with its timer set to now, and step turns
        // it to homing in a returning phase.
        if (to == null) {
            s.timer[i] = now;
            s.wake(i);
            return;
        }
        // Flight lasts 0.765 to 1.02 seconds. The timer ends at 85 percent of that, so the grain
        // switches to homing just before it arrives.
        double t = SAND_FLIGHT * (0.9 + RANDOM.nextDouble() * 0.3);
        double[] v = arc(to.x - s.x[i], to.y - s.y[i], to.z - s.z[i], t, 16.0, 1.6);
        s.vx[i] = v[0] + RANDOM.nextGaussian() * 0.15;
        s.vy[i] = v[1];
        s.vz[i] = v[2] + RANDOM.nextGaussian() * 0.15;
        s.mode[i] = 1;
        s.timer[i] = now + t * 0.85;
        s.bruise[i] = Math.max(s.bruise[i], FLIGHT_SHADE);
        s.half[i] = Math.min(s.half[i] * FLIGHT_SIZE, 0.06f);
        s.wake(i);
    }

    /** Whether a grain or a falling chunk cube already belongs to this voxel; a grain waiting
     *  long for it is launched now. */
    static boolean awaited(Body b, Part p, VoxelCarver.Grid g, int i, int j, int k) {
        SandSim s = b.sim;
        double now = RenderState.now();
        for (int a = 0; a < s.n; a++) {
            if (s.tag[a] instanceof Home h && h.grid == g && h.i == i && h.j == j && h.k == k
                && h.carver == p.carver) {
                // Its home is taken, but a grain whose timer is more than one flight away,
                // including one held indefinitely, is launched at once.
                if (s.mode[a] != 2 && s.timer[a] > now + SAND_FLIGHT) {
                    launchHome(b, a, now);
                }
                return true;
            }
        }
        for (Piece pc : b.pieces) {
            SandChunk c = pc.chunk;
            for (int q = 0; q < c.solid.length; q++) {
                if (c.solid[q] && c.tag[q] instanceof Home h && h.grid == g && h.i == i && h.j == j
                    && h.k == k) return true;
            }
        }
        return false;
    }

    /** Aim the grains flying home at their home voxels under the current pose. */
    private static void steer(Body b, LivingEntity e, double now) {
        // Targets are refreshed every step because the pose moves the home voxels.
        SandSim s = b.sim;
        Vector3d w = new Vector3d();
        for (int i = s.n - 1; i >= 0; i--) {
            if (s.mode[i] != 2) continue;
            Object tag = s.tag[i];
            if (tag instanceof Home h) {
                Part p = homePart(b, h);
                if (p != null && !placeGone(b, h)) {
                    p.at(h.grid, h.i, h.j, h.k, w);
                    s.tx[i] = w.x;
                    s.ty[i] = w.y;
                    s.tz[i] = w.z;
                } else {
                    // The home went away while the grain flew.
                    freeGrain(s.x[i], s.y[i], s.z[i], s.vx[i], s.vy[i], s.vz[i], s.half[i], s.rgb[i],
                        2.5 + RANDOM.nextDouble());
                    s.remove(i);
                }
            } else {
                // No home: fly into the middle of the mob.
                s.tx[i] = e.getX();
                s.ty[i] = e.getY() + e.getBbHeight() * 0.55;
                s.tz[i] = e.getZ();
            }
        }
    }

    /** Grains flying home that are close enough, or out of time, put their voxel back and go. */
    private static void arrivals(Body b, LivingEntity e, double now) {
        SandSim s = b.sim;
        for (int i = s.n - 1; i >= 0; i--) {
            if (s.mode[i] != 2) continue;
            double dx = s.x[i] - s.tx[i], dy = s.y[i] - s.ty[i], dz = s.z[i] - s.tz[i];
            // Within HOME_NEAR of the target, or HOME_LATEST seconds since it set off.
            if (dx * dx + dy * dy + dz * dz > 0.0016
                && now - s.timer[i] < HOME_LATEST) continue;
            // A glassed or cut-off home takes no voxel, but the grain is still removed.
            if (s.tag[i] instanceof Home h) {
                Part p = homePart(b, h);
                if (p != null && h.grid != null) {
                    VoxelCarver.Removed at = new VoxelCarver.Removed(h.grid, h.i, h.j, h.k);
                    int ri = p.region == null ? -1 : p.region.ordinal();
                    boolean glass = ri >= 0 && h.grid == p.main && b.applied[ri] != null
                        && b.appliedTo[ri] == p.carver
                        && b.applied[ri].get(SandLayout.cell(p.main, h.i, h.j, h.k));
                    if (!glass && !p.cutOff(at)) {
                        // Tints are stored before putBack, so a grain that later leaves this cube
                        // gets them back.
                        keep(b, i, now);
                        if (VoxelCarver.putBack(h.grid, h.i, h.j, h.k)) {
                            VoxelDamage.dustChanged(e, p.part);
                            if (b.phase == Phase.SHAPE) {
                                SandWoundsClient.arrived(b, p, h.grid, h.i, h.j, h.k, now);
                            } else if (b.phase == Phase.REFORMING && now - b.phaseAt < 0.84) {
                                // Early in a reform the returning cube is still sand coloured.
                                p.carver.ash(h.grid, h.i, h.j, h.k, VoxelCarver.sandGrain(h.i, h.j, h.k,
                                    p.carver.grids.indexOf(h.grid)));
                            }
                        }
                    }
                }
            }
            s.remove(i);
        }
    }

    /**
     * The part a grain's home lies in. When the part it came from is gone, an open cube
     * with the same canonical slot in the region's current part becomes its home.
     */
    @Nullable
    private static Part homePart(Body b, Home h) {
        // If the home's original part is gone, the home moves to the first open cell in the main
        // grid of the region's largest part with the same slot. The scan costs nx * ny * nz.
        Part p = h.part == null ? null : b.parts.get(h.part);
        if (p != null && p.carver == h.carver) return p;
        if (h.region < 0) return null;
        p = b.partOf(h.region);
        if (p == null) return null;
        BodyRegion r = BodyRegion.values()[h.region];
        VoxelCarver.Grid m = p.main;
        for (int i = 0; i < m.nx; i++) {
            for (int j = 0; j < m.ny; j++) {
                for (int k = 0; k < m.nz; k++) {
                    if (!m.isSolid(i, j, k) && SandLayout.canon(r, m, i, j, k, b.yUp) == h.canon) {
                        // The home is rewritten, so later lookups find the new part directly.
                        h.part = p.part;
                        h.carver = p.carver;
                        h.grid = m;
                        h.i = i;
                        h.j = j;
                        h.k = k;
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** Step the falling chunks; once landed they release their outer cubes as grains. */
    private static void stepPieces(Body b, LivingEntity e, double now, double dt, SandBlocks blocks, boolean returns) {
        if (b.pieces.isEmpty()) return;
        // Ground is searched from the chunk down to 4 blocks below it.
        SandChunk.Ground ground = (x, z, fromY) -> SandTerrain.ground(blocks, x, z, fromY, fromY - 4.0);
        Vector3d w = new Vector3d();
        Vector3d v = new Vector3d();
        Iterator<Piece> it = b.pieces.iterator();
        while (it.hasNext()) {
            Piece pc = it.next();
            SandChunk c = pc.chunk;
            c.step(dt, ground);
            // A chunk starts to break up 0.3 seconds after it lands, unless toPhase has already
            // brought that forward.
            if (pc.apartFrom < 0 && c.landed() && c.sinceLanding() >= PIECE_DELAY) pc.apartFrom = now;
            if (pc.apartFrom < 0 || now < pc.apartFrom) continue;
            int total = pc.released + c.left();
            // The cubes due grow linearly over 0.8 seconds. With 40 cubes in all, 0.2 seconds in,
            // ceil(40 * 0.25) = 10 should be out, minus those already released.
            int due = (int) Math.ceil(total * Math.min(1, (now - pc.apartFrom) / PIECE_APART)) - pc.released;
            boolean waits = returns && b.waitUntil >= 0;
            // Loose and crumbling bodies get loose grains. Returning phases get homing grains
            // unless a wait is running. Anything else gets flying grains.
            byte mode = b.phase != Phase.LOOSE && b.phase != Phase.CRUMBLING
                ? returns && !waits ? (byte) 2 : (byte) 1 : (byte) 0;
            for (int q = 0; q < c.solid.length && due > 0; q++) {
                // Only surface cubes leave, so a chunk erodes from the outside in.
                if (!c.solid[q] || !open(c, q)) continue;
                c.cube(q, w);
                c.velocityAt(q, v);
                float half = (float) (Math.min(c.cx, Math.min(c.cy, c.cz)) * 0.5);
                Object tag = c.tag[q];
                int i = b.sim.add(w.x, w.y, w.z, v.x, v.y + 0.3, v.z, half, mode, sandOf(tag, q), tag);
                if (i >= 0) {
                    // The grain starts in its cube's model colour at full skin, and weather fades
                    // it to sand colour at 1.5 per second.
                    b.sim.own[i] = c.rgb[q];
                    b.sim.skin[i] = 1f;
                    // While waiting, slotted grains are held indefinitely and the rest for one
                    // second. Otherwise the timer is already due, so homing can start on the next
                    // step.
                    b.sim.timer[i] = waits ? counted(tag) ? Double.POSITIVE_INFINITY : now + 1 : now;
                    b.sim.rot[i * 4] = (float) c.rot.x;
                    b.sim.rot[i * 4 + 1] = (float) c.rot.y;
                    b.sim.rot[i * 4 + 2] = (float) c.rot.z;
                    b.sim.rot[i * 4 + 3] = (float) c.rot.w;
                }
                c.take(q);
                pc.released++;
                due--;
            }
            if (c.left() == 0) it.remove();
        }
    }

    /** Sand colour for a chunk cube. */
    private static int sandOf(@Nullable Object tag, int c) {
        if (tag instanceof Home h && h.grid != null) return VoxelCarver.sandGrain(h.i, h.j, h.k, 0);
        // Cubes without a grid get a colour keyed from the cube index itself.
        return VoxelCarver.sandGrain(c, c >> 2, c >> 4, 0);
    }

    /** Whether a chunk cube is on its surface: on the border or next to an empty cell. */
    static boolean open(SandChunk k, int c) {
        // The index is (i * ny + j) * nz + z. With ny 3 and nz 4, cube 17 decodes to i 1, j 1, z
        // 1. Border cubes return early, so neighbour lookups stay inside the box.
        int i = c / (k.ny * k.nz);
        int j = c / k.nz % k.ny;
        int z = c % k.nz;
        return i == 0 || j == 0 || z == 0 || i == k.nx - 1 || j == k.ny - 1 || z == k.nz - 1
            || !k.solid[k.cell(i - 1, j, z)] || !k.solid[k.cell(i + 1, j, z)] || !k.solid[k.cell(i, j - 1, z)]
            || !k.solid[k.cell(i, j + 1, z)] || !k.solid[k.cell(i, j, z - 1)] || !k.solid[k.cell(i, j, z + 1)];
    }

    /** Wet, scorch and fade grain tints from the terrain; a quarter of the grains per frame. */
    private static void weather(SandSim s, SandTerrain.Blocks blocks, double dt, long frame) {
        // Each frame handles every fourth grain and uses four times dt, so every grain ages at the
        // true rate.
        int phase = (int) (frame & 3L);
        double t = dt * 4;
        for (int i = phase; i < s.n; i += 4) {
            boolean water = !Double.isNaN(SandTerrain.water(blocks, s.x[i], s.y[i], s.z[i]));
            s.wet[i] = SandTint.wet(s.wet[i], water, t);
            if (SandTerrain.hot(blocks, s.x[i], s.y[i], s.z[i])) {
                // Hot terrain adds 1.5 scorch per second, up to 1. Away from heat, scorch and
                // glaze fade.
                s.scorch[i] = Math.min(1f, s.scorch[i] + (float) (t * 1.5));
            } else {
                s.scorch[i] = SandTint.fade(s.scorch[i], 25, t);
                s.glaze[i] = SandTint.fade(s.glaze[i], 45, t);
            }
            s.bruise[i] = SandTint.fade(s.bruise[i], 10, t);
            // Skin fades at 1.5 per second, except on homing grains, which keep their colour until
            // they arrive.
            if (s.skin[i] > 0 && s.mode[i] != 2) s.skin[i] = Math.max(0f, s.skin[i] - (float) (t * 1.5));
            if (water) {
                // Water damps horizontal speed by exp(-3t) per pass.
                s.vx[i] *= Math.exp(-3 * t);
                s.vz[i] *= Math.exp(-3 * t);
            }
        }
    }

    /** The reform is done: every grain goes back into the model and the body is whole again. */
    private static void formed(Body b, LivingEntity e) {
        // Keeps every grain's tints before it goes, then rebuilds each part from SandLayout with
        // its applied glass bits and cut test, so glassed and cut cubes stay out.
        double now = RenderState.now();
        SandSim s = b.sim;
        for (int i = s.n - 1; i >= 0; i--) {
            keep(b, i, now);
            s.remove(i);
        }
        b.pieces.clear();
        for (Part p : b.parts.values()) {
            int ri = p.region == null ? -1 : p.region.ordinal();
            BitSet applied = ri >= 0 && b.appliedTo[ri] == p.carver && b.applied[ri] != null ? b.applied[ri]
                : new BitSet();
            SandLayout.reform(p.carver, p.main, applied, p::cutOff);
            VoxelDamage.dustChanged(e, p.part);
        }
        SandWoundsClient.reapply(b.id);
        b.skinBack = false;
        b.phase = Phase.SHAPE;
        b.phaseAt = now;
        b.waitUntil = -1;
        b.sim.power.air = 0;
        b.lostAt = -1;
        b.lostPending = false;
        b.dissolve = null;
        b.dissolved = false;
        b.emptied.clear();
        // A body marked to end stops being tracked here, once it is whole again.
        if (b.ending) BODIES.remove(b.id);
    }

    /** Let every grain of a body fall free in the world for a short while. */
    private static void loseAll(Body b) {
        SandSim s = b.sim;
        double now = RenderState.now();
        for (int i = 0; i < s.n; i++) {
            int g = WORLD.add(s.x[i], s.y[i], s.z[i], s.vx[i], s.vy[i], s.vz[i], s.half[i], (byte) 1, s.rgb[i], null);
            // Each becomes a world grain in flight that lives 1.5 to 2 seconds.
            if (g >= 0) WORLD.timer[g] = now + 1.5 + RANDOM.nextDouble() * 0.5;
        }
        s.clear();
        b.pieces.clear();
    }

    /** Step the world grains: expire them, tinkle glass that lands hard, and cap their number. */
    private static void stepWorld(ClientLevel level, double now) {
        // dt is clamped to 0.1 seconds. Expired grains are removed before stepping, and above 3000
        // grains the world steps at the coarser level 1.
        double dt = lastWorld < 0 ? 0 : Math.max(0, Math.min(0.1, now - lastWorld));
        lastWorld = now;
        if (dt <= 0 || Minecraft.getInstance().isPaused() || WORLD.n == 0) return;
        WORLD.blocks = SandBlocks.of(level);
        WORLD.obstacles = List.of();
        WORLD.now = now;
        WORLD.power.on = false;
        for (int i = WORLD.n - 1; i >= 0; i--) {
            if (now > WORLD.timer[i]) WORLD.remove(i);
        }
        WORLD.step(dt, WORLD.n > 3000 ? 1 : 0);
        for (int i = 0; i < WORLD.n; i++) {
            // A glass shard resting on something while still falling faster than 1.5 blocks per
            // second has hit hard. At most one tinkle plays every 0.15 seconds.
            if (WORLD.tag[i] == GLASS && WORLD.supported[i]
                && WORLD.vy[i] < -1.5 && now - lastTinkle > 0.15) {
                lastTinkle = now;
                level.playLocalSound(WORLD.x[i], WORLD.y[i], WORLD.z[i],
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.3f, 1.4f + RANDOM.nextFloat() * 0.5f, false);
            }
        }
        // Above 6000 grains, the grain with the earliest timer is removed one at a time. Each
        // removal scans every grain.
        while (WORLD.n > 6000) {
            int oldest = 0;
            for (int i = 1; i < WORLD.n; i++) if (WORLD.timer[i] < WORLD.timer[oldest]) oldest = i;
            WORLD.remove(oldest);
        }
    }

    /** Step and draw every body, dead body and world grain, after the entities. */
    static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (BODIES.isEmpty() && WORLD.n == 0 && DEAD.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, all tracking is dropped at once.
            clear();
            return;
        }
        double now = RenderState.now();
        Vec3 cam = e.getCamera().getPosition();
        Matrix4f pose = e.getPoseStack().last().pose();
        Matrix3f normal = e.getPoseStack().last().normal();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Lights each cube from the level at its block, reusing one mutable position for every
        // lookup.
        SandDraw.Light light = (x, y, z) ->
            LevelRenderer.getLightColor(level, LIGHT_POS.set(x, y, z));
        SandDraw solid = SOLID.begin(pose, normal, light);
        SandDraw clear = CLEAR.begin(pose, normal, light);

        // In first person the player's own grains fade by view.
        int self = mc.player != null && mc.options.getCameraType().isFirstPerson()
            ? mc.player.getId() : Integer.MIN_VALUE;
        SandEatClient.beforeStep(level, now);
        Iterator<Body> bodies = new ArrayList<>(BODIES.values()).iterator();
        while (bodies.hasNext()) {
            Body b = bodies.next();
            Entity entity = level.getEntity(b.id);
            // A mob that left the level is dropped. It goes to DEAD when it died, otherwise its
            // grains fall free.
            if (!(entity instanceof LivingEntity living) || entity.isRemoved()) {
                BODIES.remove(b.id);
                if (b.dead) toDead(b);
                else loseAll(b);
                continue;
            }
            if (b.dead && deadOver(b, now)) {
                BODIES.remove(b.id);
                loseAll(b);
                continue;
            }
            step(b, living, now);
            // A burrowed mob is still stepped but not drawn.
            if (!SandPass.burrowed(living)) draw(b, solid, clear, cam, now, b.id == self);
        }

        Iterator<Map.Entry<Entity, Body>> dead = DEAD.entrySet().iterator();
        while (dead.hasNext()) {
            Body b = dead.next().getValue();
            if (deadOver(b, now)) {
                dead.remove();
                loseAll(b);
                continue;
            }
            stepDead(b, now);
            draw(b, solid, clear, cam, now, false);
        }

        SandEatClient.afterStep(level, now);
        stepWorld(level, now);
        drawSim(WORLD, solid, clear, cam, now, false, true);
        SandEatClient.drawPieces(solid, cam);

        // Opaque faces go to a cutout batch without face culling, and partly transparent faces to
        // the translucent one. Each batch is flushed right away.
        if (solid.faces > 0) {
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
            emit(solid, vc);
            buffers.endBatch(RenderType.entityCutoutNoCull(WHITE));
        }
        if (clear.faces > 0) {
            VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
            emit(clear, vc);
            buffers.endBatch(RenderType.entityTranslucent(WHITE));
        }
    }

    /** Write the collected faces as quads. */
    static void emit(SandDraw d, VertexConsumer vc) {
        // Each face holds four corners of six floats: position, then normal. Colour is unpacked
        // from ARGB, and every vertex samples the middle of the plain texture.
        float[] c = d.corners;
        int o = 0;
        for (int f = 0; f < d.faces; f++) {
            int argb = d.colour[f];
            float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f,
                b = (argb & 0xFF) / 255f, a = ((argb >>> 24) & 0xFF) / 255f;
            int light = d.light[f];
            for (int k = 0; k < 4; k++) {
                Vx.whole(vc, c[o], c[o + 1], c[o + 2], r, g, b, a, 0.5f, 0.5f,
                    OverlayTexture.NO_OVERLAY, light, c[o + 3], c[o + 4], c[o + 5]);
                o += 6;
            }
        }
    }

    /**
     * Reused every frame, and render restarts them with the current pose and light.
     */
    private static final SandDraw SOLID = new SandDraw(), CLEAR = new SandDraw();
    private static final BlockPos.MutableBlockPos LIGHT_POS = new BlockPos.MutableBlockPos();
    /** Unposed standing bodies are stepped from the tick after this many seconds. */
    static final double UNPOSED_STEP = 0.15;

    /**
     * Chunk cubes always go to the solid batch.
     */
    private static void draw(Body b, SandDraw solid, SandDraw clear, Vec3 cam, double now, boolean own) {
        drawSim(b.sim, solid, clear, cam, now, own, false);
        for (Piece pc : b.pieces) drawChunk(pc.chunk, solid, cam);
    }

    /** Draw a falling chunk's cubes. */
    static void drawChunk(SandChunk c, SandDraw out, Vec3 cam) {
        Vector3d w = new Vector3d();
        // One light sample at the chunk centre is used for all of its cubes, and every cube shares
        // the chunk's rotation.
        int light = out.lightAt((int) Math.floor(c.pos.x), (int) Math.floor(c.pos.y + 0.1), (int) Math.floor(c.pos.z));
        float hx = (float) (c.cx * 0.5), hy = (float) (c.cy * 0.5), hz = (float) (c.cz * 0.5);
        float qx = (float) c.rot.x, qy = (float) c.rot.y, qz = (float) c.rot.z, qw = (float) c.rot.w;
        for (int i = 0; i < c.solid.length; i++) {
            if (!c.solid[i]) continue;
            c.cube(i, w);
            out.cube((float) (w.x - cam.x), (float) (w.y - cam.y), (float) (w.z - cam.z),
                hx, hy, hz, qx, qy, qz, qw, 0xFF000000 | c.rgb[i], light);
        }
    }

    /** Draw a simulation's grains; {@code fades} fades grains out before their timer ends,
     *  {@code own} fades the viewer's own grains by view. */
    static void drawSim(SandSim s, SandDraw solid, SandDraw clear, Vec3 cam, double now, boolean own, boolean fades) {
        double range2 = DRAW_RANGE * DRAW_RANGE;
        // Grains are drawn ahead along their velocity; a carried mound moves with the frame.
        double ahead = s.behind();
        boolean carried = s.power.on && s.power.air < 0.5;
        double fx = s.frameVX(), fz = s.frameVZ();
        for (int i = 0; i < s.n; i++) {
            if (s.buried[i]) continue;
            boolean mound = carried && s.mode[i] == 0;
            double ax = mound ? fx : s.vx[i];
            double ay = mound ? 0 : s.vy[i];
            double az = mound ? fz : s.vz[i];
            double wx = s.x[i] + ax * ahead, wy = s.y[i] + ay * ahead, wz = s.z[i] + az * ahead;
            float x = (float) (wx - cam.x);
            float y = (float) (wy - cam.y);
            float z = (float) (wz - cam.z);
            // Beyond 64 blocks, compared squared, nothing is drawn.
            if ((double) x * x + (double) y * y + (double) z * z > range2) continue;
            boolean glass = s.tag[i] == GLASS;
            int alpha = glass ? Math.round(GLASS_ALPHA * 255) : SandTint.alpha(s.glaze[i]);
            if (fades) {
                double left = s.timer[i] - now;
                // Fading grains lose alpha over their last 0.6 seconds: 0.3 seconds left gives
                // half alpha.
                if (left < 0.6) alpha = Math.round(alpha * (float) Math.max(0, left / 0.6));
            }
            if (own) {
                float seen = SandView.alpha(x, y, z);
                if (SandView.culled(seen)) continue;
                alpha = Math.round(alpha * seen);
            }
            // Near-invisible grains are skipped. Only full alpha reaches the solid batch.
            if (alpha <= 2) continue;
            SandDraw out = alpha >= 255 ? solid : clear;
            int light = out.lightAt((int) Math.floor(wx), (int) Math.floor(wy + 0.1), (int) Math.floor(wz));
            int rgb = glass ? GLASS_RGB : SandTint.colour(s.rgb[i], s.wet[i], s.bruise[i], s.scorch[i], s.glaze[i]);
            // Mixes the sand colour toward the grain's own model colour while skin remains.
            if (s.skin[i] > 0 && s.own[i] >= 0) rgb = mix(rgb, s.own[i], Math.min(1, s.skin[i]));
            float h = s.half[i];
            int o = i * 4;
            out.cube(x, y, z, h, h, h, s.rot[o], s.rot[o + 1], s.rot[o + 2], s.rot[o + 3],
                (Math.min(255, alpha) << 24) | (rgb & 0xFFFFFF), light);
        }
    }

    /** Whether a dead body is finished: its corpse is gone or expired, or, without a corpse,
     *  its heap has lain for {@link #DEAD_HEAP_SECONDS}. */
    private static boolean deadOver(Body b, double now) {
        if (b.corpse != null) {
            Corpse c = b.corpse.get();
            // A corpse decides alone: when it is gone, invalid, at end of life or expired, the
            // body ends.
            return c == null || c.invalid || c.reachedEndOfLife() || c.expired(now);
        }
        // Without a corpse, the heap lasts 30 seconds from LOST, and only once no dissolve is
        // running.
        return b.dissolve == null && b.lostAt >= 0 && now - b.lostAt > DEAD_HEAP_SECONDS;
    }

    /** Step a dead body's heap; nothing flies home any more. */
    private static void stepDead(Body b, double now) {
        // Steps a dead heap once per frame with the same dt clamp as step, but with no power and
        // no obstacles.
        if (b.steppedFrame == RenderState.frame) return;
        b.steppedFrame = RenderState.frame;
        double dt = b.lastStep < 0 ? 0 : Math.max(0, Math.min(0.1, now - b.lastStep));
        b.lastStep = now;
        ClientLevel level = Minecraft.getInstance().level;
        if (dt <= 0 || level == null || Minecraft.getInstance().isPaused()) return;
        SandBlocks blocks = SandBlocks.of(level);
        // No recent pose to advance the dissolve, so advance it here.
        if (b.dissolve != null && now - b.lastPosed > 0.5) {
            Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
            advanceDissolve(b, changed, now);
            LivingEntity pe = b.entity == null ? null : b.entity.get();
            if (pe != null) for (Object part : changed) VoxelDamage.dustChanged(pe, part);
        }
        SandSim s = b.sim;
        s.power.on = false;
        s.blocks = blocks;
        s.obstacles = List.of();
        s.now = now;
        for (int i = 0; i < s.n; i++) {
            // Homing grains drop back to free flight, since a dead body takes nothing back.
            if (s.mode[i] == 2) s.mode[i] = 1;
        }
        LivingEntity e = b.entity == null ? null : b.entity.get();
        if (e != null) stepPieces(b, e, now, dt, blocks, false);

        // The detail level is chosen by the distance to the first grain, or to the origin when
        // there are none.
        double camDist = Math.sqrt(Math.max(0, RenderState.cam.distanceSquared(s.n > 0 ? s.x[0] : 0,
            s.n > 0 ? s.y[0] : 0, s.n > 0 ? s.z[0] : 0)));
        int lod = camDist < NEAR_RANGE ? 0 : camDist < FAR_RANGE ? 1 : 2;
        s.step(dt, lod);
        weather(s, blocks, dt, RenderState.frame);
    }

    /**
     * Blends channel by channel and drops alpha. Mixing 0xFF0000 with 0x0000FF at t 0.5 gives
     * 0x7F007F.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    static void puff(ClientLevel level, Vec3 at, int n, BlockState state) {
        BlockParticleOption p = new BlockParticleOption(ParticleTypes.BLOCK, state);
        for (int i = 0; i < n; i++) {
            level.addParticle(p, at.x + RANDOM.nextGaussian() * 0.2, at.y + RANDOM.nextGaussian() * 0.2,
                at.z + RANDOM.nextGaussian() * 0.2, 0, 0.05, 0);
        }
    }

    /** Per tick: finish phases that need a pose when no pose comes, and keep unposed
     *  standing bodies stepping. */
    static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || BODIES.isEmpty()) return;
        double now = RenderState.now();
        // Iterates a copy because formed can remove the body from BODIES.
        for (Body b : new ArrayList<>(BODIES.values())) {
            if (!(level.getEntity(b.id) instanceof LivingEntity e)) continue;
            // A limb request older than 0.6 seconds is dropped if no pose has used it.
            if (b.limbsPending != 0 && now - b.limbsAt > 0.6) b.limbsPending = 0;
            // A crumble that never started within 1.8 seconds, meaning no pose came, is replaced
            // by loose grains spawned at the feet.
            if (b.phase == Phase.CRUMBLING && now - b.phaseAt > 1.8 && b.crumble == null) {
                b.neverCrumbled = true;
                fillLoose(b, e);
                toPhase(b, Phase.LOOSE, now);
                continue;
            }
            // A started crumble left unposed for 3.3 seconds is finished at once, since t is
            // already past its 1.3 seconds.
            if (b.phase == Phase.CRUMBLING && now - b.phaseAt > 3.3 && b.crumble != null) {
                Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
                crumble(b, changed, now);
                for (Object part : changed) VoxelDamage.dustChanged(e, part);
                continue;
            }
            // A LOST body that has not dissolved within 2.5 seconds drops as a heap instead.
            if (b.phase == Phase.LOST && b.lostPending && now - b.lostAt > 2.5) {
                fillHeap(b, e, now);
                continue;
            }
            if (b.phase == Phase.LOST && b.dissolve != null && now - b.lastPosed > 0.5) {
                Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
                advanceDissolve(b, changed, now);
                for (Object part : changed) VoxelDamage.dustChanged(e, part);
                continue;
            }
            // Completes a reform that no pose has finished.
            if (b.phase == Phase.REFORMING && now - b.phaseAt >= 1.4) {
                formed(b, e);
                continue;
            }
            // A standing body unposed for 0.15 seconds still steps its grains and chunks, and its
            // waiting grains are checked each tick.
            if (b.phase == Phase.SHAPE && now - b.lastPosed > UNPOSED_STEP && (!b.pieces.isEmpty() || b.sim.n > 0)) {
                step(b, e, now);
                if (b.waitUntil >= 0) waiting(b, now);
            }
        }
    }
}
