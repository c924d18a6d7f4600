/*
 * Lets smaller entities stand on, and be carried by, the parts of scaled-up living bodies and of
 * dead bodies whose part boxes clients report. Each server tick builds a fresh Floors per level.
 * settle then takes each surface's move from the previous tick's surfaces, carries the riders held
 * in CONTACTS, and stores the new set in SURFACES. During an entity's own move, collide checks it
 * against nearby parts. It records or ends the entity's contact and puts the surface in WANTED, so
 * its parts get built next tick; afterMove then marks the entity as grounded. Server players are
 * tracked apart, through playerOn, ride claims and PLAYERS_ON, and projectiles test only dead
 * bodies through shot and holdsShot.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.mixin.ServerGamePacketListenerAccessor;
import dev.tomer.visceral.net.GiantPartsPacket;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.ObjDoubleConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Lets smaller entities stand on, and be carried by, the body parts of scaled-up living giants
 * and of reported dead ones.
 */
public final class GiantStand {

    /**
     * Only static members; never instantiated.
     */
    private GiantStand() {
    }

    /**
     * One standing surface: its key (the giant entity, or a {@link DeadKey} for a corpse), its
     * parts and their joined bounds, the giant's height and scale, its root position while
     * upright, its move since the previous tick, the area in which it matters, and each part's box.
     */
    public record Surface(Object key, @Nullable LivingEntity giant, List<HitShapes.WorldBox> parts, AABB bounds,
        double height, double scale,
        @Nullable Vector3d root, double[] move, AABB reach, AABB[] boxes) {
        /**
         * The bounds are computed once and the reach is them inflated by 4, the same slack as
         * REACH_SLACK. The move starts at zero and settle fills it in. For example, parts spanning
         * x 0 to 2 give a reach from -4 to 6.
         */
        public static Surface of (Object key, @Nullable LivingEntity giant, List<HitShapes.WorldBox> parts,
            double height, double scale,
            @Nullable Vector3d root) {
            AABB b = GiantStand.bounds(parts);
            return new Surface(key, giant, parts, b, height, scale, root, new double[3], b.inflate(4),
                boxesOf(parts));
        }

        /**
         * A living giant that nobody wants gets an empty part list and only a reach, so it is
         * known but unbuilt.
         */
        public boolean built() {
            return !parts.isEmpty();
        }

        /**
         * One axis-aligned box per part, at the same index as in parts, used as a cheap first test
         * before the exact part checks in collideParts and shot.
         */
        static AABB[] boxesOf(List<HitShapes.WorldBox> parts) {
            AABB[] out = new AABB[parts.size()];
            for (int i = 0; i < out.length; i++) out[i] = PartStrikes.aabb(parts.get(i));
            return out;
        }
    }

    /**
     * A level's surfaces by key, indexed by 16-block cells over their reach. A surface spanning
     * more than {@link #MOST_CELLS} cells goes into one shared list that every probe checks.
     */
    public static final class Floors {
        /**
         * Adding a second surface with the same key replaces the first. settle and carry read this
         * map directly by key, and the cell index does not affect them.
         */
        final Map<Object, Surface> all = new HashMap<>();
        /**
         * Rebuilt by index. The Long.MAX_VALUE key holds the oversized surfaces that every probe
         * must check.
         */
        private final Map<Long, List<Surface>> cells = new HashMap<>();

        /**
         * The cell index is not updated here, so index must run after the last add before near
         * gives full results; settle does this.
         */
        public void add(Surface s) {
            all.put(s.key(), s);
        }

        public boolean isEmpty() {
            return all.isEmpty();
        }

        public int size() {
            return all.size();
        }

        public Collection<Surface> surfaces() {
            return Collections.unmodifiableCollection(all.values());
        }

        /**
         * Only the x and z extent of the reach is indexed; y is ignored. Example: reach x from -4
         * to 20 gives cells -1 to 1, and z from 0 to 15 gives cell 0, so the surface is filed
         * under 3 cells. The product is taken as a long so a huge reach cannot overflow int.
         */
        void index() {
            cells.clear();
            for (Surface s : all.values()) {
                AABB r = s.reach();
                int x0 = cell(r.minX), x1 = cell(r.maxX), z0 = cell(r.minZ), z1 = cell(r.maxZ);
                if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > MOST_CELLS) {
                    // Too many cells for one surface: every probe checks it instead.
                    cells.computeIfAbsent(Long.MAX_VALUE, k -> new ArrayList<>()).add(s);
                    continue;
                }
                // A surface is filed in every cell it touches, so near must skip duplicates when
                // the probe covers several of those cells.
                for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
                    cells.computeIfAbsent(key(x, z), k -> new ArrayList<>(2)).add(s);
            }
        }

        /** The surfaces whose reach the box may touch; all of them when the box spans too many cells. */
        List<Surface> near(AABB box) {
            // The oversized surfaces are always candidates, so they are collected first.
            List<Surface> out = new ArrayList<>(4);
            List<Surface> huge = cells.get(Long.MAX_VALUE);
            if (huge != null) out.addAll(huge);
            int x0 = cell(box.minX), x1 = cell(box.maxX), z0 = cell(box.minZ), z1 = cell(box.maxZ);
            // A probe this large gets a fresh copy of every surface, and the oversized list
            // gathered above is dropped because all of its surfaces are included anyway.
            if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > MOST_CELLS) return new ArrayList<>(all.values());
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                List<Surface> in = cells.get(key(x, z));
                // Duplicates are skipped with a linear contains, which stays small because each
                // cell usually holds one or two surfaces.
                if (in != null) for (Surface s : in) if (!out.contains(s)) out.add(s);
            }
            return out;
        }

        /**
         * floor, not a cast, so that negative coordinates fall into the lower cell: -0.5 gives
         * cell -1, where a cast would give 0.
         */
        private static int cell(double v) {
            return (int) Math.floor(v / 16.0);
        }

        /**
         * Packs x into the high 32 bits and z's low 32 bits unsigned. The mask keeps a negative z
         * from sign-extending over x. Example: x=1, z=-1 gives 0x00000001FFFFFFFF.
         */
        private static long key(int x, int z) {
            return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        }
    }

    /**
     * The surface key of a reported dead giant, by its entity id.
     */
    public record DeadKey(int id) {
    }

    /**
     * Which surface part an entity stands on: the part's box and the surface's root when last
     * seen, when the contact was last refreshed, and whether the current move found it.
     */
    static final class Contact {
        /**
         * The surface key, matched against the Floors map each tick.
         */
        final Object key;
        /**
         * The part's position in the surface's part list.
         */
        final int index;
        /**
         * The surface's part count when the contact was made. carry ends the contact when the
         * count changes, because the same index could then name a different part.
         */
        final int count;
        /**
         * The part as last seen. StandMath.carried maps the rider's feet from this pose to the
         * part's new pose.
         */
        HitShapes.WorldBox at;
        /**
         * Null for lying or dead surfaces. carry then measures the move from the part's centre.
         */
        @Nullable Vector3d root;
        /** The surface's smoothed move (see StandMath.smoothed). */
        double[] was = {0, 0, 0};
        /** The last applied carry step, handed to the rider by `leave`. */
        double[] last = {0, 0, 0};
        /**
         * Game time of the last stoodOn. The contact counts as fresh while the time since this is
         * at most stale().
         */
        long tick;
        /**
         * Set by stoodOn during collide and cleared by afterMove, which then grounds the entity.
         */
        boolean thisMove;

        /**
         * was and last start at zero; stoodOn may replace them with a previous contact's history
         * or the surface's move.
         */
        Contact(Object key, int index, int count, HitShapes.WorldBox at) {
            this.key = key;
            this.index = index;
            this.count = count;
            this.at = at;
        }
    }

    /**
     * Weak keys let unloaded levels drop out. Client levels are stored here too, since settle also
     * runs for them.
     */
    private static final Map<Level, Floors> SURFACES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Surface keys whose parts must be built next tick because something moved near them.
     */
    private static final Map<Level, Set<Object>> WANTED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * At most one contact per entity, shared across all levels and both sides; readers filter by
     * level.
     */
    private static final Map<Entity, Contact> CONTACTS = EntityKeys.weakMap();
    /**
     * The surface key each server player was last found standing on.
     */
    private static final Map<Entity, Object> PLAYERS_ON = EntityKeys.weakMap();

    /**
     * Entities the test command has made standers.
     */
    private static final Map<Entity, Boolean> TEST_STANDERS = EntityKeys.weakMap();

    /**
     * Why each giant's parts were built, while recording is on.
     */
    @Nullable private static volatile Map<Object, String> testWhy;

    /**
     * Part lists reported for dead giants, per level and body id, with the tick they came in.
     */
    private record Reported(List<HitShapes.WorldBox> parts, long at) {
    }

    /**
     * Inner maps are synchronized, and dead() also locks them while iterating, because report can
     * add to them between ticks.
     */
    private static final Map<ServerLevel, Map<Integer, Reported>> DEAD
        = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set at the end of each server tick and read by on() for server levels.
     */
    private static volatile boolean anyServer;
    /**
     * Set by settle when it runs for a client level.
     */
    private static volatile boolean anyClient;

    /**
     * Extra reach of the collision probe around a mover's box.
     */
    static final double LOOK = 1.0;
    /**
     * The most parts one surface keeps; the biggest are chosen.
     */
    static final int MOST_PARTS = 40;
    /**
     * Inflation of the near-body check; also the smallest scale that counts as a giant.
     */
    static final double PLAYER_SLACK = 1.5;
    /**
     * The largest speed a rider keeps when it leaves a surface.
     */
    static final double MOST_KEPT = 1.0;
    /**
     * Slack added around a giant's reach and bounds.
     */
    static final double REACH_SLACK = 4.0;
    /**
     * The most grid cells a surface may occupy in the index.
     */
    static final int MOST_CELLS = 256;
    /**
     * Turns a client rider's view by the given degrees; when null, the rider's yaw is set directly.
     */
    @Nullable public static volatile ObjDoubleConsumer<Entity> viewTurn;

    /**
     * Stopwatch for `collide`: accumulated nanoseconds and calls while armed by `testTiming`.
     */
    private static volatile boolean timing;
    /**
     * Plain longs updated in collide's finally block and read and reset by testTiming.
     */
    private static long timedNanos;
    private static long timedCalls;

    /**
     * How close a point must be to a dead giant's part to count as resting on it.
     */
    static final double SHOT_HOLD = 0.2;

    public static final String IN_GIANT = "visceral:inGiant";

    // The loop

    /**
     * Rebuilds the surfaces at the end of every server tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, once per tick, through LogOnce.guard under a fixed label.
        if (event.phase == TickEvent.Phase.END) LogOnce.guard("standing on giants", () -> tick(event.getServer()));
    }

    /**
     * Builds each level's surfaces from living giants and reported dead ones, carries riders,
     * and updates what players stand on.
     */
    private static void tick(MinecraftServer server) {
        // True once any level ends the tick with surfaces.
        boolean any = false;
        boolean sized = BodySize.anyone(false);
        for (ServerLevel level : server.getAllLevels()) {
            Map<Integer, Reported> dead = DEAD.get(level);
            // Nothing sized, no dead reports and no old surfaces: nothing to do here.
            if (!sized && (dead == null || dead.isEmpty()) && !SURFACES.containsKey(level)) continue;
            // A new Floors each tick. The old one stays in SURFACES until settle has compared the
            // two.
            Floors now = new Floors();
            if (sized) {
                // Players and test standers decide which giants get their parts built.
                List<Entity> watchers = new ArrayList<>(level.players());
                // Copied first because the weak map may change during iteration.
                if (!TEST_STANDERS.isEmpty()) for (Entity e : new ArrayList<>(TEST_STANDERS.keySet()))
                    if (e.level() == level) watchers.add(e);
                living(level, null, watchers, now);
            }
            if (dead != null) dead(level, dead, now);
            // settle runs before players so that players sees the newly indexed surfaces.
            settle(level, now);
            any |= !now.isEmpty();
            players(level, now);
        }
        anyServer = any;
        // With no surfaces in any level, no player can be on one.
        if (!any) PLAYERS_ON.clear();
    }

    /**
     * Works out each new surface's move from the previous tick's surfaces (by root when both have
     * one, else by bounds centre), carries riders, and stores the new surfaces for the level.
     */
    public static void settle(Level level, Floors now) {
        // Example of a move: a root at (10, 64, 5) now and (9.5, 64, 5) before gives (0.5, 0, 0).
        // When either tick lacks a root the bounds centres are used instead. When neither can be
        // compared, or the key is new, the move stays zero.
        Floors before = SURFACES.get(level);
        if (before != null) for (Surface s : now.all.values()) {
            Surface b = before.all.get(s.key());
            if (b == null) continue;
            if (s.root() != null && b.root() != null) {
                s.move()[0] = s.root().x - b.root().x;
                s.move()[1] = s.root().y - b.root().y;
                s.move()[2] = s.root().z - b.root().z;
            } else if (s.built() && b.built()) {
                Vec3 c = s.bounds().getCenter(), d = b.bounds().getCenter();
                s.move()[0] = c.x - d.x;
                s.move()[1] = c.y - d.y;
                s.move()[2] = c.z - d.z;
            }
        }
        // Client levels set anyClient here, while server levels set anyServer in tick.
        if (level.isClientSide()) anyClient = !now.isEmpty();
        // carry reads now.all by key, so it can run before the cell index is built.
        carry(level, now);
        // living has already read the wanted keys for this tick, and moves during the next tick
        // collect new ones.
        WANTED.remove(level);
        // An empty level is removed so that collide, shot and holdsShot can return at once.
        if (now.isEmpty()) SURFACES.remove(level);
        else {
            now.index();
            SURFACES.put(level, now);
        }
    }

    /**
     * Adds the living giants within `near` (the whole level when null) to `into`. Parts are only
     * built for giants that are wanted, already stood on, or have a watcher inside their reach.
     */
    public static void living(Level level, @Nullable AABB near, List<? extends Entity> watchers, Floors into) {
        // With no area given, the box spans ±3e7 horizontally and ±1e4 vertically.
        AABB area = near != null ? near : new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7);
        Set<Object> wanted = WANTED.get(level);
        // Surfaces something in this level already stands on.
        Set<Object> ridden = null;
        // Built from existing contacts so that a ridden giant keeps getting its parts even when no
        // watcher is near it.
        if (!CONTACTS.isEmpty()) {
            ridden = new HashSet<>();
            for (Map.Entry<Entity, Contact> en : new ArrayList<>(CONTACTS.entrySet()))
                if (en.getKey().level() == level) ridden.add(en.getValue().key);
        }
        for (LivingEntity g : BodySize.sizedNear(level, area, 0, 0)) {
            double s = BodySize.scale(g);
            // A scale below PLAYER_SLACK is too small to count as a giant.
            if (s < PLAYER_SLACK || !g.isAlive() || g.isRemoved() || g.isSpectator()) continue;
            // The type's base height times the scale: base 1.8 at scale 3 gives 5.4.
            double height = g.getType().getHeight() * s;
            boolean lying = HitShapes.lying(g);
            AABB reach = reachOf(g, height, lying);
            // A lying giant has no root, so settle and carry fall back to centres for it.
            Vector3d root = lying ? null : new Vector3d(g.getX(), g.getY(), g.getZ());
            boolean want = wanted != null && wanted.contains(g)
                || ridden != null && ridden.contains(g)
                || watched(watchers, g, height, reach);
            // Read once into a local, since testWhy can be switched off from another thread.
            Map<Object, String> why = testWhy;
            if (why != null && want) {
                Map<Object, String> who = testWantWho;
                Entity w = watcher(watchers, g, height, reach);
                why.put(g, (wanted != null && wanted.contains(g) ? "moved near by " + (who == null ? "?" : who.get(g)) + "; " : "")
                    + (ridden != null && ridden.contains(g) ? "ridden; " : "")
                    + (w != null ? "watched by " + w + (w.isRemoved() ? " (removed)" : "")
                    + (level.players().contains(w) ? " (a level player)" : "") : ""));
            }

            // partsOf may return null, for a lying giant without hit boxes; such a giant becomes
            // an unbuilt surface.
            List<HitShapes.WorldBox> parts = want ? partsOf(g) : null;
            if (parts != null && !parts.isEmpty()) {
                AABB b = bounds(parts);
                // The reach is grown to cover the parts' bounds plus REACH_SLACK, since parts such
                // as a lying body's limbs can reach past reachOf's box.
                into.add(new Surface(g, g, parts, b, height, s, root, new double[3],
                    reach.minmax(b.inflate(REACH_SLACK)), Surface.boxesOf(parts)));
            } else into.add(new Surface(g, g, List.of(), reach, height, s, root, new double[3], reach,
                new AABB[0])); // no parts: only its reach is known

        }
    }

    /**
     * The area around a giant in which its parts can matter.
     */
    static AABB reachOf(LivingEntity g, double height, boolean lying) {
        // Example, upright: a box 1.8 wide and 5.4 tall grows by 1.8 × 1.5 + 4 = 6.7 on each side
        // horizontally and by 5.4 × 0.3 + 4 = 5.62 vertically. Lying at height 5.4, it grows by
        // 5.4 × 0.6 + 4 = 7.24 on every axis.
        AABB b = g.getBoundingBox();
        if (lying) return b.inflate(height * 0.6 + REACH_SLACK);
        double side = b.getXsize() * 1.5 + REACH_SLACK;
        return b.inflate(side, b.getYsize() * 0.3 + REACH_SLACK, side);
    }

    private static boolean watched(List<? extends Entity> watchers, LivingEntity g, double height, AABB reach) {
        return watcher(watchers, g, height, reach) != null;
    }

    /**
     * The first watcher small enough for the giant and inside its reach, or null.
     */
    @Nullable
    private static Entity watcher(List<? extends Entity> watchers, LivingEntity g, double height, AABB reach) {
        // Returns the first match. The giant never watches itself, spectators never count, and
        // StandMath.smallEnough compares the watcher's height with the giant's.
        for (Entity w : watchers) {
            if (w != g && !w.isSpectator() && StandMath.smallEnough(w.getBbHeight(), height)
                && reach.intersects(w.getBoundingBox())) return w;
        }
        return null;
    }

    /**
     * Records the surface key, which for a living giant is the entity itself, the same thing
     * living looks up. Keys of dead surfaces are stored too, but living never reads them.
     */
    private static void want(Entity e, Surface s) {
        Map<Object, String> who = testWantWho;
        if (who != null) who.put(s.key(), e + " moving " + e.getDeltaMovement());
        WANTED.computeIfAbsent(e.level(), l -> new HashSet<>()).add(s.key());
    }

    /**
     * A giant's standable parts: its hit boxes, else one torso box filling its bounding box for
     * non-biped mobs or a man shape otherwise. Lost limbs are dropped while upright, and only the
     * {@link #MOST_PARTS} biggest parts are kept. Null for a lying giant without hit boxes.
     */
    @Nullable
    public static List<HitShapes.WorldBox> partsOf(LivingEntity g) {
        // HitShapes.boxes may give null or an empty list, and both lead to the fallbacks below.
        List<HitShapes.WorldBox> parts = HitShapes.boxes(g);
        boolean lying = HitShapes.lying(g);
        if (parts == null || parts.isEmpty()) {
            if (lying) return null;
            // The fallback box is centred on the bounding box with half its sizes and an identity
            // rotation, so it is axis-aligned.
            if (!(g instanceof Player) && BodyPlans.forEntity(g) != BodyPlan.BIPED) {
                AABB b = g.getBoundingBox();
                Vec3 c = b.getCenter();
                parts = List.of(new HitShapes.WorldBox(BodyRegion.TORSO, new Vector3d(c.x, c.y, c.z),
                    new Vector3d(b.getXsize() / 2.0, b.getYsize() / 2.0, b.getZsize() / 2.0), new Quaterniond()));
            } else parts = HitShapes.manShape(g);
        }
        // Lost limbs are only removed while upright; a lying body keeps every part.
        if (!lying)
            parts = withoutLost(parts, Combat.lostLimbs(g));
        // Trimming keeps the per-move collision work bounded.
        return parts.size() > MOST_PARTS ? biggest(parts) : parts;
    }

    /**
     * The parts without the regions of lost limbs.
     */
    static List<HitShapes.WorldBox> withoutLost(List<HitShapes.WorldBox> parts, int lostLimbs) {
        // Only the low four bits decide whether anything is lost. Each part is then dropped when
        // its region's bit is set in lostLimbs.
        if ((lostLimbs & 0xf) == 0) return parts; // nothing lost
        List<HitShapes.WorldBox> out = new ArrayList<>(parts.size());
        for (HitShapes.WorldBox b : parts) if ((lostLimbs & b.region().bit()) == 0) out.add(b);
        return out;
    }

    private static List<HitShapes.WorldBox> biggest(List<HitShapes.WorldBox> parts) {
        // Sorts a copy by descending product of the half sizes, which ranks by volume, and returns
        // a view of the first MOST_PARTS.
        List<HitShapes.WorldBox> sorted = new ArrayList<>(parts);
        sorted.sort((a, b) -> Double.compare(b.half().x * b.half().y * b.half().z,
            a.half().x * a.half().y * a.half().z));
        return sorted.subList(0, MOST_PARTS);
    }

    /**
     * The parts' joined bounding box (an empty box at the origin if none).
     */
    public static AABB bounds(List<HitShapes.WorldBox> parts) {
        // Each part's box comes from PartStrikes.aabb, and the boxes are joined with minmax.
        AABB all = null;
        for (HitShapes.WorldBox b : parts) {
            AABB a = PartStrikes.aabb(b);
            all = all == null ? a : all.minmax(a);
        }
        return all == null ? new AABB(0, 0, 0, 0, 0, 0) : all;
    }

    /**
     * The box's longest side.
     */
    public static double longest(AABB box) {
        // Used as the height of dead surfaces, which have no entity type to measure.
        return Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize()));
    }

    // The carry

    /**
     * Moves and turns each standing entity with the part it stands on, drops stale or invalid
     * contacts, and lets riders go when their part is gone or no longer holds them.
     */
    private static void carry(Level level, Floors now) {
        // With no contacts there is no one to carry.
        if (CONTACTS.isEmpty()) return;
        long time = level.getGameTime();
        // Iterates over a copy because leave and the stale check remove entries.
        for (Map.Entry<Entity, Contact> en : new ArrayList<>(CONTACTS.entrySet())) {
            Entity rider = en.getKey();
            Contact c = en.getValue();
            // Contacts of other levels are left for their own settle.
            if (rider.level() != level) continue;
            // A stale, dead, removed or no-longer-allowed rider is dropped without leave, so it
            // gets no velocity handoff. Example: a living rider last refreshed at tick 100 is
            // dropped at tick 103.
            if (rider.isRemoved() || !rider.isAlive() || time - c.tick > stale(rider) || !mayStand(rider)) {
                CONTACTS.remove(rider);
                continue;
            }
            Surface s = now.all.get(c.key);
            // A missing surface or a changed part count lets the rider go through leave, which
            // keeps its last carry step.
            if (s == null || s.parts().size() != c.count || c.index >= s.parts().size()) {
                leave(rider, c);
                continue;
            }

            HitShapes.WorldBox to = s.parts().get(c.index);
            // The surface's move: by its root when both ticks have one, else by the part's centre.
            double[] move = s.root() != null && c.root != null
                ? new double[]{s.root().x - c.root.x, s.root().y - c.root.y, s.root().z - c.root.z}
                : new double[]{to.center().x - c.at.center().x, to.center().y - c.at.center().y,
                    to.center().z - c.at.center().z};
            Vector3d feet = new Vector3d(rider.getX(), rider.getY(), rider.getZ());
            // Where the rider's feet end up when carried from the old part pose to the new one.
            Vector3d there = StandMath.carried(c.at, to, feet);
            // StandMath.grip weighs that offset against the surface's move and the smoothed
            // history, limited by the scale's hold and a largest carry for the height; a null
            // result means the part lets go.
            double[] step = StandMath.grip(new double[]{there.x - feet.x, there.y - feet.y, there.z - feet.z},
                move, c.was, StandMath.hold(s.scale()), StandMath.mostCarry(s.height()));
            if (step == null) {
                // The part no longer holds the rider.
                leave(rider, c);
                continue;
            }
            // The part's turn about the up axis, in radians, between its last and current
            // rotation.
            double turn = StandMath.turnAboutUp(c.at.rot(), to.rot());
            // Smoothing is updated after grip has used the previous value. The contact then moves
            // to the new pose and root so that next tick compares against this one.
            c.was = StandMath.smoothed(c.was, move);
            c.at = to;
            c.root = s.root();
            c.last = step;
            if (Math.abs(step[0]) + Math.abs(step[1]) + Math.abs(step[2]) > 1.0e-6) {
                // Moves against blocks only, with an empty entity list, so a carried rider can't
                // be pushed into walls.
                Vec3 moved = Entity.collideBoundingBox(rider, new Vec3(step[0], step[1], step[2]),
                    rider.getBoundingBox(), level, List.of());
                rider.setPos(rider.getX() + moved.x, rider.getY() + moved.y, rider.getZ() + moved.z);
            }
            // Turns past StandMath.MOST_TURN are not applied at all, rather than clamped.
            if (Math.abs(turn) > 1.0e-5 && Math.abs(turn) <= StandMath.MOST_TURN) {
                // Radians to degrees with the sign flipped, so the rider's yaw follows the part's
                // turn.
                float d = (float) -Math.toDegrees(turn);
                ObjDoubleConsumer<Entity> view = viewTurn;
                // On the client, the viewTurn hook turns the view when it is set.
                if (view != null && level.isClientSide()) view.accept(rider, d);
                else rider.setYRot(rider.getYRot() + d);
                // Body and head turn along with the view.
                if (rider instanceof LivingEntity l) {
                    // Body and head yaw get the same degrees as the view.
                    l.yBodyRot += d;
                    l.setYHeadRot(l.getYHeadRot() + d);
                }
            }
        }
    }

    /**
     * Ends a contact and adds its last carry step to the rider's velocity, never downward and
     * capped at {@link #MOST_KEPT}.
     */
    private static void leave(Entity rider, Contact c) {
        // The contact is removed before anything else, so the early return below still ends it.
        CONTACTS.remove(rider);
        // The downward part of the step is dropped. Example: last (3, 0, 4) has length 5, so k =
        // 0.2 and (0.6, 0, 0.8) is added; last (0.3, -0.5, 0) becomes (0.3, 0, 0) with length 0.3
        // and is added whole.
        double x = c.last[0], y = Math.max(0, c.last[1]), z = c.last[2];
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1.0e-4) return;
        double k = len > MOST_KEPT ? MOST_KEPT / len : 1;
        rider.setDeltaMovement(rider.getDeltaMovement().add(x * k, y * k, z * k));
    }

    // Standing players

    /**
     * Whether the level's side had any surfaces last tick.
     */
    public static boolean on(Level level) {
        // Each side has its own flag, since client and server levels settle separately.
        return level.isClientSide() ? anyClient : anyServer;
    }

    /**
     * Whether an entity may stand on giants at all: on the client only the local, non-flying,
     * upright player; on the server non-player mobs and test standers that aren't held.
     */
    static boolean mayStand(Entity e) {
        if (e instanceof LivingEntity l) {
            // Dead entities, spectators, entities without physics, passengers and sleepers never
            // stand.
            if (!l.isAlive() || e.isSpectator() || e.noPhysics || e.isPassenger() || l.isSleeping())
                return false;
            if (e.level().isClientSide())
                return e instanceof Player p && p.isLocalPlayer() && !p.getAbilities().flying
                    && !HitShapes.lying(e);
            // Real players are handled by their own client.
            if (e instanceof Player && !TEST_STANDERS.containsKey(e)) return false;
            // On the server, mobs and test standers stand unless MobGrabs holds them.
            return !MobGrabs.held(e);
        }
        // Non-living entities stand when they have physics and are alive, not passengers and not
        // spectators.
        return !e.noPhysics && e.isAlive() && !e.isPassenger() && !e.isSpectator();
    }

    /**
     * Whether an entity is small enough for the surface and isn't tied to its giant (the giant
     * itself, its vehicle or passenger, its own projectile, held in its jaws or pulled by it).
     */
    static boolean mayStandOn(Entity e, Surface s) {
        LivingEntity g = s.giant();
        // Living entities are compared by height alone, while others such as items or projectiles
        // must fit by both width and height.
        if (e instanceof LivingEntity
            ? !StandMath.smallEnough(e.getBbHeight(), s.height())
            : !StandMath.fits(e.getBbWidth(), e.getBbHeight(), s.height())) return false;
        if (g == null) return true; // a dead giant's surface has no giant to check
        // A non-living entity that the giant owns, through TraceableEntity, never lands on it.
        if (!(e instanceof LivingEntity) && e instanceof TraceableEntity t && t.getOwner() == g) return false;
        // The pull check applies only to player giants, and only on the server.
        return g != e && e.getVehicle() != g && g.getVehicle() != e
            && !e.isPassengerOfSameVehicle(g)
            && !CarnivoreBite.inJaws(g, e)
            && (!(g instanceof Player p) || (e.level().isClientSide() || !MobGrabs.pulledBy(e, p)));
    }

    /**
     * The move an entity makes when giant parts are in its way, or null when they don't change
     * it. Timed while the stopwatch is armed.
     */
    @Nullable
    public static Vec3 collide(Entity e, Vec3 moved) {
        // When the stopwatch is off, this skips the clock reads entirely.
        if (!timing) return collideParts(e, moved);
        long t0 = System.nanoTime();
        try {
            return collideParts(e, moved);
        } finally {
            long took = System.nanoTime() - t0;
            synchronized (GiantStand.class) {
                timedNanos += took;
                timedCalls++;
            }
        }
    }

    /**
     * Returns the nanoseconds and calls timed so far, resets them, and arms or disarms the stopwatch.
     */
    public static long[] testTiming(boolean on) {
        // Reads and zeroes the totals before setting the switch, so each call returns the run that
        // just ended.
        long[] out;
        synchronized (GiantStand.class) {
            out = new long[]{timedNanos, timedCalls};
            timedNanos = 0;
            timedCalls = 0;
        }
        timing = on;
        return out;
    }

    @Nullable
    private static Vec3 collideParts(Entity e, Vec3 moved) {
        Floors all = SURFACES.get(e.level());
        if (all == null || all.isEmpty()) return null;
        AABB box = e.getBoundingBox();
        // The mover's box swept by its move, then inflated by LOOK plus its step height, so that
        // parts it could step onto are also found.
        AABB look = box.expandTowards(moved).inflate(LOOK + Math.max(0, Platform.services().stepHeight(e)));
        // The parts that could hold the mover, gathered over every surface nearby.
        List<HitShapes.WorldBox> parts = null;
        // The surface owning each part (parallel to `parts`).
        List<Surface> whose = null;
        // Each part's index within its surface (parallel to `parts`).
        List<Integer> index = null;
        // Asked only once some surface is in reach.
        Boolean may = null;
        for (Surface s : all.near(look)) {
            if (!s.reach().intersects(look)) continue;
            // mayStand is asked lazily, so movers far from any giant never pay for it.
            if (may == null) may = mayStand(e);
            // An entity that may stand nowhere stops the search; the check after the loop then
            // ends its contact.
            if (!may) break;
            if (!mayStandOn(e, s)) continue;
            // Done before the built check, so a giant without parts gets them built on the next
            // tick.
            want(e, s); // build its parts next tick
            if (!s.built() || !s.bounds().intersects(look)) continue;
            // The lists are created only once a part might be found.
            if (parts == null) {
                parts = new ArrayList<>();
                whose = new ArrayList<>();
                index = new ArrayList<>();
            }
            // A head is no floor while its mouth is open.
            boolean jaws = s.giant() != null && CarnivoreBite.mouthOpen(s.giant());
            for (int i = 0; i < s.parts().size(); i++) {
                HitShapes.WorldBox b = s.parts().get(i);
                if (jaws && b.region() == BodyRegion.HEAD) continue;
                // The cheap box test first; StandMath.resolve does the exact work on the gathered
                // parts.
                if (s.boxes()[i].intersects(look)) {
                    parts.add(b);
                    whose.add(s);
                    index.add(i);
                }
            }
        }
        // A mover no longer allowed to stand loses its contact without leave, so it gets no
        // carried velocity.
        if (may != null && !may) {
            CONTACTS.remove(e);
            return null;
        }
        // Nothing in reach: a contact, if any, ends through leave with its last carry step.
        if (parts == null || parts.isEmpty()) {
            lost(e);
            return null;
        }

        // Airborne movers get no step-up.
        double step = e.onGround() ? Math.max(0, Platform.services().stepHeight(e)) : 0; // step up only from the ground
        StandMath.Result r = StandMath.resolve(parts, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
            moved.x, moved.y, moved.z, step);
        // Nearly no horizontal move and only a shortened fall: keep the move with the new height.
        boolean shorter = r.dx() == moved.x && r.dz() == moved.z
            && Math.abs(moved.x) + Math.abs(moved.z) < 1.0e-3
            && moved.y <= 0 && r.dy() <= 0 && r.dy() >= moved.y;
        // An unchanged result returns the original move. A shortened fall keeps x and z as they
        // were. Any other change is run again through block collision, so parts never push a mover
        // into blocks.
        Vec3 out = !r.changed() ? moved
            : shorter ? new Vec3(moved.x, r.dy(), moved.z)
            : Entity.collideBoundingBox(e, new Vec3(r.dx(), r.dy(), r.dz()), box, e.level(), java.util.List.of());
        // Standing counts only when the final move kept the resolved height.
        if (r.support() >= 0 && Math.abs(out.y - r.dy()) < 0.01) stoodOn(e, whose.get(r.support()), index.get(r.support()));
        else lost(e);
        // The result is null when parts didn't change the move, even if a support was recorded
        // above.
        return r.changed() ? out : null;
    }

    /**
     * Called from collideParts once a part held the mover.
     */
    private static void stoodOn(Entity e, Surface s, int i) {
        Contact c = CONTACTS.get(e);
        // A new part makes a new contact; on the same surface it keeps the old history,
        // otherwise it starts from the surface's move.
        if (c == null || !Objects.equals(c.key, s.key()) || c.index != i || c.count != s.parts().size()) {
            // The contact starts at the part's current pose, so the next carry measures from here.
            Contact n = new Contact(s.key(), i, s.parts().size(), s.parts().get(i));
            n.root = s.root();
            if (c != null && Objects.equals(c.key, s.key())) {
                n.was = c.was;
                n.last = c.last;
            } else n.was = s.move().clone();
            c = n;
            CONTACTS.put(e, c);
        }
        // Refreshing the tick keeps the contact fresh for stale(), and thisMove tells afterMove to
        // ground the entity.
        c.tick = e.level().getGameTime();
        c.thisMove = true;
    }

    /**
     * Ends the entity's contact, if any, once it no longer rests on a part.
     */
    private static void lost(Entity rider) {
        // The isEmpty test skips the weak-map lookup when nobody stands anywhere.
        Contact c = CONTACTS.isEmpty() ? null : CONTACTS.get(rider);
        if (c != null) leave(rider, c);
    }

    /**
     * After a move that ended standing on a part, marks the entity as on the ground.
     */
    public static void afterMove(Entity e) {
        // Only a move in which stoodOn ran grounds the entity, and the flag is cleared so the next
        // move must earn it again.
        Contact c = CONTACTS.isEmpty() ? null : CONTACTS.get(e);
        if (c != null && c.thisMove) {
            c.thisMove = false;
            e.setOnGround(true);
            e.verticalCollisionBelow = true;
        }
    }

    /**
     * Whether {@code e} has a fresh contact with a giant's surface.
     */
    public static boolean standing(Entity e) {
        Contact c = CONTACTS.isEmpty() ? null : CONTACTS.get(e);
        // Fresh means refreshed within stale(e) ticks: 2 for living entities, 5 for others.
        return c != null && e.level().getGameTime() - c.tick <= stale(e);
    }

    /**
     * Whether {@code v} stands on {@code giant}, by a fresh contact or as a server player found on it.
     */
    public static boolean ridesOn(Entity v, Entity giant) {
        // Both maps empty is the common case, answered without lookups.
        if (CONTACTS.isEmpty() && PLAYERS_ON.isEmpty()) return false;
        Contact c = CONTACTS.get(v);
        // The key is compared by identity, since a living giant's key is the entity itself.
        if (c != null && c.key == giant && v.level().getGameTime() - c.tick <= stale(v)) return true;
        // Server players have no contacts here, so they are matched through PLAYERS_ON instead.
        return PLAYERS_ON.get(v) == giant;
    }

    /**
     * Whether the pair shouldn't push each other: one is a giant and the other, small enough for
     * it, is above its lowest fifth or stands on it.
     */
    public static boolean noPush(Entity a, Entity b) {
        // Skipped entirely while the level's side had no surfaces.
        if (!on(a.level())) return false;
        return upOn(a, b) || upOn(b, a);
    }

    private static boolean upOn(Entity small, Entity giant) {
        // The same giant test as living: scale at least PLAYER_SLACK.
        double s = BodySize.scale(giant);
        if (s < PLAYER_SLACK) return false;
        double h = giant.getType().getHeight() * s;
        // Example: a giant at Y 64 with h = 10 gives a line at 66; a small entity above it, or
        // riding, is not pushed.
        return StandMath.smallEnough(small.getBbHeight(), h)
            && (small.getY() > giant.getY() + h * 0.2 || ridesOn(small, giant));
    }

    /**
     * Ticks a contact lasts without being refreshed.
     */
    static int stale(Entity e) {
        // Non-living entities, such as items, get a longer grace.
        return e instanceof LivingEntity ? 2 : 5;
    }

    // Projectiles

    /**
     * Where a projectile's path from {@code from} to {@code to} first enters a dead giant's
     * part it fits against, as a block hit, or null.
     */
    @Nullable
    public static BlockHitResult shot(Entity proj, Vec3 from, Vec3 to) {
        // Only dead bodies, with no giant, are tested, and only when the projectile fits by
        // StandMath.fits.
        Floors all = SURFACES.get(proj.level());
        if (all == null || all.isEmpty()) return null;
        // The segment's box grown by 0.5, used to find nearby surfaces and parts.
        AABB look = new AABB(from, to).inflate(0.5);
        Vector3d a = new Vector3d(from.x, from.y, from.z), b = new Vector3d(to.x, to.y, to.z);
        double best = Double.MAX_VALUE;
        double[] hit = null;
        for (Surface s : all.near(look)) {
            if (s.giant() != null || !s.built() || !s.bounds().intersects(look)
                || !StandMath.fits(proj.getBbWidth(), proj.getBbHeight(), s.height())) continue;
            for (int i = 0; i < s.parts().size(); i++) {
                if (!s.boxes()[i].intersects(look)) continue;
                // h[0] is the fraction along from-to where the path enters the part, and h[1..3]
                // is a direction that Direction.getNearest turns into the hit face; the smallest
                // fraction is the first entry.
                double[] h = StandMath.enter(s.parts().get(i), a, b);
                if (h != null && h[0] < best) {
                    best = h[0];
                    hit = h;
                }
            }
        }
        if (hit == null) return null;
        // The hit point is from + (to - from) × best.
        Vec3 at = from.add(to.subtract(from).scale(best));
        return new BlockHitResult(at, Direction.getNearest(hit[1], hit[2], hit[3]), BlockPos.containing(at), false);
    }

    /**
     * Whether the point lies on or within {@link #SHOT_HOLD} of a dead giant's part.
     */
    public static boolean holdsShot(Level level, Vec3 at) {
        // Only dead bodies are tested, the same as in shot.
        Floors all = SURFACES.get(level);
        if (all == null || all.isEmpty()) return false;
        AABB look = new AABB(at, at).inflate(SHOT_HOLD);
        Vector3d p = new Vector3d(at.x, at.y, at.z);
        for (Surface s : all.near(look)) {
            // The bounds, grown by SHOT_HOLD, must contain the point before any part is tested
            // exactly.
            if (s.giant() != null || !s.built() || !s.bounds().inflate(SHOT_HOLD).contains(at)) continue;
            for (HitShapes.WorldBox part : s.parts())
                if (StandMath.within(part, p, SHOT_HOLD)) return true;
        }
        return false;
    }

    /**
     * Shortens a sneaking, grounded player's own move so it doesn't step off a giant's part,
     * the way sneaking holds at a block ledge.
     */
    public static Vec3 backOff(Player p, Vec3 move, MoverType type) {
        // Flying, rising, pushed moves, not sneaking or not grounded: the move is left alone.
        if (p.getAbilities().flying || move.y > 0 || (type != MoverType.SELF && type != MoverType.PLAYER)
            || !p.isShiftKeyDown() || !p.onGround()) return move;
        // The probe box is lowered by the step height, so only a drop deeper than a step counts as
        // an edge.
        double down = Math.max(0, Platform.services().stepHeight(p));
        AABB box = p.getBoundingBox();
        double dx = move.x, dz = move.z;
        // Each axis alone first, then both together.
        while (dx != 0 && unheld(p, box.move(dx, -down, 0))) dx = closer(dx);
        while (dz != 0 && unheld(p, box.move(0, -down, dz))) dz = closer(dz);
        // Both axes shrink together until the diagonal is held too, or one of them reaches zero.
        while (dx != 0 && dz != 0 && unheld(p, box.move(dx, -down, dz))) {
            dx = closer(dx);
            dz = closer(dz);
        }
        return new Vec3(dx, move.y, dz);
    }

    /**
     * Steps {@code d} 0.05 toward zero.
     */
    private static double closer(double d) {
        // Values within ±0.05 go straight to zero, so the loops always end.
        return d < 0.05 && d >= -0.05 ? 0 : d > 0 ? d - 0.05 : d + 0.05;
    }

    /**
     * Whether the box has nothing under it: no block collision and no giant's part underfoot.
     */
    private static boolean unheld(Player p, AABB box) {
        // Any block collision in the lowered box counts as support.
        if (!p.level().noCollision(p, box)) return false;
        Floors all = SURFACES.get(p.level());
        if (all == null) return true;
        for (Surface s : all.near(box)) {
            // The exact test uses StandMath.underfoot with no margin.
            if (!s.built() || !s.bounds().intersects(box) || !mayStandOn(p, s)) continue;
            if (StandMath.underfoot(s.parts(), box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ, 0)) return false;
        }
        return true;
    }

    // Accessors

    @Nullable
    public static Floors floors(Level level) {
        return SURFACES.get(level);
    }

    /**
     * Asks for a surface's parts to be built on the next tick.
     */
    public static void want(Level level, Object key) {
        WANTED.computeIfAbsent(level, l -> new HashSet<>()).add(key);
    }

    /**
     * Records what each server player stands on and, for players on or near a giant's body,
     * resets the connection's in-air tick counters.
     */
    private static void players(ServerLevel level, Floors now) {
        // Test standers are handled through contacts like mobs, not here.
        for (ServerPlayer p : level.players()) {
            if (TEST_STANDERS.containsKey(p)) continue;
            // Expire old ride claims.
            Ride ride = RIDES.isEmpty() ? null : RIDES.get(p);
            // A claim expires after RIDE_FRESH ticks or once its giant is removed.
            if (ride != null && (level.getGameTime() - ride.at > RIDE_FRESH || ride.giant.isRemoved()))
                RIDES.remove(p);
            // playerOn needs surfaces; spectators are never on anything.
            Object on = !now.isEmpty() && !p.isSpectator() ? playerOn(p, now) : null;
            if (on == null) PLAYERS_ON.remove(p);
            else PLAYERS_ON.put(p, on);
            // Counters are reset only for a player on a body or near one, and only when the
            // connection exposes the accessor.
            if (on == null && !nearBody(p, now) || !(p.connection instanceof ServerGamePacketListenerAccessor listener)) continue;
            // Clears the connection's count of ticks spent above the ground, and the vehicle's
            // count below for a passenger, so time spent on a body counts like time on the ground.
            listener.visceral$setAboveGroundTicks(0);
            if (p.isPassenger()) listener.visceral$setAboveGroundVehicleTicks(0);
        }
    }

    /**
     * Whether the player is next to a built surface it is small enough for.
     */
    static boolean nearBody(Player p, Floors now) {
        AABB box = p.getBoundingBox();
        for (Surface s : now.near(box.inflate(PLAYER_SLACK))) {
            // A player is never near its own body, and unbuilt surfaces never count.
            if (s.built() && s.giant() != p && s.bounds().inflate(PLAYER_SLACK).intersects(box) && StandMath.smallEnough(p.getBbHeight(), s.height()))
                return true;
        }
        return false;
    }

    /**
     * The key of the surface a player stands on: a fresh ride claim's giant when still in reach,
     * else a part whose top is near the player's feet somewhere under its footprint, or null.
     */
    @Nullable
    static Object playerOn(Player p, Floors now) {
        AABB box = p.getBoundingBox();
        // A fresh claim wins over the geometric search, since the claiming client knows where it
        // stands.
        Ride ride = RIDES.isEmpty() ? null : RIDES.get(p);
        if (ride != null && p.level().getGameTime() - ride.at <= RIDE_FRESH) {
            Surface s = now.all.get(ride.giant);
            // The claim holds only while the player's box touches the giant's reach grown by
            // RIDE_SLACK.
            if (s != null && s.reach().inflate(RIDE_SLACK).intersects(box)) return s.key();
        }
        // Looks 0.5 sideways and LOOK + 0.5 vertically around the player.
        AABB look = box.inflate(0.5, LOOK + 0.5, 0.5);
        for (Surface s : now.near(look)) {
            if (!s.built() || !s.bounds().intersects(look) || s.giant() == p || !StandMath.smallEnough(p.getBbHeight(), s.height())
                // Below the lower fifth of an upright giant is not on it.
                || s.giant() != null && !HitShapes.lying(s.giant()) && p.getY() < s.giant().getY() + s.height() * 0.2) continue;
            for (HitShapes.WorldBox b : s.parts())
                for (double[] at : StandMath.footprint(box.minX, box.minZ, box.maxX, box.maxZ)) {
                    StandMath.Column c = StandMath.column(b, at[0], at[1]);
                    if (c != null && Math.abs(c.hi() - p.getY()) <= PLAYER_SLACK) return s.key();
                }
        }
        return null;
    }

    // Remote players

    /** A player's recent claim to ride a giant, with the tick it came in. */
    private record Ride(LivingEntity giant, long at) {}

    private static final Map<Entity, Ride> RIDES = EntityKeys.weakMap();
    /**
     * Ticks a ride claim lasts.
     */
    static final int RIDE_FRESH = 20;
    /**
     * Slack, in blocks, around a giant's size and reach for ride claims.
     */
    static final double RIDE_SLACK = 4.0;
    @Nullable
    public static volatile Consumer<GiantPartsPacket> remoteRides;

    /**
     * Handles a player's claim to ride, or stop riding, a giant. A claim is kept only for a live
     * giant big enough for the player, with finite offsets within its size and the player near it.
     */
    public static boolean ride(ServerPlayer sender, int giantId, boolean on, double x, double y, double z) {
        // Ending a claim reports whether one existed.
        if (!on) return RIDES.remove(sender) != null;
        Entity g = sender.serverLevel().getEntity(giantId);
        // A single sum tests all three offsets; any NaN or infinity, or a sum that overflows,
        // makes it non-finite.
        if (!(g instanceof LivingEntity giant) || g == sender || !giant.isAlive() || !Double.isFinite(x + y + z)) return false;
        double s = BodySize.scale(giant);
        double height = giant.getType().getHeight() * s;
        // Example: height 10.8 gives most = 14.8, so each offset must be within ±14.8 and the
        // player within 30.8 of the giant. The offsets are only checked and never stored.
        double most = height + RIDE_SLACK;
        if (s < PLAYER_SLACK || !StandMath.smallEnough(sender.getBbHeight(), height)
            || Math.abs(x) > most || Math.abs(y) > most || Math.abs(z) > most
            || sender.distanceTo(giant) > most + 16) return false;
        // Replaces any earlier claim, with the current tick for expiry.
        RIDES.put(sender, new Ride(giant, sender.level().getGameTime()));
        return true;
    }

    // Dead giants

    /**
     * The most boxes one report may carry.
     */
    public static final int MOST_REPORTED = MOST_PARTS;
    public static final double REPORT_RANGE = 64.0;
    public static final double TAKEN_RANGE = 96.0;

    /**
     * Takes a player's reported part boxes for a dead giant's body. Accepted only for a shared
     * body of a large enough giant near the player, with finite, positively sized boxes near the
     * body and usable rotations.
     */
    public static boolean report(ServerPlayer sender, int id, List<HitShapes.Box> boxes, Vec3 origin) {
        // Works on the sender's own level only.
        ServerLevel level = sender.serverLevel();
        SharedBodies.Body body = SharedBodies.body(level, id);
        double s = BodySize.deadScale(id);
        // The body must exist with a record, the scale must be at least 1.45, there must be 1 to
        // MOST_REPORTED boxes and a finite origin, and the sender must be within 96 blocks of the
        // body.
        if (body == null || body.record == null || s < 1.45
            || boxes.isEmpty() || boxes.size() > MOST_REPORTED || !Double.isFinite(origin.x + origin.y + origin.z)
            || sender.distanceToSqr(body.at()) > TAKEN_RANGE * TAKEN_RANGE) return false;
        // Example: scale 3 gives a reach of 11.5 and half sizes up to 4.
        double reach = reportReach(s);
        double most = s + 1.0;
        if (origin.distanceTo(body.at()) > reach) return false;
        List<HitShapes.WorldBox> parts = new ArrayList<>(boxes.size());
        for (HitShapes.Box b : boxes) {
            // All ten numbers must be finite before any range check.
            double[] all = {b.cx(), b.cy(), b.cz(), b.hx(), b.hy(), b.hz(), b.qx(), b.qy(), b.qz(), b.qw()};
            for (double v : all) if (!Double.isFinite(v)) return false;
            // Centres are offsets from the origin, each within ±reach; half sizes must lie in (0,
            // scale + 1].
            if (Math.abs(b.cx()) > reach || Math.abs(b.cy()) > reach || Math.abs(b.cz()) > reach
                || b.hx() <= 0 || b.hy() <= 0 || b.hz() <= 0
                || b.hx() > most || b.hy() > most || b.hz() > most) return false;
            Quaterniond q = new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw());
            // A quaternion with squared length under 0.25 is rejected. Anything longer is
            // normalized before use.
            if (q.lengthSquared() < 0.25) return false; // too short to be a rotation
            // World centre = origin + offset.
            parts.add(new HitShapes.WorldBox(b.region(),
                new Vector3d(origin.x + b.cx(), origin.y + b.cy(), origin.z + b.cz()),
                new Vector3d(b.hx(), b.hy(), b.hz()), q.normalize()));
        }
        // A new report for the same id replaces the old one, with the current tick as its time.
        DEAD.computeIfAbsent(level, l -> Collections.synchronizedMap(new HashMap<>()))
            .put(id, new Reported(parts, level.getGameTime()));
        return true;
    }

    /**
     * How far a report's origin and box centres may lie from the body, by the giant's scale.
     */
    public static double reportReach(double scale) {
        // Example: scale 3 gives 3 × 2.5 + 4 = 11.5 blocks.
        return scale * 2.5 + 4.0;
    }

    /**
     * The parts close enough to the root to be reported.
     */
    public static List<HitShapes.WorldBox> reportable(List<HitShapes.WorldBox> parts, Vector3d root, double scale) {
        // Parts must lie within 0.45 of the accepting reach: 5.175 blocks at scale 3, well inside
        // what report allows.
        double most = reportReach(scale) * 0.45;
        List<HitShapes.WorldBox> out = new ArrayList<>(parts.size());
        for (HitShapes.WorldBox b : parts) if (b.center().distance(root) <= most) out.add(b);
        return out;
    }

    /**
     * Files parts under a dead body's {@code id} without checks.
     */
    public static void testReport(ServerLevel level, int id, List<HitShapes.WorldBox> parts) {
        // Files the parts under id as report does, without any checks on body, size or boxes.
        DEAD.computeIfAbsent(level, l -> Collections.synchronizedMap(new HashMap<>()))
            .put(id, new Reported(parts, level.getGameTime()));
    }

    /**
     * Drops reports whose body is gone, or was posed again after the report and hasn't settled,
     * and adds the rest to {@code into} as surfaces keyed by {@link DeadKey}.
     */
    private static void dead(ServerLevel level, Map<Integer, Reported> dead, Floors into) {
        // Iterating a synchronized map needs its lock held, since report may write to it at the
        // same time.
        synchronized (dead) {
            dead.entrySet().removeIf(entry -> {
                SharedBodies.Body b = SharedBodies.body(level, entry.getKey());
                // && binds tighter than ||, so a report goes when its body is gone or has no
                // record, or when the body was posed more than 2 ticks after the report and hasn't
                // settled.
                return b == null || b.record == null || b.posedAt() > entry.getValue().at + 2
                    && !b.settled();
            });
            for (Map.Entry<Integer, Reported> en : dead.entrySet()) {
                List<HitShapes.WorldBox> parts = en.getValue().parts();
                AABB box = bounds(parts);
                DeadKey key = new DeadKey(en.getKey());
                // A dead surface's height is its bounds' longest side and its scale at least 1.0.
                // With no root, settle moves it by its bounds centre.
                into.add(Surface.of(key, null, parts,
                    longest(box), Math.max(1.0, BodySize.deadScale(en.getKey())), null));
            }
        }
    }

    // Test hooks

    /**
     * Who moved near each wanted giant, while recording is on.
     */
    @Nullable private static volatile Map<Object, String> testWantWho;

    /**
     * Makes a player a test stander, or stops it being one.
     */
    public static void testStander(Player p, boolean on) {
        // Only test standers are let through mayStand as players on the server.
        if (on) TEST_STANDERS.put(p, Boolean.TRUE);
        else TEST_STANDERS.remove(p);
    }

    /**
     * The test standers in a level.
     */
    public static List<Entity> testStanders(Level level) {
        // Copied first because the weak map may change during iteration.
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(TEST_STANDERS.keySet()))
            if (e.level() == level) out.add(e);
        return out;
    }

    /**
     * Whether the player is on or near a body, and the key of the surface it stands on.
     */
    public static Object[] testPlayerOn(Player p) {
        // Uses the stored surfaces, not the ones being built.
        Floors now = SURFACES.get(p.level());
        if (now == null) return new Object[]{false, null};
        Object on = playerOn(p, now);
        return new Object[]{on != null || nearBody(p, now), on};
    }

    /**
     * The key of the entity's contact, fresh or not.
     */
    @Nullable
    public static Object testOn(Entity e) {
        // Unlike standingOn, this ignores freshness.
        Contact c = CONTACTS.get(e);
        return c == null ? null : c.key;
    }

    /**
     * The key of the surface the entity has a fresh contact with, or null.
     */
    @Nullable
    public static Object standingOn(Entity e) {
        // The same freshness rule as standing.
        Contact c = CONTACTS.isEmpty() ? null : CONTACTS.get(e);
        return c != null && e.level().getGameTime() - c.tick <= stale(e) ? c.key : null;
    }

    /**
     * The level's surface count and how many of them have parts.
     */
    public static int[] testFloors(Level level) {
        // Counts surfaces and built surfaces from the stored Floors; both are zero when the level
        // has none.
        Floors f = SURFACES.get(level);
        int built = 0;
        if (f != null) for (Surface s : f.all.values()) built += s.built() ? 1 : 0;
        return new int[]{f == null ? 0 : f.size(), built};
    }

    /** The keys of the level's surfaces that have parts. */
    public static List<Object> testBuilt(Level level) {
        // Keys in the map's own order.
        Floors f = SURFACES.get(level);
        List<Object> out = new ArrayList<>();
        if (f != null) for (Surface s : f.all.values()) if (s.built()) out.add(s.key());
        return out;
    }

    /**
     * Turns recording of why giants are built on (with fresh maps) or off.
     */
    public static void testWhy(boolean on) {
        // Identity maps, so giants are matched by instance.
        testWantWho = on ? Collections.synchronizedMap(new IdentityHashMap<>()) : null;
        testWhy = on ? Collections.synchronizedMap(new IdentityHashMap<>()) : null;
    }

    /**
     * Why the giant with this key was built, or null when not recorded.
     */
    @Nullable
    public static String testWhy(Object key) {
        // Read once into a local, since recording can be switched off concurrently.
        Map<Object, String> why = testWhy;
        return why == null ? null : why.get(key);
    }

    /** Forgets all surfaces, contacts, claims and reports. */
    public static void clear() {
        // Test standers and recording maps are kept.
        SURFACES.clear();
        WANTED.clear();
        RIDES.clear();
        CONTACTS.clear();
        PLAYERS_ON.clear();
        DEAD.clear();
        anyServer = false;
    }
}
