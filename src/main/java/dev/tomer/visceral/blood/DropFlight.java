/*
 * Simulates blood droplets on the server, from the throw until each one strikes something, enters
 * a solid block or ages out. `launch` registers a flight under its level and bumps that level's
 * in-air counter. `tick` then runs `step` for each level, and `step` works in three phases. First
 * `move` advances every flight. Then one shared `look` or per-flight looks gather nearby targets,
 * and `land` runs `one` on each moved drop. Last, collected body hits are relayed and the counter
 * is recounted. `settle` pulls a single flight out and steps it alone; every landing also goes
 * into a bounded deque read by `landingsSince`.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side droplet flight. Each droplet of a spray is stepped here with {@link DropMath.Drop}
 * and tested against what is near its path: living entities, blades held in the main hand,
 * stainable items on the ground, shared dead bodies and solid blocks.
 *
 * <p>The flight collects the near set once per tick for all flights when they sit close
 * together, otherwise once per flight, and only falls back to one look per droplet when a
 * flight's own sweep is too wide.
 *
 * <p>Shared bodies struck by droplets are not painted here; the hits are collected per flight
 * and handed to {@link SkinBlood#tellBody} at the end of each step.
 */
public final class DropFlight {

    /** Live droplets in the air per level. Past it, further droplets of a spray are refused. */
    public static final int MAX_DROPS = 6000;

    /** Flights whose combined movement fits inside this on every axis share one look; a single
     *  flight's sweep wider than twice this is looked up droplet by droplet instead. */
    static final double ONE_LOOK = 48;

    /** How far around the swept box living entities are collected; also the starting bound for
     *  the hit parameter along a droplet's path. */
    static final double BLADE_REACH = 2.0;

    /** Living entities collected per look. */
    static final int MOST_MOBS = 64;

    /** Items on the ground that can be painted per look. */
    static final int MOST_ITEMS = 12;

    /** Dead bodies that can be stained per look. */
    static final int MOST_BODIES = 12;

    /** One throw's droplets. {@link #source} may be null. The flight is done once its
     *  {@link #drops} list is empty. */
    public static final class Flight {
        /**
         * Compared by identity in `one`: it is skipped as a target for a drop's first two moves,
         * and its own held blade is never a target.
         */
        @Nullable final LivingEntity source;
        /**
         * Passed unchanged to every splat, blade stain, ceiling stain and `tellBody` call this
         * flight makes.
         */
        final int colour;
        /** Where the spray burst; handed on with the body hits. */
        final Vec3 from;
        /**
         * `land` removes drops from this list as they stop or reach age 400, and `step` drops the
         * whole flight once the list is empty.
         */
        final List<Live> drops;
        /** Shared bodies this flight's drops have struck, by body id; relayed to
         *  {@link SkinBlood#tellBody} each step. {@code (x, y, z, vx, vy, vz, size)} each. */
        final Map<Integer, List<double[]>> onBodies = new HashMap<>();
        /** Drops that landed on an entity, a held blade, an item or a body. */
        public int landed;

        /**
         * Keeps the given list itself rather than a copy; `launch` hands over a list built only
         * for this flight.
         */
        Flight(@Nullable LivingEntity source, int colour, Vec3 from, List<Live> drops) {
            this.source = source;
            this.colour = colour;
            this.from = from;
            this.drops = drops;
        }

        /**
         * True at once for a flight launched with no accepted drops, which `launch` never
         * registers.
         */
        public boolean done() {
            return drops.isEmpty();
        }

        public int colour() {
            return colour;
        }
    }

    /** A {@link DropMath.Drop} alive: where its current segment began, the segment it travelled
     *  this tick, its age in moves, and how many ticks its {@code delay} still holds it. */
    static final class Live {
        /**
         * Mutated in place by `step()` in `move`, so its x, y and z always hold the end of the
         * latest segment.
         */
        final DropMath.Drop d;
        /**
         * Counts moves, not ticks: ticks spent waiting do not raise it. `land` removes the drop
         * when it reaches 400.
         */
        int age;
        /**
         * Decremented once per tick before any movement; a delay of 3 leaves the drop still for
         * three ticks and it first moves on the fourth.
         */
        int wait;
        /**
         * Set just before `d.step()`, so together with `d` they bound the segment tested this
         * tick.
         */
        double ax, ay, az;
        /**
         * The displacement over this tick, not the drop's own velocity; it feeds splat size, blade
         * side and the rising test for ceiling stains.
         */
        double vx, vy, vz;
        /** Moved this tick — landing is tested over the whole path travelled, and a drop still
         *  waiting on its delay is not tested at all. */
        boolean moved;

        /**
         * A negative delay is clamped to zero, so the drop moves on its first tick.
         */
        Live(DropMath.Drop d) {
            this.d = d;
            this.wait = Math.max(0, d.delay);
        }
    }

    /** The look's result: living entities near the path, those of them holding a stainable
     *  blade, paintable items on the ground, and nearby dead bodies. {@link #parts} is
     *  {@link #bodies} index for index. */
    record Near(List<LivingEntity> mobs, List<LivingEntity> holders,
                List<ItemEntity> items, List<SharedBodies.Body> bodies, List<List<RemainsPose.Bone>> parts) {
        /**
         * Given to flights that had no moved drops; `land` skips unmoved drops anyway, so it is
         * never searched.
         */
        static final Near NONE = new Near(List.of(), List.of(), List.of(), List.of(), List.of());
    }

    /** One recorded landing. {@code what} is the {@link SkinBlood#idOf} key, {@code "item"} or
     *  {@code "body"}; {@code slot} names the equipment piece hit or the held blade (null = bare
     *  skin, an item or a body). */
    public record Landing(String what, int id, @Nullable String slot,
                          double h, double side, double depth, long time) {}

    /**
     * Flight lists by level. Weak keys mean an entry does not by itself keep its level reachable.
     */
    private static final Map<ServerLevel, List<Flight>> FLIGHTS = new WeakHashMap<>();
    /**
     * A one-element array so the count can be changed in place. `launch` raises it, `step`
     * overwrites it with the drops left, and `settle` restores it.
     */
    private static final Map<ServerLevel, int[]> COUNT = new WeakHashMap<>();

    /** The last {@link #KEEP_LANDINGS} landings, oldest dropped first, so a reader that stops
     *  asking cannot make this grow without bound. */
    private static final ArrayDeque<Landing> LANDINGS = new ArrayDeque<>();
    /**
     * With 256 kept, adding a 257th landing removes the oldest.
     */
    static final int KEEP_LANDINGS = 256;

    /** Droplets refused for want of room ({@link #MAX_DROPS}). */
    public static int REFUSED;

    /** Neighbourhood looks performed. */
    public static long LOOKS;

    /** When set, every landing is logged. */
    public static volatile boolean debug = false;

    private DropFlight() {}

    /** Throw a spray. Returns the flight so a caller can settle it ({@link #settle}). Droplets
     *  past {@link #MAX_DROPS} are refused one by one and counted in {@link #REFUSED}. */
    public static Flight launch(ServerLevel level, @Nullable LivingEntity source, Vec3 from,
                                List<DropMath.Drop> drops, int colour) {
        // Created on first use, so a level's counter exists before its first flight is registered.
        int[] count = COUNT.computeIfAbsent(level, l -> new int[1]);
        List<Live> live = new ArrayList<>(drops.size());
        for (DropMath.Drop d : drops) {
            // A drop with a non-finite position or velocity is not thrown.
            if (!Double.isFinite(d.x + d.y + d.z + d.vx + d.vy + d.vz)) continue;
            // Checked before incrementing. With 5998 in the air and five new drops, two are
            // accepted and three are added to `REFUSED`.
            if (count[0] >= MAX_DROPS) { REFUSED++; continue; }
            count[0]++;
            live.add(new Live(d));
        }
        // Returned even when empty; such a flight reports done, and `settle` ignores it.
        Flight f = new Flight(source, colour, from, live);
        // Registering only non-empty flights keeps `step` from carrying flights that have nothing
        // to move.
        if (!live.isEmpty()) {
            FLIGHTS.computeIfAbsent(level, l -> new ArrayList<>()).add(f);
        }
        return f;
    }

    /** Droplets in the air in a level. */
    public static int inAir(ServerLevel level) {
        // Zero for a level that has never launched anything.
        int[] c = COUNT.get(level);
        return c == null ? 0 : c[0];
    }

    /** One step of the server's flight for every level, guarded so a fault does not stop the
     *  server tick. */
    public static void tick(MinecraftServer server) {
        // A cheap exit; a level whose list has emptied still has an entry, so this passes and the
        // per-level check below skips it.
        if (FLIGHTS.isEmpty()) return;
        // All levels share one lambda, so an exception in one level's `step` skips the levels
        // after it for this tick.
        LogOnce.guard("blood in the air", () -> {
            for (ServerLevel level : server.getAllLevels()) {
                List<Flight> flights = FLIGHTS.get(level);
                if (flights == null || flights.isEmpty()) continue;
                step(level, flights);
            }
        });
    }

    /** One level, one tick. Every flight moves first, and only then does anything land, so all
     *  drops are tested against the same world state. */
    static void step(ServerLevel level, List<Flight> flights) {
        // `all` grows into the union of every moved flight's movement box, and `moving` counts the
        // flights that contributed to it.
        AABB all = null;
        int moving = 0;
        for (Flight f : flights) {
            AABB box = move(f);
            if (box != null) { all = all == null ? box : all.minmax(box); moving++; }
        }
        if (all != null) {
            // Sharing needs at least two moving flights. Two flights whose combined movement spans
            // 30 by 10 by 20 share one look, while a lone flight always uses its own.
            boolean together = moving > 1
                    && all.getXsize() <= ONE_LOOK && all.getYsize() <= ONE_LOOK && all.getZsize() <= ONE_LOOK;
            Near shared = together ? look(level, all) : null;
            for (Flight f : flights) {
                Near near = shared;
                if (near == null) {
                    AABB box = sweep(f);
                    // No box means nothing moved. A sweep within 96 on every axis gets a single
                    // look, and a wider one gets null, which makes `land` look drop by drop.
                    near = box == null ? Near.NONE
                            : box.getXsize() <= ONE_LOOK * 2 && box.getYsize() <= ONE_LOOK * 2 && box.getZsize() <= ONE_LOOK * 2 ? look(level, box) : null;
                }
                land(level, f, near);
            }
        }
        // Reached even when nothing moved, so finished flights are still removed and the count
        // stays exact.
        int[] count = COUNT.computeIfAbsent(level, l -> new int[1]);
        Iterator<Flight> it = flights.iterator();
        int left = 0;
        while (it.hasNext()) {
            Flight f = it.next();
            // Each body id receives one `tellBody` call per step carrying every point this
            // flight's drops left on it. Clearing afterwards keeps points from being sent twice.
            if (!f.onBodies.isEmpty()) {
                for (Map.Entry<Integer, List<double[]>> e : f.onBodies.entrySet()) {
                    SkinBlood.tellBody(level, e.getKey(), e.getValue(), f.colour, f.from);
                }
                f.onBodies.clear();
            }
            if (f.done()) it.remove();
            else left += f.drops.size();
        }
        // After the loop, this equals the sum of remaining drops across the level's flights,
        // waiting drops included.
        count[0] = left;
    }

    /** Move every droplet one step, remembering where each started, and return the bounds of
     *  all movement. Null when no droplet moved (all still waiting on their delay). */
    @Nullable
    private static AABB move(Flight f) {
        // Sentinels that the first moved drop replaces; they are unused when nothing moves, since
        // null is returned then.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        boolean any = false;
        for (Live l : f.drops) {
            // Reset every tick, so drops still waiting stay false and are skipped by `sweep` and
            // `land`.
            l.moved = false;
            if (l.wait > 0) { l.wait--; continue; }
            DropMath.Drop d = l.d;
            // The start must be captured before `step()` overwrites the drop's position.
            l.ax = d.x; l.ay = d.y; l.az = d.z;
            d.step();
            // The segment the drop actually travelled this tick.
            l.vx = d.x - l.ax; l.vy = d.y - l.ay; l.vz = d.z - l.az;
            l.age++;
            l.moved = true;
            any = true;
            // Both ends of each segment are included, so the box covers the whole path and not
            // just the end points.
            minX = Math.min(minX, Math.min(l.ax, d.x)); minY = Math.min(minY, Math.min(l.ay, d.y)); minZ = Math.min(minZ, Math.min(l.az, d.z));
            maxX = Math.max(maxX, Math.max(l.ax, d.x)); maxY = Math.max(maxY, Math.max(l.ay, d.y)); maxZ = Math.max(maxZ, Math.max(l.az, d.z));
        }
        return any ? new AABB(minX, minY, minZ, maxX, maxY, maxZ) : null;
    }

    /** The swept box of this tick's movement of the flight's moved droplets. */
    @Nullable
    private static AABB sweep(Flight f) {
        AABB box = null;
        for (Live l : f.drops) {
            if (!l.moved) continue;
            // The AABB constructor orders each pair of corners, so a segment moving in a negative
            // direction still gives a valid box. The result matches the bounds `move` returned.
            AABB b = new AABB(l.ax, l.ay, l.az, l.d.x, l.d.y, l.d.z);
            box = box == null ? b : box.minmax(b);
        }
        return box;
    }

    /** Collect what droplets in the box could strike: living entities, those holding a
     *  stainable blade, paintable items, and dead bodies near the box. */
    static Near look(ServerLevel level, AABB box) {
        List<LivingEntity> mobs = new ArrayList<>();
        List<LivingEntity> holders = new ArrayList<>();
        // Inflating by `BLADE_REACH` also catches entities whose bodies lie off the path but whose
        // held blade may reach it. Dead entities and spectators are filtered out.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box.inflate(BLADE_REACH), x -> x.isAlive() && !x.isSpectator())) {
            if (mobs.size() >= MOST_MOBS) break;
            mobs.add(e);
            // Blade holders are taken only from the first 64 collected mobs, so the mob cap also
            // limits which blades can be tested.
            ItemStack held = e.getMainHandItem();
            // Only a stainable, unstackable main-hand item counts as a blade.
            if (!held.isEmpty() && WeaponBlood.stainable(held) && held.getMaxStackSize() == 1) holders.add(e);
        }
        List<ItemEntity> items = new ArrayList<>();
        // Ground items pass the same stainable, unstackable test as blades, within a margin of 0.3
        // around the box.
        for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class, box.inflate(0.3),
                x -> x.isAlive() && WeaponBlood.stainable(x.getItem()) && x.getItem().getMaxStackSize() == 1)) {
            if (items.size() >= MOST_ITEMS) break;
            items.add(it);
        }
        List<SharedBodies.Body> bodies = new ArrayList<>();
        List<List<RemainsPose.Bone>> parts = new ArrayList<>();
        Vec3 c = box.getCenter();
        // Bodies within the box's half-diagonal of its centre, plus a margin.
        double r = 0.5 * Math.sqrt(box.getXsize() * box.getXsize() + box.getYsize() * box.getYsize() + box.getZsize() * box.getZsize()) + 2.5;
        for (SharedBodies.Body b : SharedBodies.deadNear(level, c, r)) {
            if (bodies.size() >= MOST_BODIES) break;
            bodies.add(b);
            parts.add(SharedBodies.partsOf(b));
        }
        // Counts every look: shared, per flight and per drop alike.
        LOOKS++;
        return new Near(mobs, holders, items, bodies, parts);
    }

    /** Test every drop that moved this tick and remove those that stopped, or that have moved
     *  400 times. Without a shared near set, each drop looks along its own path. */
    private static void land(ServerLevel level, Flight f, @Nullable Near near) {
        Iterator<Live> it = f.drops.iterator();
        while (it.hasNext()) {
            Live l = it.next();
            if (!l.moved) continue;
            // Without a near set, the look covers only this drop's own segment, so in a wide spray
            // each drop searches only its own small box.
            Near n = near != null ? near : look(level, new AABB(l.ax, l.ay, l.az, l.d.x, l.d.y, l.d.z));
            // A drop that reaches 400 moves is removed even though it struck nothing; its last
            // segment was still tested first.
            if (one(level, f, l, n) || l.age >= 400) it.remove();
        }
    }

    /** Where this droplet's path this tick first meets something. True when it stopped here
     *  (struck something or entered a solid block). */
    private static boolean one(ServerLevel level, Flight f, Live l, Near near) {
        DropMath.Drop d = l.d;
        double ax = l.ax, ay = l.ay, az = l.az;
        long now = level.getGameTime();
        // Every accepted hit must have a parameter below this. Because each loop replaces `hit`
        // only on a smaller value, the earliest contact across all target kinds wins.
        double best = BLADE_REACH;
        // Holds a LivingEntity, an `Object[]` of holder and blade position, an ItemEntity or a
        // Body; the `instanceof` chain below dispatches on it.
        Object hit = null;
        double across = 0;
        for (LivingEntity e : near.mobs) {
            // A droplet's first steps can be inside its source's own box; spare the source for
            // the droplet's first two moves only.
            if (e == f.source && l.age <= 2) continue;
            AABB b = e.getBoundingBox();
            double t = DropMath.enter(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ, ax, ay, az, d.x, d.y, d.z);
            // A negative value counts as no entry.
            if (t >= 0 && t < best) { best = t; hit = e; }
        }
        for (LivingEntity e : near.holders) {
            if (e == f.source) continue;  // the source's own blade is never stained by its spray.
            // The two ends of the held blade, passed as a segment to `DropMath.nearest`.
            Vec3[] blade = WeaponBlood.heldBlade(e);
            double[] n = DropMath.nearest(ax, ay, az,  d.x, d.y, d.z,
                    blade[0].x, blade[0].y, blade[0].z,  blade[1].x, blade[1].y, blade[1].z);
            // `n[0]` must be under 0.07 and `n[2]` must beat `best`; `n[1]` goes with the holder
            // and becomes the blade position handed to `onDrop`.
            if (n[0] < 0.07 && n[2] < best) {
                best = n[2]; hit = new Object[]{e, n[1]};
                // Which side of the blade the drop came from, from the blade direction crossed
                // with the drop's velocity, as ±0.6.
                double cx = (blade[1].y - blade[0].y) * l.vz - (blade[1].z - blade[0].z) * l.vy;
                // Only the x component of the cross product is used. A blade pointing straight up
                // struck by a drop moving +z at 0.5 gives cx 0.5, so across is +0.6; a cx of zero
                // gives 0.
                across = Math.signum(cx) * 0.6;
            }
        }
        for (ItemEntity it : near.items) {
            // A small margin, so drops grazing a thin item still register.
            AABB b = it.getBoundingBox().inflate(0.05);
            double t = DropMath.enter(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ, ax, ay, az, d.x, d.y, d.z);
            if (t >= 0 && t < best) { best = t; hit = it; }
        }
        for (int k = 0; k < near.bodies.size(); k++) {
            SharedBodies.Body b = near.bodies.get(k);
            // `parts.get(k)` lines up with `bodies.get(k)` because `look` fills both lists
            // together.
            double t = SkinBlood.enterBody(b, near.parts.get(k), ax, ay, az, d.x, d.y, d.z);
            if (t >= 0 && t < best) { best = t; hit = b; }
        }
        if (hit != null && !blockedBefore(level, ax, ay, az, d.x, d.y, d.z, best)) {
            // `best` is a parameter along this tick's segment: 0 is the start and 1 is the end of
            // the move.
            Vec3 at = new Vec3(ax + (d.x - ax) * best, ay + (d.y - ay) * best, az + (d.z - az) * best);
            Vec3 v = new Vec3(l.vx, l.vy, l.vz);
            // The size grows with speed, capped at speed 1: a move of 0.5 scales it by 1.3, and a
            // move of 1 or more by 1.6.
            float size = (float) (d.size * (1.0 + 0.6 * Math.min(1.0, v.length())));
            if (hit instanceof LivingEntity e) {
                SplatMath.Splat s = SkinBlood.splatOn(e, 0, at, v, size, size * 0.8f, f.colour, d.amount);
                // A null splat yields a pick that did not land, so `s` is never read below when it
                // is null.
                EquipmentPick pick = s == null ? new EquipmentPick(false, null) : SkinBlood.landPicked(e, s);
                if (pick.landed()) { f.landed++; note(new Landing(SkinBlood.idOf(e), e.getId(), pick.slot(), s.h, s.side, s.depth, now)); }
            } else if (hit instanceof Object[] held && held[0] instanceof LivingEntity e) {
                // The stored blade position is unboxed to a float. Blade stains use 0.7 of the
                // drop size and 0.93 of its amount.
                if (WeaponBlood.onDrop(e.getMainHandItem(), (float) ((Double) held[1]).doubleValue(), (float) across, size * 0.7f,
                        f.colour, d.amount * 0.93f, now)) {
                    f.landed++;
                    note(new Landing(SkinBlood.idOf(e), e.getId(), "held blade", (Double) held[1], across, 0, now));
                }
            } else if (hit instanceof ItemEntity it) {
                AABB b = it.getBoundingBox();
                // These are the hit's fractions across the item's box in x and z. A centre hit
                // gives u 0.5 and a side of 0, and the 0.001 floor keeps a zero-width box from
                // dividing by zero.
                float u = (float) ((at.x - b.minX) / Math.max(0.001, b.getXsize()));
                float w = (float) ((at.z - b.minZ) / Math.max(0.001, b.getZsize()));
                // Stained on a copy, which is set back on the entity only when `onDrop` reports a
                // stain.
                ItemStack stack = it.getItem().copy();
                if (WeaponBlood.onDrop(stack, u, (w - 0.5f) * 2f, size * 0.7f, f.colour, d.amount * 0.93f, now)) {
                    it.setItem(stack);
                    f.landed++;
                    note(new Landing("item", it.getId(), null, u, w, 0, now));
                }
            } else if (hit instanceof SharedBodies.Body b) {
                // Not painted here: body hits are collected and handed to SkinBlood.tellBody at
                // the end of the step.
                f.onBodies.computeIfAbsent(b.id, k -> new ArrayList<>())
                        .add(new double[]{at.x, at.y, at.z, l.vx, l.vy, l.vz, size});
                // Counted as landed now, although the paint is applied later through `tellBody`.
                f.landed++;
                note(new Landing("body", b.id, null, at.x, at.y, at.z, now));
            }
            // The drop stops on any target hit, even when the blade or item refused the stain.
            return true;
        }
        // Only the end point is tested. A target hit rejected by `blockedBefore` reaches here too,
        // and the drop flies on when that end point is open.
        if (SkinBlood.solid(level, d.x, d.y, d.z)) {
            // A drop rising into a block from open air leaves a stain just below the block face
            // it crossed.
            if (l.vy > 0 && Math.floor(d.y) > Math.floor(ay)
                    && !SkinBlood.solid(level, ax, ay, az) && SkinBlood.loaded(level, d.x, d.y, d.z)) {
                double ceil = Math.floor(d.y);
                // From y 4.7 to 5.2 the face is at 5, giving t = 0.3 / 0.5 = 0.6; the 1e-6 floor
                // guards the division.
                double t = (ceil - ay) / Math.max(1e-6, d.y - ay);
                FallingBlood.ceiling(level, ax + (d.x - ax) * t, ceil - 0.02,
                        az + (d.z - az) * t, f.colour, d.size);
            }
            // Any solid end point stops the drop, whether or not a stain was left.
            return true;
        }
        return false;
    }

    /** Whether a loaded solid block sits halfway to the hit or just before it, so a drop does
     *  not stain through a wall. */
    static boolean blockedBefore(ServerLevel level, double ax, double ay, double az, double bx, double by, double bz, double future) {
        // A hit at the very start of the segment cannot be blocked.
        if (future <= 0.001) return false;
        // Probes at 50% and 98% of the way to the hit. With `future` 0.5, they sit at 0.25 and
        // 0.49 of the segment.
        double ex = ax + (bx - ax) * future * 0.5, ey = ay + (by - ay) * future * 0.5, ez = az + (bz - az) * future * 0.5;
        double nx = ax + (bx - ax) * future * 0.98, ny = ay + (by - ay) * future * 0.98, nz = az + (bz - az) * future * 0.98;
        // A solid block in an unloaded area does not count as blocking.
        return (SkinBlood.solid(level, ex, ey, ez) && SkinBlood.loaded(level, ex, ey, ez))
                || (SkinBlood.solid(level, nx, ny, nz) && SkinBlood.loaded(level, nx, ny, nz));
    }

    /**
     * The result of `SkinBlood.landPicked`; a null slot means bare skin.
     */
    record EquipmentPick(boolean landed, @Nullable String slot) {}

    /** Keep the landing for {@link #landingsSince}, and log it when {@link #debug} is set. */
    static void note(Landing l) {
        // `landingsSince` locks the same deque, so a read never sees a half-trimmed queue.
        synchronized (LANDINGS) {
            LANDINGS.addLast(l);
            while (LANDINGS.size() > KEEP_LANDINGS) LANDINGS.removeFirst();
        }
        // Volatile, so a change made on another thread is seen on the next landing.
        if (debug) {
            Visceral.LOGGER.info("Visceral blood (server): a drop landed on {}#{} {} at h {}, side {}, depth {}",
                    l.what, l.id, l.slot == null ? "(skin)" : l.slot,
                    String.format("%.2f", l.h), String.format("%.2f", l.side), String.format("%.2f", l.depth));
        }
    }

    /** Landings recorded at or after a game time. */
    public static List<Landing> landingsSince(long since) {
        // The matches are copied out, so the caller never holds the live deque or the lock.
        List<Landing> out = new ArrayList<>();
        synchronized (LANDINGS) {
            // A linear scan of at most 256 entries; results come out oldest first.
            for (Landing l : LANDINGS) if (l.time >= since) out.add(l);
        }
        return out;
    }

    /** Put a flight's remaining droplets to rest now. The flight is taken out of the tick's
     *  list and stepped alone until it is done, bounded by a fixed number of steps; whatever is
     *  left is dropped. */
    public static void settle(ServerLevel level, @Nullable Flight f) {
        if (f == null || f.done()) return;
        List<Flight> flights = FLIGHTS.get(level);
        // Taken out of the level's list first, so `tick` cannot step it a second time.
        if (flights != null) flights.remove(f);
        // Mutable because `step` removes the flight from this list once it is done.
        List<Flight> one = new ArrayList<>(List.of(f));
        int[] count = COUNT.computeIfAbsent(level, l -> new int[1]);
        int was = count[0];
        // Stepping the flight alone rewrites the shared counter; restore it, less this
        // flight's drops.
        int mine = f.drops.size();
        // At most 465 steps. Each step also relays body hits, so bodies are painted during
        // settling.
        for (int i = 0; i <= 464 && !f.done(); i++) step(level, one);
        // Whatever survives the step limit is discarded without landing.
        f.drops.clear();
        // With 100 in the air and 30 of them in this flight, the count becomes 70; it is floored
        // at zero.
        count[0] = Math.max(0, was - mine);
    }

    /**
     * Flights and counters are cleared, but recorded landings and the `REFUSED` and `LOOKS` totals
     * are kept.
     */
    public static void clearAll() {
        FLIGHTS.clear();
        COUNT.clear();
    }

    /** For the tests: a clean slate, landings included. */
    public static void clearForTests() {
        // Unlike `clearAll`, this also empties the landings; `REFUSED` and `LOOKS` still keep
        // their totals.
        FLIGHTS.clear();
        COUNT.clear();
        synchronized (LANDINGS) { LANDINGS.clear(); }
    }
}
