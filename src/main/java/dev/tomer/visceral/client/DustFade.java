/*
 * Drives the dust death effect for each corpse, from the request until the body has gone. A Run
 * joins the ACTIVE identity set when it starts. build() later carves its column, under a budget of
 * BUILDS_PER_FRAME builds per render frame. step() then advances the column every frame, and each
 * freed voxel goes through bodyCube and spawn to DustCubes or SandVoxels. Worn armour and held
 * items are not part of the column; armour() and itemGone() make them follow the share of the body
 * beneath them. A run leaves ACTIVE when it ends, when its corpse is invalid, when it goes unbuilt
 * for UNSEEN_SECONDS, or on clear().
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tomer.visceral.client.gore.DustCrumble;
import dev.tomer.visceral.client.gore.DustMath;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Dust death effect: a corpse's voxels crumble away over time and fly off as
 * small cubes rendered by {@link DustCubes}.
 *
 * <p>Runs are keyed by {@link Corpse}, and only a few corpses build their
 * crumble per frame.
 */
final class DustFade {
    /**
     * Static members only; never instantiated.
     */
    private DustFade() {}

    /** At most this many corpses build their column in one frame. */
    static final int BUILDS_PER_FRAME = 2;

    /**
     * State of one corpse's dust run, filled in two stages. The constructor sets the seed, the
     * colour and the start direction. build() later fills the part lists, scale, turn, crumble,
     * seconds, lead, start and gib timings.
     */
    static final class Run {
        final Corpse corpse;
        /**
         * Time the run was requested. step() measures UNSEEN_SECONDS from it; crumble timing is
         * measured from start instead.
         */
        final double asked;
        /** -1 until the column is built. */
        double start = -1;
        /**
         * Crumble duration picked in build(): SAND_SECONDS for sand runs, ASH_SECONDS for burnt
         * runs, otherwise taken from the dustSeconds config, the column size and how many corpses
         * are crumbling.
         */
        double seconds;
        /**
         * Set from DustMath.lead(seconds). step() subtracts it from the elapsed time before
         * working out gib progress, and passes it to the crumble counts.
         */
        double lead;
        /**
         * Random per run and fed to the DustCrumble. Armour columns XOR it with the carver's
         * identity hash, so each piece crumbles in its own order.
         */
        final int seed;
        /**
         * Base ash colour: the configured dust colour, with a fallback default. startAsh
         * overwrites it with BURNT_ASH.
         */
        int ash;
        /**
         * Crumble start direction from config. Sand runs ignore it and always use HEAD_DOWN.
         */
        VisceralConfig.DustStart from;
        /** The carved column. Null until it is built. */
        @Nullable DustCrumble crumble;
        /** Model parts, aligned with {@link #bindings} and {@link #regions}. */
        final List<Object> parts = new ArrayList<>();
        /**
         * Index p in these lists is the same part index the crumble reports to its sink. bodyCube
         * uses it to find the rigid body.
         */
        final List<Rig.Binding> bindings = new ArrayList<>();
        final List<BodyRegion> regions = new ArrayList<>();
        /**
         * Per-part uniform scale: the cube root of the absolute 3x3 determinant of the binding's
         * rel matrix. For example, a rel matrix scaling every axis by 0.5 has determinant 0.125,
         * so the scale is 0.5.
         */
        float[] scale = new float[0];
        /** The part's rotation relative to its body, so thrown cubes spin with the part. */
        Quaternionf[] turn = new Quaternionf[0];
        /** Armour crumbles too: one column per armour carver, following the
         *  share of the body region beneath it. */
        final Map<VoxelCarver, DustCrumble> armour =
                new IdentityHashMap<>();
        /**
         * Copied from the corpse's gibs when the column is built. gibToDust removes each one from
         * the corpse as it turns to dust.
         */
        final List<Gibs.Gib> gibs = new ArrayList<>();
        /** When each gib turns to ash, as a fraction of the column's fall. */
        double[] gibAt = new double[0];
        /** Arms whose held item has already turned to dust. */
        final Set<HumanoidArm> itemsGone =
                EnumSet.noneOf(HumanoidArm.class);
        /**
         * done and doneAt are set only by end(). over() waits AFTER seconds past doneAt.
         */
        boolean done;
        double doneAt;
        /** Where sand cubes flow home to; -1 when this is not a sand run. */
        int sandman = -1;
        /** Set for ash runs: black ash on a fixed timing. */
        boolean burnt;
        /** Cubes released so far on a sand run; only a share of them fly
         *  home, the rest fade in place. */
        int released;
        /** Light the cubes are drawn with, taken from the body each step;
         *  full bright until then. */
        int light = 15728880;

        /**
         * Reads the config once, so later changes to dust colour or start direction don't affect a
         * run already under way.
         */
        Run(Corpse corpse, double asked) {
            this.corpse = corpse;
            this.asked = asked;
            this.seed = RANDOM.nextInt();
            VisceralConfig.Client cfg = VisceralConfig.CLIENT;
            ash = DustMath.colour(cfg.dustColour.get(), 0x7A736C);
            from = cfg.dustStart.get();
        }

        /** May a column be built for this corpse right now? */
        boolean wantsParts() { return crumble == null && !done; }

        /** Has the run reached its end and is it time to hand over? */
        boolean over(double now) { return done && now - doneAt > AFTER; }

        /** Share of a region's voxels that have crumbled (or turned to ash
         *  when {@code incoming}), falling back to the whole body when the
         *  region has none. */
        double share(@Nullable BodyRegion region, boolean incoming) {
            // Before the column exists the share is 0, or 1 if the run already ended by timing
            // out.
            if (crumble == null) return done ? 1 : 0;
            if (done) return 1;
            long total = 0;
            long gone = 0;
            // Pass 0 sums only the parts in the asked region. Pass 1 runs only if that found no
            // voxels, and sums every part. For example, a region with parts of 100 and 50 voxels
            // at shares 0.2 and 0.6 gives (20 + 30) / 150 = 1/3.
            for (int pass = 0; pass < 2 && total == 0; pass++)
                for (int p = 0; p < parts.size(); p++)
                    if (pass != 0 || regions.get(p) == region) {
                        total += crumble.partTotal(p);
                        // Each part's share is turned back into a voxel count, so parts weigh by
                        // their size rather than equally.
                        gone += Math.round(
                                crumble.share(p, incoming) * crumble.partTotal(p));
                    }
            // A body with no voxels at all counts as fully gone, so anything following it finishes
            // at once.
            return total == 0 ? 1 : (double) gone / total;
        }
    }

    /**
     * Shared randomness for seeds, timings and cube scatter; client side only.
     */
    private static final Random RANDOM = new Random();
    /**
     * Compared by identity, so two runs are never merged. Holds only runs that are started but not
     * yet ended, dropped or cleared.
     */
    private static final Set<Run> ACTIVE =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * buildFrame and builds form the per-frame build budget. mayBuild() resets them lazily when
     * RenderState.frame moves on.
     */
    private static long buildFrame = -1;
    private static int builds;
    /** How long to wait for the column to be built before giving up. */
    static final double UNSEEN_SECONDS = 4;
    /** When the item burns, as a fraction of the part's fall. */
    static final double ITEM_AT = 0.5;

    /** How long after the run ends before it counts as over. */
    static final double AFTER = 0.25;

    /**
     * Fixed duration for burnt runs, independent of the dustSeconds config.
     */
    static final double ASH_SECONDS = 2.2;
    static final int BURNT_ASH = 4867394;
    static final double SAND_SECONDS = 1.6;
    /** Most sand cubes that fly home from one run. */
    static final int SAND_GRAINS = 1400;

    // === routing ===

    /** The configured fade style, forced to dust by {@code dustAtDeath}. */
    static VisceralConfig.FadeStyle style() {
        // The common dustAtDeath setting overrides the client's fadeStyle.
        return VisceralConfig.setting(VisceralConfig.COMMON.dustAtDeath) ? VisceralConfig.FadeStyle.DUST
                : VisceralConfig.look(VisceralConfig.CLIENT.fadeStyle);
    }

    /** Corpses that can dust: rigged, and not a knockdown, jelly or editor
     *  preview. */
    static boolean mayDust(Corpse c) {
        // Corpses without a rig have no bindings to place voxels with.
        return c.rig != null && !c.knockdown && !c.jelly && !c.preview;
    }

    // === synthesis ===

    /** Starts a run; the column is built later, within the per-frame build
     *  budget. */
    static Run start(Corpse c, double now) {
        // Registered straight away, so any() and crumbling() see the run before its column is
        // built.
        Run r = new Run(c, now);
        ACTIVE.add(r);
        return r;
    }

    /** A sand run: its cubes flow home to {@code sandman}. */
    static Run startSand(Corpse c, double now, int sandman) {
        // A sandman of zero or more marks a sand run; a negative value leaves it a plain dust run.
        Run r = start(c, now);
        r.sandman = sandman;
        return r;
    }

    /** An ash run: burnt black, crumbling from the head down on a fixed
     *  timing. */
    static Run startAsh(Corpse c, double now) {
        // Starts from the head whatever the configured dustStart is.
        Run r = start(c, now);
        r.burnt = true;
        r.ash = BURNT_ASH;
        r.from = VisceralConfig.DustStart.HEAD_DOWN;
        return r;
    }

    /** A small cloud of ash with some smoke, flecked over the entity's
     *  bounds. */
    static void ashPuff(LivingEntity e) {
        // Particle count is 12 plus 20 per cubic block of the bounding box, capped at 60. For
        // example, a 0.6 × 1.8 × 0.6 box is 0.648 cubic blocks, which gives 12 + 12.96 and so 24
        // particles. Every third particle (i = 0, 3, 6 …) is large smoke and the rest ash. Each
        // drifts with a small random sideways speed and rises at 0.03 to 0.07.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || e == null) return;
        AABB box = e.getBoundingBox();
        int n = (int) Math.min(60, 12 + box.getXsize() * box.getYsize()
                * box.getZsize() * 20);
        for (int i = 0; i < n; i++) {
            double x = box.minX + RANDOM.nextDouble() * box.getXsize();
            double y = box.minY + RANDOM.nextDouble() * box.getYsize();
            double z = box.minZ + RANDOM.nextDouble() * box.getZsize();
            level.addParticle(i % 3 == 0 ? ParticleTypes.LARGE_SMOKE
                            : ParticleTypes.ASH,
                    x, y, z, RANDOM.nextGaussian() * 0.02,
                    0.03 + RANDOM.nextDouble() * 0.04,
                    RANDOM.nextGaussian() * 0.02);
        }
    }

    /** Is any corpse currently dissolving? */
    static boolean any() { return !ACTIVE.isEmpty(); }

    /** Is this entity's corpse dusting? */
    static boolean dusting(LivingEntity entity) {
        // Skips the manager lookup when nothing is active. The answer comes from the corpse's dust
        // field, so a corpse whose run has ended but is still attached also counts.
        if (ACTIVE.isEmpty()) return false;
        Corpse c = RagdollManager.get().corpseOf(entity);
        return c != null && c.dust != null;
    }

    /** Corpses still crumbling. */
    static int crumbling() {
        // Counts only built runs that have not finished. build() passes this count plus one to
        // DustMath.crumbleSeconds.
        int n = 0;
        for (Run r : ACTIVE)
            if (r.crumble != null && !r.done) n++;
        return n;
    }

    /** May a corpse build its column this frame (budget not spent)? */
    static boolean mayBuild() {
        // Only checks the budget, resetting it on the first call in a new frame. The caller,
        // build(), is what increments builds.
        long frame = RenderState.frame;
        if (buildFrame != frame) {
            buildFrame = frame;
            builds = 0;
        }
        return builds < BUILDS_PER_FRAME;
    }

    /** Stop tracking a run. */
    static void forget(Run r) {
        ACTIVE.remove(r);
    }

    /**
     * Drops every run and every loose cube. Corpses still holding a Run keep its state, but it is
     * no longer counted.
     */
    static void clear() {
        ACTIVE.clear();
        DustCubes.clear();
    }

    // === construction ===

    /** Builds the run's crumble from the corpse's dust parts, aligned with
     *  {@link Run#bindings}, within the frame budget. */
    static void build(Corpse c, List<VoxelDamage.DustPart> parts,
                      PoseModel info, @Nullable ResourceLocation texture) {
        // Does nothing without a run, once the column is built or the run has ended, without a
        // rig, or when the budget is spent. An unbuilt run waits for a later call until step()
        // times it out.
        Run r = c.dust;
        if (r == null || !r.wantsParts() || c.rig == null || !mayBuild()) return;
        // Counts against the budget even if every part turns out to lack a binding.
        builds++;
        // Without a texture image, texel() returns -1 for every voxel.
        NativeImage image = texture == null ? null : ArmourVoxels.image(texture);
        List<VoxelCarver> carvers = new ArrayList<>(parts.size());
        List<Matrix4f> rest = new ArrayList<>(parts.size());
        float[] scale = new float[parts.size()];
        Quaternionf[] turn = new Quaternionf[parts.size()];
        // Parts without a rig binding are skipped. carvers, rest, parts, bindings and regions are
        // always appended together so they stay aligned. scale and turn are written at
        // carvers.size() before the append, which gives them the same index.
        for (VoxelDamage.DustPart p : parts) {
            Rig.Binding b = c.rig.bindings.get(p.part());
            if (b == null) continue;
            // Rest-pose model matrix of the part. A non-finite matrix becomes identity so the
            // placer never produces NaN positions.
            Matrix4f m = info.modelMatrix(p.part(), true, new Matrix4f());
            if (!m.isFinite()) m.identity();
            scale[carvers.size()] = (float) Math.cbrt(Math.abs(b.rel().determinant3x3()));
            turn[carvers.size()] = PoseMath.rotationOf(new Matrix4f(b.rel()), new Quaternionf());
            carvers.add(p.carver());
            rest.add(m);
            r.parts.add(p.part());
            r.bindings.add(b);
            r.regions.add(ClientHitShapes.regionOfPart(info, p.part()));
        }
        // Trims scale and turn to the number of parts actually kept.
        r.scale = Arrays.copyOf(scale, carvers.size());
        r.turn = Arrays.copyOf(turn, carvers.size());
        boolean yUp = info.yUp();
        // Takes a voxel centre from part space into rest model space, flipping y when the model
        // isn't y-up.
        DustCrumble.Placer placer = (part, g, x, j, k, out) -> {
            g.centerInPart(x, j, k, out);
            rest.get(part).transformPosition(out);
            if (!yUp) out.y = -out.y;
        };
        // Copied into a local so the lambda captures the colour fixed at build time.
        int base = r.ash;
        // Sand grains take their colour from their coordinates and part. Ash mixes the base colour
        // with the sampled texel, seeded by a hash of (x, j, k, part), so each voxel's variation
        // stays the same.
        DustCrumble.Painter painter = r.sandman >= 0
                ? (part, g, x, j, k) -> VoxelCarver.sandGrain(x, j, k, part)
                : (part, g, x, j, k) -> DustMath.ash(base,
                texel(image, g, x, j, k),
                x * 73856093 ^ j * 19349663 ^ k * 83492791 ^ part);
        int others = crumbling();
        r.crumble = new DustCrumble(carvers, placer, painter,
                r.sandman >= 0 ? VisceralConfig.DustStart.HEAD_DOWN : r.from, r.seed);
        r.seconds = r.sandman >= 0 ? SAND_SECONDS
                : r.burnt ? ASH_SECONDS
                : DustMath.crumbleSeconds(VisceralConfig.CLIENT.dustSeconds.get(), r.crumble.size(),
                others + 1);
        // lead is derived from the chosen seconds. start uses RenderState.now(), and step()
        // measures t from it.
        r.lead = DustMath.lead(r.seconds);
        r.start = RenderState.now();

        // Loose gibs turn to dust too, each at a random point in the run.
        r.gibs.addAll(c.gibs);
        // Each gib gets a moment between 0.15 and 0.85 of the fall; any not reached by the end are
        // flushed at the end of step().
        r.gibAt = new double[r.gibs.size()];
        for (int i = 0; i < r.gibAt.length; i++)
            r.gibAt[i] = 0.15 + RANDOM.nextDouble() * 0.7;
    }

    /** The texture colour (RGB) on the voxel's nearest face, for the ash
     *  tint. -1 when there's nothing to sample or the texel is nearly
     *  transparent. */
    static int texel(@Nullable NativeImage image, VoxelCarver.Grid g,
                     int i, int j, int k) {
        // to[] holds the distance in cells from the voxel to each side, in the order -x, +x, -y,
        // +y, -z, +z. The smallest wins, and ties go to the earlier side. For example, with grid
        // 4×8×4 and voxel (0,3,2), to = {0,3,3,4,2,1}, so best = 0, which is the min-x face.
        if (image == null) return -1;
        int[] to = {i, g.nx - 1 - i, j, g.ny - 1 - j, k, g.nz - 1 - k};
        int best = 0;
        for (int f = 1; f < 6; f++) if (to[f] < to[best]) best = f;
        // An even index is the min side of its axis (sign -1), an odd index the max side.
        int axis = best / 2;
        int sign = best % 2 == 0 ? -1 : 1;
        CubeGeo.Face face = VoxelCarver.findFace(g.cube, axis, sign);
        if (face == null) return -1;
        // Voxel centre, pushed onto the plane of the chosen face before asking the face for UV.
        Vector3f p = g.cellMin(i, j, k, new Vector3f()).add(g.cell.x * 0.5f, g.cell.y * 0.5f, g.cell.z * 0.5f);
        p.setComponent(axis, sign < 0 ? g.cube.min().get(axis) : g.cube.max().get(axis));
        float[] uv = face.uvAt(p);
        // UV is scaled to pixels and clamped, so coordinates outside 0..1 sample the edge pixel.
        int x = Math.max(0, Math.min(image.getWidth() - 1, (int) (uv[0] * image.getWidth())));
        int y = Math.max(0, Math.min(image.getHeight() - 1, (int) (uv[1] * image.getHeight())));
        // NativeImage packs pixels as ABGR. Alpha below 16 of 255 counts as empty, and the return
        // swaps red and blue into 0xRRGGBB.
        int abgr = image.getPixelRGBA(x, y);
        if (((abgr >>> 24) & 0xFF) < 16) return -1;
        return ((abgr & 0xFF) << 16) | (abgr & 0xFF00) | ((abgr >> 16) & 0xFF);
    }

    /** Shed the voxels that have fallen, and turn to dust any gib whose
     *  moment has come. Call every frame. */
    static void step(Corpse c, double now) {
        // Must run every frame. Besides shedding voxels, it tells the renderer through
        // VoxelDamage.dustChanged which parts' voxels changed, including on the final step after
        // end().
        Run r = c.dust;
        if (r == null) return;
        // An invalid corpse just leaves ACTIVE without being marked done.
        if (c.invalid) {
            ACTIVE.remove(r);
            return;
        }
        if (r.done) return;
        // While unbuilt, the run waits up to UNSEEN_SECONDS from asked. It then ends with doneAt
        // set AFTER seconds back, so over() is true at any later time.
        if (r.crumble == null) {
            if (now - r.asked > UNSEEN_SECONDS) end(r, now - AFTER);
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // Cube light follows the body each step; the full-bright default lasts only until a level
        // is present.
        if (level != null) r.light = BodyLight.drawnWith(c, level);
        double t = now - r.start;
        int n = r.crumble.size();
        // Every voxel the crumble releases becomes a thrown cube through bodyCube.
        DustCrumble.Sink sink = (part, g, x, j, k, rgb) ->
                bodyCube(r, part, g, x, j, k, rgb);
        // DustMath turns elapsed time, lead, duration and column size into how many voxels should
        // be ash and how many gone by now.
        r.crumble.advance(DustMath.ashBy(t, r.lead, r.seconds, n),
                DustMath.goneBy(t, r.lead, r.seconds, n), sink);

        // Gibs turn to dust once the run passes their moment.
        double way = (t - r.lead) / Math.max(1.0E-6, r.seconds);
        // way is the fraction of the fall past the lead, guarded against a zero duration. A gibAt
        // of -1 marks a gib already turned to dust.
        for (int i = 0; i < r.gibs.size(); i++)
            if (r.gibAt[i] >= 0 && way >= r.gibAt[i]) {
                gibToDust(r, r.gibs.get(i));
                r.gibAt[i] = -1;
            }

        // At the end of the fall, finish() flushes the remaining voxels and any gib not yet
        // reached dusts now, before the run ends.
        if (t >= DustMath.total(r.lead, r.seconds)) {
            r.crumble.finish(sink);
            for (int i = 0; i < r.gibs.size(); i++)
                if (r.gibAt[i] >= 0) {
                    gibToDust(r, r.gibs.get(i));
                    r.gibAt[i] = -1;
                }
            end(r, now);
        }

        // Tell the renderer which parts changed.
        for (int p = 0; p < r.parts.size(); p++)
            if (r.crumble.takeChanged(p))
                VoxelDamage.dustChanged(c.entity, r.parts.get(p));
    }

    /**
     * Ending also leaves ACTIVE; the Run stays on the corpse until over() hands it over.
     */
    private static void end(Run r, double now) {
        r.done = true;
        r.doneAt = now;
        ACTIVE.remove(r);
    }

    /** Voxel (i,j,k) of part {@code p}: spawned at its world position through
     *  that part's body and thrown outward from it. */
    private static void bodyCube(Run r, int p, VoxelCarver.Grid g,
                                 int i, int j, int k, int rgb) {
        // Places a cube at voxel (i, j, k) of part p. The voxel centre goes from part space into
        // body space through rel, then into world space as body.rot × p + body.pos.
        Rig.Binding b = r.bindings.get(p);
        RigidBody body = b.body();
        Vector3f centre = g.centerInPart(i, j, k, new Vector3f());
        Vector3f inBody = b.rel().transformPosition(centre.x, centre.y, centre.z, new Vector3f());
        // p_world = R * p_body + pos
        Vector3d w = body.rot.transform(new Vector3d(inBody.x, inBody.y, inBody.z)).add(body.pos);
        // Unit direction from the body centre. A voxel right at the centre keeps a zero vector and
        // gets no outward push.
        Vector3d away = new Vector3d(w).sub(body.pos);
        double len = away.length();
        if (len > 1.0E-6) away.div(len);
        // The outward push is 0.04 to 0.2 on top of 40% of the body's velocity. Vertical speed
        // gets an extra 0.05 to 0.13 lift.
        double pop = 0.04 + RANDOM.nextDouble() * 0.16;
        // Rotation is body rotation, then the part's turn within its body, then the cube's turn
        // within the part, so the loose cube keeps the piece's attitude.
        Quaternionf rot = new Quaternionf((float) body.rot.x, (float) body.rot.y,
                (float) body.rot.z, (float) body.rot.w).mul(r.turn[p]).mul(cubeTurn(g));
        // Half-extents are the grid cell times half the part scale. For example, a cell of 0.0625
        // at scale 1 gives 0.03125.
        float s = r.scale[p] * 0.5f;
        spawn(r, w.x, w.y, w.z,
                body.vel.x * 0.4 + away.x * pop + RANDOM.nextGaussian() * 0.02,
                body.vel.y * 0.4 + away.y * pop + 0.05 + RANDOM.nextDouble() * 0.08,
                body.vel.z * 0.4 + away.z * pop + RANDOM.nextGaussian() * 0.02,
                g.cell.x * s, g.cell.y * s, g.cell.z * s, rot, rgb);
    }

    /** The cube's rotation within its part, so the loose cube lies the way
     *  the model piece did. */
    static Quaternionf cubeTurn(VoxelCarver.Grid g) {
        // Takes the rotation of the cube's cube-to-part matrix.
        return PoseMath.rotationOf(new Matrix4f(
                g.cube.cubeToPart()), new Quaternionf());
    }

    /** One cube, out and free. Sand flows to its point; any other style
     *  crumbles to ash in the body's light. */
    private static void spawn(Run r, double x, double y, double z,
                              double vx, double vy, double vz,
                              float hx, float hy, float hz,
                              Quaternionf rot, int rgb) {
        if (r.sandman >= 0) {
            // Up to SAND_GRAINS cubes fly home; beyond that only every n-th
            // does and the rest fade in place.
            int total = r.crumble == null ? SAND_GRAINS : Math.max(1, r.crumble.size());
            // Only every n-th released cube flies home. For example, a 3000-voxel column gives
            // every = ceil(3000/1400) = 3, so releases 0, 3, 6 … fly, about 1000 in all. released
            // also counts gib and item cubes. An unbuilt crumble assumes SAND_GRAINS, so every is
            // 1.
            int every = Math.max(1, (int) Math.ceil(total / (double) SAND_GRAINS));
            // Home-flying grains get triple velocity plus 0.8 to 1.4 upward, and use the smallest
            // half-extent as their size. The rest fade in place over 0.6 to 1.0.
            if (r.released++ % every == 0)
                SandVoxels.flowHome(r.sandman, x, y, z,
                        vx * 3, vy * 3 + 0.8 + RANDOM.nextDouble() * 0.6, vz * 3,
                        Math.min(hx, Math.min(hy, hz)), rgb);
            else DustCubes.spawn(x, y, z, vx, vy, vz, hx, hy, hz,
                    rot, rgb, r.light, 0.6f + RANDOM.nextFloat() * 0.4f);
        } else {
            // Non-sand cubes live DustMath.life(seconds), varied between 0.75× and 1.25×.
            float life = DustMath.life(r.seconds) * (0.75f + RANDOM.nextFloat() * 0.5f);
            DustCubes.spawn(x, y, z, vx, vy, vz, hx, hy, hz,
                    rot, rgb, r.light, life);
        }
    }

    /** Turns a gib into dust cubes scattered through its box. */
    private static void gibToDust(Run r, Gibs.Gib g) {
        // Removal from the corpse doubles as a once-only guard. A gib that is no longer in the
        // corpse's list spawns nothing.
        if (!r.corpse.gibs.remove(g)) return;
        RigidBody b = g.body;
        // Cube edge of 0.0625; without a voxel count of its own, a gib's cube count is its box
        // volume divided by this edge cubed.
        double v = 0.0625;
        double volume = 8.0 * b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
        // For example, half-extents of 0.125 give volume 0.015625 and 64 cubes.
        int texels = g.voxels > 0 ? g.voxels
                : (int) Math.max(1, Math.round(volume / (v * v * v)));
        // Each cube takes an equal part of the volume, capped by the box. With 64 cubes in that
        // box, cbrt(0.015625/64) = 0.0625, so half = 0.03125. A gib claiming more voxels than its
        // box holds gets smaller cubes.
        float half = (float) (Math.cbrt(Math.min(volume, texels * v * v * v) / texels) * 0.5);
        Quaternionf rot = new Quaternionf((float) b.rot.x, (float) b.rot.y,
                (float) b.rot.z, (float) b.rot.w);
        Vector3d local = new Vector3d();
        // Each cube lands at a uniformly random point of the gib's oriented box and drifts gently
        // upward.
        for (int n = 0; n < texels; n++) {
            local.set((RANDOM.nextDouble() * 2 - 1) * b.halfExtents.x,
                    (RANDOM.nextDouble() * 2 - 1) * b.halfExtents.y,
                    (RANDOM.nextDouble() * 2 - 1) * b.halfExtents.z);
            Vector3d w = b.rot.transform(local, new Vector3d()).add(b.pos);
            // Sand colours come from bits of the loop counter; ash takes a random seed with no
            // texel.
            spawn(r, w.x, w.y, w.z,
                    RANDOM.nextGaussian() * 0.03, 0.06 + RANDOM.nextDouble() * 0.08,
                    RANDOM.nextGaussian() * 0.03, half, half, half, rot,
                    r.sandman >= 0 ? VoxelCarver.sandGrain(n, n >> 2, n >> 4, 0)
                            : DustMath.ash(r.ash, -1, RANDOM.nextInt()));
        }
    }

    /** The current run, if this corpse is being drawn with its column built. */
    @Nullable
    static Run drawing(LivingEntity entity) {
        // Non-null only during the corpse render pass, for this very entity, and only once its
        // column is built.
        Corpse c = RenderState.corpse;
        if (RenderState.mode != RenderState.Mode.CORPSE || c == null
                || c.entity != entity || c.dust == null
                || c.dust.crumble == null) return null;
        return c.dust;
    }

    /** Crumbles a worn armour carver along with the body region beneath it;
     *  returns whether its voxels changed. */
    static boolean armour(Run r, VoxelCarver carver,
                          @Nullable BodyRegion region, Matrix4f partWorld,
                          @Nullable ResourceLocation texture) {
        // Each armour carver gets its own column on first use, keyed by identity and kept for the
        // rest of the run.
        DustCrumble a = r.armour.get(carver);
        if (a == null) {
            NativeImage image = texture == null ? null : ArmourVoxels.image(texture);
            int base = r.ash;
            // Unlike the body placer, this one always flips y and applies no rest matrix, since
            // partWorld places the cubes later.
            DustCrumble.Placer placer = (p, g, i, j, k, out) -> {
                g.centerInPart(i, j, k, out);
                out.y = -out.y;
            };
            // Same ash tint as the body, but the hash leaves out the part index, as the column has
            // only part 0.
            DustCrumble.Painter painter = (p, g, i, j, k) -> DustMath.ash(base,
                    texel(image, g, i, j, k),
                    i * 73856093 ^ j * 19349663 ^ k * 83492791);
            a = new DustCrumble(List.of(carver), placer, painter, r.from,
                    r.seed ^ System.identityHashCode(carver));
            r.armour.put(carver, a);
        }
        int n = a.size();
        // Scale and rotation come from partWorld, as for body parts. Cube positions from partWorld
        // are offset by RenderState.cam to give world coordinates.
        float scale = (float) Math.cbrt(Math.abs(partWorld.determinant3x3()));
        Quaternionf turn = PoseMath.rotationOf(new Matrix4f(partWorld), new Quaternionf());
        Vector3d cam = new Vector3d(RenderState.cam);
        DustCrumble.Sink sink = (p, g, i, j, k, rgb) -> {
            Vector3f w = partWorld.transformPosition(g.centerInPart(i, j, k, new Vector3f()));
            float s = scale * 0.5f;
            spawn(r, cam.x + w.x, cam.y + w.y, cam.z + w.z,
                    RANDOM.nextGaussian() * 0.03, 0.05 + RANDOM.nextDouble() * 0.08,
                    RANDOM.nextGaussian() * 0.03, g.cell.x * s, g.cell.y * s, g.cell.z * s,
                    new Quaternionf(turn).mul(cubeTurn(g)), rgb);
        };
        // Follow the share of the region underneath.
        double gone = r.share(region, false);
        // Once the region beneath is fully gone, the armour finishes. Otherwise the region's
        // shares scale to this column's size. For example, n = 200 with shares 0.3 incoming and
        // 0.25 gone gives 60 and 50.
        if (gone >= 1) a.finish(sink);
        else a.advance((int) Math.round(r.share(region, true) * n),
                (int) Math.round(gone * n), sink);
        // The column has a single part, so index 0 holds its change flag.
        return a.takeChanged(0);
    }

    /**
     * A held item, once its hand's part has crumbled past {@link #ITEM_AT},
     * bursts into dust cubes. Call every frame the hand exists; returns true
     * while the item should be skipped.
     */
    static boolean itemGone(Corpse c, HumanoidArm arm,
                            ItemStack stack, Object hand, @Nullable RigidBody body) {
        // An empty stack or a missing run never hides the item. Once an arm's item has burst, the
        // answer stays true for the rest of the run.
        Run r = c.dust;
        if (r == null || stack.isEmpty()) return false;
        if (r.itemsGone.contains(arm)) return true;
        // An unbuilt run that hasn't ended leaves the item shown.
        if (r.crumble == null && !r.done) return false;
        // The share of the part that is hand by identity. If hand is none of the run's parts it
        // stays 0, so the item lasts until the run is done, when the share becomes 1.
        double share = r.done ? 1 : 0;
        for (int p = 0; p < r.parts.size(); p++)
            if (r.crumble != null && !r.done && r.parts.get(p) == hand)
                share = r.crumble.share(p, false);
        if (share < ITEM_AT) return false;

        // Burst the item into dust where the hand is.
        r.itemsGone.add(arm);
        // Bursts at the hand body's position, or at the entity's mid-height when there is none.
        Vector3d at = body != null ? new Vector3d(body.pos)
                : new Vector3d(c.entity.getX(),
                c.entity.getY() + c.entity.getBbHeight() * 0.5,
                c.entity.getZ());
        int texels = itemTexels(c.entity, stack);
        // About 0.0266 half-extent: a little under half of a 0.0625 cube.
        float half = 0.0625f * 0.425f;
        Quaternionf rot = body != null ? new Quaternionf((float) body.rot.x,
                (float) body.rot.y, (float) body.rot.z, (float) body.rot.w)
                : new Quaternionf();
        // One cube per visible texel, in a Gaussian cloud slightly below the point.
        for (int n = 0; n < texels; n++)
            spawn(r, at.x + RANDOM.nextGaussian() * 0.12,
                    at.y - 0.1 + RANDOM.nextGaussian() * 0.15,
                    at.z + RANDOM.nextGaussian() * 0.12,
                    RANDOM.nextGaussian() * 0.03,
                    0.06 + RANDOM.nextDouble() * 0.08,
                    RANDOM.nextGaussian() * 0.03, half, half, half, rot,
                    DustMath.ash(r.ash, -1, RANDOM.nextInt()));
        return true;
    }

    /** Number of visible texels on the item's particle sprite, used to scale
     *  the burning-up particle count with how big the item looks. */
    private static final Map<Item, Integer>
            ITEM_TEXELS = new IdentityHashMap<>();

    /**
     * Counts the non-transparent pixels of frame 0 of the item's particle sprite, and caches the
     * count per Item in ITEM_TEXELS. clear() never empties the cache, so the first stack and
     * holder seen for an item decide its count.
     */
    private static int itemTexels(LivingEntity holder, ItemStack stack) {
        return ITEM_TEXELS.computeIfAbsent(stack.getItem(), item -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                BakedModel model = mc.getItemRenderer()
                        .getModel(stack, mc.level, holder, 0);
                TextureAtlasSprite sprite = model.getParticleIcon();
                SpriteContents
                        contents = sprite.contents();
                int n = 0;
                for (int x = 0; x < contents.width(); x++)
                    for (int y = 0; y < contents.height(); y++)
                        n += contents.isTransparent(0, x, y) ? 0 : 1;
                // Large sprites scale down to at most 256 cubes.
                double area = (double) contents.width() * contents.height();
                // Sprites over 256 pixels scale down. For example, 32×32 with 600 opaque pixels
                // gives 600 × 256 / 1024 = 150, while 16×16 with 150 opaque keeps 150.
                return area > 256.0
                        ? (int) Math.max(1, Math.round(n * 256 / area))
                        : Math.max(1, n);
            } catch (RuntimeException e) {
                // Any runtime failure while looking up the model or sprite falls back to 40 cubes.
                return 40;
            }
        });
    }
}
