/*
 * Turns the landings, footfalls and leg swings of scaled-up mobs into broken blocks and impulses
 * on the mobs nearby. A landing enters landedAt, which stomps, crushes the mobs in a round and
 * sends a shockwave. Then, if the mob may grief, it plans a crater layer by layer and spends a
 * share of the landing's kinetic energy breaking blocks, each priced by hardness. Energy left over
 * becomes a Dig that tickDigs goes on spending on later ticks. Every break goes through
 * breakBlock, which shares per-tick counters that newTick resets when the server tick number
 * changes, and heaps the drops that flushDrops pops at that moment. Maps from EntityKeys.weakMap
 * remember each mob's landings, quiet periods, kicks, fall-throughs and shockwave counts; clear
 * empties most of them.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.HardFeel;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BodyWeight;
import dev.tomer.visceral.hit.FallWeight;
import dev.tomer.visceral.hit.FlingSpeed;
import dev.tomer.visceral.hit.HeavyLandings;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.Tags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lets scaled mobs break and shake the terrain around them: landing craters, stomps, shockwaves
 * and leg kicks while walking.
 *
 * <p>Breaking is paid for block by block: each block has a cost from its hardness, spent from the
 * landing's energy. Drops are not spawned at the break; they are gathered into heaps per
 * {@link #HEAP_CELL}-block cell and popped once the tick changes.
 *
 * <p>Full break bursts are limited to {@link #BURSTS_A_TICK} per tick, and the blocks broken per
 * tick to {@link #mostAllTick()}. A crater that does not finish in one tick carries its remaining
 * energy over to later ticks.
 */
public final class SizeTerrain {

    /**
     * Everything here is static, so no instance is ever made.
     */
    private SizeTerrain() {
    }

    // ====================================================================================
    // Mass
    // ====================================================================================

    /** Estimated mass of the mob in kilograms, from its grab weight. */
    static double massKg(LivingEntity e) {
        // Every mass in this class passes through here: crater energy, stomps, kicks, shoves and
        // crush ratios. Changing it shifts all of them together.
        return BodyWeight.ragdollMass(MobGrabs.weight(e));
    }

    // ====================================================================================
    // Switches
    // ====================================================================================

    /** Whether scaled mobs touch the terrain at all; on while the config is not loaded. */
    static boolean on() {
        // Reading the setting throws IllegalStateException before the config loads, and the
        // feature then stays on instead of failing the caller.
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.sizeTerrain);
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /** Whether broken blocks drop their items; on while the config is not loaded. */
    static boolean drops() {
        // The same fallback as on(): drops stay on until the config can be read.
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.sizeTerrainDrops);
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /** Blocks one landing may break in a tick; 48 while the config is not loaded. */
    static int budget() {
        // With the fallback of 48, mostAllTick() gives 192 blocks per tick across everything.
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.sizeBlocksPerTick);
        } catch (IllegalStateException notLoaded) {
            return 48;
        }
    }

    // ====================================================================================
    // Safety
    // ====================================================================================

    public static int shocks(Entity e) {
        // Counts how often shockwave ran for this mob; 0 when it never did or the map no longer
        // holds it.
        Integer n = SHOCKS.get(e);
        return n == null ? 0 : n.intValue();
    }

    /**
     * Whether this mob may break blocks: the terrain switch, then build rights for players or
     * mob griefing for everything else.
     */
    static boolean allowed(ServerLevel level, LivingEntity e) {
        // The global switch comes first, so turning it off stops every mob and player alike.
        if (!on()) {
            return false;
        }
        // Players need build rights and must not be spectators; every other entity goes through
        // the platform's mob griefing check instead.
        if (e instanceof ServerPlayer p) {
            return p.mayBuild() && !p.isSpectator();
        }
        return Platform.services().mobGriefing(level, e);
    }

    /**
     * @return the energy breaking this block costs; infinite for air, liquids and blocks immune to
     *         withers or dragons
     */
    static double cost(ServerLevel level, BlockPos pos, BlockState state) {
        // An infinite cost makes the check `c <= joules` in crater and deadLanded always fail.
        // These blocks stay in the plan but are passed over without spending any energy.
        return state.isAir()
                || state.getBlock() instanceof LiquidBlock
                || state.is(BlockTags.WITHER_IMMUNE)
                || state.is(BlockTags.DRAGON_IMMUNE)
                ? Double.POSITIVE_INFINITY // These are never broken.
                : SizeMath.breakCost(state.getDestroySpeed(level, pos));
    }

    static boolean loaded(ServerLevel level, BlockPos pos) {
        // Every break path checks this before reading a block state, so unloaded chunks are never
        // touched.
        return level.isLoaded(pos);
    }

    /**
     * The load and per-tick room checks run before any permission check; a full tick refuses the
     * break without asking the platform.
     */
    static boolean smash(ServerLevel level, LivingEntity e, BlockPos pos, BlockState state) {
        if (!loaded(level, pos) || !roomThisTick(level)) {
            return false;
        }
        // Players are held to spawn protection through mayInteract and to the platform's break
        // check. Other entities get the platform's entity break check only.
        if (e instanceof ServerPlayer p) {
            if (!level.mayInteract(p, pos)
                    || !Platform.services().mayBreak(level, pos, state, p)) {
                return false;
            }
        } else if (!Platform.services().mayEntityBreak(e, pos, state)) {
            return false;
        }
        // The mob is passed on as the breaker, so loot that depends on who broke the block sees
        // it.
        return breakBlock(level, pos, drops(), e);
    }

    // ====================================================================================
    // Throttle
    // ====================================================================================

    /**
     * The most blocks that may break in one tick, across everything at once.
     */
    static int mostAllTick()
    {
        // Four landings' worth of budget shared by every landing, dig, slam and dead body in the
        // tick; for example, a budget of 48 gives 192.
        return budget() * 4;
    }

    /** Server tick the counters below belong to. */
    private static long tickOf = Long.MIN_VALUE;
    /** How many blocks were destroyed this current tick */
    private static int brokenThisTick;
    /**
     * Full break bursts sent this tick; breakBlock stops sending them at BURSTS_A_TICK.
     */
    private static int  burstsThisTick;
    /**
     * Small particle puffs sent this tick; breakBlock stops sending them at PUFFS_A_TICK.
     */
    private static int  puffsThisTick;

    // ====================================================================================
    // Drops
    // ====================================================================================

    /**
     * Drops gathered this tick, per level and per cell, popped once the tick changes.
     */
    private static final Map<ServerLevel, Map<Long, Heap>> HEAPS = new IdentityHashMap<>();

    /**
     * One cell's drops for the current tick. It lives only until flushDrops empties HEAPS.
     */
    private static final class Heap {
        /** Where the heap pops: the first broken block of its cell. */
        final BlockPos at;
        /** The stacks gathered so far. */
        final List<ItemStack> stacks = new ArrayList<>();

        Heap(BlockPos at) {
            // An immutable copy, so a mutable position passed in cannot move the pop spot later.
            this.at = at.immutable();
        }

        /** Folds a stack into what is already here, topping up before starting a new pile. */
        void add(ItemStack stack) {
            // Tops up partial stacks of the same item and data first. For example, with 60 of 64
            // cobblestone already here, adding 10 moves 4 and carries 6 on to the next match or a
            // new pile.
            for (ItemStack s : stacks) {
                if (Stacks.sameItemSameData(s, stack) && s.getCount() < s.getMaxStackSize()) {
                    int moved = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                    s.grow(moved);
                    stack.shrink(moved);
                    if (stack.isEmpty()) {
                        return;
                    }
                }
            }
            // Only what is left of the incoming stack is stored, as a copy, because the caller's
            // stack was shrunk above.
            stacks.add(stack.copy());
        }
    }

    /** Once the server tick has moved on, pops the heaps and starts the counters over. */
    private static void newTick(ServerLevel level) {
        // This is the server's tick count, not a level's, so the counters and heaps span all
        // dimensions together.
        long now = level.getServer().getTickCount();
        if (now == tickOf) {
            return;
        }

        // The old tick's heaps pop before tickOf moves on, so each heap pops exactly once, at the
        // first break-related call of a later tick.
        flushDrops();
        tickOf = now;
        puffsThisTick = 0;

        burstsThisTick = 0;
        brokenThisTick = 0;
    }

    /** Whether breaking one more block this tick stays under the budget. */
    static boolean roomThisTick(ServerLevel level) {
        // newTick runs first, so the count compared here always belongs to the current tick.
        newTick(level);
        return brokenThisTick < mostAllTick();
    }

    /**
     * Breaks one block for a player's slam, when mob griefing is on and the tick has room.
     *
     * @param level level we are breaking blocks in
     */
    public static boolean slamBreak(ServerLevel level, BlockPos pos, ServerPlayer hero) {
        // Checks the mob griefing game rule and the player's build rights, then goes through
        // smash for spawn protection and the platform's break checks; it does not consult the
        // size-terrain switch.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return false;
        }

        if (!loaded(level, pos) || !roomThisTick(level) || !hero.mayBuild()) {
            return false;
        }

        // The player is passed as the breaker, so their loot context applies to the drops.
        return smash(level, hero, pos, level.getBlockState(pos));
    }

    static int roomLeft(ServerLevel level) {
        // Never negative. tickDigs uses this to cap a carried-over dig by what the whole tick has
        // left.
        newTick(level);
        return Math.max(0, mostAllTick() - brokenThisTick);
    }

    // ====================================================================================
    // Plumbing
    // ====================================================================================

    /** Pops every gathered heap. */
    public static void flushDrops() {
        // The usual case on a quiet tick: nothing was broken, so nothing is copied.
        if (HEAPS.isEmpty()) {
            return;
        }
        // Everything out first, so the heaps are not changed while they are popped.
        List<Map.Entry<ServerLevel, Map<Long, Heap>>> all = new ArrayList<>(HEAPS.entrySet());
        HEAPS.clear();
        for (Map.Entry<ServerLevel, Map<Long, Heap>> en : all) {
            for (Heap h : en.getValue().values()) {
                for (ItemStack s : h.stacks) {
                    if (!s.isEmpty()) {
                        // Each heap pops at its first broken block, in the level it was gathered
                        // in.
                        Block.popResource(en.getKey(), h.at, s);
                    }
                }
            }
        }
    }

    /**
     * Takes the block out, leaving its fluid behind.
     *
     * <p>The drops are not spawned here but gathered into the heap of the block's cell.
     *
     * @param drop whether to heap what it drops ({@link #drops()} is what callers pass in)
     * @return whether anything was removed
     */
    static boolean breakBlock(ServerLevel level, BlockPos pos, boolean drop, @Nullable Entity by) {
        BlockState state = level.getBlockState(pos);
        // Air breaks nothing and leaves the counters and effects untouched.
        if (state.isAir()) {
            return false;
        }
        // Brings the counters and heaps to the current tick before this break is counted or
        // heaped.
        newTick(level);
        // Fire is removed without any burst or puff.
        if (!(state.getBlock() instanceof BaseFireBlock)) {
            int n = brokenThisTick;
            // Bursts go to the first four breaks of a tick and then to every fourth, until
            // BURSTS_A_TICK is used up. For example, counts 0, 1, 2, 3, 4 and 8 burst while 5, 6
            // and 7 puff. While a crater is being dug, every break only puffs.
            if (!digging && burstsThisTick < BURSTS_A_TICK && (n < 4 || n % 4 == 0)) {
                burstsThisTick++;
                // The full break effect, keyed by the block state's id.
                level.levelEvent(2001, pos, Block.getId(state));
            } else if (puffsThisTick < PUFFS_A_TICK) {
                puffsThisTick++;
                // A small puff: 3 block particles at the block's centre, spread 0.3 each way.
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        3, 0.3, 0.3, 0.3, 0.05);
            }
        }

        //Drops -> Heap
        if (drop) {
            // Read before the block is replaced, so drops that depend on the block entity's
            // contents still see it.
            BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
            // floorDiv keeps negative coordinates in the right cell. With HEAP_CELL 12, x = -1
            // falls in cell -1, x = 11 in cell 0 and x = 12 in cell 1.
            long cell = BlockPos.asLong(
                    Math.floorDiv(pos.getX(), HEAP_CELL),
                    Math.floorDiv(pos.getY(), HEAP_CELL),
                    Math.floorDiv(pos.getZ(), HEAP_CELL));
            // The first block broken in a cell this tick fixes where that cell's heap pops.
            Heap heap = HEAPS.computeIfAbsent(level, k -> new HashMap<>())
                    .computeIfAbsent(cell, k -> new Heap(pos));
            // Drops are worked out with no tool, as if broken by hand, with the breaker as the
            // entity.
            for (ItemStack s : Block.getDrops(state, level, pos, be, by, ItemStack.EMPTY)) {
                if (!s.isEmpty()) {
                    heap.add(s);
                }
            }

            // Whatever else the block spawns when broken
            state.spawnAfterBreak(level, pos, ItemStack.EMPTY, true);
        }
        // Sets the block to its own fluid's block, so a waterlogged block leaves water behind and
        // a dry one leaves air. Flag 3 updates neighbours and sends the change to clients.
        boolean done = level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), 3);
        // Only a change that took effect counts toward the tick's limit and raises a game event.
        if (done) {
            brokenThisTick++;
            // The destroy game event lets vibration listeners react, with the breaker and the old
            // state as context.
            level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(by, state));
        }
        return done;
    }

    // ====================================================================================
    // Related
    // ====================================================================================

    /** @return blocks destroyed on landing */
    public static int landed(LivingEntity e, double s, float distance) {
        // Fall distance becomes a landing speed. fall = true turns on the fall-through logic and
        // lets the landing through while the mob is quiet.
        return landedAt(e, s, FlingSpeed.landingSpeed(distance), e.getBoundingBox(), true);
    }

    /** When each mob last landed. */
    private static final Map<Entity, Long> LANDED =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /** Ticks during which another landing counts as the same one. */
    static final int LANDED_TICKS = 10;

    /**
     * How far a hip must move down in one tick for its leg to come down on a mob rather than
     * kick it.
     */
    static final double COMING_DOWN = 0.15;

    /**
     * Landings not from a fall are blocked while the mob is quiet and never mark a fall-through.
     */
    public static int landedAt(LivingEntity e, double s, double speed, AABB box) {
        return landedAt(e, s, speed, box, false);
    }

    /**
     * Handles a landing: stomps, crushes and shakes the mobs around, then digs a crater.
     *
     * @return how many blocks broke this tick
     */
    static int landedAt(LivingEntity e, double s, double speed, AABB box, boolean fall) {
        // Small mobs under scale 1.5, riders and mobs in water do nothing at all, not even a
        // stomp.
        if (!(e.level() instanceof ServerLevel level) || s < 1.5
                || e.isPassenger() || e.isInWater()) {
            return 0;
        }
        // The stomp runs before every cooldown check, so even a repeated or slow landing can crush
        // what lies under the feet.
        stomp(level, e, s, speed);
        // Game time stamps all the per-mob maps; the break throttle uses the server tick count
        // instead.
        long now = level.getGameTime();
        // Landing again right after breaking through a floor
        boolean through = fall && throughWithin(e, now, AFTER_LANDING);

        // Too slow to dig
        if (speed < (through ? 6.0 : Math.max(6.0, landingSpeedFor(s)))) {
            // A mob that just fell through a floor needs only 6 blocks a second to dig again;
            // otherwise the scale's own smash speed applies, if higher.
            return 0;
        }

        // One landing counts only once
        boolean sameLanding = through ? landedWithin(e, now, THROUGH_COOLDOWN) : landedLately(e, now);
        // A landing not from a fall is ignored while quiet, and a toppling mob never digs here.
        if (sameLanding || (!fall && quiet(e, now)) || SizeTopple.toppling(e)) {
            return 0;
        }
        if (through) {
            // The fall-through mark is used once; the next break-through has to set it again.
            THROUGH.remove(e);
        }

        // Marks the landing and keeps the mob quiet for AFTER_LANDING ticks, which silences
        // footfalls and non-fall landings meanwhile.
        LANDED.put(e, now);
        quietFor(e, now, AFTER_LANDING);

        double mass = massKg(e);
        // The mobs around are hit before the ground gives way
        crushRound(level, e, box, s, mass, speed);

        if (!through) {
            Vec3 foot = new Vec3((box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2);
            // The shockwave radius is 1.5 times the box width plus the scale; for example, width 2
            // and scale 4 give 7 blocks. It is skipped on a landing after a fall-through.
            shockwave(level, e, foot, mass, speed, box.getXsize() * 1.5 + s);
        }

        // Only the block breaking depends on griefing rights; everything above has already
        // happened.
        if (!allowed(level, e)) {
            return 0;
        }

        // One-element arrays, so crater can update the energy in place and a Dig can keep sharing
        // it on later ticks.
        double[] joules = {SizeMath.energy(mass, speed) * CRATER_FRACTION};
        int depth = SizeMath.craterDepth(joules[0], box.getYsize());
        List<BlockPos> plan = craterPlan(level, box, s, depth);

        boolean built = false;
        // A floor is built when any planned block is neither air nor natural ground; this decides
        // whether the landing can count as breaking through.
        for (BlockPos p : plan) {
            BlockState st = level.getBlockState(p);
            built |= !st.isAir() && !ground(st);
        }

        int[] next = {0};
        // The old flag is put back in a finally block, so an exception in crater cannot leave
        // every later break puffing.
        boolean wasDigging = digging;
        digging = wasDigging || through;
        int broken;
        try {
            broken = crater(level, e, plan, next, joules, budget());
        } finally {
            digging = wasDigging;
        }

        // Broke through a built floor: the next landing is the fall through the hole
        if (fall && !through && broken > 0 && built && !standing(level, e)) {
            THROUGH.put(e, now);
        }
        // Whatever the budget left is dug over the next ticks
        if (next[0] < plan.size() && joules[0] > 0) {
            // DIGS is guarded by its own lock everywhere it is touched.
            synchronized (DIGS) {
                DIGS.add(new Dig(level, e, plan, next, joules, craterTicks(plan) - 1));
            }
        }
        return broken;
    }

    // ====================================================================================
    // Footfalls
    // ====================================================================================

    /**
     * Crushes the mobs under a heavy mob's feet when it comes down fast.
     */
    static void stomp(ServerLevel level, LivingEntity e, double s, double speed) {
        // Stomps need scale 2, a landing speed of at least 6, and a mob that is neither downed nor
        // a spectator.
        if (s < 2.0 || speed < 6.0 || Knockdowns.isDowned(e) || e.isSpectator()) {
            return;
        }
        AABB box = e.getBoundingBox();
        // The search box reaches 0.1 below the feet and up to the larger of half a block and 60%
        // of the height; for example, a 6-block-tall mob searches 3.6 blocks up.
        AABB under = new AABB(box.minX, box.minY - 0.1, box.minZ, box.maxX,
                box.minY + Math.max(0.5, box.getYsize() * 0.6), box.maxZ);
        double mass = massKg(e);
        long now = level.getGameTime();
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, under,
                v -> mayHit(e, v))) {
            // A successful stomp stamps KICKED, so the same landing's shockwave and any leg kick
            // or shove skip that mob for KICK_TICKS.
            if (Crush.stompedOn(level, e, mass, speed, v)) {
                KICKED.put(v, now);
            }
        }
    }

    /**
     * Whether a leg comes down on the mob rather than kicking it: the hip sinks, the mob is low
     * enough, may be crushed, and is at most half as heavy.
     */
    static boolean comingDownOn(LivingEntity e, Vec3 hip, LivingEntity v) {
        // hip is the hip's movement over the last tick as walking passes it, so the hip must drop
        // at least 0.15 blocks.
        if (hip.y > -COMING_DOWN) {
            return false;
        }
        // The victim's feet may be at most half a block above the mob's feet.
        if (v.getBoundingBox().minY > e.getBoundingBox().minY + 0.5) {
            return false;
        }
        if (!Crush.eligible(e, v)) {
            return false;
        }
        double ratio = CrushMath.ratio(massKg(e), massKg(v));
        return ratio >= 2.0;
    }

    // ====================================================================================
    // The crater
    // ====================================================================================

    /** What is left of one landing's blocks to break. The tick slices this, a tick at a time. */
    private record Dig(ServerLevel level, LivingEntity e, List<BlockPos> plan, int[] next,
                       double[] joules, int[] ticks) {
        /**
         * Wraps the tick count in a one-element array, so tickDigs can count it down inside the
         * record.
         */
        Dig(ServerLevel level, LivingEntity e, List<BlockPos> plan, int[] next,
                double[] joules, int ticks) {
            this(level, e, plan, next, joules, new int[]{ticks});
        }
    }

    /**
     * Guarded by synchronizing on the list itself in landedAt, tickDigs and clear.
     */
    private static final List<Dig> DIGS = new ArrayList<>();

    /** Whether a crater is being dug; its breaks then only puff instead of bursting. */
    private static boolean digging;

    // ====================================================================================
    // Landings
    // ====================================================================================

    /** Spends the carried-over break budgets. Never overshoots the tick's total. */
    public static void tickDigs() {
        // Works on a copy taken under the lock, so crater runs without holding it and Digs added
        // meanwhile do not upset the loop.
        List<Dig> all;
        synchronized (DIGS) {
            if (DIGS.isEmpty()) {
                return;
            }
            all = new ArrayList<>(DIGS);
        }
        for (Dig d : all) {
            // A Dig ends when its mob is removed, its energy or ticks are spent, or the mob may no
            // longer break blocks.
            boolean done = d.e().isRemoved() || d.joules()[0] <= 0
                    || d.ticks()[0] <= 0 || !allowed(d.level(), d.e());
            if (!done && roomLeft(d.level()) > 0) {
                // The tick is counted before digging, so a Dig never runs more often than the
                // ticks it was given.
                d.ticks()[0]--;
                digging = true;
                int broken;
                try {
                    // Capped by the per-landing budget and by what the whole tick has left, so
                    // carried-over digs never push the tick past mostAllTick().
                    broken = crater(d.level(), d.e(), d.plan(), d.next(),
                            d.joules(), Math.min(budget(), roomLeft(d.level())));
                } finally {
                    // Set back to false rather than to an earlier value.
                    digging = false;
                }
                // A tick with no room left is skipped above, so the Dig waits for a later tick
                // instead of ending.
                done = broken == 0 || d.ticks()[0] <= 0 || d.next()[0] >= d.plan().size();
            }
            if (done) {
                synchronized (DIGS) {
                    DIGS.remove(d);
                }
            }
        }
    }

    // ====================================================================================
    // Falling through
    // ====================================================================================

    /** When each mob broke through a built floor on landing. */
    private static final Map<Entity, Long> THROUGH =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** Ticks after a landing that still count as falling through, and that the mob stays quiet. */
    static final int AFTER_LANDING = 60;

    static boolean throughWithin(LivingEntity e, long now, int ticks) {
        Long at = THROUGH.get(e);
        // The window is half-open: a mark at 100 with 60 ticks holds from 100 to 159. A mark later
        // than now counts as false.
        return at != null && now >= at && now - at < ticks;
    }

    /** Whether the mob broke through a floor on this very tick. */
    public static boolean fellThrough(LivingEntity e, long now) {
        // A one-tick window, so only a mark made this same tick counts.
        return throughWithin(e, now, 1);
    }

    /** Whether there is something solid right under the mob's feet. */
    public static boolean standing(ServerLevel level, LivingEntity e) {
        AABB b = e.getBoundingBox();
        // A slab 0.25 deep just under the box. Any collision there means something solid, so the
        // mob is standing.
        return !level.noCollision(e, new AABB(b.minX, b.minY - 0.25, b.minZ, b.maxX, b.minY, b.maxZ));
    }

    /**
     * Whether the mob landed within the last {@link #LANDED_TICKS} ticks.
     */
    static boolean landedLately(LivingEntity e, long now) {
        // A 10-tick window, checked against the time stored in LANDED.
        return landedWithin(e, now, LANDED_TICKS);
    }

    static boolean landedWithin(LivingEntity e, long now, int ticks) {
        Long last = LANDED.get(e);
        // The same half-open window as throughWithin, read from LANDED instead.
        return last != null && now >= last && now - last < ticks;
    }

    /** Until when each mob's landings and footsteps stay quiet. */
    private static final Map<Entity, Long> QUIET =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * The most ticks one crater is spread over.
     */
    static final int MOST_CRATER_TICKS = 20;

    /**
     * The highest landing speed a dead body's crater is reckoned at.
     */
    public static final double MAX_REPORTED_LANDING = 50.0;

    /**
     * Marks a landing now and keeps the mob quiet after it.
     */
    static void landedNow(LivingEntity e, long now) {
        // The same two marks landedAt sets after an accepted landing.
        LANDED.put(e, now);
        quietFor(e, now, AFTER_LANDING);
    }

    /** Keeps the mob quiet for at least the given ticks. */
    static void quietFor(LivingEntity e, long now, int ticks) {
        // Keeps the later end time, so a short quiet never cuts a longer one; for example, an end
        // at 200 stays 200 after quietFor(e, 150, 10).
        QUIET.merge(e, now + ticks, Math::max);
    }

    /**
     * Whether the mob is still quiet.
     */
    static boolean quiet(LivingEntity e, long now) {
        Long until = QUIET.get(e);
        // The end tick itself is no longer quiet.
        return until != null && now < until;
    }

    /**
     * The landing speed a mob at this scale must reach to dig a crater.
     */
    public static double landingSpeedFor(double s) {
        // The scale's smash fall height, turned into a landing speed the same way landed() turns a
        // fall distance into one.
        return FlingSpeed.landingSpeed(SizeMath.smashFall(s));
    }

    // ====================================================================================
    // Shake
    // ====================================================================================

    /** When the mob was last kicked, or -1 if never. */
    public static long testKickedAt(Entity v) {
        // -1 stands for "never kicked" or "no longer in the map".
        Long at = KICKED.get(v);
        return at == null ? -1 : at;
    }

    /** Forgets every landing, kick and dig. */
    public static void clear() {
        // SHOCKS, the drop heaps and the tick counters are not reset here.
        LANDED.clear();
        QUIET.clear();
        KICKED.clear();
        THROUGH.clear();
        synchronized (DIGS) {
            DIGS.clear();
        }
    }

    /**
     * Breaks the plan's blocks from {@code next} onward, until {@code most} broke or the energy in
     * {@code left} runs out. Both {@code next} and {@code left} are updated in place, so a later
     * tick goes on where this one stopped.
     *
     * @return how many blocks broke
     */
    static int crater(ServerLevel level, LivingEntity e,
                      List<BlockPos> plan, int[] next, double[] left, int most
                      ) {
        // Works on a local copy of the energy and writes it back at the end, so the caller's array
        // holds what is left.
        double joules = left[0];
        int broken = 0;
        while (next[0] < plan.size() && broken < most && joules > 0 && roomThisTick(level)) {
            // next moves on even for skipped blocks (unloaded, air, too costly or refused), so
            // none is tried again. A block costing 5 with 3 joules left is passed over while
            // cheaper blocks further on may still break.
            BlockPos pos = plan.get(next[0]++);
            if (!loaded(level, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }

            double c = cost(level, pos, state);
            // Energy is spent only when smash actually broke the block; a refusal costs nothing.
            if (c <= joules && smash(level, e, pos, state)) {
                joules -= c;
                broken++;
            }
        }

        left[0] = joules;
        return broken;
    }

    /**
     * The blocks a crater takes, layer by layer from the top down. A column stops at the first
     * ground block, and before a ground block that lies under a solid block the plan does not take.
     *
     * @param depth how many layers deep the crater goes, at least one
     */
    static List<BlockPos> craterPlan(ServerLevel level, AABB box, double s, int depth) {
        // Top cells come middle first, so within each layer the middle is dug before the rim.
        List<BlockPos> top = craterCells(level, box, s);

        List<List<BlockPos>> layers = new ArrayList<>();
        Set<Long> planned = new HashSet<>();
        for (BlockPos cell : top) {
            // Each column goes down at most depth layers, and at least one.
            for (int layer = 0; layer < Math.max(1, depth); layer++) {
                BlockPos pos = cell.below(layer);
                // An unloaded block ends its column, since nothing below it can be read safely.
                if (!loaded(level, pos)) {
                    break;
                }
                BlockState state = level.getBlockState(pos);
                // Air takes no slot but the column keeps going down, so a crater can reach the
                // floor under a gap.
                if (state.isAir()) {
                    continue;
                }
                // Ground under a solid block that stays is left alone
                if (ground(state)
                        && !planned.contains(pos.above().asLong())
                        && loaded(level, pos.above())
                        && !level.getBlockState(pos.above()).getCollisionShape(
                                level, pos.above()).isEmpty()) {
                    // Example: a plank at layer 0 with dirt below takes both, because the plank
                    // was just planned; dirt under a solid block the plan skipped stops the
                    // column.
                    break;
                }
                // Layer lists are made as they are needed; a deep column adds the deeper lists.
                while (layers.size() <= layer) {
                    layers.add(new ArrayList<>());
                }
                layers.get(layer).add(pos);
                planned.add(pos.asLong());
                // The first ground block is taken and then ends its column, so a crater bites at
                // most one layer into natural ground.
                if (ground(state)) {
                    break;
                }
            }
        }
        List<BlockPos> plan = new ArrayList<>();
        // Every cell of a layer before any deeper one
        for (List<BlockPos> l : layers) {
            // Joining the layers in order means the crater loop clears a whole layer before going
            // deeper.
            plan.addAll(l);
        }
        return plan;
    }

    /**
     * Natural ground: a crater column stops at it.
     */
    static boolean ground(BlockState state) {
        // Ground decides where crater columns stop and whether a landing broke a built floor.
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.TERRACOTTA) || state.is(BlockTags.NYLIUM)
                || state.is(BlockTags.ICE) || state.is(BlockTags.SNOW)
                || state.is(Tags.Blocks.GRAVEL) || state.is(Tags.Blocks.ORES)
                || state.is(Tags.Blocks.SANDSTONE) || state.is(Tags.Blocks.END_STONES)
                || state.is(Blocks.CLAY) || state.is(Blocks.BEDROCK)
                || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL)
                || state.is(Blocks.CALCITE) || state.is(Blocks.DRIPSTONE_BLOCK)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.OBSIDIAN);
    }

    /** The top cells of a crater: a ragged round just under the box, nearest the middle first. */
    static List<BlockPos> craterCells(ServerLevel level, AABB box, double s) {
        double cx = (box.minX + box.maxX) / 2;
        double cz = (box.minZ + box.maxZ) / 2;
        // Based on half the larger horizontal size and the scale.
        double radius = SizeMath.craterRadius(Math.max(box.getXsize(), box.getZsize()) / 2, s);
        // The layer under the feet; the -0.01 puts a mob standing exactly at y = 64.0 on layer 63.
        int top = (int) Math.floor(box.minY - 0.01);
        // Same spot, same crater
        long seed = BlockPos.asLong((int) Math.floor(cx), top, (int) Math.floor(cz)) * 25214903917L
                + level.dimension().location().hashCode();

        List<BlockPos> cells = new ArrayList<>();
        // A square margin wide enough for the ragged edge; for example, radius 3 gives r =
        // ceil(4.04) = 5, an 11 by 11 search.
        int r = (int) Math.ceil(radius * 1.18 + 0.5);
        for (int x = (int) Math.floor(cx) - r; x <= (int) Math.floor(cx) + r; x++) {
            for (int z = (int) Math.floor(cz) - r; z <= (int) Math.floor(cz) + r; z++) {
                // craterCell is given offsets from each block's centre to the landing centre,
                // together with the block coordinates and the seed.
                if (SizeMath.craterCell(x + 0.5 - cx, z + 0.5 - cz, radius, seed, x, z)) {
                    cells.add(new BlockPos(x, top, z));
                }
            }
        }
        // Middle first
        cells.sort(Comparator.comparingDouble(
                p -> (p.getX() + 0.5 - cx) * (p.getX() + 0.5 - cx)
                        + (p.getZ() + 0.5 - cz) * (p.getZ() + 0.5 - cz)));
        return cells;
    }

    /** How many ticks the crater is spread over. */
    static int craterTicks(List<BlockPos> plan) {
        // ceil(plan size / budget), kept between 4 and 20. For example, 100 blocks at budget 48
        // give 3, raised to 4; 2000 blocks give 42, cut to 20.
        return Math.max(CRATER_TICKS,
                Math.min(MOST_CRATER_TICKS, (plan.size() + budget() - 1) / Math.max(1, budget())));
    }

    // ====================================================================================
    // Stadium
    // ====================================================================================

    /**
     * Crushes, hurts and throws the mobs around a landing.
     */
    static void crushRound(ServerLevel level, LivingEntity e, AABB box, double s,
                           double mass, double speed) {

        // The round works out to the box centre plus or minus reach; for example, width 4 gives
        // reach 3.5, a round 7 blocks across.
        double reach = box.getXsize() * ROUND_REACH_FRACTION + ROUND_SLOP;

        // Vertically it spans from the larger of 1 block and 40% of the height below the feet to
        // the larger of 1 block and 30% above; height 8 gives 3.2 down and 2.4 up.
        AABB round = new AABB(
                box.minX - reach + box.getXsize() / 2,
                box.minY - Math.max(1.0, box.getYsize() * ROUND_DOWN_FRACTION),
                box.minZ - reach + box.getZsize() / 2,
                box.maxX + reach - box.getXsize() / 2,
                box.minY + Math.max(1.0, box.getYsize() * ROUND_UP_FRACTION),
                box.maxZ + reach - box.getZsize() / 2);

        // Bigger bodies hit harder
        double extra = Math.max(0.0, Math.cbrt(BodySize.massFactor(e)) - 1.0);

        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, round,
                v -> mayHit(e, v))) {

            // When the feet came down on the victim, that hit replaces the kick, and the victim is
            // stamped so it is not hit again.
            if (Crush.feetLandedOn(level, e, mass, speed, box, v)) {
                KICKED.put(v, level.getGameTime());
                continue;
            }

            // kickSpeed works per tick and the result is scaled back to blocks a second; under 6
            // blocks a second the victim is left alone.
            double dv = SizeMath.kickSpeed(mass, massKg(v), speed / 20.0) * 20.0;
            if (dv < 6.0) {
                continue;
            }

            // The crush damage for that speed, raised by extra for bigger bodies.
            float damage = FallWeight.crushDamage(dv) * (float) ( 1.0 + extra);

            if (damage > 0) {
                v.hurt(landedOn(level, e), damage);
            }

            // Thrown away from the lander; a random way when right on top of it
            Vec3 out = new Vec3(v.getX() - e.getX(), 0.0, v.getZ() - e.getZ());
            // A victim right on the lander's centre is thrown a random way; if that way is still
            // near zero, along +x.
            out = out.lengthSqr() < 1e-6
                    ? new Vec3(e.getRandom().nextGaussian(), 0.0, e.getRandom().nextGaussian()) : out;
            out = out.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
            // Half the kick speed, capped at 30 blocks a second and turned into blocks a tick; for
            // example, dv 20 gives 0.5. The 0.6 upward part is added before normalising, so the
            // direction tilts up while the speed stays the same.
            double throwSpeed = Math.min(30.0, dv * 0.5) / 20.0;
            throwBody(v, out.add(0.0, 0.6, 0.0).normalize().scale(throwSpeed));
            // crushRound ignores earlier kicks but stamps the victim, so the shockwave from the
            // same landing skips it.
            KICKED.put(v, level.getGameTime());
        }

    }

    static DamageSource landedOn(ServerLevel level, LivingEntity by) {
        // The lander is the only entity attached to the damage; the lookup throws if the damage
        // type is not registered.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(Combat.LANDED_ON), null, by);
    }

    /**
     * Whether the mob was not kicked within the last {@link #KICK_TICKS} ticks.
     */
    static boolean kickable(LivingEntity v, long now) {
        Long last = KICKED.get(v);
        // Example: kicked at tick 100, the mob can be kicked again from tick 110.
        return last == null || now - last >= KICK_TICKS;
    }

    static void kicked(LivingEntity v, long now) {
        KICKED.put(v, now);
    }

    // ====================================================================================
    // Cascading
    // ====================================================================================

    /**
     * Throws a body; a throw of at least 8 blocks a second may knock it down instead.
     */
    static void throwBody(LivingEntity v, Vec3 motion) {
        // Dead bodies are not thrown.
        if (!v.isAlive()) {
            return;
        }
        // 8 blocks a second is 0.4 a tick; throws that fast are reported to the grab logic first.
        if (motion.length() * 20 >= 8.0) {
            MobGrabs.tellThrow(v, motion);
        }
        // When the knockdown takes the throw, its own motion is used and nothing is added here.
        if (motion.length() * 20 >= 8.0
                && Knockdowns.fling(v, 40, motion)) {
            return;
        }
        v.setDeltaMovement(v.getDeltaMovement().add(motion));
        // Flags the entity so its new velocity is sent to clients.
        v.hurtMarked = true;
    }

    /**
     * Whom a landing or kick may hit: a living mob other than the attacker, not a spectator, armor
     * stand or creative player, not riding with it, not blacklisted, not in its jaws and not riding
     * on it.
     */
    static boolean mayHit(LivingEntity by, LivingEntity v) {
        // The vehicle checks go both ways, so neither a mob's mount nor its rider is hit.
        return v != by && v.isAlive() && !v.isSpectator() && !(v instanceof ArmorStand)
                && !(v instanceof Player p && p.isCreative())
                && !v.isPassengerOfSameVehicle(by) && v.getVehicle() != by && by.getVehicle() != v
                && !MobBlacklist.listed(v)
                && !CarnivoreBite.inJaws(by, v) && !GiantStand.ridesOn(v, by);
    }

    // ====================================================================================
    // Dead land
    // ====================================================================================

    /**
     * Digs a small crater where a dead body lands.
     *
     * @return How many blocks the crater took.
     */
    public static int deadLanded(ServerLevel level, Vec3 at, double width, double mass, double speed
    ) {
        // No mob is involved, so the switch and the game rule are checked directly rather than
        // through allowed().
        if (!on() || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return 0;
        }
        // The speed is capped at MAX_REPORTED_LANDING; a landing reported at 80 is worked out as
        // 50.
        double joules = SizeMath.energy(mass, Math.min(MAX_REPORTED_LANDING, speed)) * CRATER_FRACTION;
        // The box bottom sits 0.29 under at.y, so the top layer is floor(at.y - 0.3); at.y = 64.0
        // gives layer 63.
        AABB box = new AABB(at.x - width / 2, at.y - 0.3 + 0.01, at.z - width / 2,
                at.x + width / 2, at.y + width, at.z + width / 2);
        // Scale is the width over 0.6, at least 1; a width of 1.2 gives 2.0. The depth is fixed at
        // two layers.
        List<BlockPos> cells = craterPlan(level, box, Math.max(1.0, width / 0.6), 2);

        int broken = 0;
        int most = budget();
        for (BlockPos p : cells) {
            if (broken >= most || joules <= 0) {
                break;
            }
            // A full tick skips the rest of the plan, since room does not come back within the
            // same tick.
            if (!loaded(level, p) || !roomThisTick(level)) {
                continue;
            }
            BlockState state = level.getBlockState(p);
            double c = cost(level, p, state);
            // No breaker is passed, and nothing is carried over to later ticks as a Dig.
            if (c <= joules && breakBlock(level, p, drops(), null)) {
                joules -= c;
                broken++;
            }
        }
        return broken;
    }

    // ====================================================================================
    // Footsteps
    // ====================================================================================

    /** The legs to sweep: the leg boxes of the mob's hit shapes, or humanoid legs otherwise. */
    static List<LegSweep.Leg> legs(LivingEntity e) {
        // The standing size, so crouching or lying down does not shrink the fallback legs.
        EntityDimensions d = e.getDimensions(Pose.STANDING);
        // Players always get humanoid legs, whatever shapes their type has.
        if (!(e instanceof Player)) {
            EntityType<?> type = e.getType();
            if (HitShapes.hasType(type)) {
                List<LegSweep.Leg> out = new ArrayList<>();
                for (HitShapes.Box b : HitShapes.typeBoxes(type)) {
                    // Only boxes whose region is a leg become legs.
                    if (b.region().isLeg()) {
                        out.add(LegSweep.fromBox(b.cx(), b.cy(), b.cz(),
                                b.hx(), b.hy(), b.hz()));
                    }
                }
                // A type with shapes but no leg boxes falls back to humanoid legs.
                if (!out.isEmpty()) {
                    return out;
                }
            }
        }
        // Humanoid legs sized from the standing width and height.
        return LegSweep.humanoid(Dims.width(d), Dims.height(d));
    }

    static void walking(LivingEntity e, BodySize.State st) {
        if (st.scale < 2.0 || !(e.level() instanceof ServerLevel level)
                || e.isPassenger() || e.isSleeping() || Knockdowns.isDowned(e) || e.isSpectator()) {
            // Clearing the stored positions makes the next walking tick start fresh, with no
            // movement from a stale pose.
            st.legs = null;
            return;
        }

        List<LegSweep.Leg> legs = legs(e);
        // A changed leg count throws away all old positions; each leg then starts from zero
        // movement.
        if (st.legs == null || st.legs.length != legs.size()) {
            st.legs = new double[legs.size()][];
        }

        // The share of the body's mass behind one leg
        double legMass = massKg(e) * LEG_MASS_FRACTION;
        long now = level.getGameTime();
        for (int i = 0; i < legs.size(); i++) {
            LegSweep.Leg leg = legs.get(i);
            double swing = SizeMath.legSwing(st.walk, st.walkSpeed, leg.phase());

            // segment gives the hip at indices 0 to 2 and the foot at 3 to 5, in world
            // coordinates.
            double[] cur = LegSweep.segment(leg, e.getX(), e.getY(), e.getZ(), e.yBodyRot,
                    st.scale, swing);
            // On a leg's first tick prev equals cur, so the movement is zero and the leg is
            // skipped.
            double[] prev = st.legs[i] == null ? cur : st.legs[i];
            st.legs[i] = cur;

            // Movement over the last tick at both ends of the leg; kicks uses these as the speeds
            // where a touch happens.
            Vec3 foot = new Vec3(cur[3] - prev[3], cur[4] - prev[4], cur[5] - prev[5]);
            Vec3 hip = new Vec3(cur[0] - prev[0], cur[1] - prev[1], cur[2] - prev[2]);
            // The leg did not move
            if (foot.lengthSqr() < 1e-6 && hip.lengthSqr() < 1e-6) {
                continue;
            }

            // The leg radius grows with scale and never falls below 0.1.
            double radius = Math.max(0.1, leg.radius() * st.scale);
            kicks(level, e, LegSweep.samples(prev, cur, radius), radius, cur, hip, foot, legMass, now);
        }
    }

    // ====================================================================================
    // Related
    // ====================================================================================

    /**
     * A giant's footstep: sound, dust and cracks underfoot, and a shove for the mobs standing
     * nearby.
     */
    static void footfall(ServerLevel level, LivingEntity e, double s, Vec3 foot) {
        // The block 0.2 under the foot is the one that sounds, dusts and cracks.
        BlockPos under = BlockPos.containing(foot.x, foot.y - 0.2, foot.z);
        long now = level.getGameTime();
        // Steps stay silent while the mob is quiet after a landing.
        if (!loaded(level, under) || quiet(e, now)) {
            return;
        }
        BlockState floor = level.getBlockState(under);
        if (floor.isAir()) {
            return;
        }

        // Louder and deeper with scale; for example, scale 4 gives volume 1.27 and pitch 0.5, and
        // volume stops at 4.
        level.playSound(null, foot.x, foot.y, foot.z,
                SoundEvents.IRON_GOLEM_STEP, SoundSource.NEUTRAL,
                (float) Math.min(4.0, 0.6 + s / 6.0),
                (float) Math.max(0.3, 1.0 / Math.sqrt(s)));

        HardFeel.giantStep(level, e, s, foot);
        // Big enough steps boom as well
        if (s >= 6.0) {
            level.playSound(null, foot.x, foot.y, foot.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.NEUTRAL,
                    (float) Math.min(1.5, s / 20.0), 0.45f);
        }

        // Shove radius 0.6 times the scale, at least 1; scale 4 gives 2.4 and min(120, 26) = 26
        // particles.
        double r = Math.max(1.0, s * 0.6);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                foot.x, foot.y + 0.1, foot.z,
                (int) Math.min(120.0, 6.0 + 5.0 * s), r * 0.4, 0.05, r * 0.4, 0.12);
        // Scale 4 gives crack arguments 2 and 1; they stop growing at 6 and 4.
        HeavyLandings.crack(level, under, (int) Math.min(6.0, 1.0 + s / 3.0),
                (int) Math.min(4.0, Math.ceil(s / 6.0)));

        double mass = massKg(e);
        AABB near = new AABB(foot, foot).inflate(r, Math.max(1.0, s * 0.3), r);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, near,
                v -> mayHit(e, v) && v.onGround())) {
            // Recently kicked or crushed mobs are skipped, and so is one the foot trod on. Shoves
            // do not stamp KICKED, so they can repeat on every step.
            if (!kickable(v, now) || Crush.crushedLately(v, now)
                    || Crush.trodOn(level, e, v, foot)) {
                continue;
            }
            Vec3 out = new Vec3(v.getX() - foot.x, 0, v.getZ() - foot.z);
            double d = out.length();
            // The search box is square, so the distance check trims it to a circle.
            if (d > r) {
                continue;
            }
            // The shove is given the victim's distance as a share of the radius, from 0 under the
            // foot to 1 at the edge.
            double push = SizeMath.footShove(mass, massKg(v), d / r);
            // Right under the foot: pushed along x
            Vec3 way = d < 1e-3 ? new Vec3(1, 0, 0) : out.scale(1.0 / d);
            // The upward part is 0.6 of the sideways push.
            v.setDeltaMovement(v.getDeltaMovement().add(way.x * push, push * 0.6, way.z * push));
            v.hurtMarked = true;
        }
    }

    /**
     * Throws the mobs around a landing outward, weaker the farther they stand.
     */
    static void shockwave(ServerLevel level, LivingEntity e, Vec3 at, double mass, double speed,
                          double radius) {
        // Counted on every call, even when no mob is in reach.
        SHOCKS.merge(e, 1, Integer::sum);
        // The box reaches up and down by half the radius, at least 2 blocks.
        AABB round = new AABB(at, at).inflate(radius, Math.max(2.0, radius * 0.5), radius);
        long now = level.getGameTime();
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, round,
                v -> mayHit(e, v))) {
            Vec3 out = new Vec3(v.getX() - at.x, 0, v.getZ() - at.z);
            double d = out.length();
            // The distance check trims the square box to a circle; mobs kicked within KICK_TICKS
            // are skipped.
            if (d > radius || !kickable(v, now)) {
                continue;
            }
            double push = SizeMath.shockSpeed(mass, massKg(v), speed, d / radius);
            // Pushes under 0.05 a tick, one block a second, are dropped without stamping the mob.
            if (push < 0.05) {
                continue;
            }
            // Stamped before the throw, so nothing else in this tick kicks the same mob again.
            kicked(v, now);
            Vec3 way = d < 1e-3 ? new Vec3(1, 0, 0) : out.scale(1.0 / d);
            // The upward part is half the push; throws fast enough may become knockdowns in
            // throwBody.
            throwBody(v, new Vec3(way.x * push, push * 0.5, way.z * push));
        }
        // Volume grows with the radius, a quarter of it, up to 4.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE, SoundSource.NEUTRAL,
                (float) Math.min(4.0, radius / 4.0), 0.4f);
    }

    /**
     * Kicks the mobs a swinging leg sweeps through, with the speed of the leg where it touched
     * them: hip speed near the top, foot speed near the bottom.
     */
    private static void kicks(ServerLevel level, LivingEntity e, List<double[]> samples, double radius,
                              double[] cur, Vec3 hip, Vec3 foot, double legMass, long now) {
        // The bounds of every sample point, grown by the leg radius below, so one entity query
        // covers the whole sweep.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : samples) {
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], p[k]);
                hi[k] = Math.max(hi[k], p[k]);
            }
        }
        AABB area = new AABB(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]).inflate(radius);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, area,
                v -> mayHit(e, v))) {
            Long last = KICKED.get(v);
            // The same window as kickable.
            if (last != null && now - last < KICK_TICKS) {
                continue;
            }
            AABB b = v.getBoundingBox();
            // Returns an index into samples, negative when the leg misses the box.
            int at = LegSweep.touches(samples, radius,
                    new double[]{b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ});
            // A leg coming down on a mob is left to the stomp and crush logic rather than kicked.
            if (at < 0 || comingDownOn(e, hip, v)) {
                continue;
            }
            // Heights of the leg's current ends, matching segment's layout.
            double hipY = cur[1];
            double footY = cur[4];
            // How far down the leg the touch is, from 0 at the hip to 1 at the foot
            double down = hipY - footY < 0.001 ? 1.0
                    : Math.max(0.0, Math.min(1.0, (hipY - samples.get(at)[1]) / (hipY - footY)));
            // Blends the hip and foot movements by how far down the touch is; for example, hip at
            // 10, foot at 2 and the touch at 6 give down 0.5, half of each.
            Vec3 there = hip.scale(1.0 - down).add(foot.scale(down));
            // kickSpeed is given one leg's mass and that blended movement per tick.
            double kick = SizeMath.kickSpeed(legMass, massKg(v), there.length());
            // Touches slower than 0.05 a tick, one block a second, neither throw nor stamp.
            if (kick < 0.05) {
                continue;
            }
            KICKED.put(v, now);
            Vec3 dir = there.normalize();
            // The throw follows the leg's movement, plus an upward part of 0.35 of the kick.
            throwBody(v, dir.scale(kick).add(0.0, kick * 0.35, 0.0));
            // Damage uses the kick speed in blocks a second.
            float damage = FallWeight.crushDamage(kick * 20.0);
            if (damage > 0) {
                v.hurt(landedOn(level, e), damage);
            }
        }
    }

    // ====================================================================================
    // Damage
    // ====================================================================================

    /** When each mob was last kicked, so the same mob is not kicked again every tick. */
    private static final Map<Entity, Long> KICKED =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * One shared window: kickable, kicks and the stamps from stomps, crushes and shockwaves all
     * use it.
     */
    static final int KICK_TICKS = 10;

    /**
     * How many shockwaves each mob has set off.
     */
    private static final Map<Entity, Integer> SHOCKS =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** The most full break bursts per tick. */
    static final int BURSTS_A_TICK = 12;

    /** The most small break puffs per tick. */
    static final int PUFFS_A_TICK = 32;

    /** Size of the cells drops are heaped in, in blocks. */
     static final int HEAP_CELL = 12;

    /** The fewest ticks a crater is spread over. */
     static final int CRATER_TICKS = 4;

    /** How far the crush round reaches around a landing, as a share of its width plus slack. */
    static final double ROUND_REACH_FRACTION = 0.75;
    /**
     * A flat half block added to the reach; for example, width 2 gives reach 2.0.
     */
    static final double ROUND_SLOP = 0.5;

    /** How far the crush round reaches below and above the feet, as a share of the height. */
    static final double ROUND_DOWN_FRACTION = 0.4;
    /**
     * For example, an 8-block-tall mob's round reaches 2.4 blocks above its feet; short mobs get
     * at least 1.
     */
    static final double ROUND_UP_FRACTION = 0.3;

    /** The share of a landing's energy spent on its crater. */
    static final double CRATER_FRACTION = 0.5;

    /** The share of the body's mass behind one leg. */
    static final double LEG_MASS_FRACTION = 0.16;

    /** Ticks during which a landing after falling through counts as the same one. */
    static final int THROUGH_COOLDOWN = 1;

}
