/*
 * Removes blocks from the world for the hero in three ways: a fast dash breaks the layers found
 * ahead of it, a crater queues packed cell positions that the server tick drains over later ticks,
 * and take removes one block at a time. All three draw on one per-player, per-tick allowance kept
 * in SPENT. left() rolls that allowance over whenever the game time changes, and every path calls
 * spend after removing, so later paths in the same tick see less. Each removal passes mayBreak and
 * then remove. Nearby clients then get a HeroBreakPacket whose kind byte is 0 for craters, 1 for
 * dashes and 2 for single blocks.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.HeroBreakPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block breaking for the hero: piercing through blocks ahead of a dash, and craters that are
 * worked off a little at a time on the server tick. The number of blocks taken per tick is
 * limited per player.
 */
public final class HeroBreak {
    private HeroBreak() {}

    /** Blocks a crater will look at in one tick - breakable or not. */
    private static final int MOST_LOOKED = 1024;

    /**
     * Craters still pending, in the order they were opened; onServerTick works each one once per
     * tick, so older jobs draw on a shared player allowance first.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    /** A crater still being worked off: its cells, and how far through them it is. */
    private static final class Job {
        final ServerPlayer hero;
        final ServerLevel level;
        final Vec3 middle;
        final double force;
        /**
         * Packed BlockPos longs, columns nearest the middle first and each column from its surface
         * downward; next is the index of the next cell to look at and only ever grows.
         */
        final long[] cells;
        int next;

        Job(ServerPlayer hero, ServerLevel level, Vec3 middle, double force, long[] cells) {
            this.hero = hero;
            this.level = level;
            this.middle = middle;
            this.force = force;
            this.cells = cells;
        }
    }

    /** Per player: the tick last counted, and the blocks taken in it. */
    private static final Map<Player, long[]> SPENT = EntityKeys.weakMap();

    /** Distance between the corridor's sample steps. */
    private static final double STEP = 0.5;

    /** Ticks after the last pierce before the charge is filled up again. */
    private static final int PIERCE_FRESH = 10;

    /** Ticks between shockwaves from breaking through. */
    private static final int BURST_EVERY = 14;

    /** Ticks between slams when the dash is stopped. */
    private static final int STOP_EVERY = 20;

    /** Shockwave force of a burst at no speed, and what full dash speed adds to it. */
    private static final double BURST_FORCE = 0.3;
    /**
     * A burst's force is BURST_FORCE plus this times the share of dash speed, so at half the dash
     * speed it is 0.3 + 0.45 * 0.5 = 0.525.
     */
    private static final double BURST_FORCE_FULL = 0.45;

    /** A dash heading down steeper than this does not slam when stopped. */
    private static final double DOWN = 0.7;

    /** How near, beyond a tick's travel, the stopping block has to be before it stops the dash. */
    private static final double STOP_NEAR = 1.0;

    /** How far below the impact the ground is searched for. */
    private static final int GROUND_LOOK = 4;

    /** Ticks after which refused blocks may be reported again. */
    private static final int TOLD_EVERY = 20;

    /** May the hero take blocks out of the world at all. */
    public static boolean enabled() {
        // Read from the config on every call, so a changed setting takes effect on the next check.
        return VisceralConfig.setting(VisceralConfig.COMMON.heroBreaksBlocks);
    }

    /** How hard a block may be and still be taken. */
    public static double cap() {
        return VisceralConfig.setting(VisceralConfig.COMMON.heroBreakHardness);
    }

    /**
     * Air, blocks with a block entity and wither-immune blocks are refused outright; a negative
     * hardness is refused, and the cap is inclusive, so with a cap of 5 a hardness of exactly 5 is
     * taken.
     */
    public static boolean breakable(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.hasBlockEntity() || state.is(BlockTags.WITHER_IMMUNE)) return false;
        // Liquid blocks are never taken.
        if (!state.getFluidState().isEmpty() && state.getBlock() instanceof LiquidBlock) return false;
        // Dropping later with a null block entity relies on this check having already excluded
        // blocks that have one.
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0 && hardness <= cap();
    }

    /** What taking this block out of the world costs in energy. */
    public static double toughness(BlockGetter level, BlockPos pos, BlockState state) {
        return HeroMath.toughness(state.getDestroySpeed(level, pos), state.getBlock().getExplosionResistance());
    }

    /** May the hero take this block at all. */
    public static boolean mayBreak(ServerPlayer hero, ServerLevel level, BlockPos pos, BlockState state) {
        // Cheap block checks come first, then the level's interaction rule and a loaded chunk,
        // then the player's own build rights, and the platform hook gets the last say.
        if (!breakable(level, pos, state)) return false;
        if (!level.mayInteract(hero, pos) || !level.hasChunkAt(pos)) return false;
        if (!hero.mayBuild() || hero.gameMode.getGameModeForPlayer().isBlockPlacingRestricted()) return false;
        return Platform.services().mayBreak(level, pos, state, hero);
    }

    /**
     * Takes the block out of the world. The block's fluid is left in its place.
     */
    static void remove(ServerPlayer hero, ServerLevel level, BlockPos pos, BlockState state) {
        // Only now and then does a broken block drop anything.
        if (level.random.nextDouble() < 0.06) {
            Block.dropResources(state, level, pos, null, hero, net.minecraft.world.item.ItemStack.EMPTY);
        }
        // Flag 3 updates neighbours and sends the change to clients; the fluid's legacy block is
        // air when the state holds no fluid, so a waterlogged block leaves its water behind.
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
    }

    /** Blocks the hero may still take this tick - from his size now and from what he has already taken. */
    private static int left(ServerPlayer hero) {
        long now = hero.level().getGameTime();
        // One two-slot array per player: slot 0 is the game tick it counts for, slot 1 the blocks
        // taken in that tick.
        long[] spent = SPENT.computeIfAbsent(hero, h -> new long[] {now, 0});
        // The count is reset lazily here rather than by a tick handler, so the first call in a new
        // tick starts from zero.
        if (spent[0] != now) {
            spent[0] = now;
            spent[1] = 0;
        }
        // The result can go negative: if HeroTitan.breaks gives 40 and 45 have been spent, this
        // returns -5, which budget clamps and the loops treat as nothing left.
        return HeroTitan.breaks(HeroSerum.size(hero), 64) - (int) spent[1];
    }

    /** How many blocks are left this tick - never less than nought. */
    static int budget(ServerPlayer hero) {
        return Math.max(0, left(hero));
    }

    /** Counts blocks taken this tick. */
    static void spent(ServerPlayer hero, int count) {
        // Calling left first rolls the counter into the current tick and creates the entry, since
        // spend adds to a stale tick or drops the count when no entry exists.
        left(hero);
        spend(hero, count);
    }

    private static void spend(ServerPlayer hero, int count) {
        long[] spent = SPENT.get(hero);
        // Without an entry the count is lost; every caller reaches left() for this hero before
        // spending.
        if (spent != null) spent[1] += count;
    }

    /** What stands in the body's path, nearest first, and the block that cannot be broken, if any. */
    public record Corridor(List<Layer> layers, @Nullable BlockPos wall) {}

    /** The breakable blocks met at one step, their greatest toughness, and how far along the step is. */
    public record Layer(List<BlockPos> blocks, double toughness, double distance) {}

    /**
     * Walks the body's path in steps and reports the blocks in its way, layer by layer.
     */
    public static Corridor corridor(BlockGetter level, AABB swept, Vec3 dir, double reach) {
        List<Layer> layers = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        // With a reach of 2.3 this gives ceil(4.6) = 5, so steps run at 0, 0.5, 1.0, 1.5, 2.0 and
        // the last one is clamped to 2.3.
        int steps = (int) Math.ceil(reach / STEP);
        var at = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= steps; i++) {
            double along = Math.min(reach, i * STEP);
            AABB box = swept.move(dir.scale(along));
            List<BlockPos> found = null;
            double toughest = 0;
            // Taking a hair off the maximum keeps a box ending exactly on a block boundary from
            // reaching into the next block; the minimum Y is nudged up likewise so a box sitting a
            // hair below a whole number does not sweep the floor.
            int x1 = (int) Math.floor(box.maxX - 1.0E-4);
            int y1 = (int) Math.floor(box.maxY - 1.0E-4);
            int z1 = (int) Math.floor(box.maxZ - 1.0E-4);
            for (int x = (int) Math.floor(box.minX); x <= x1; x++)
            for (int y = (int) Math.floor(box.minY + 1.0E-4); y <= y1; y++)
            for (int z = (int) Math.floor(box.minZ); z <= z1; z++) {
                at.set(x, y, z);
                BlockState state = level.getBlockState(at);
                if (state.isAir()) continue;
                VoxelShape shape = state.getCollisionShape(level, at);
                // Only the collision shape's bounding box is tested, so a partial block counts as
                // soon as its bounds overlap the box; blocks with no collision are passed over.
                if (shape.isEmpty() || !shape.bounds().move(x, y, z).intersects(box)) continue;
                // A block already met at an earlier step is not counted again, so each block
                // belongs to the first layer that reaches it.
                if (!seen.add(at.immutable())) continue;
                // Layers before this step are returned, while blocks gathered so far in this step
                // are dropped along with it.
                if (!breakable(level, at, state)) {
                    // The first unbreakable block ends the path.
                    return new Corridor(layers, at.immutable());
                }
                if (found == null) found = new ArrayList<>(4);
                found.add(at.immutable());
                // A layer costs as much as its toughest block, not the sum of its blocks.
                toughest = Math.max(toughest, toughness(level, at, state));
            }
            // Steps that meet nothing add no layer, so distances between layers can jump.
            if (found != null) layers.add(new Layer(found, toughest, along));
        }
        return new Corridor(layers, null);
    }

    /** The box a body is checked with: slightly wider sideways, slightly shorter in height. */
    public static AABB sweep(AABB feet) {
        // Grows the box by 0.02 on each side in X and Z and shrinks it by 0.001 at top and bottom.
        return feet.inflate(0.02, -0.001, 0.02);
    }

    /**
     * Breaks what lies ahead of a fast dash, paying for each layer out of the pierce charge, and stops
     * the dash at what cannot be broken.
     */
    static void ahead(ServerPlayer hero, HeroSerum.State s, Vec3 dir, double speed) {
        // Slower than 90% of the break speed derived from cruise, or dead, and nothing at all
        // happens.
        if (speed < HeroMath.breakSpeed(HeroSerum.cruise(hero)) * 0.9 || !hero.isAlive()) return;
        if (!enabled()) {
            // The wall reaction still runs with breaking off, so the dash can still be stopped.
            HeroWall.flown(hero, s, dir, speed); // Breaking is off: only the wall reaction.
            return;
        }
        ServerLevel level = hero.serverLevel();
        long now = level.getGameTime();
        // The charge is refilled only when more than 10 ticks have passed since the last pierce:
        // with pierceAt at 100 it refills at tick 111, and at 110 the leftover charge carries on,
        // so a long tunnel wears it down.
        if (now - s.pierceAt > PIERCE_FRESH) {
            s.pierce = HeroMath.pierceEnergy(speed, HeroSerum.dash(hero)) * HeroTitan.pierce(HeroSerum.size(hero));
            // A fresh charge starts a new dig.
            s.pierceFrom = null;
        }
        // Applied every tick to whatever charge there is, refilled or carried over, with the
        // dash's vertical heading.
        s.pierce = HeroMath.digLimit(s.pierce, dir.y);
        // The look-ahead grows with speed: at a speed of 3 the corridor reaches 1.2 blocks.
        Corridor ahead = corridor(level, sweep(hero.getBoundingBox()), dir, speed * 0.2 + 0.6);
        if (ahead.layers.isEmpty() && ahead.wall == null) return;

        int done = 0;
        List<BlockPos> broken = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        BlockPos stop = ahead.wall;
        double stopAt = Double.MAX_VALUE;
        for (Layer layer : ahead.layers) {
            double price = HeroMath.pierceCost(layer.toughness);
            // All of a layer or none of it.
            boolean may = price <= s.pierce + 1.0E-6 && left(hero) >= layer.blocks.size();
            // Every block of the layer is cleared before any is removed, which keeps a layer
            // all-or-nothing.
            if (may) for (BlockPos pos : layer.blocks) may &= mayBreak(hero, level, pos, level.getBlockState(pos));
            if (!may) {
                refuse(hero, s, level, layer.blocks, now);
                // A refused layer becomes the stopping point, measured by its distance along the
                // path.
                stop = layer.blocks.get(0);
                stopAt = layer.distance;
                break;
            }
            for (BlockPos pos : layer.blocks) {
                BlockState state = level.getBlockState(pos);
                remove(hero, level, pos, state);
                broken.add(pos);
                states.add(state);
            }
            spend(hero, layer.blocks.size());
            s.pierce -= price;
            s.pierceAt = now;
            done++;
            // Set only by the first layer broken under a fresh charge, and read by craterFrom to
            // start a crater where the dig began.
            if (s.pierceFrom == null) s.pierceFrom = Vec3.atBottomCenterOf(layer.blocks.get(0));
        }
        // The wall is the stopping point only when no layer was refused first; its distance is
        // then measured straight from the hero's position to its centre.
        if (ahead.wall != null && stop == ahead.wall) {
            refuse(hero, s, level, List.of(ahead.wall), now);
            stopAt = Math.sqrt(hero.distanceToSqr(Vec3.atCenterOf(ahead.wall)));
        }
        if (done > 0) {
            burst(hero, s, dir, speed, broken, states, now); // one burst for the whole pass, not one per block
            // Sent with empty lists so the hero learns the charge that remains after the pass.
            VisceralNetwork.sendTo(hero, new dev.tomer.visceral.net.HeroRefusedPacket((float) s.pierce, List.of(), List.of()));
        }
        // With a speed of 4 the stop must lie within 4 / 20 + 1.0 = 1.2 blocks before the dash
        // slams.
        if (stop != null && stopAt <= speed / 20.0 + 1.0) stopped(hero, s, dir, speed, now);
    }

    /** Tells the hero which blocks did not fall, each only once per {@link #TOLD_EVERY} ticks. */
    private static void refuse(
        ServerPlayer hero, HeroSerum.State s, ServerLevel level, List<BlockPos> blocks, long now
    ) {
        // Every 20 ticks the told set is emptied, so a block still refused after that is reported
        // again.
        if (now - s.toldAt0 >= TOLD_EVERY) {
            s.toldAt0 = now;
            s.toldBlocks.clear();
        }
        List<BlockPos> fresh = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : blocks) {
            // A duplicate position is not added again, so within one window each block is told
            // once.
            if (s.toldBlocks.add(pos)) {
                fresh.add(pos);
                states.add(level.getBlockState(pos));
            }
        }
        if (!fresh.isEmpty()) {
            VisceralNetwork.sendTo(hero, new dev.tomer.visceral.net.HeroRefusedPacket((float) s.pierce, fresh, states));
        }
    }

    /**
     * Shows the broken blocks to everyone near, and at most every {@link #BURST_EVERY} ticks sends out a
     * shockwave with sounds scaled by the dash speed.
     */
    private static void burst(
        ServerPlayer hero, HeroSerum.State s, Vec3 dir, double speed, List<BlockPos> broken,
        List<BlockState> states, long now
    ) {
        ServerLevel level = hero.serverLevel();
        // The effects centre on the first broken block, which lies in the nearest layer.
        Vec3 at = Vec3.atCenterOf(broken.get(0));
        // The broken blocks are always shown; only the shockwave and sounds below are throttled.
        toEveryone(level, at, new HeroBreakPacket((byte) 1, at, dir, 1.0F, broken, states));
        if (now - s.burstAt < BURST_EVERY) return;
        s.burstAt = now;
        // The share is capped at 1, so dashing faster than the dash speed adds nothing; at half
        // speed the smash volume is 2.0.
        double share = Math.min(1.0, speed / HeroSerum.dash(hero));
        double force = BURST_FORCE + BURST_FORCE_FULL * share;
        HeroBlast.impact(level, at, force);
        HeroSerum.sound(level, at, "hero.smash", 1.5F + (float) share, 1.0F);
        HeroSerum.sound(level, at, "hero.crack", 1.2F + (float) share, 1.1F);
        HeroSerum.sound(level, at, "hero.crunch", 1.5F, 0.8F);
        HeroGrip.burst(hero, speed);
    }

    /** The dash was stopped: slam, unless heading steeply down, too soon, or handled otherwise. */
    private static void stopped(ServerPlayer hero, HeroSerum.State s, Vec3 dir, double speed, long now) {
        // Steep downward dashes never slam here, and a slam within 20 ticks of the last one is
        // skipped.
        if (dir.y < -DOWN || now - s.stopAt < STOP_EVERY) return;
        // When the wall reaction handles the stop, or the hero cannot act or holds a body, stopAt
        // is left alone, so a later stop may still slam.
        if (HeroWall.flown(hero, s, dir, speed) || !HeroMoves.mayAct(hero) || HeroGrip.holdsBody(hero)) return;
        s.stopAt = now;
        // Strength is the share of dash speed clamped to 0.15 through 1, so even a slow stop slams
        // a little.
        double strength = Math.max(0.15, Math.min(1.0, speed / HeroSerum.dash(hero)));
        HeroBlast.slam(hero, hero.position(), strength, HeroMath.slamForce(strength), null);
    }

    /**
     * Where a crater starts: where the latest pierce began digging, if it is recent and in this level,
     * otherwise the given point.
     */
    static Vec3 craterFrom(ServerPlayer hero, ServerLevel level, Vec3 from) {
        HeroSerum.State s = HeroSerum.state(hero);
        // The level is compared by identity with the hero's current one, and the dig start counts
        // only within 10 ticks of the last pierce.
        return s != null && s.pierceFrom != null && level == hero.serverLevel()
            && hero.level().getGameTime() - s.pierceAt <= PIERCE_FRESH ? s.pierceFrom : from;
    }

    /**
     * Opens a crater. Its blocks are queued and broken over the following ticks, within the hero's
     * per-tick budget.
     */
    public static void crater(ServerPlayer hero, Vec3 at, double radius, double force) {
        crater(hero, hero.serverLevel(), at, radius, force);
    }

    static void crater(ServerPlayer hero, ServerLevel level, Vec3 at, double radius, double force) {
        // Disabled breaking or a radius of zero or less queues no job.
        if (!enabled() || radius <= 0) return;
        // Lowering the point by 0.2 puts something resting on a block inside that block; the loop
        // then steps down at most four times to find collision, and ends four blocks lower when
        // none is found.
        BlockPos.MutableBlockPos ground = BlockPos.containing(at.x, at.y - 0.2, at.z).mutable();
        for (int look = 0; look < GROUND_LOOK; look++) {
            if (!level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()) break;
            ground.move(0, -1, 0);
        }
        JOBS.add(new Job(
            hero, level, at, force,
            cells(ground.immutable(), radius, level.random.nextInt(1 << 16), level)
        ));
    }

    /**
     * The highest solid block within two blocks above or below {@code y}, or {@link Integer#MIN_VALUE}
     * if there is none.
     */
    private static int surface(Level level, int x, int y, int z) {
        var at = new BlockPos.MutableBlockPos();
        // Five heights are tried, from y + 2 down to y - 2; positions in unloaded chunks count as
        // empty.
        for (int top = y + 2; top >= y - 2; top--) {
            at.set(x, top, z);
            if (level.hasChunkAt(at) && !level.getBlockState(at).getCollisionShape(level, at).isEmpty()) return top;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The crater's cells as packed positions: per column its depth from {@link HeroMath#craterColumn},
     * taken down from the surface, nearest columns first.
     */
    private static long[] cells(BlockPos middle, double radius, int seed, Level level) {
        double depth = HeroMath.craterDepth(radius);
        // Columns are tried out to 1.25 times the radius, so a radius of 4 gives r = 5 and an 11
        // by 11 square; columns whose depth is zero or less are left out.
        int r = (int) Math.ceil(radius * 1.25);
        List<int[]> column = new ArrayList<>(); // {dx, dz, depth}
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                double down = HeroMath.craterColumn(dx, dz, middle.getX() + dx, middle.getZ() + dz, radius, depth, seed);
                // The depth is rounded up, so a column depth of 0.3 still takes one block.
                if (down > 0) column.add(new int[] {dx, dz, (int) Math.ceil(down)});
            }
        // Nearest the blast first.
        column.sort(java.util.Comparator.comparingInt(c -> c[0] * c[0] + c[1] * c[1]));
        List<Long> out = new ArrayList<>();
        for (int[] c : column) {
            int top = surface(level, middle.getX() + c[0], middle.getY(), middle.getZ() + c[1]);
            // A column with no surface near the middle's height gives no cells, and cells stop at
            // the level's lowest Y.
            for (int n = 0; top != Integer.MIN_VALUE && n < c[2] && top - n >= Entities.minY(level); n++)
                out.add(BlockPos.asLong(middle.getX() + c[0], top - n, middle.getZ() + c[1]));
        }
        long[] cells = new long[out.size()];
        for (int i = 0; i < cells.length; i++) cells[i] = out.get(i);
        return cells;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens once per tick, in the END phase; the blast waves advance every tick even
        // with no crater pending.
        if (event.phase != TickEvent.Phase.END) return;
        HeroBlast.waves();
        if (JOBS.isEmpty()) return;
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            // The player may have left, and their pending blocks must not outlive them.
            if (job.hero.hasDisconnected() || !grow(job)) it.remove();
        }
    }

    /** Works a crater on by one tick; returns whether cells are left. */
    private static boolean grow(Job job) {
        ServerPlayer hero = job.hero;
        ServerLevel level = job.level;
        // The budget is his on every job: overlapping craters may not break more than he can carry.
        int budget = left(hero);
        int looked = 0;
        List<BlockPos> broken = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        var at = new BlockPos.MutableBlockPos();
        // Looked counts skipped cells too, so a crater that is mostly air or refused still takes
        // at most 1024 lookups per tick.
        while (job.next < job.cells.length && broken.size() < budget && looked < MOST_LOOKED) {
            // The index moves on before any check, so a cell that is unloaded, refused or already
            // air is never looked at again.
            at.set(job.cells[job.next++]);
            looked++;
            if (!level.hasChunkAt(at)) continue;
            BlockState state = level.getBlockState(at);
            if (state.isAir() || !breakable(level, at, state)) continue;
            BlockPos pos = at.immutable();
            if (!mayBreak(hero, level, pos, state)) continue;
            remove(hero, level, pos, state);
            broken.add(pos);
            states.add(state);
        }
        // Spent once after the loop, which the budget check in the loop condition already bounds.
        spend(hero, broken.size());
        if (!broken.isEmpty()) toEveryone(level, job.middle,
            new HeroBreakPacket((byte) 0, job.middle, new Vec3(0.0, 1.0, 0.0), (float) job.force, broken, states));
        return job.next < job.cells.length;
    }

    private static void toEveryone(ServerLevel level, Vec3 at, HeroBreakPacket packet) {
        // Every player within 96 blocks of the point gets the packet.
        VisceralNetwork.sendNear(level, at, 96.0, packet);
    }

    /**
     * Takes one block out of the world and tells everyone near. Returns whether it was taken.
     */
    static boolean take(ServerPlayer hero, ServerLevel level, BlockPos pos, Vec3 way) {
        BlockState state = level.getBlockState(pos);
        // A single block needs at least one block of allowance left and the same permission checks
        // as the other paths.
        if (left(hero) <= 0 || !mayBreak(hero, level, pos, state)) return false;
        remove(hero, level, pos, state);
        spend(hero, 1);
        Vec3 at = Vec3.atCenterOf(pos);
        toEveryone(level, at, new HeroBreakPacket((byte) 2, at, way, 0.2F, List.of(pos), List.of(state)));
        return true;
    }

    /**
     * Drops every pending crater and every player's count, and clears the blast state with them.
     */
    static void clear() {
        JOBS.clear();
        SPENT.clear();
        HeroBlast.clear();
    }

    /**
     * Runs the dash check with the hero's stored state, and does nothing when the hero has none.
     */
    public static void testAhead(ServerPlayer hero, Vec3 dir, double speed) {
        HeroSerum.State s = HeroSerum.state(hero);
        if (s != null) ahead(hero, s, dir, speed);
    }

    /** The dash's pierce charge, or 0 without a state. */
    public static double testPierce(ServerPlayer hero) {
        HeroSerum.State s = HeroSerum.state(hero);
        return s == null ? 0 : s.pierce;
    }

    /** Whether a crater of this hero is still being worked off. */
    public static boolean testGrowing(ServerPlayer hero) {
        // Compares by identity, so a reconnected player object does not match jobs queued by the
        // old one.
        for (Job j : JOBS) if (j.hero == hero) return true;
        return false;
    }

    /** Stops this hero's craters, blasts and bowling. Blocks already broken are not put back. */
    public static void testStop(ServerPlayer hero) {
        JOBS.removeIf(j -> j.hero == hero);
        HeroBlast.forget(hero);
        HeroBowling.forget(hero);
    }

}
