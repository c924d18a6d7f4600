/*
 * Keeps ground blood pools per level, one per block position, in maps owned by this class. add and
 * spread create or top up pools from hits, bleeding and deaths. Every ten ticks the server tick
 * runs walk, which fades and rain-washes pools, removes them or turns them into water blood, and
 * coats entities standing in them; wash and clear remove blood on demand. Amounts are stored as of
 * their last touch and decayed lazily by Pool.now, so every write takes now first and then resets
 * at.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side blood pools on the ground, one per block, fading over time, washed by rain,
 * and picked up by entities walking through them. */
public final class BloodPools {

    private BloodPools() {}

    /** Most pools kept per level; the oldest is dropped first. */
    static final int MAX = 256;
    /** Decay time constant of a pool, in game seconds. */
    static final double FADE_SECONDS = 100.0;

    /** How often, in ticks, pools check the entities standing in them. */
    static final int CHECK_TICKS = 10;

    /** Coat on the feet at which a walker no longer picks up more blood. */
    static final float SOAKED_FEET = 0.6F;

    /** One pool of blood standing on one block. */
    static final class Pool {
        /** Amount at the last touch, up to 1. */
        float amount;
        /** RGB colour. */
        int colour;
        /** Id of the source the blood came from. */
        String from;
        /** Game time of the last touch. */
        long at;
        /** Entity id of the creature that laid this pool, -1 if unknown or mixed. */
        int maker = -1;

        Pool(float amount, int colour, String from, long at) {
            this.amount = amount;
            this.colour = colour;
            this.from = from;
            this.at = at;
        }

        /** Amount now, decayed since the last touch. */
        float now(long time) {
            double ticks = time - this.at;
            // An amount of 1 touched 2000 ticks ago gives about 0.37; after 4000 ticks it gives
            // about 0.14.
            return (float) (this.amount * Math.exp(-ticks / 20.0 / FADE_SECONDS));
        }
    }

    /** Pools per level, keyed by packed block position, in insertion order. */
    private static final Map<Level, LinkedHashMap<Long, Pool>> POOLS = new WeakHashMap<>();

    public static void add(Level level, Vec3 at, float amount, int colour, String from) {
        add(level, at, amount, colour, from, -1);
    }

    public static void add(Level level, Vec3 at, float amount, int colour, String from, int maker) {
        // Client levels, non-positive amounts, negative colours and inactive skin blood add
        // nothing.
        if (level.isClientSide() || !(amount > 0F) || colour < 0 || !SkinBlood.active()) return;
        // No pools inside fluids.
        BlockPos pos = BlockPos.containing(at.x, at.y + 0.05, at.z);
        if (!level.getFluidState(pos).isEmpty()) return;
        LinkedHashMap<Long, Pool> map = POOLS.computeIfAbsent(level, l -> new LinkedHashMap<>());
        long now = level.getGameTime();
        Pool p = map.get(pos.asLong());
        if (p == null) {
            // Existing pools are updated in place and never re-inserted, so the first key is
            // always the oldest pool made.
            if (map.size() >= MAX) { // Full: drop the oldest pool.
                Iterator<Long> oldest = map.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
            // A new pool is capped at 1 and keeps only the RGB bits of the colour.
            Pool made = new Pool(Math.min(1F, amount), colour & 0xFFFFFF, from, now);
            made.maker = maker;
            map.put(pos.asLong(), made);
            return;
        }
        // Pouring onto an existing pool mixes the colour by volume.
        float was = p.now(now);
        // The colour mix is weighted by the new blood's share of the volume: 0.6 poured onto 0.2
        // passes 0.75, and the amount becomes 0.8.
        p.colour = CoatMath.mix(p.colour, colour & 0xFFFFFF, amount / (was + amount));
        p.amount = Math.min(1F, was + amount);
        p.at = now;
        p.from = from;
        // A pool laid by several creatures has no single maker.
        if (p.maker != maker) p.maker = -1;
    }

    /** Adds a pool, and for bodies wider than 1.2 four smaller ones around it. */
    public static void spread(Level level, Vec3 at, double width, float amount, int colour, String from, int maker) {
        add(level, at, amount, colour, from, maker);
        if (width <= 1.2) return;
        // Width 2 gives r 0.8, which places extra pools at plus and minus 0.8 on x and on z, each
        // at 0.6 of the amount.
        double r = width * 0.4;
        for (int i = 0; i < 4; i++) {
            add(level, at.add(i < 2 ? (i == 0 ? r : -r) : 0.0, 0.0, i >= 2 ? (i == 2 ? r : -r) : 0.0),
                amount * 0.6F, colour, from, maker);
        }
    }

    public static float at(Level level, Vec3 at) {
        Map<Long, Pool> map = POOLS.get(level);
        Pool p = map == null ? null : map.get(BlockPos.containing(at.x, at.y + 0.05, at.z).asLong());
        // A block with no pool reads as 0; otherwise the decayed amount is returned.
        return p == null ? 0F : p.now(level.getGameTime());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only at tick end, on ticks whose count leaves 3 when divided by 10.
        if (event.phase != TickEvent.Phase.END || event.getServer().getTickCount() % CHECK_TICKS != 3
                || POOLS.isEmpty()) return;
        LogOnce.guard("walking through blood", () -> {
        for (ServerLevel level : event.getServer().getAllLevels()) walk(level);
        });
    }

    static void walk(ServerLevel level) {
        LinkedHashMap<Long, Pool> map = POOLS.get(level);
        if (map == null || map.isEmpty()) return;
        long now = level.getGameTime();
        boolean raining = level.isRaining();
        List<Long> gone = new ArrayList<>();
        for (Map.Entry<Long, Pool> e : map.entrySet()) {
            Pool p = e.getValue();
            BlockPos pos = BlockPos.of(e.getKey());
            // Rain washes pools under the open sky.
            if (raining && level.isRainingAt(pos.above())) {
                // Each check under open rain keeps 96 percent of the decayed amount.
                p.amount = p.now(now) * 0.96F;
                p.at = now;
            }
            float left = p.now(now);
            // Pools below 0.05, or in unloaded chunks, are dropped.
            if (left < 0.05F || !level.isLoaded(pos)) {
                // Keys are collected and removed after the loop, because removing from the map
                // while iterating its entries would throw ConcurrentModificationException.
                gone.add(e.getKey());
                continue;
            }
            // A pool now under water turns into blood in the water.
            if (level.getFluidState(pos).is(FluidTags.WATER)) {
                gone.add(e.getKey());
                // What is left of the pool moves into the water at 60 percent.
                BloodWater.add(level, pos.getCenter(), left * 0.6F, p.colour);
                continue;
            }
            // Covers the pool's block from 0.1 below its base to 0.4 above it.
            AABB feet = new AABB(pos.getX(), pos.getY() - 0.1, pos.getZ(),
                    pos.getX() + 1, pos.getY() + 0.4, pos.getZ() + 1);
            List<LivingEntity> walkers = level.getEntitiesOfClass(LivingEntity.class, feet,
                m -> m.isAlive() && !m.isSpectator() && !m.isInWater());
            Iterator<LivingEntity> it = walkers.iterator();
            while (it.hasNext()) {
                LivingEntity m = it.next();
                double moved = m.position().subtract(m.xo, m.yo, m.zo).horizontalDistanceSqr();
                // The creature that laid the pool does not pick it up.
                if (m.getId() == p.maker) continue;
                // Standing still takes 0.02 of what is left, and moving takes 0.05: moving through
                // 0.8 takes 0.04.
                float take = (moved < 1e-5 ? 0.02F : 0.05F) * left;
                boolean crawling = Combat.isCrawling(m);
                // Soaked means both coat cells read here show at least SOAKED_FEET.
                boolean soaked = SkinBlood.shown(m, CoatMath.cell(0, true, true)) >= SOAKED_FEET
                    && SkinBlood.shown(m, CoatMath.cell(0, true, false)) >= SOAKED_FEET;
                // Soaked feet take no more blood unless crawling.
                if (crawling || !soaked) SkinBlood.pool(m, p.colour, take, crawling);
                // Every walker thins the pool.
                p.amount = Math.max(0F, p.now(now) - take * 0.3F);
                p.at = now;
            }
        }
        for (Long k : gone) map.remove(k);
    }

    /** Washes the pools in reach, keeping the given share of each.
     * @return the number of pools reached
     */
    public static int wash(Level level, Vec3 at, double radius, double height, float keeps) {
        LinkedHashMap<Long, Pool> map = POOLS.get(level);
        if (map == null || map.isEmpty()) return 0;
        long now = level.getGameTime();
        int n = 0;
        Iterator<Map.Entry<Long, Pool>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Pool> e = it.next();
            BlockPos pos = BlockPos.of(e.getKey());
            // Measured from the centre of the pool's block.
            if (!WashMath.reaches(pos.getX() + 0.5 - at.x, pos.getY() + 0.5 - at.y,
                pos.getZ() + 0.5 - at.z, radius, height)) continue;
            // Counts every pool in reach, including pools that are then removed.
            n++;
            Pool p = e.getValue();
            // A negative keeps counts as 0; keeping 0.5 of 0.08 leaves 0.04, which is below the
            // threshold, so the pool is removed.
            p.amount = p.now(now) * Math.max(0F, keeps);
            p.at = now;
            if (p.amount < 0.05F) it.remove();
        }
        return n;
    }

    static final float WASHED_UNITS = 0.6F;

    /** Drop every pool in the given level. */
    public static void clear(Level level) { POOLS.remove(level); }

    public static void clearForTests(Level level) { POOLS.remove(level); }
}
