/*
 * Keeps a map per level from 4x4x4 water cells to blood clouds, and steps it on the server once a
 * second. Blood enters through add, both from other callers and from recently dead bodies in
 * bodiesBleed. second spreads it through WaterCloudMath, with a World view that reads water counts
 * and flow only from loaded chunks. tell then sends each player a diff of the nearest visible
 * cells. TOLD holds the packed value each player was last sent, so only real changes and cells
 * that dropped out of range go over the wire. Turning the feature off drops the clouds but keeps
 * telling, so clients get cleared.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.net.WaterBloodPacket;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.level.LevelEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * The water itself, stained: per level, a map from water cells to how bloody
 * the water is, and how red, filling in from the bodies while they bleed.
 *
 * <p>The server owns it and steps it once a second. Clients are told about the
 * cells near them, only when what they were told has changed enough.
 */
public final class BloodWater {

    private BloodWater() {}

    /** How far from a player a cell is worth telling about. */
    static final double TELL_RANGE = 96.0;
    /** The most cells a player is told about at once, nearest first. */
    static final int TELL_MOST = 160;
    /** How long a dead body keeps bleeding into the water, in ticks. */
    static final long BODY_BLEEDS = 900L;
    /** How much a fresh body adds, in units a second. */
    static final float BODY_UNITS_PER_SECOND = 0.35f;
    /** How many units one damage point a hit puts in the water. */
    static final float UNITS_PER_DAMAGE = 0.12f;

    /** The live clouds, per level. Weak, so an unloaded level lets them go. */
    private static final Map<Level, Map<Long, WaterCloudMath.Cell>> CLOUDS =
            new WeakHashMap<>();

    /** Per player, the cells they were last told about and the value told
     *  (colour above the low byte, strength in it). */
    private static final Map<UUID, Map<Long, Long>> TOLD = new HashMap<>();

    public static boolean enabled() {
        return VisceralConfig.setting(VisceralConfig.COMMON.bloodyWater);
    }

    /** The option is on and blood is shown. */
    static boolean active() {
        return enabled() && WeaponBlood.bloodShown();
    }

    /** The clouds of a level, created empty on first use. */
    public static Map<Long, WaterCloudMath.Cell> clouds(Level level) {
        // Levels are weak keys, so an entry lasts only while the level is held elsewhere; onUnload
        // also drops it at once.
        return CLOUDS.computeIfAbsent(level, l -> new HashMap<>());
    }

    /**
     * Pour blood into the water at a point, on the server only, and only in
     * loaded chunks. Returns whether it went in.
     */
    public static boolean add(Level level, Vec3 at, float units, int colour) {
        // Rejects client levels, zero, negative and NaN units (the !(units > 0) form also catches
        // NaN), negative colours, and any call while the option is off or blood is hidden.
        if (level.isClientSide() || !(units > 0.0f) || colour < 0
                || !active()) {
            return false;
        }
        BlockPos block = BlockPos.containing(at);
        if (!level.isLoaded(block)) {
            return false;
        }
        // The block itself when it is water, else the one below it; else there
        // is no water to put it in.
        if (!level.getFluidState(block).is(FluidTags.WATER)) {
            // Blood poured a little above the water, such as a body's position raised by 0.2,
            // lands in the water block under it.
            block = block.below();
            if (!level.getFluidState(block).is(FluidTags.WATER)) {
                return false;
            }
        }
        // The block position becomes its cell's key, and WaterCloudMath merges the units and
        // colour into any cloud already in that cell.
        WaterCloudMath.add(clouds(level), WaterCloudMath.keyOfBlock(
                block.getX(), block.getY(), block.getZ()), units, colour);
        return true;
    }

    /** How bloody the water is at a block. Zero when it is not, or not there. */
    public static float strengthAt(Level level, BlockPos pos) {
        Map<Long, WaterCloudMath.Cell> map = CLOUDS.get(level);
        if (map == null) {
            return 0.0f;
        }
        WaterCloudMath.Cell cell = map.get(WaterCloudMath.keyOfBlock(pos.getX(), pos.getY(), pos.getZ()));
        if (cell == null) {
            return 0.0f;
        }
        // A negative water count marks a cell whose water has not been counted yet; it is counted
        // here on first read and stored in the cell.
        if (cell.water < 0) {
            cell.water = waterIn(level, WaterCloudMath.keyOfBlock(pos.getX(), pos.getY(), pos.getZ()));
        }
        return WaterCloudMath.strength(cell);
    }

    /** Units of live cloud in a level. */
    public static float total(Level level) {
        Map<Long, WaterCloudMath.Cell> map = CLOUDS.get(level);
        return map == null ? 0.0f : WaterCloudMath.total(map);
    }

    // -- the world reads: loaded chunks only --------------------------------

    /** Whether the four corner columns of a 4x4x4 cell are in loaded chunks. */
    static boolean countable(Level level, long key) {
        // The cell coordinates times four give the cell's lowest corner block. Only the corners of
        // the bottom layer are checked, and all four must be loaded.
        int x0 = WaterCloudMath.cx(key) * 4;
        int y0 = WaterCloudMath.cy(key) * 4;
        int z0 = WaterCloudMath.cz(key) * 4;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        return level.isLoaded(p.set(x0, y0, z0))
                && level.isLoaded(p.set(x0 + 3, y0, z0 + 3))
                && level.isLoaded(p.set(x0 + 3, y0, z0))
                && level.isLoaded(p.set(x0, y0, z0 + 3));
    }

    /** Water blocks in a cell's 4x4x4 volume; zero when it is not loaded. */
    static int waterIn(Level level, long key) {
        int x0 = WaterCloudMath.cx(key) * 4;
        int y0 = WaterCloudMath.cy(key) * 4;
        int z0 = WaterCloudMath.cz(key) * 4;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only two opposite corners are checked before all 64 blocks are read; if either is not
        // loaded, the count is zero.
        if (!level.isLoaded(p.set(x0, y0, z0)) || !level.isLoaded(p.set(x0 + 3, y0, z0 + 3))) {
            return 0;
        }
        int n = 0;
        for (int dx = 0; dx < 4; dx++) {
            for (int dz = 0; dz < 4; dz++) {
                for (int dy = 0; dy < 4; dy++) {
                    if (level.getFluidState(p.set(x0 + dx, y0 + dy, z0 + dz)).is(FluidTags.WATER)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * The flow in a cell: the horizontal flow of four blocks inside it,
     * averaged over those that are water.
     *
     * <p>{@code null} when any of them is not loaded, or none is water.
     */
    @Nullable
    static float[] flowIn(Level level, long key) {
        int x0 = WaterCloudMath.cx(key) * 4;
        int y0 = WaterCloudMath.cy(key) * 4;
        int z0 = WaterCloudMath.cz(key) * 4;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        double fx = 0.0;
        double fz = 0.0;
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // The four samples sit one block in from the low corner: i = 0 to 3 gives offsets
            // (1,1,2), (2,1,1), (1,2,2) and (2,2,1), two per layer on opposite diagonals.
            p.set(x0 + 1 + (i & 1), y0 + 1 + (i >> 1), z0 + 1 + ((i + 1) & 1));
            if (!level.isLoaded(p)) {
                return null;
            }
            FluidState f = level.getFluidState(p);
            if (f.is(FluidTags.WATER)) {
                Vec3 v = f.getFlow(level, p);
                fx += v.x;
                fz += v.z;
                n++;
            }
        }
        // Only the x and z of the flow are kept, averaged over the water samples; for example, two
        // water samples with x flow 0.4 and 0.0 give 0.2.
        return n == 0 ? null : new float[]{(float) (fx / n), (float) (fz / n)};
    }

    static WaterCloudMath.World world(Level level) {
        // A fresh view on every call; it holds the level and reads the world each time
        // WaterCloudMath asks for a cell.
        return new WaterCloudMath.World() {
            @Override
            public int water(long key) {
                return waterIn(level, key);
            }

            @Override
            public float[] flow(long key) {
                return flowIn(level, key);
            }
        };
    }

    // -- the server tick --------------------------------------------------------

    /** Once a second: the bodies bleed, the water takes one step, then the
     *  players are told. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at the end of a tick whose count is 7 past a multiple of 20, so once a second at a
        // fixed offset: ticks 7, 27, 47 and so on.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().getTickCount() % 20 != 7) {
            return;
        }
        LogOnce.guard("blood in the water", () -> {
            // Read once, so every level in this pass agrees on whether the feature is on.
            boolean on = active();
            for (ServerLevel level : event.getServer().getAllLevels()) {
                if (on) {
                    bodiesBleed(level);
                    second(level);
                } else {
                    // When off, a level's clouds are dropped outright, not left to fade.
                    CLOUDS.remove(level);
                }
                // Still told when switched off, so clients clear what they had.
                tell(level);
            }
        });
    }

    /** One second of the water: a spread step, with the water count re-read
     *  once every ten seconds. */
    public static void second(ServerLevel level) {
        Map<Long, WaterCloudMath.Cell> map = CLOUDS.get(level);
        if (map == null || map.isEmpty()) {
            return;
        }
        // This only runs at ticks 7 mod 20, so exactly one call in each 200 ticks falls in 0..19
        // of the cycle (ticks 7, 207, 407 and so on); the water is therefore recounted every ten
        // seconds.
        if (level.getServer().getTickCount() % 200 < 20) {
            for (Map.Entry<Long, WaterCloudMath.Cell> e : map.entrySet()) {
                // Cells whose corner columns are not all loaded keep their previous count.
                if (countable(level, e.getKey())) {
                    e.getValue().water = waterIn(level, e.getKey());
                }
            }
        }
        // A step of one second, matching how often this runs.
        WaterCloudMath.step(map, world(level), 1.0f);
    }

    /** The dead bleed into the water, less as they age. */
    static void bodiesBleed(ServerLevel level) {
        long now = level.getGameTime();
        for (SharedBodies.Body b : SharedBodies.deadIn(level)) {
            if (b.record == null) {
                continue;
            }
            long age = b.record.age(now);
            if (age > BODY_BLEEDS) {
                continue;
            }
            Vec3 at = b.at();
            int colour = WeaponBlood.bloodOf(level, b.record);
            // A negative colour means this body has no blood to give, and add would refuse it
            // anyway.
            if (colour < 0) {
                continue;
            }
            // A linear fade over the bleeding time: at age 0 a body adds 0.35 units, at 450 ticks
            // 0.175, and at 900 ticks zero, which add then rejects.
            float units = BODY_UNITS_PER_SECOND * (1.0f - age / (float) BODY_BLEEDS);
            // Raised 0.2 above the body; add tries that block and then the one under it.
            add(level, at.add(0.0, 0.2, 0.0), units, colour);
        }
    }

    // -- telling the clients ----------------------------------------------------

    /** Tell each player about the water cells near them. Cells are not
     *  re-told when they have not changed enough. */
    static void tell(ServerLevel level) {
        // An empty map when the level has no clouds, so players who were told about cells before
        // still get them cleared.
        Map<Long, WaterCloudMath.Cell> map = CLOUDS.getOrDefault(level, Map.of());
        for (ServerPlayer p : level.players()) {
            Map<Long, Long> told = TOLD.computeIfAbsent(p.getUUID(), u -> new HashMap<>());
            // With nothing in the level and nothing told before, the player gets no packet at all.
            if (map.isEmpty() && told.isEmpty()) {
                continue;
            }
            // The visible cells in range, nearest first.
            List<long[]> near = new ArrayList<>();
            for (Map.Entry<Long, WaterCloudMath.Cell> e : map.entrySet()) {
                long k = e.getKey();
                // Distance runs to the cell's centre in blocks, (c + 0.5) * 4, and is compared
                // squared against TELL_RANGE squared.
                double cx = (WaterCloudMath.cx(k) + 0.5) * 4.0;
                double cy = (WaterCloudMath.cy(k) + 0.5) * 4.0;
                double cz = (WaterCloudMath.cz(k) + 0.5) * 4.0;
                double d = p.distanceToSqr(cx, cy, cz);
                // Strength travels as a byte, so 0.5 becomes 128. Cells that round to 0 are left
                // out, which clears them below if they were told before.
                int s = Math.round(WaterCloudMath.strength(e.getValue()) * 255.0f);
                if (d > TELL_RANGE * TELL_RANGE || s <= 0) {
                    continue;
                }
                // Each entry holds the key, the squared distance truncated for sorting, the
                // strength byte and the colour.
                near.add(new long[]{k, (long) d, s, e.getValue().colour});
            }
            near.sort((a, b) -> Long.compare(a[1], b[1]));

            Map<Long, Long> now = new HashMap<>();
            List<long[]> out = new ArrayList<>();
            for (int i = 0; i < near.size() && i < TELL_MOST; i++) {
                long[] n = near.get(i);
                // Colour sits above the low byte and strength in it, as in TOLD; for example,
                // colour 0x8A0303 at strength 200 packs to 0x8A0303C8.
                long value = (n[3] << 8) | n[2];
                // Only what changed enough is worth another packet.
                now.put(n[0], value);
                // Compared with what the player was last sent, not with last second's value, so
                // drift of a few points at a time adds up until it counts as changed.
                Long was = told.get(n[0]);
                if (was == null || changed(was, value)) {
                    out.add(new long[]{n[0], n[2], n[3]});
                } else {
                    now.put(n[0], was); //unchanged: keep what the player has
                }
            }
            // The ones told before and no longer in the list are cleared.
            for (Long k : told.keySet()) {
                if (!now.containsKey(k)) {
                    // A cell dropped from the list is sent with strength 0 and colour 0.
                    out.add(new long[]{k, 0, 0});
                }
            }
            // TOLD now holds exactly the listed cells, each with the value the player has; cleared
            // cells are forgotten.
            told.clear();
            told.putAll(now);

            // Sent in packets of at most 256 entries; 300 entries go as 256 and then 44.
            for (int from = 0; from < out.size(); from += 256) {
                int n = Math.min(256, out.size() - from);
                long[] keys = new long[n];
                int[] strengths = new int[n];
                int[] colours = new int[n];
                for (int i = 0; i < n; i++) {
                    long[] o = out.get(from + i);
                    keys[i] = o[0];
                    strengths[i] = (int) o[1];
                    colours[i] = (int) o[2];
                }
                VisceralNetwork.sendTo(p, new WaterBloodPacket(keys, strengths, colours));
            }
        }
    }

    /** A strength change of four or more, or a different colour with any
     *  strength change. */
    static boolean changed(long a, long b) {
        int sa = (int) (a & 0xFF);
        int sb = (int) (b & 0xFF);
        // && binds before ||. For example, with the same colour, strength 100 to 103 is no change
        // but 100 to 104 is. With a new colour a one-point change counts, but an unchanged
        // strength does not.
        return Math.abs(sa - sb) >= 4 || (a >> 8) != (b >> 8) && Math.abs(sa - sb) >= 1;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // With nothing remembered, the next tell sends every near cell afresh.
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The same reset on a change of level, so what the player is told starts from nothing.
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Drops the clouds at once instead of waiting for the weak key to be collected.
        if (event.getLevel() instanceof Level level) {
            CLOUDS.remove(level);
        }
    }

    /** Drops a level's clouds, for tests. */
    public static void clearForTests(Level level) {
        CLOUDS.remove(level);
    }
}
