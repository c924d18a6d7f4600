/*
 * Tracks, per server world, every dead body's record and every living entity lying down, and
 * decides which player's client simulates each one. It relays that player's poses, carves and
 * touches to the modded players who witness the body. Players reach it through packet handlers
 * such as claim, release, thrown, onStream, acceptPose, onCoGrip, acceptHit and goneFor, and
 * through game events for death, tick, login, logout, dimension change, respawn and level load.
 * Every ownership change goes through setOwner, which bumps the body's epoch, so a pose stamped
 * with an older epoch is refused. The tick handler runs upkeep every ten ticks to reap bodies,
 * lapse stale grips, re-pick owners and bring witnesses up to date.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.RubberBones;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroGrip;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.Calibre;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.DownedFalls;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.FireAsh;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.OwnCorpses;
import dev.tomer.visceral.hit.Stoning;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.loot.GraveMods;
import dev.tomer.visceral.net.BodyOwnerPacket;
import dev.tomer.visceral.net.BodyRecordPacket;
import dev.tomer.visceral.net.BodyTouchedPacket;
import dev.tomer.visceral.net.CarvePacket;
import dev.tomer.visceral.net.CoGripPacket;
import dev.tomer.visceral.net.PoseRelayPacket;
import dev.tomer.visceral.net.PoseStreamPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Saves;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.level.LevelEvent;
import dev.tomer.visceral.remains.Remains;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeMath;
import dev.tomer.visceral.tie.Ties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Has no instance state: every map is static and shared by all worlds, and only clear empties them
 * together.
 */
public final class SharedBodies {
    /** Most corpses kept at once per world, so a large world can't grow forever. */
    public static final int MAX_RECORDS = 128;

    /** Records sent to one player per upkeep pass. */
    static final int RECORDS_PER_UPKEEP = 48;

    /** How far a body's state is sent to witnesses. */
    public static final double SEND_RANGE = 96.0;

    /** A player's base reach on a body. */
    public static final double REACH = 8.0;

    /** Reach on a victim the sender took down. */
    static final double TAKEN_DOWN_REACH = 64.0;

    /** Slack past a player's reach for a co-hand's grip point, and how far a blow may land from a body. */
    static final double BODY_REACH = 6.0;

    /** Ticks added to the configured body life. */
    static final int GRACE_TICKS = 200;

    /** How often, in ticks, upkeep runs. */
    static final int UPKEEP_TICKS = 10;

    /** How long a crippled crawler stays down when a grab reaches it. */
    private static final int CRAWLER_HELD = 40;

    /** Hits one player may land on bodies in a second. */
    static final int MAX_HITS_PER_SECOND = 12;

    /** The lowest the per-blow damage cap may go. */
    static final float MIN_DAMAGE_CAP = 20.0F;

    /** The most a streamed body may travel in a tick, in blocks. */
    static final double MAX_MOVE_PER_TICK = 3.0;

    /** Slack in the move bound. */
    static final double MOVE_MARGIN = 4.0;

    /** How long without a fresh grip before a hold lapses. */
    static final int HAND_TIMEOUT = 60;

    /** How recent a pose makes a body count as moving for relays. */
    static final int MOVING_TICKS = 20;

    /** How far a lying player may be from the streamed root before it is dragged. */
    static final double VICTIM_SLACK = 3.0;

    /** The most one drag step moves. */
    public static final double DRAG_STEP = 2.0;

    /** How far a lying player may be from its streamed root. */
    static final double LIVING_POSE_SLACK = 8.0;

    /** Ticks between drags of one lying player. */
    static final int VICTIM_EVERY = 4;

    /** How long a let-go living body flies, in ticks. */
    public static final int FLIGHT_TICKS = 60;

    /** Ticks between touched packets for one body. */
    static final int TOUCH_EVERY = 20;

    /** The most hands one body takes at once. */
    public static final int MOST_HANDS = 4;

    /**
     * Floored at 1, so a zero or negative setting still keeps one record; if reading the setting
     * throws, the cap becomes Integer.MAX_VALUE, which lets evictOver keep everything.
     */
    static int maxRecords() {
        try {
            return Math.max(1, VisceralConfig.setting(VisceralConfig.COMMON.maxBodies));
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    static int savedCap() {
        try {
            // Clamped into 0 to maxRecords(): with a body cap of 50 and a saved setting of 80 this
            // yields 50, and a negative setting yields 0. A throwing config read again means no
            // cap.
            return Math.max(0, Math.min(maxRecords(), VisceralConfig.setting(VisceralConfig.COMMON.savedBodies)));
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    static long life() {
        // The configured life is multiplied by 20 to turn seconds into ticks, then GRACE_TICKS is
        // added, so a life of 300 gives 300 * 20 + 200 = 6200 ticks.
        return VisceralConfig.COMMON.bodyLife() * 20L + GRACE_TICKS;
    }

    /** Whether a record has outlived its life: unroped, run out, and not a carcass still lying. */
    static boolean expired(BodyRecord r, long now, long life) {
        // All three must hold: any rope keeps the record, and a carcass that Butchery still keeps
        // lying outlives its life. With life 6200 and a time run of 6300, an unroped body with no
        // carcass is expired.
        return r.ropes == 0 && r.timeRun(now) > life && (r.carcass == null || !Butchery.keepsLying(r, now, life));
    }

    /** One tracked body: a dead body's record, or a living body lying down. */
    public static final class Body {
        /**
         * The entity id the body was tracked under; it is also the key in the world's body map and
         * the id carried by every packet about the body.
         */
        public final int id;

        /** The dead body's record, or {@code null} for a living one. */
        @Nullable
        public BodyRecord record;

        /** The lying living entity, or {@code null} for a dead body. */
        @Nullable
        LivingEntity living;

        /**
         * The player whose client simulates the body; acceptPose takes poses only from this
         * player.
         */
        @Nullable
        ServerPlayer owner;

        /**
         * Rises by one on each setOwner call and when an untracked living body loses its owner;
         * owner packets and pose relays carry it so stale packets can be dropped, and it carries
         * over when a stale record under the same id is replaced.
         */
        int epoch;

        /**
         * Holds the body in hand, which is not always the owner; handOn counts it as lapsed after
         * HAND_TIMEOUT ticks without a grip report.
         */
        @Nullable
        ServerPlayer grabber;

        /** When {@link #grabber} last gripped. */
        long grabbedAt;

        /** The player who killed it. */
        @Nullable
        ServerPlayer killer;

        /** Last-known position. */
        double x;
        double y;
        double z;

        /** When the owner last streamed a pose, or -1000L if never. */
        long poseTick = -1000L;

        /** Whether the last accepted pose was a rest. */
        boolean settled;

        /** When a let-go living body's flight ends; 0 when not in flight. */
        long flightUntil;

        /** When the lying player was last dragged. */
        long victimMoved = -1000L;

        /** When a touched packet last went out. */
        long touchTold = -1000L;

        /** Players who have been sent this body. */
        final Set<UUID> sentTo = new HashSet<>();

        /** Rest poses accepted for this body. */
        int rests;

        /** The time of the last accepted rest pose. */
        int restTimeMs;

        /** Per player: the last epoch and rest count told. */
        final Map<UUID, int[]> told = new HashMap<>();

        /** Players carrying this body alongside the grabber, in grip order. */
        final Map<ServerPlayer, CoHand> coHands = new LinkedHashMap<>();

        /** The owner's last streamed pose and its root. */
        @Nullable
        byte[] lastPose;
        /**
         * The root of lastPose, kept apart from x, y, z so partsOf can rebuild world bone
         * positions; all three are set only together with lastPose.
         */
        double lastRx, lastRy, lastRz;

        /**
         * Starts with no record, living entity, owner or grabber; every caller attaches a record
         * or a living entity right after.
         */
        Body(int id, double x, double y, double z) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Nullable
        public ServerPlayer owner() { return owner; }

        public int epoch() { return epoch; }

        @Nullable
        public ServerPlayer grabber() { return grabber; }

        /** Every player carrying this body: grabber first, then co-hands in grip order. */
        public List<ServerPlayer> hands() {
            // Sized for the grabber plus every co-hand; the LinkedHashMap keeps co-hands in grip
            // order, which promote relies on.
            List<ServerPlayer> out = new ArrayList<>(1 + coHands.size());
            if (grabber != null) out.add(grabber);
            out.addAll(coHands.keySet());
            return out;
        }

        /** Whether {@code p} carries it as a co-hand. */
        public boolean coHolds(ServerPlayer p) { return coHands.containsKey(p); }

        /** A co-hand's last grip point, or {@code null} before it named a part. */
        @Nullable
        public Vec3 coGrip(ServerPlayer p) {
            CoHand h = coHands.get(p);
            // A co-hand exists from its claim on, but part stays -1 until onCoGrip accepts a grip,
            // so a fresh co-hand yields null here.
            return h != null && h.part >= 0 ? new Vec3(h.x, h.y, h.z) : null;
        }

        /** The lying living entity, or {@code null} for a dead body. */
        @Nullable
        public LivingEntity living() { return living; }

        /** Last-known position. */
        public Vec3 at() { return new Vec3(x, y, z); }

        /** When the owner last streamed a pose, or -1000L if never. */
        public long posedAt() { return poseTick; }

        public boolean settled() { return settled; }

        /** Whether a pose was streamed within the given ticks. */
        public boolean movedWithin(long now, int ticks) { return now - poseTick <= ticks; }

        /**
         * flightUntil is reset to 0 rather than left in the past, so any non-zero value marks a
         * flight.
         */
        public boolean inFlight() { return flightUntil > 0L; }

        /** Whether this player has been sent the body. */
        public boolean sentTo(Player p) { return sentTo.contains(p.getUUID()); }

        /** Rest poses accepted for this body. */
        public int rests() { return rests; }

        /** One player's told entry, created on demand. */
        private int[] toldOf(ServerPlayer p) {
            // Both slots start at -1, so the first comparison with an epoch or rest count always
            // differs; slot 0 is the last epoch told, slot 1 the last rest count told.
            return told.computeIfAbsent(p.getUUID(), u -> new int[]{-1, -1});
        }

        /**
         * Squared, and compared against squared ranges throughout, so no square root is taken.
         */
        double distSq(Entity e) { return e.distanceToSqr(x, y, z); }
    }

    /** One co-hand's grip state, set once a grip packet lands. */
    static final class CoHand {
        /**
         * Game time of the co-hand's last claim, grip or still-held report; coHandGone drops the
         * hand once more than HAND_TIMEOUT ticks pass.
         */
        long at;
        /**
         * -1 until an accepted grip names a part; grips accept parts 0 through 31 only.
         */
        int part = -1;
        /**
         * Grip offset from the part, bounded by GRIP_LOCAL_MOST scaled by the holder's size.
         */
        float lx, ly, lz;
        /**
         * World-space grip point, checked to lie within the holder's reach and near the body.
         */
        double x, y, z;
    }

    /**
     * One body map per world, weakly keyed by the ServerLevel; the wrapper is synchronized, and
     * Java requires its lock to be held while iterating, as playerLeft does.
     */
    private static final Map<ServerLevel, Map<Integer, Body>> BODIES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The last blow a living entity took: hit, seed, gore and game time. */
    private static final Map<LivingEntity, Object[]> LAST_IMPACT =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * Per player UUID, the game times of that player's last MAX_HITS_PER_SECOND accepted body
     * blows, used as a ring by takeHit.
     */
    private static final Map<UUID, long[]> HITS = new HashMap<>();

    /** Each player's chosen pose relays, by body id. */
    private static final Map<UUID, Set<Integer>> RELAYS = new HashMap<>();

    /** Players tests declare modded. */
    private static final Set<UUID> MODDED_FOR_TESTS = ConcurrentHashMap.newKeySet();

    /**
     * Optional observer that send copies each packet to; null in normal running.
     */
    @Nullable
    private static BiConsumer<ServerPlayer, Object> testSink;

    private SharedBodies() {}

    /** Every packet this tracker sends goes through here; a test sink gets a copy. */
    private static void send(ServerPlayer p, Object packet) {
        // Read into a local once, so clearing the sink between the null check and the call cannot
        // fail; the packet still goes over the network either way.
        BiConsumer<ServerPlayer, Object> sink = testSink;
        if (sink != null) sink.accept(p, packet);
        VisceralNetwork.sendTo(p, packet);
    }

    /** Send a packet through the same door. */
    public static void tell(ServerPlayer p, Object packet) { send(p, packet); }

    /** Copy every send into the sink, or pass {@code null} to stop. */
    public static void testSink(@Nullable BiConsumer<ServerPlayer, Object> sink) {
        testSink = sink;
    }

    static Map<Integer, Body> bodies(ServerLevel level) {
        // Creates an empty map on a world's first lookup, so callers always get a live, mutable
        // map and never null.
        return BODIES.computeIfAbsent(level, l -> new HashMap<>());
    }

    /** The dead bodies' records in a world. */
    public static List<BodyRecord> recordsIn(ServerLevel level) {
        List<BodyRecord> out = new ArrayList<>();
        // Living lying bodies share the map but have no record, so they are skipped.
        for (Body b : bodies(level).values()) if (b.record != null) out.add(b.record);
        return out;
    }

    /** The tracked body for an entity id, or {@code null}. */
    @Nullable
    public static Body body(ServerLevel level, int id) { return bodies(level).get(id); }

    /** The record of a dead body for an entity id, or {@code null}. */
    @Nullable
    public static BodyRecord record(ServerLevel level, int id) {
        Body b = body(level, id);
        return b == null ? null : b.record;
    }

    /** The dead body carrying this key, or {@code null}. */
    @Nullable
    public static Body byKey(ServerLevel level, UUID key) {
        for (Body b : bodies(level).values()) {
            // A linear scan, because the map is keyed by entity id rather than by record key.
            if (b.record != null && b.record.key.equals(key)) return b;
        }
        return null;
    }

    /** A rope was tied to or untied from a body. */
    public static void roped(ServerLevel level, int id, int by) {
        BodyRecord r = record(level, id);
        // Clamped at zero so an extra untie cannot drive the count negative; any positive count
        // keeps the body from expiring and from eviction.
        if (r != null) r.ropes = Math.max(0, r.ropes + by);
    }

    /** Install a restored record without telling anyone. */
    static void restore(ServerLevel level, BodyRecord r) {
        // The record's dead id becomes the body id and its saved spot the last-known position;
        // with no witnesses or owner set, upkeep later sends it to players in range and picks an
        // owner.
        Body b = new Body(r.deadId, r.x, r.y, r.z);
        b.record = r;
        bodies(level).put(b.id, b);
    }

    /** Evict records over the cap, deferred. */
    static void keepToCap(ServerLevel level) {
        // Deferred through Butchery.later, so eviction happens after the current work; forget then
        // spills loot and tells witnesses.
        Butchery.later(() -> evictOver(level, bodies(level)));
    }

    /** Reconcile a freshly loaded save against body life and the saved cap, deferred. */
    static void tidyLoaded(ServerLevel level, @Nullable LoadReport report) {
        Butchery.later(() -> {
            // Expired records are removed first, so they are reported as expired and do not count
            // toward the saved cap.
            Map<Integer, Body> map = bodies(level);
            long now = level.getGameTime();
            long life = life();
            // Copied so forget can remove entries during the walk.
            for (Body b : new ArrayList<>(map.values())) {
                if (b.record != null && expired(b.record, now, life)) {
                    if (report != null) report.fates.put(b.record.key, "expired");
                    forget(level, b);
                }
            }
            // A snapshot of keys before the cap pass; any key missing afterwards was evicted and
            // is reported as over the cap.
            Set<UUID> before = new HashSet<>();
            for (Body b : map.values()) if (b.record != null) before.add(b.record.key);
            // The smaller cap wins: with a body cap of 128 and a saved cap of 40, a load of 60
            // live records keeps 40.
            evictOver(level, map, Math.min(maxRecords(), savedCap()));
            if (report != null) {
                for (Body b : map.values()) if (b.record != null) before.remove(b.record.key);
                for (UUID gone : before) report.fates.put(gone, LoadReport.OVER_CAP);
            }
        });
    }

    /** How saved bodies fared at load. */
    public static final class LoadReport {
        /**
         * The fate strings stored in fates.
         */
        public static final String KEPT = "kept";
        public static final String EXPIRED = "expired";
        public static final String OVER_CAP = "over the cap";

        /** Fate per body key. */
        public final Map<UUID, String> fates = new HashMap<>();
        /**
         * Per-body timing values, keyed by body key like fates.
         */
        public final Map<UUID, long[]> times = new HashMap<>();
        public long openedAt;
    }

    /**
     * Latest load report per dimension key, so lookups work through the dimension even when the
     * ServerLevel object is a different one.
     */
    private static final Map<ResourceKey<Level>, LoadReport> LOADS = new ConcurrentHashMap<>();

    /** How far a co-hand's grip may sit from its part, scaled by the holder's size. */
    static final double GRIP_LOCAL_MOST = 3.0;

    /** The base speed a co-hand may give a body it lets go of. */
    static final double MOST_LET_GO = 16.0;

    /** The most recent load's report. */
    @Nullable
    public static LoadReport lastLoad(ServerLevel level) { return LOADS.get(level.dimension()); }

    static void reportLoad(ServerLevel level, LoadReport report) {
        // Overwrites any earlier report for the same dimension.
        LOADS.put(level.dimension(), report);
    }

    /** Install a record as if it were live, with the cap a death would get. */
    public static void restoreForTests(ServerLevel level, BodyRecord r) {
        restore(level, r);
        // Unlike restore alone, this queues the deferred cap pass a death gets.
        keepToCap(level);
    }

    /** {@link #restoreForTests} without the cap pass. */
    public static void restoreUncappedForTests(ServerLevel level, BodyRecord r) {
        restore(level, r);
    }

    /** Every dead body within a radius. */
    public static List<Body> deadNear(ServerLevel level, Vec3 at, double radius) {
        List<Body> out = new ArrayList<>();
        for (Body b : bodies(level).values()) {
            // Compared squared, so a radius of 5 admits bodies whose squared distance is at most
            // 25.
            if (b.record != null && at.distanceToSqr(b.x, b.y, b.z) <= radius * radius) out.add(b);
        }
        return out;
    }

    /** Dead bodies not settled and posed within the given ticks. */
    public static List<Body> deadMoving(ServerLevel level, long now, int ticks) {
        List<Body> out = new ArrayList<>();
        for (Body b : bodies(level).values()) {
            // Moving means the last pose was not a rest and came at most ticks ago; a body never
            // posed keeps poseTick at -1000 and fails any short window.
            if (b.record != null && !b.settled && b.movedWithin(now, ticks)) out.add(b);
        }
        return out;
    }

    /** Test seam: set a body's position and pose time as the stream would. */
    public static void testPose(ServerLevel level, int id, Vec3 at, boolean settled) {
        Body b = body(level, id);
        if (b != null) {
            b.x = at.x;
            b.y = at.y;
            b.z = at.z;
            // Setting poseTick to now makes movedWithin true, as an accepted pose would.
            b.poseTick = level.getGameTime();
            b.settled = settled;
        }
    }

    /** Whether the player is the body's owner. */
    public static boolean owns(ServerPlayer p, Entity e) {
        // Only a server world has tracked bodies; elsewhere the lookup yields null and the answer
        // is false.
        Body b = e.level() instanceof ServerLevel level ? body(level, e.getId()) : null;
        return b != null && b.owner == p;
    }

    /** Whether the player moves this entity: a tracked living body's owner, otherwise the
     * entity itself. */
    public static boolean movesOwnOrHeld(ServerPlayer p, Entity e) {
        Body b = e.level() instanceof ServerLevel level ? body(level, e.getId()) : null;
        // For a tracked living body with an owner, only the owner moves it; for a dead, unowned or
        // untracked entity, only the entity itself counts, so the answer is e == p.
        return b != null && b.record == null && b.owner != null
                ? b.owner == p : e == p;
    }

    /** Whether a player has the mod, or was declared modded by a test. */
    static boolean modded(ServerPlayer p) {
        // The test set is checked first, so a declared player counts as modded without any network
        // handshake.
        return MODDED_FOR_TESTS.contains(p.getUUID()) || VisceralNetwork.hasMod(p);
    }

    /** Save one world's bodies as the store would. */
    public static CompoundTag testSave(ServerLevel level) {
        // Writes a fresh BodyStore over the world into a new tag, the same save path the world's
        // data storage uses.
        return new BodyStore(level).save(new CompoundTag(), level.registryAccess());
    }

    public static void testLoad(ServerLevel level, CompoundTag saved) {
        BodyStore.load(level, saved);
    }

    /** {@link #testLoad} with the report that {@link #onLevelLoad} files. */
    public static LoadReport testLoadReport(ServerLevel level, CompoundTag saved) {
        LoadReport report = new LoadReport();
        BodyStore.load(level, saved, report);
        return report;
    }

    /** The saved cap, for tests. */
    public static int testSavedCap() { return savedCap(); }

    public static long testLife() { return life(); }

    /** Declare a player modded without a handshake. */
    public static void testModded(ServerPlayer p) {
        MODDED_FOR_TESTS.add(p.getUUID());
    }

    /** Forget that declaration, then run the leave path. */
    public static void testForget(ServerPlayer p) {
        MODDED_FOR_TESTS.remove(p.getUUID());
        // The declaration is removed first, so playerLeft runs for a player no longer counted as
        // modded.
        playerLeft(p);
    }

    /** Whether living bodies stream poses to witnesses. */
    static boolean streaming() {
        // Read on every call, so a changed setting affects the next owner packet or pose.
        return VisceralConfig.setting(VisceralConfig.COMMON.streamRagdolls);
    }

    /** Gone from this world: missing, removed, disconnected, or in another level. */
    private static boolean gone(@Nullable ServerPlayer p, ServerLevel level) {
        // Also true for a player in another world, since bodies are tracked per world.
        return p == null || p.isRemoved() || p.hasDisconnected() || p.level() != level;
    }

    /** Whether a player's hands are free: alive, not spectating, not downed, not surging. */
    public static boolean handsFree(ServerPlayer p) {
        // A dead, spectating, downed or surging player cannot claim, hold or join a grip.
        return p.isAlive() && !p.isSpectator() && !Knockdowns.isDowned(p)
                && !HeroSerum.surging(p);
    }

    /** Whether a body's grabber still holds it: present, hands free, and gripped recently. */
    private static boolean handOn(Body b, ServerLevel level, long now) {
        // All three must hold; a grabber who sends no grip for more than HAND_TIMEOUT (60) ticks
        // counts as let go even while present.
        return !gone(b.grabber, level) && handsFree(b.grabber)
                && now - b.grabbedAt <= HAND_TIMEOUT;
    }

    /** Whether a second hand may join a body another player holds: room for it, and
     * neither side in a serum. */
    private static boolean mayShare(Body b, ServerPlayer sender) {
        // The body needs a grabber other than the sender. A returning co-hand always passes the
        // room check; a new one needs coHands.size() + 1 < MOST_HANDS, so with 2 co-hands it joins
        // as the third, making four hands, and with 3 it is refused. A serum on either side
        // refuses.
        return b.grabber != null && b.grabber != sender
                && (b.coHands.containsKey(sender)
                || b.coHands.size() + 1 < MOST_HANDS)
                && !HeroSerum.active(sender) && !HeroSerum.active(b.grabber);
    }

    /** Whether a co-hand has stopped holding: gone, busy, or stale. */
    private static boolean coHandGone(ServerPlayer p, CoHand h, ServerLevel level, long now) {
        // Any one reason drops the co-hand; one last heard at tick 100 lapses at tick 161.
        return gone(p, level) || !handsFree(p) || now - h.at > HAND_TIMEOUT;
    }

    /** Drop expired hands and promote a co-hand if the grabber's grip lapsed; returns
     * whether the grabber changed. */
    private static boolean settleHands(ServerLevel level, Body b, long now) {
        // changed tracks co-hand removals, so carriers hear the new share even when the grabber
        // stays.
        boolean changed = false;
        // An explicit iterator lets entries be removed during the loop.
        var it = b.coHands.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (coHandGone(e.getKey(), e.getValue(), level, now)) {
                it.remove();
                // The lapsed co-hand itself is told too, so its client stops carrying.
                tellLetGo(level, b, e.getKey(), Vec3.ZERO, true);
                changed = true;
            }
        }
        boolean grabberChanged = false;
        if (b.grabber != null && !handOn(b, level, now)) {
            ServerPlayer was = b.grabber;
            b.grabber = null;
            grabberChanged = true;
            // A lapsed grabber is told only when others still share the body.
            if (!b.coHands.isEmpty()) tellLetGo(level, b, was, Vec3.ZERO, true);
        }
        // Promotion follows in the same call, so a body with waiting co-hands is not left without
        // a grabber.
        if (b.grabber == null && promote(b, now) != null) grabberChanged = true;
        if (changed || grabberChanged) tellHands(level, b);
        // Only a grabber change is returned, because that is what may move ownership; callers
        // re-pick the owner on true.
        return grabberChanged;
    }

    /** Make the first co-hand the grabber. */
    @Nullable
    private static ServerPlayer promote(Body b, long now) {
        if (b.coHands.isEmpty()) return null;
        // The first entry of the LinkedHashMap is the co-hand that gripped earliest.
        var first = b.coHands.entrySet().iterator().next();
        b.coHands.remove(first.getKey());
        b.grabber = first.getKey();
        // A fresh grip time stops handOn from dropping the new grabber at once, and any flight
        // ends.
        b.grabbedAt = now;
        b.flightUntil = 0L;
        return b.grabber;
    }

    /** Remove a hand from a body; a grabber's leaving promotes a successor. Returns
     * whether {@code p} was the grabber. */
    private static boolean dropHand(Body b, ServerPlayer p, long now) {
        // A co-hand leaving returns false and changes nothing else; only a grabber leaving may
        // move ownership.
        if (b.coHands.remove(p) != null) return false;
        if (b.grabber == p) {
            b.grabber = null;
            promote(b, now);
            return true;
        }
        return false;
    }

    /** Tell a hand's let-go to the body's owner, and to the hand itself when asked. */
    private static void tellLetGo(ServerLevel level, Body b, ServerPlayer by, Vec3 v, boolean toHand) {
        // Kind 1 is the let-go form: part -1, a zero offset, and the release velocity in place of
        // a grip point.
        CoGripPacket out = new CoGripPacket(b.id, by.getId(), (byte) 1,
                -1, 0.0F, 0.0F, 0.0F, (float) v.x, (float) v.y, (float) v.z, 0.0F);
        // The owner simulates the body, so it is told unless it is the one letting go, has left
        // the world or lacks the mod.
        if (b.owner != null && b.owner != by && !gone(b.owner, level) && modded(b.owner)) {
            send(b.owner, out);
        }
        // Checks hasDisconnected rather than gone, so a hand that changed world still gets the
        // packet.
        if (toHand && !by.hasDisconnected() && modded(by)) send(by, out);
    }

    /** Tell every carrier how many others share the body and how much they carry. */
    static void tellHands(ServerLevel level, Body b) {
        List<ServerPlayer> hands = b.hands();
        // all sums every carrier's capacity from MobGrabs.bodyCarry; each keeps the parts so one
        // pass can subtract.
        double all = 0;
        double[] each = new double[hands.size()];
        for (int i = 0; i < hands.size(); i++) {
            each[i] = MobGrabs.bodyCarry(hands.get(i));
            all += each[i];
        }
        for (int i = 0; i < hands.size(); i++) {
            ServerPlayer p = hands.get(i);
            if (!gone(p, level) && modded(p)) {
                // Each carrier learns how many others share the body and their combined carry:
                // with capacities 1, 2 and 3, the first is told 2 others carrying 5, the last 2
                // others carrying 3.
                send(p, CoGripPacket.share(b.id, hands.size() - 1,
                        (float) (all - each[i])));
            }
        }
    }

    /** A co-hand's grip or let-go. A grip is checked against reach and forwarded to the
     * body's owner. */
    public static boolean onCoGrip(ServerPlayer sender, CoGripPacket p) {
        ServerLevel level = sender.serverLevel();
        Body b = body(level, p.bodyId());
        CoHand h = b == null ? null : b.coHands.get(sender);
        // Only a player admitted as a co-hand by claim may grip or let go, and packets with
        // non-finite values are refused.
        if (h == null || !p.finite()) return false;
        long now = level.getGameTime();
        double k = MobGrabs.handReach(sender);
        // Kind 1 is a let-go; it is honoured even without free hands, so a downed co-hand can
        // still drop its grip.
        if (p.kind() == 1) {
            b.coHands.remove(sender);
            Vec3 v = new Vec3(p.x(), p.y(), p.z());
            // The fling is capped by the holder's size: if the cap is 16 and the sent velocity has
            // length 20, it is scaled by 16/20 to length 16 in the same direction.
            double most = SizeMath.throwSpeed(MOST_LET_GO, BodySize.scale(sender));
            if (v.length() > most) v = v.scale(most / v.length());
            touch(level, b, sender);
            tellLetGo(level, b, sender, v, false);
            tellHands(level, b);
            return true;
        }
        // Anything but a grip (kind 0) is refused, and a grip needs free hands.
        if (p.kind() != 0 || !handsFree(sender)) return false;
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        double hand = REACH * k;
        double near = reachOf(sender) + BODY_REACH;
        // Length of the grip offset; an offset of (2, 2, 1) has length 3, which passes exactly at
        // GRIP_LOCAL_MOST for a holder of scale 1.
        double local = Math.sqrt((double) p.lx() * p.lx() + (double) p.ly() * p.ly()
                + (double) p.lz() * p.lz());
        // A part in range, a grip point near it, within reach of the eye and the body.
        if (p.part() < 0 || p.part() >= 32 || local > GRIP_LOCAL_MOST * Math.max(1.0, BodySize.scale(sender))
                || sender.getEyePosition().distanceToSqr(at) > hand * hand
                || at.distanceToSqr(b.x, b.y, b.z) > near * near) return false;
        // An accepted grip refreshes the co-hand's timer and stores part, offset and world point
        // for coGrip.
        h.at = now;
        h.part = p.part();
        h.lx = p.lx();
        h.ly = p.ly();
        h.lz = p.lz();
        h.x = at.x;
        h.y = at.y;
        h.z = at.z;
        touch(level, b, sender);
        // The owner's client simulates the shared carry, so it gets each co-hand's grip together
        // with that hand's carry capacity.
        if (b.owner != null && b.owner != sender && !gone(b.owner, level)
                && modded(b.owner)) {
            send(b.owner, new CoGripPacket(b.id, sender.getId(),
                    (byte) 0, h.part, h.lx, h.ly, h.lz,
                    (float) at.x, (float) at.y, (float) at.z, (float) MobGrabs.bodyCarry(sender)));
        }
        return true;
    }

    /** The tracked living body of an entity, or {@code null}. */
    @Nullable
    public static Body livingBody(Entity e) {
        Body b = e.level() instanceof ServerLevel level ? body(level, e.getId()) : null;
        // A body with a record is dead and is not returned.
        return b != null && b.record == null ? b : null;
    }

    /** Remember the last blow a living entity took, so its death can carve it into the body. */
    public static void noteImpact(LivingEntity target, HitInfo hit, int seed, byte gore) {
        // Stamped with the game time so onDeath can tell whether the blow was recent; the array
        // order hit, seed, gore, time must match the casts in onDeath.
        if (target.level() instanceof ServerLevel level)
            LAST_IMPACT.put(target, new Object[]{hit, seed, gore, level.getGameTime()});
    }

    /** Record a dead body, after every other death handler. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeathEvent(LivingDeathEvent event) {
        // Lowest priority lets every other handler cancel or change the death first; a cancelled
        // death leaves no body.
        if (!event.isCanceled() && event.getEntity().level() instanceof ServerLevel level
                && leavesBody(event.getEntity())) {
            // Errors are logged once instead of thrown, so a failing record does not break the
            // death itself.
            try {
                if (!FireAsh.ashes(event.getEntity(), event.getSource()))
                    onDeath(event.getEntity(), event.getSource(), level.players());
            } catch (RuntimeException e) { LogOnce.warn("a dead body's record", e); }
        }
    }

    /** Whether a dying entity leaves a body record: not blacklisted, not keeping its own
     * corpse, and not stoned. */
    public static boolean leavesBody(LivingEntity dead) {
        // Any one of the three excludes the entity.
        return !MobBlacklist.listed(dead) && !OwnCorpses.keeps(dead)
                && !Stoning.stoned(dead);
    }

    /** Turn a dying entity into a body record and pick who simulates it. */
    @Nullable
    public static Body onDeath(LivingEntity dead, @Nullable DamageSource source, List<ServerPlayer> players) {
        if (!(dead.level() instanceof ServerLevel level)) return null;
        Map<Integer, Body> map = bodies(level);
        // A living lying body under this id becomes the dead body in place, keeping its owner,
        // grabber and co-hands.
        Body old = map.get(dead.getId());
        int epoch = 0;
        // A record already under the id is dropped without spilling or telling; only its epoch
        // survives, so the new epoch ends up higher.
        if (old != null && old.record != null) {
            // A stale record under this id: replace it, keeping its epoch.
            epoch = old.epoch;
            map.remove(old.id);
            old = null;
        }
        Body b = old != null ? old : new Body(dead.getId(), dead.getX(), dead.getY(), dead.getZ());
        // The higher of the reused living body's epoch and the stale record's; setOwner below adds
        // one.
        b.epoch = Math.max(b.epoch, epoch);
        b.living = null;
        b.flightUntil = 0L;
        // Witnesses of the living body are cleared; the record goes only to players chosen below.
        b.sentTo.clear();
        b.x = dead.getX();
        b.y = dead.getY();
        b.z = dead.getZ();
        // Copies each equipment slot by ordinal, so later changes to the dying entity's items do
        // not reach the record.
        ItemStack[] gear = new ItemStack[EquipmentSlot.values().length];
        for (EquipmentSlot slot : EquipmentSlot.values())
            gear[slot.ordinal()] = dead.getItemBySlot(slot).copy();
        // Let other mods adjust the body's gear.
        gear = GraveMods.bodyGear(dead, gear);
        // A player's body keeps the profile id and name; any other gets null and an empty name.
        Player asPlayer = dead instanceof Player p ? p : null;
        BodyRecord r = new BodyRecord(dead.getId(),
                EntityType.getKey(dead.getType()).toString(),
                asPlayer != null ? asPlayer.getGameProfile().getId() : null,
                asPlayer != null ? asPlayer.getGameProfile().getName() : "",
                dead.getX(), dead.getY(), dead.getZ(),
                dead.yBodyRot, level.getGameTime(), gear);
        r.baby = dead.isBaby();
        r.look = BodyLook.of(dead);
        MaterialForm made = MaterialForms.formAtDeath(dead);
        r.form = made == null ? -1 : made.ordinal();
        r.ties = Ties.flags(dead);
        int[] limbs = Combat.limbState(dead);
        r.lost = limbs[0];
        r.cuts = limbs[1];
        // A blow landed just before death becomes the body's first carve.
        Object[] impact = LAST_IMPACT.remove(dead);
        // The blow counts only within 3 ticks of death: a blow at tick 100 carves a death at tick
        // 103 but not at 104. Removing the entry first means it is never used twice.
        if (impact != null && level.getGameTime() - (Long) impact[3] <= 3L) {
            r.addCarve(CarveEntry.standing((HitInfo) impact[0], (Integer) impact[1], (Byte) impact[2],
                    r.dx, r.dy, r.dz, r.yaw));
        }
        // A body that died mid-freeze or mid-rubber keeps that liquid for what was left of it.
        long frozen = FlashFreeze.corpseLeft(dead.getId(), level.getGameTime());
        long rubber = RubberBones.corpseLeft(dead.getId(), level.getGameTime());
        // Flash freeze wins when both apply; the liquid is held until now plus the longer
        // remaining time.
        r.holds(frozen > 0 ? Liquid.FLASH_FREEZE : rubber > 0 ? Liquid.RUBBER_BONES : null,
                level.getGameTime() + Math.max(frozen, rubber));
        b.record = r;
        // Only a player killer is kept, and it ranks among owner candidates.
        if (source != null && source.getEntity() instanceof ServerPlayer killer) b.killer = killer;
        // Witnesses are the modded players in send range whose chunks see the body.
        var watching = level.getChunkSource().chunkMap.getPlayers(dead.chunkPosition(), false);
        double send2 = SEND_RANGE * SEND_RANGE;
        // A witness must be modded, within SEND_RANGE (96) and tracking the chunk; everyone else
        // is brought up to date later by upkeep.
        for (ServerPlayer p : players)
            if (modded(p) && b.distSq(p) <= send2 && watching.contains(p)) b.sentTo.add(p.getUUID());
        map.put(b.id, b);
        // Chosen without favouring any previous owner; setOwner bumps the epoch and tells the
        // witnesses.
        setOwner(level, b, pickOwner(b, level, players, false), players);
        // Runs at once, not deferred, so the new record counts toward the cap immediately.
        evictOver(level, map);
        return b;
    }

    /** Whether the segment between two points passes within slack of a dead body. */
    public static boolean deadNearPath(ServerLevel level, Vec3 a, Vec3 b, double slack) {
        for (Body body : bodies(level).values()) {
            // Returns at the first dead body close enough.
            if (body.record != null && distSqToLine(a, b, body.x, body.y, body.z) <= slack * slack)
                return true;
        }
        return false;
    }

    /** Squared distance from a point to a segment. */
    static double distSqToLine(Vec3 a, Vec3 b, double x, double y, double z) {
        Vec3 seg = b.subtract(a);
        double len = seg.lengthSqr();
        // The projection t is clamped to 0..1, so points past either end measure to the nearer
        // endpoint, and a near-zero segment measures to a. With a at (0,0,0), b at (10,0,0) and
        // the point (15,3,0), t is 1.5, clamped to 1, giving 25 + 9 = 34.
        double t = len < 1e-9 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * seg.x
                + (y - a.y) * seg.y + (z - a.z) * seg.z) / len));
        return a.add(seg.scale(t)).distanceToSqr(x, y, z);
    }

    /** Mark a dead body touched and tell its witnesses, except the one who touched it, at
     * most once per {@link #TOUCH_EVERY}. */
    private static void touch(ServerLevel level, Body b, @Nullable ServerPlayer by) {
        // Living bodies have no record and are never marked touched.
        if (b.record == null) return;
        long now = level.getGameTime();
        // touchedAt moves on every call; only the packet is throttled.
        b.record.touchedAt = now;
        // A body told at tick 100 is told again no sooner than tick 120.
        if (now - b.touchTold < TOUCH_EVERY) return;
        b.touchTold = now;
        BodyTouchedPacket out = new BodyTouchedPacket(b.id, 0);
        // When by is null, as in upkeep, every witness is told.
        for (ServerPlayer p : level.players())
            if (p != by && b.sentTo.contains(p.getUUID())) send(p, out);
    }

    /** A client handled a body or remains; -2 reports the body gone for that client. */
    public static void handled(ServerPlayer sender, int id, int remainsId) {
        // Checked before the alive test, so even a dead or spectating player can report a body
        // gone.
        if (remainsId == -2) {
            goneFor(sender, id);
            return;
        }
        ServerLevel level = sender.serverLevel();
        if (!sender.isAlive() || sender.isSpectator()) return;
        Body b = body(level, id);
        // The body is touched only when the sender is within SEND_RANGE; the remains are checked
        // either way.
        if (b != null && b.distSq(sender) <= SEND_RANGE * SEND_RANGE) touch(level, b, sender);
        // Any other negative id carries no remains; remains are touched only when the entity
        // exists and lies within SEND_RANGE.
        if (remainsId < 0 || !(level.getEntity(remainsId) instanceof Remains r)
                || r.distanceToSqr(sender) > SEND_RANGE * SEND_RANGE) return;
        r.touch();
    }

    /** A witness reports its copy of a body gone. */
    public static void goneFor(ServerPlayer sender, int id) {
        goneFor(sender, id, sender.serverLevel().players());
    }

    /** A witness reports its copy of a body gone: the body goes when nobody else has it,
     * otherwise the reporter's hand and ownership move on. */
    public static void goneFor(ServerPlayer sender, int id, List<ServerPlayer> players) {
        ServerLevel level = sender.serverLevel();
        Body b = body(level, id);
        // Only a player who was actually sent the body may report it gone.
        if (b == null || b.record == null || !b.sentTo.contains(sender.getUUID())) return;
        // The list stops growing at 64 entries, which bounds the stored record.
        if (b.record.goneFor.size() < 64) b.record.goneFor.add(sender.getUUID());
        // With no other modded player having or near it, the body is forgotten and its loot
        // spilled.
        if (!othersHave(level, b, players)) {
            forget(level, b);
            return;
        }
        // True only when the reporter was the grabber and a co-hand took over; that needs a new
        // owner just as losing the owner does.
        boolean promoted = dropHand(b, sender, level.getGameTime()) && b.grabber != null;
        if (b.owner == sender || promoted) {
            b.flightUntil = 0L;
            setOwner(level, b, pickOwner(b, level, players, false), players);
            tellHands(level, b);
        }
    }

    /** Whether another present modded player, not done with the body, has it or is in
     * send range of it. */
    static boolean othersHave(ServerLevel level, Body b, List<ServerPlayer> players) {
        // A player in range who was not yet sent the body still counts, since upkeep will send it;
        // a player who reported it gone does not.
        for (ServerPlayer p : players)
            if (!gone(p, level) && modded(p) && !doneWith(b, p)
                    && (b.sentTo.contains(p.getUUID()) || b.distSq(p) <= SEND_RANGE * SEND_RANGE))
                return true;
        return false;
    }

    /** Whether this player has reported the body gone. */
    static boolean doneWith(Body b, @Nullable ServerPlayer p) {
        // Checking isEmpty first skips the lookup when nobody has reported.
        return p != null && b.record != null && !b.record.goneFor.isEmpty()
                && b.record.goneFor.contains(p.getUUID());
    }

    /** Forget a dead body: spill its loot and tell its witnesses. */
    public static void forget(ServerLevel level, int id) {
        Body b = bodies(level).get(id);
        // Living bodies have no record to forget and are left alone.
        if (b != null && b.record != null) forget(level, b);
    }

    /** Drop a dead body's record, spilling its loot, without telling anyone. */
    public static void dropRecord(ServerLevel level, int id) {
        Body b = bodies(level).get(id);
        if (b == null || b.record == null) return;
        // Unlike forget, no packet goes out, so witnesses keep their copy.
        bodies(level).remove(id);
        Butchery.spill(level, b.record, b.at());
    }

    private static void forget(ServerLevel level, Body b) {
        // Removed before spilling and telling, so the body cannot be found while its loot is
        // handed out.
        bodies(level).remove(b.id);
        Butchery.spill(level, b.record, b.at());
        BodyRecordPacket out = BodyRecordPacket.forget(b.id);
        for (ServerPlayer p : level.players())
            if (b.sentTo.contains(p.getUUID())) send(p, out);
    }

    /** Forget every dead body in one world; returns how many went. */
    public static int clearAll(ServerLevel level) {
        int n = 0;
        // Copied because forget removes from the map being walked.
        for (Body b : new ArrayList<>(bodies(level).values())) {
            if (b.record != null) {
                forget(level, b);
                n++;
            }
        }
        return n;
    }

    /** Forget every dead body on the server, saving each world that had some. */
    public static int clearEverywhere(MinecraftServer server) {
        int n = 0;
        for (ServerLevel level : server.getAllLevels()) {
            int here = clearAll(level);
            n += here;
            // Only worlds that lost bodies are written, so the cleared state reaches disk without
            // waiting for the next save.
            if (here > 0) LogOnce.guard("writing a cleared world's bodies",
                    () -> level.getDataStorage().save());
        }
        return n;
    }

    /** One player gives up every dead body: in their own world one goes for good once
     * nobody else has it; otherwise their hand and ownership move on. */
    public static int clearFor(ServerPlayer p) {
        MinecraftServer server = p.getServer();
        // A player with no server has no bodies to give up.
        if (server == null) return 0;
        int n = 0;
        for (ServerLevel level : server.getAllLevels()) {
            List<ServerPlayer> players = level.players();
        for (Body b : new ArrayList<>(bodies(level).values())) {
            // Bodies already given up are skipped, so repeating the call changes nothing and
            // returns 0.
            if (b.record == null || doneWith(b, p)) continue;
            if (b.record.goneFor.size() < 64) b.record.goneFor.add(p.getUUID());
            // Only bodies in the player's own world can be forgotten here; elsewhere they are only
            // marked done and the player's hand and ownership move on.
            if (level == p.serverLevel() && !othersHave(level, b, players)) {
                forget(level, b);
                n++;
                continue;
            }
            // Same handover as goneFor: a grabber with a successor, or the owner, leaving triggers
            // a fresh owner pick.
            boolean promoted = dropHand(b, p, level.getGameTime()) && b.grabber != null;
            if (b.owner == p || promoted) {
                b.flightUntil = 0L;
                setOwner(level, b, pickOwner(b, level, players, false), players);
                tellHands(level, b);
            }
        }
        }
        return n;
    }

    /** Evict records over the configured cap. */
    private static void evictOver(ServerLevel level, Map<Integer, Body> map) {
        // maxRecords is Integer.MAX_VALUE when the config cannot be read, so nothing is evicted
        // then.
        evictOver(level, map, maxRecords());
    }

    private static void evictOver(ServerLevel level, Map<Integer, Body> map, int max) {
        int records = 0;
        // Only records count; living bodies never count toward the cap.
        for (Body b : map.values()) if (b.record != null) records++;
        if (records <= max) return;
        long now = level.getGameTime();
        List<Body> old = new ArrayList<>();
        // Roped bodies are never candidates, so the count can stay above max when enough of them
        // are roped.
        for (Body b : map.values()) if (b.record != null && b.record.ropes == 0) old.add(b);
        // Unroped bodies without a carcass go first, then the longest-run.
        old.sort((a, other) -> (a.record.carcass == null) != (other.record.carcass == null)
                ? (a.record.carcass == null ? -1 : 1)
                : Long.compare(other.record.timeRun(now), a.record.timeRun(now)));
        int i = 0;
        // Stops once the count reaches max: with max 128 and 131 records, the first three
        // candidates in sort order go.
        while (i < old.size() && records > max) {
            forget(level, old.get(i));
            records--;
            i++;
        }
    }

    @Nullable
    private static OwnerChoice.Candidate candidate(Body b, @Nullable ServerPlayer p,
                                                   ServerLevel level) {
        // A gone player or one done with the body is no candidate; otherwise the candidate carries
        // its id, squared distance and modded flag to OwnerChoice.
        return gone(p, level) || doneWith(b, p) ? null
                : new OwnerChoice.Candidate(p.getId(), b.distSq(p), modded(p));
    }

    /** Pick the player who simulates this body; {@code keep} favours the current owner. */
    @Nullable
    static ServerPlayer pickOwner(Body b, ServerLevel level, List<ServerPlayer> players, boolean keep) {
        // A grabber who left this world is cleared, so a dead grip cannot win ownership.
        if (b.grabber != null && gone(b.grabber, level)) b.grabber = null;
        // A lying player simulates itself while nobody holds it and it isn't flying.
        ServerPlayer self = b.record == null && b.living instanceof ServerPlayer sp
                && (b.grabber == null && !flying(b, level)) ? sp : null;
        // trackers holds every present player not done with the body; OwnerChoice answers with an
        // entity id, which byId maps back to a player.
        List<OwnerChoice.Candidate> trackers = new ArrayList<>();
        Map<Integer, ServerPlayer> byId = new HashMap<>();
        for (ServerPlayer p : players) {
            if (!gone(p, level) && !doneWith(b, p)) {
                trackers.add(new OwnerChoice.Candidate(p.getId(), b.distSq(p), modded(p)));
                byId.put(p.getId(), p);
            }
        }
        // The special roles are added to byId even when missing from players, so an id OwnerChoice
        // picks for them still resolves.
        for (ServerPlayer p : new ServerPlayer[] {b.grabber, self, b.killer, b.owner}) {
            if (p != null && !gone(p, level)) byId.put(p.getId(), p);
        }
        // With keep, the current owner is offered first through next; without it, choose ranks the
        // grabber, the lying player and the killer ahead of the trackers.
        int id = keep
                ? OwnerChoice.next(candidate(b, b.owner, level),
                        candidate(b, b.grabber, level),
                        candidate(b, self, level),
                        candidate(b, b.killer, level),
                        trackers)
                : OwnerChoice.choose(candidate(b, b.grabber, level),
                        candidate(b, self, level),
                        candidate(b, b.killer, level),
                        trackers);
        // -1 means nobody qualifies, and the body becomes unowned.
        return id == -1 ? null : byId.get(id);
    }

    /** Whether a let-go living body is in flight with a present owner. */
    private static boolean flying(Body b, ServerLevel level) {
        // A flight ends early when its owner leaves or loses free hands.
        return b.flightUntil > 0L && !gone(b.owner, level) && handsFree(b.owner);
    }

    /** Hand ownership over: bump the epoch and tell everyone concerned. */
    static void setOwner(ServerLevel level, Body b, @Nullable ServerPlayer owner,
                         List<ServerPlayer> players) {
        b.owner = owner;
        // Bumped even when the owner is unchanged, so every call invalidates poses stamped with
        // the old epoch.
        b.epoch++;
        tellOwner(level, b, players, null);
    }

    /** The owner packet for a body: streaming, held-by-owner or flying, and living flags. */
    static BodyOwnerPacket ownerPacket(Body b) {
        byte flags = 0;
        if (streaming()) flags |= 1;
        // Set only when the owner is also the grabber, or during a flight.
        if ((b.grabber != null && b.grabber == b.owner) || b.flightUntil > 0L)
            flags |= 2;
        if (b.record == null) flags |= 4;
        return new BodyOwnerPacket(b.id, b.epoch,
                b.owner == null ? -1 : b.owner.getId(), flags);
    }

    /** Tell a body's owner state to {@code only}, or to every player it concerns. */
    static void tellOwner(ServerLevel level, Body b, List<ServerPlayer> players,
                          @Nullable ServerPlayer only) {
        BodyOwnerPacket out = ownerPacket(b);
        if (only != null) {
            // The epoch told is recorded so catchUp skips this player until the epoch moves again.
            b.toldOf(only)[0] = b.epoch;
            send(only, out);
            return;
        }
        // Players in range (witnesses, for a dead body), the owner, and a lying player.
        Set<ServerPlayer> to = new HashSet<>();
        double r2 = SEND_RANGE * SEND_RANGE;
        for (ServerPlayer p : players) {
            // For a living body every player in range is told; for a dead body only its witnesses
            // in range.
            if (b.distSq(p) <= r2 && (b.record == null || b.sentTo.contains(p.getUUID()))) to.add(p);
        }
        // The owner and a lying player are told even out of range, since their clients must know
        // who simulates.
        for (ServerPlayer p : new ServerPlayer[] {b.owner,
                b.living instanceof ServerPlayer sp ? sp : null}) {
            if (p != null && !gone(p, level)) to.add(p);
        }
        for (ServerPlayer p : to) {
            b.toldOf(p)[0] = b.epoch;
            send(p, out);
        }
    }

    /** Whether a living entity lies alive: downed or dying. */
    public static boolean lyingAlive(LivingEntity e) {
        // Both lying states need the entity alive.
        return e.isAlive() && (Knockdowns.isDowned(e) || Dying.isDying(e));
    }

    /** Whether a player may drag another player: not creative or spectating, and allowed
     * by the drag rule given whether the dragger could hurt the victim. */
    public static boolean mayDrag(ServerPlayer by, Player victim) {
        // Hurting needs server PvP and canHarmPlayer; the configured rule then decides whether
        // dragging is allowed given that answer.
        boolean mayHurt = by.getServer() != null
                && by.getServer().isPvpAllowed()
                && by.canHarmPlayer(victim);
        return !victim.isCreative() && !victim.isSpectator()
                && VisceralConfig.setting(VisceralConfig.COMMON.dragDownedPlayers).allows(mayHurt);
    }

    /** {@link #claim} for the entity with this id in the sender's world. */
    public static boolean claim(ServerPlayer sender, int id, List<ServerPlayer> players) {
        // The entity is null when the id is unknown in this world; claim then treats it as a body
        // with no entity.
        return claim(sender, id, sender.serverLevel().getEntity(id), players);
    }

    /** A player's reach on a body, longer while a serum is active. */
    private static double reachOf(ServerPlayer p) {
        double k = MobGrabs.handReach(p);
        if (HeroSerum.active(p)) {
            // With a serum, reach is the larger of normal and hero reach, so a serum never
            // shortens it; with hand reach factor 1 the normal reach is 8 blocks.
            double hero = HeroMath.heroReach(HeroSerum.reachSpeed(p), k);
            return Math.max(REACH * k, hero);
        }
        return REACH * k;
    }

    /** A player asks to grab a body: a dead body in reach, or a lying living entity. A
     * body someone else holds may be shared; a refusal tells the sender who holds it. */
    public static boolean claim(ServerPlayer sender, int id, @Nullable Entity e, List<ServerPlayer> players) {
        ServerLevel level = sender.serverLevel();
        Map<Integer, Body> map = bodies(level);
        Body b = map.get(id);
        long now = level.getGameTime();
        int epoch = 0;
        // A crippled crawler in reach goes down so it can be grabbed.
        if (e instanceof Mob crawler && crawler.isAlive()
                && Crippled.isCrippled(crawler) && !Knockdowns.isDowned(crawler)
                && handsFree(sender)
                && crawler.distanceToSqr(sender) <= reachOf(sender) * reachOf(sender)) {
            // Knocking the crawler down makes lyingAlive true for it, so this same claim can take
            // it below.
            Knockdowns.down(crawler, CRAWLER_HELD, null, 0.0);
        }
        // A record under the id of an entity lying alive is stale: replace it.
        if (b != null && b.record != null && e instanceof LivingEntity living
                && lyingAlive(living)) {
            // Only the stale record's epoch is kept; it is dropped without spilling loot.
            epoch = b.epoch;
            map.remove(id);
            b = null;
        }
        boolean ok = false;
        boolean self = false;
        // Expire lapsed holds first, so a body nobody really holds is free to take.
        if (b != null && settleHands(level, b, now)) {
            ServerPlayer next = pickOwner(b, level, players, true);
            if (next != b.owner) setOwner(level, b, next, players);
        }
        // taken means another player truly holds it now; share means the sender may join as a
        // co-hand.
        boolean taken = b != null && b.grabber != sender && handOn(b, level, now);
        boolean share = taken && mayShare(b, sender);
        if (b != null && b.record != null) {
            // A dead body needs free hands, a free or shareable body and the sender within reach;
            // with a serum the point 0.3 above the body must also be visible.
            ok = handsFree(sender) && (!taken || share) && b.distSq(sender) <= reachOf(sender) * reachOf(sender)
                    // With a serum active, the body must also be in sight.
                    && (!HeroSerum.active(sender) || MobGrabs.sees(sender,
                            new Vec3(b.x, b.y + 0.3, b.z)));
        } else if (e instanceof LivingEntity downed && lyingAlive(downed)) {
            // A lying player claiming itself needs neither free hands nor reach, but cannot take
            // back a body someone holds or one in flight.
            if (downed == sender) {
                self = true;
                ok = b == null || (!taken && !flying(b, level));
            } else {
                // Another claimer needs free hands, a free or shareable body, and either normal
                // reach or 64 blocks for a victim it took down; a player victim also needs
                // mayDrag.
                ok = handsFree(sender) && (!taken || share) && (downed.distanceToSqr(sender) <= reachOf(sender)
                        * reachOf(sender) || MobGrabs.takenDownBy(downed, sender)
                        && downed.distanceToSqr(sender) <= TAKEN_DOWN_REACH * TAKEN_DOWN_REACH)
                        && (!(downed instanceof Player victim) || mayDrag(sender, victim));
            }
            // A living body is tracked only from its first successful claim, starting from any
            // stale record's epoch.
            if (ok && b == null) {
                b = new Body(id, downed.getX(), downed.getY(), downed.getZ());
                b.living = downed;
                b.epoch = epoch;
                map.put(id, b);
            }
        }
        if (!ok) {
            // Flag 8 marks the refusal for the sender.
            BodyOwnerPacket known = b != null ? ownerPacket(b)
                    : new BodyOwnerPacket(id, 0, -1, (byte) 4);
            send(sender, new BodyOwnerPacket(
                    id, known.epoch(), known.ownerId(),
                    (byte) (known.flags() | 8)));
            return false;
        }
        // A co-hand joins without becoming grabber or owner; only the sender is told the owner
        // state, and every carrier the new share. A self claim never takes this path.
        if (share && !self) {
            // A co-hand: the body gains a hand without changing its owner.
            CoHand h = b.coHands.computeIfAbsent(sender, k -> new CoHand());
            h.at = now;
            touch(level, b, sender);
            tellOwner(level, b, players, sender);
            tellHands(level, b);
            return true;
        }
        // A co-hand taking the grab itself leaves the co-hands first, so one player never holds
        // both ways.
        if (b.coHands.remove(sender) != null) tellHands(level, b);
        // A self claim leaves the grabber alone and only regains ownership.
        if (!self) {
            b.grabber = sender;
            b.grabbedAt = now;
            b.flightUntil = 0L;
            touch(level, b, sender);
        }
        // A fresh pose time makes the body count as moving right away.
        b.poseTick = now;
        // A self claim resets ownership only when the sender is not already owner; any other claim
        // always bumps the epoch.
        if (b.owner != sender || !self) setOwner(level, b, sender, players);
        if (!self) HeroGrip.onClaim(sender, id, e);
        return true;
    }

    /** A holder lets go of a body. */
    public static void release(ServerPlayer sender, int id, List<ServerPlayer> players) {
        ServerLevel level = sender.serverLevel();
        Body b = body(level, id);
        // A co-hand lets go of its own grip only.
        if (b != null && b.coHands.remove(sender) != null) {
            touch(level, b, sender);
            tellLetGo(level, b, sender, Vec3.ZERO, false);
            tellHands(level, b);
            return;
        }
        // A player who is neither a co-hand nor the grabber is ignored.
        if (b == null || b.grabber != sender) return;
        HeroGrip.onRelease(sender, id);
        b.grabber = null;
        touch(level, b, sender);
        // A held living mob is let go of with the holder's fling.
        if (b.record == null && b.living != null && !(b.living instanceof Player))
            Knockdowns.letGoFromHand(b.living, MobGrabs.mostFling(sender));
        // A waiting co-hand takes over.
        boolean handedOn = promote(b, level.getGameTime()) != null;
        // Carriers hear the new share when a co-hand took over.
        if (handedOn) tellHands(level, b);
        // A let-go lying player flies under its releaser's simulation for a while.
        if (!handedOn && b.record == null && b.living instanceof ServerPlayer victim
                && b.owner == sender && streaming()) {
            // Only when no co-hand took over, the sender owned the body and streaming is on; while
            // flightUntil is set, flying keeps the releaser ahead of the lying player in owner
            // picks for up to FLIGHT_TICKS (60) ticks.
            b.flightUntil = level.getGameTime() + FLIGHT_TICKS;
            victim.resetFallDistance();
            DownedFalls.forget(victim);
        }
        // When the owner stays, owner state is still re-sent, because losing the grabber changes
        // flag 2.
        ServerPlayer next = pickOwner(b, level, players, true);
        if (next != b.owner) setOwner(level, b, next, players);
        else tellOwner(level, b, players, null);
    }

    /** The holder throws the body. */
    public static void thrown(ServerPlayer sender, int id, List<ServerPlayer> players) {
        ServerLevel level = sender.serverLevel();
        Body b = body(level, id);
        if (b == null || b.grabber != sender) return;
        b.grabber = null;
        // A throw ends any flight rather than starting one.
        b.flightUntil = 0L;
        touch(level, b, sender);
        boolean ownGame = b.living instanceof ServerPlayer;
        if (b.living instanceof ServerPlayer victim) {
            victim.resetFallDistance();
            DownedFalls.forget(victim);
        }
        // For a lying player keep is false, so with no grabber and no flight the player can take
        // itself back; other bodies favour the current owner.
        ServerPlayer next = pickOwner(b, level, players, !ownGame);
        if (next != b.owner) setOwner(level, b, next, players);
        else tellOwner(level, b, players, null);
    }

    /** A holder's periodic report that it still holds the body. */
    public static void stillHeld(ServerPlayer by, Entity e) {
        // A grabber and a co-hand are exclusive, so at most one branch refreshes a timer.
        Body b = e.level() instanceof ServerLevel level ? body(level, e.getId()) : null;
        if (b != null && b.grabber == by) {
            b.grabbedAt = e.level().getGameTime();
            touch(by.serverLevel(), b, by);
        } else if (b != null && b.coHands.containsKey(by)) {
            b.coHands.get(by).at = e.level().getGameTime();
            touch(by.serverLevel(), b, by);
        }
    }

    /** One pose-stream packet: a claim, a release, and/or a pose. */
    public static void onStream(ServerPlayer sender, PoseStreamPacket p) {
        List<ServerPlayer> players = sender.serverLevel().players();
        // A claim packet is handled alone; any release or pose bits it carries are ignored.
        if (p.has((byte) 4)) {
            claim(sender, p.bodyId(), players);
            return;
        }
        // A release is handled before the pose in the same packet, so the pose is judged with the
        // hand already gone.
        if (p.has((byte) 8)) release(sender, p.bodyId(), players);
        if (p.has((byte) 1) || p.has((byte) 2)) acceptPose(sender, p, players);
    }

    /** A pose from a body's owner: checked against epoch, reach and travel, stored, and
     * relayed to the players who should see it. */
    public static boolean acceptPose(ServerPlayer sender, PoseStreamPacket p,
                                     List<ServerPlayer> players) {
        ServerLevel level = sender.serverLevel();
        Body b = body(level, p.bodyId());
        boolean settled = p.has((byte) 2);
        // Only the owner with the current epoch may pose; moving poses also need streaming on,
        // while a rest (bit 2) is always accepted.
        if (b == null || b.owner != sender || p.epoch() != b.epoch || !(settled || streaming())) return false;
        Vec3 root = new Vec3(p.rx(), p.ry(), p.rz());
        long now = level.getGameTime();
        // Travel allowed since the last pose.
        double moved = MAX_MOVE_PER_TICK * Math.min(200L, Math.max(1L, now - b.poseTick)) + MOVE_MARGIN;
        // The sum is non-finite when any coordinate is; the root must lie within 64 blocks of the
        // sender (4096 is 64 squared), inside the travel bound, and the pose must decode.
        if (!Double.isFinite(p.rx() + p.ry() + p.rz()) || sender.distanceToSqr(root) > 4096.0
                || root.distanceToSqr(b.x, b.y, b.z) > moved * moved
                || RemainsPose.decode(p.pose()) == null) return false;
        ServerPlayer lyingPlayer = b.record == null && b.living instanceof ServerPlayer sp
                ? sp : null;
        // Refused once the player stops lying, changes world or lies more than 8 blocks from the
        // root; a pose of another player also needs mayDrag.
        if (lyingPlayer != null && (!lyingAlive(lyingPlayer) || lyingPlayer.level() != level
                || lyingPlayer.distanceToSqr(root) > LIVING_POSE_SLACK * LIVING_POSE_SLACK
                || lyingPlayer != sender && !mayDrag(sender, lyingPlayer))) return false;
        b.x = root.x;
        b.y = root.y;
        b.z = root.z;
        b.lastPose = p.pose();
        b.lastRx = root.x;
        b.lastRy = root.y;
        b.lastRz = root.z;
        b.poseTick = now;
        b.settled = settled;
        if (b.grabber == sender) {
            b.grabbedAt = now;
            touch(level, b, sender);
        }
        if (b.record != null) {
            // A roped body takes every pose as its rest, since it hangs rather than settles.
            if (settled || b.record.ropes > 0) b.record.rest(p.pose(), root.x, root.y, root.z);
            if (settled) {
                b.rests++;
                b.restTimeMs = p.timeMs();
                // The sender already has this rest, so catchUp will not resend it.
                b.toldOf(sender)[1] = b.rests;
            } else if (b.record.ropes == 0) {
                b.record.x = root.x;
                b.record.y = root.y;
                b.record.z = root.z;
            }
        }
        if (lyingPlayer != null && lyingPlayer != sender) {
            // A carried player's fall distance is cleared on each pose so being carried builds no
            // fall damage.
            if (b.grabber == sender) {
                lyingPlayer.resetFallDistance();
                DownedFalls.forget(lyingPlayer);
            }
            // Drag the lying player after the pose, at most once per VICTIM_EVERY ticks.
            if (modded(lyingPlayer) && lyingPlayer.connection != null
                    && now - b.victimMoved >= VICTIM_EVERY
                    && lyingPlayer.distanceToSqr(root) > VICTIM_SLACK * VICTIM_SLACK) {
                // Moved only when more than 3 blocks from the root; dragVictim takes at most one
                // DRAG_STEP per call.
                b.victimMoved = now;
                dragVictim(lyingPlayer, root);
            }
        }
        // Rests go to everyone in send range; moving poses to nearer players within their
        // relay budget.
        PoseRelayPacket out = new PoseRelayPacket(b.id, b.epoch, settled, p.timeMs(),
                root.x, root.y, root.z, p.pose());
        double send2 = SEND_RANGE * SEND_RANGE;
        // 64 squared: moving poses reach a shorter range than rests.
        double relay2 = 4096.0;
        for (ServerPlayer to : players) {
            if (to == sender || gone(to, level) || !modded(to)) continue;
            // Every player is a witness of a living body; for a dead body only those sent the
            // record.
            boolean witness = b.record == null || b.sentTo.contains(to.getUUID());
            if (settled) {
                if (b.distSq(to) <= send2 && witness) {
                    // Records the rest count told, so catchUp does not resend this rest.
                    b.toldOf(to)[1] = b.rests;
                    send(to, out);
                }
            } else if (b.distSq(to) <= relay2 && witness && relayAllowed(to, b)) {
                send(to, out);
            }
        }
        // Coming to rest ends a flight and re-picks the owner.
        if (settled && b.flightUntil > 0L) endFlight(level, b, players);
        return true;
    }

    /** A flying body came to rest: pick its owner again. */
    private static void endFlight(ServerLevel level, Body b, List<ServerPlayer> players) {
        // Clearing flight first lets the lying player or others win the pick normally.
        b.flightUntil = 0L;
        ServerPlayer next = pickOwner(b, level, players, true);
        if (next != b.owner) setOwner(level, b, next, players);
        else tellOwner(level, b, players, null);
    }

    /** Move a lying player one capped, collision-clamped step toward a point, if the spot
     * it lands on is safe. Returns whether it moved. */
    public static boolean dragVictim(ServerPlayer victim, Vec3 to) {
        ServerLevel level = victim.serverLevel();
        Vec3 from = victim.position();
        Vec3 step = to.subtract(from);
        double len = step.length();
        // A non-finite length or under 1e-4 blocks means there is nothing to do.
        if (!Double.isFinite(len) || len < 1e-4) return false;
        // A target 5 blocks away is approached by 2 blocks this call.
        if (len > DRAG_STEP) step = step.scale(DRAG_STEP / len);
        AABB box = victim.getBoundingBox();
        // Shortens the step wherever the bounding box would run into the world's blocks.
        Vec3 moved = Entity.collideBoundingBox(victim, step, box, level, List.of());
        // A fully blocked step leaves the player where it is.
        if (moved.lengthSqr() < 1e-8) return false;
        AABB there = box.move(moved);
        // The box after the move must pass safeDragSpot, otherwise nothing moves.
        if (!safeDragSpot(level, victim, there)) return false;
        Vec3 dest = from.add(moved);
        // A connected player moves through teleportKeepView with its current look angles; others
        // use plain teleportTo.
        if (victim.connection != null) {
            Entities.teleportKeepView(victim, dest.x, dest.y, dest.z, victim.getYRot(), victim.getXRot());
        } else {
            victim.teleportTo(dest.x, dest.y, dest.z);
        }
        // Cleared so the drag is not counted as a fall.
        victim.resetFallDistance();
        DownedFalls.forget(victim);
        return true;
    }

    /** Whether a box is a safe place to drag a body to: above the world's floor, free of
     * collision, and clear of lava, fire, campfires and magma down to half a block below. */
    public static boolean safeDragSpot(ServerLevel level, @Nullable Entity self, AABB box) {
        // Refuses any box whose bottom lies within one block of the world's minimum height.
        if (box.minY <= Entities.minY(level) + 1) return false;
        if (!level.noCollision(self, box)) return false;
        // The scanned box reaches half a block below the feet, so lava, fire, a campfire or magma
        // just underneath refuses the spot.
        AABB around = new AABB(box.minX, box.minY - 0.5, box.minZ, box.maxX, box.maxY, box.maxZ);
        // Deflating by 1e-3 keeps blocks that the box only touches at a face out of the scan.
        return BlockPos.betweenClosedStream(around.deflate(1.0E-3))
                .noneMatch(pos -> {
                    BlockState state = level.getBlockState(pos);
                    return state.getFluidState().is(FluidTags.LAVA)
                            || state.is(BlockTags.FIRE)
                            || state.is(BlockTags.CAMPFIRES)
                            || state.is(Blocks.MAGMA_BLOCK);
                });
    }

    /** Whether a player's relay budget takes this body: already chosen, or room for it. */
    static boolean relayAllowed(ServerPlayer to, Body b) {
        // A body picked here stays only until the next upkeep pass replaces the whole set with
        // StreamBudget's choice.
        Set<Integer> chosen = RELAYS.computeIfAbsent(to.getUUID(), u -> new HashSet<>());
        if (chosen.contains(b.id)) return true;
        // At most 8 bodies per player; a ninth moving body gets no relays to that player until the
        // set changes.
        if (chosen.size() < 8) {
            chosen.add(b.id);
            return true;
        }
        return false;
    }

    /** A player's current relay choice. */
    public static Set<Integer> relaysOf(ServerPlayer to) {
        // A read-only view; a player with no set gets an empty one.
        return Collections.unmodifiableSet(RELAYS.getOrDefault(to.getUUID(), Set.of()));
    }

    /** A player's melee blow on a dead body. */
    public static boolean acceptHit(ServerPlayer sender, int id, CarveEntry e) {
        // Cut kind 0.
        return acceptHit(sender, id, e, (byte) 0);
    }

    /** A player's melee blow on a dead body, with its cut kind. */
    public static boolean acceptHit(ServerPlayer sender, int id, CarveEntry e, byte cut) {
        // The owner step runs even for a refused blow, so a refused striker still learns who owns
        // the body.
        boolean ok = takeHit(sender, id, e, cut);
        ServerLevel level = sender.serverLevel();
        Body b = body(level, id);
        if (b != null && b.record != null) {
            strikerTakes(level, b, sender, ok);
        }
        return ok;
    }

    /** A striker takes an unheld, non-flying body it hit; otherwise it is told the owner. */
    static void strikerTakes(ServerLevel level, Body b, ServerPlayer sender, boolean ok) {
        long now = level.getGameTime();
        // An accepted blow passes ownership to the striker only when nobody holds the body, it is
        // not flying and the striker has free hands; the striker also becomes killer, which ranks
        // it in later owner picks.
        if (b.owner != sender && ok && !handOn(b, level, now)
                && b.flightUntil == 0L && handsFree(sender)) {
            b.grabber = null;
            b.killer = sender;
            setOwner(level, b, sender, level.players());
        } else tellOwner(level, b, level.players(), sender);
    }

    private static boolean takeHit(ServerPlayer sender, int id, CarveEntry e, byte cut) {
        ServerLevel level = sender.serverLevel();
        Body b = body(level, id);
        // A living body, a dead or spectating striker, or a non-finite entry is refused first.
        if (b == null || b.record == null || !sender.isAlive() || sender.isSpectator()
                || !e.finite()) return false;
        // Only plain, non-killing melee blows with a seed carve a dead body.
        if (e.hit().kind() != HitKind.MELEE || e.seed() == 0 || e.killing()
                || e.hit().calibre() != Calibre.NONE) return false;
        Vec3 at = e.hit().point();
        // The hit point must lie within 6 blocks of the body and 8 of the sender's eye.
        if (at.distanceToSqr(b.x, b.y, b.z) > BODY_REACH * BODY_REACH) return false;
        if (sender.getEyePosition().distanceToSqr(at) > REACH * REACH) return false;
        // The damage a blow may claim, from the held weapon's damage.
        float cap = Math.max(MIN_DAMAGE_CAP, 2f * EdgeQuality.damageOf(sender.getMainHandItem()) + 10f);
        if (e.hit().damage() < 0f || e.hit().damage() > cap) return false;
        long now = level.getGameTime();
        // At most MAX_HITS_PER_SECOND blows in any 20 ticks.
        long[] times = HITS.computeIfAbsent(sender.getUUID(), u -> {
            long[] t = new long[MAX_HITS_PER_SECOND];
            // Empty slots start at Long.MIN_VALUE / 2 so now minus a slot is huge without
            // overflowing, and empty slots always pass.
            Arrays.fill(t, Long.MIN_VALUE / 2);
            return t;
        });
        int oldest = 0;
        for (int i = 1; i < times.length; i++) if (times[i] < times[oldest]) oldest = i;
        // Refused while the oldest of the last 12 blows is under 20 ticks old: blows at ticks 100
        // to 111 block a 13th at 115 (115 - 100 = 15), but one at 120 passes and overwrites the
        // slot holding 100.
        if (now - times[oldest] < 20L) return false;
        times[oldest] = now;
        b.record.addCarve(e);
        // A final local so the lambda can capture the record.
        BodyRecord struck = b.record;
        LogOnce.guard("blood from a body",
                () -> WeaponBlood.onBodyBlow(sender, struck, e.hit()));
        b.record.touchedAt = now;
        CarvePacket out = new CarvePacket(id, e);
        // The striker already shows its own blow, so only the other witnesses get the carve.
        for (ServerPlayer p : level.players())
            if (p != sender && b.sentTo.contains(p.getUUID())) send(p, out);
        // With butchery on, the cut may take loot; with it off, any blow to a carcass spills its
        // loot at once.
        if (b.record.carcass != null) {
            if (Butchery.on())
                LogOnce.guard("cutting loot out of a body",
                        () -> Butchery.onCut(level, b, sender, e, cut));
            else Butchery.spill(level, b.record, b.at());
        }
        return true;
    }

    /** A body's bones in world space: the last streamed pose, or the record's rest pose,
     * offset by its root. {@code null} when neither decodes. */
    @Nullable
    public static List<RemainsPose.Bone> partsOf(Body b) {
        byte[] pose = b.lastPose;
        // The streamed pose wins; the record's rest pose and root are used only when nothing was
        // streamed.
        double rx = b.lastRx, ry = b.lastRy, rz = b.lastRz;
        if (pose == null && b.record != null && b.record.pose != null) {
            pose = b.record.pose;
            rx = b.record.px;
            ry = b.record.py;
            rz = b.record.pz;
        }
        var bones = RemainsPose.decode(pose);
        // When nothing decodes the answer is null, not an empty list.
        if (bones == null) return null;
        List<RemainsPose.Bone> out = new ArrayList<>(bones.size());
        for (var bone : bones) {
            // Bones are stored relative to the root; positions are shifted into world space while
            // rotations and flags stay as they are.
            out.add(new RemainsPose.Bone(bone.x() + rx, bone.y() + ry, bone.z() + rz,
                    bone.qx(), bone.qy(), bone.qz(), bone.qw(), bone.flags()));
        }
        return out;
    }

    /** Test seam: place a body and set its last streamed pose. */
    public static void testParts(ServerLevel level, int id, Vec3 root, byte[] pose) {
        Body b = body(level, id);
        if (b == null) return;
        b.lastPose = pose;
        b.lastRx = root.x;
        b.lastRy = root.y;
        b.lastRz = root.z;
        b.x = root.x;
        b.y = root.y;
        b.z = root.z;
    }

    /** Recent machine strikes per body. */
    private static final Map<Body, long[]> MACHINE_HITS = new WeakHashMap<>();

    /** Machine strikes one body takes in a second. */
    static final int MAX_MACHINE_HITS_PER_SECOND = 6;

    /** A machine's strike on a dead body, rate-limited per body and sent to its witnesses. */
    public static boolean machineHit(ServerLevel level, Body b, CarveEntry e) {
        // Machine strikes need a record, a finite entry and a non-zero seed, but none of the kind,
        // reach or damage checks players get.
        if (b.record == null || !e.finite()) return false;
        if (e.seed() == 0) return false;
        long now = level.getGameTime();
        // Limited per body rather than per machine, 6 in any 20 ticks, with the same ring as
        // takeHit; the weak map lets a body that is no longer referenced drop out.
        long[] times = MACHINE_HITS.computeIfAbsent(b, k -> {
            long[] t = new long[MAX_MACHINE_HITS_PER_SECOND];
            Arrays.fill(t, Long.MIN_VALUE / 2);
            return t;
        });
        int oldest = 0;
        for (int i = 1; i < times.length; i++) if (times[i] < times[oldest]) oldest = i;
        if (now - times[oldest] < 20L) return false;
        times[oldest] = now;
        b.record.addCarve(e);
        CarvePacket out = new CarvePacket(b.id, e);
        // No player struck it, so every witness is sent the carve.
        for (ServerPlayer p : level.players())
            if (b.sentTo.contains(p.getUUID())) send(p, out);
        return true;
    }

    /** Every dead body this world tracks. */
    public static List<Body> deadIn(ServerLevel level) {
        List<Body> out = new ArrayList<>();
        for (Body b : bodies(level).values()) if (b.record != null) out.add(b);
        return out;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at the END phase of every tenth server tick, such as ticks 10, 20 and 30.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().getTickCount() % UPKEEP_TICKS != 0) return;
        // An exception in one world ends this pass for the remaining worlds; it is logged once and
        // the next pass runs again.
        try {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                upkeep(level, level.players(), level.getGameTime());
            }
        } catch (RuntimeException e) {
            LogOnce.warn("shared bodies upkeep", e);
        }
    }

    /** Age and reap bodies, keep owners and hands current, bring players up to date, and
     * choose each player's pose relays. */
    public static void upkeep(ServerLevel level, List<ServerPlayer> players, long now) {
        Map<Integer, Body> map = bodies(level);
        // A world with no bodies costs nothing.
        if (map.isEmpty()) return;
        long life = VisceralConfig.COMMON.bodyLife() * 20L + GRACE_TICKS;
        // Records each player still lacks, sent nearest-first within the budget below.
        Map<ServerPlayer, List<Body>> lacking = new HashMap<>();
        // Copied because forget and removal change the map during the walk.
        for (Body b : new ArrayList<>(map.values())) {
            if (b.record != null && b.record.ropes > 0) {
                // A roped body stays touched and counts its hanging time.
                b.record.touchedAt = now;
                // hung grows by the pass length, 10 ticks each pass.
                b.record.hung += UPKEEP_TICKS;
            }
            if (b.record != null && b.record.carcass != null) {
                // A burning carcass spills its loot, but the record stays until it is reaped.
                if (Butchery.burning(level, b.at())) {
                    Butchery.spill(level, b.record, b.at());
                } else if (Butchery.keepsLying(b.record, now, life)
                        && b.record.timeRun(now) > life / 2) {
                    touch(level, b, null);
                    b.record.touchedAt = now;
                }
            }
            // Reaped once its time run passes life: loot spills and witnesses are told.
            if (b.record != null && b.record.timeRun(now) > life) {
                forget(level, b);
                continue;
            }
            // A living body no longer lying alive here stops being tracked.
            if (b.record == null && (b.living == null || b.living.isRemoved()
                    || !lyingAlive(b.living) || b.living.level() != level)) {
                map.remove(b.id);
                // An owned living body leaves with a bumped epoch and a final owner packet, so
                // clients stop simulating it.
                if (b.owner != null) {
                    b.owner = null;
                    b.grabber = null;
                    b.epoch++;
                    tellOwner(level, b, players, null);
                }
                continue;
            }
            // Grips lapse here each pass even when no packet arrives.
            settleHands(level, b, now);
            // Carriers are re-told the share every pass while co-hands exist.
            if (!b.coHands.isEmpty()) tellHands(level, b);
            // A flight ends on time, or earlier when its owner no longer qualifies.
            if (b.flightUntil > 0L && (now >= b.flightUntil || !flying(b, level))) b.flightUntil = 0L;
            if (b.living != null) {
                // A living body's position follows its entity.
                b.x = b.living.getX();
                b.y = b.living.getY();
                b.z = b.living.getZ();
            }
            // Favours the current owner, so ownership only moves when something changed.
            ServerPlayer next = pickOwner(b, level, players, true);
            if (next != b.owner) setOwner(level, b, next, players);
            // For each nearby modded player not done with the body: known witnesses catch up,
            // missing dead records queue for the budgeted send below, and living bodies get owner
            // state at once.
            for (ServerPlayer p : players) {
                if (gone(p, level) || !modded(p) || b.distSq(p) > SEND_RANGE * SEND_RANGE
                        || doneWith(b, p)) continue;
                if (b.sentTo.contains(p.getUUID())) {
                    catchUp(b, p, players, level);
                } else if (b.record != null) {
                    lacking.computeIfAbsent(p, k -> new ArrayList<>()).add(b);
                } else {
                    b.sentTo.add(p.getUUID());
                    tellOwner(level, b, players, p);
                }
            }
        }
        // Record catch-up per player, nearest first, at most RECORDS_PER_UPKEEP a pass.
        for (var e : lacking.entrySet()) {
            ServerPlayer p = e.getKey();
            List<Body> deficit = e.getValue();
            // Sorting is only needed when over budget; otherwise every queued record goes this
            // pass.
            if (deficit.size() > RECORDS_PER_UPKEEP) {
                deficit.sort((a, b) -> Double.compare(a.distSq(p), b.distSq(p)));
            }
            for (int i = 0; i < Math.min(RECORDS_PER_UPKEEP, deficit.size()); i++) {
                Body b = deficit.get(i);
                // A body forgotten earlier in this pass is skipped.
                if (b.record == null || !map.containsKey(b.id)) continue;
                b.sentTo.add(p.getUUID());
                send(p, BodyRecordPacket.record(b.record, now));
                // The record already carries the rest pose.
                b.toldOf(p)[1] = b.rests;
                // A negative touchedAt means never touched; the age sent is capped at
                // Integer.MAX_VALUE.
                if (b.record.touchedAt >= 0L) {
                    send(p, new BodyTouchedPacket(b.id,
                            (int) Math.min(Integer.MAX_VALUE, now - b.record.touchedAt)));
                }
                Butchery.recordSent(p, b);
                // Owner state follows the record, so the client knows the body before hearing who
                // simulates it.
                tellOwner(level, b, players, p);
            }
        }
        // Each modded player's relays: the bodies moving lately that others own, by budget.
        for (ServerPlayer p : players) {
            if (!modded(p)) continue;
            List<StreamBudget.Candidate> moving = new ArrayList<>();
            for (Body b : map.values()) {
                // Only bodies posed within 20 ticks and owned by someone else; the last flag marks
                // the body that is the player itself.
                if (now - b.poseTick > MOVING_TICKS || b.owner == p) continue;
                moving.add(new StreamBudget.Candidate(b.id, b.distSq(p), b.living == p));
            }
            // Replaces the whole set, dropping any bodies relayAllowed added since the last pass.
            RELAYS.put(p.getUUID(), new HashSet<>(StreamBudget.choose(moving, 8)));
        }
    }

    /** Send a witness what it missed: a newer owner epoch, or a newer rest pose. */
    static void catchUp(Body b, ServerPlayer p, List<ServerPlayer> players, ServerLevel level) {
        int[] t = b.toldOf(p);
        // A changed epoch only resends owner state.
        if (t[0] != b.epoch) tellOwner(level, b, players, p);
        // A rest the player missed is resent from the record, except to the owner, who produced
        // it.
        if (b.settled && b.owner != p && b.record != null && b.record.pose != null
                && t[1] != b.rests) {
            t[1] = b.rests;
            send(p, new PoseRelayPacket(b.id, b.epoch, true, b.restTimeMs,
                    b.record.px, b.record.py, b.record.pz, b.record.pose));
        }
    }

    /** Dead bodies in range that this player hasn't been sent and isn't done with. */
    public static List<BodyRecord> missingFor(ServerPlayer p) {
        List<BodyRecord> out = new ArrayList<>();
        for (Body b : bodies(p.serverLevel()).values()) {
            // The same filter upkeep uses when queueing records.
            if (b.record != null && !b.sentTo.contains(p.getUUID())
                    && b.distSq(p) <= SEND_RANGE * SEND_RANGE
                    && !doneWith(b, p)) out.add(b.record);
        }
        return out;
    }

    /** A player left: forget what they were told, drop their hands, and hand over what
     * they owned. */
    public static void playerLeft(ServerPlayer p) {
        // The hit ring and relay set are per player and dropped outright.
        HITS.remove(p.getUUID());
        RELAYS.remove(p.getUUID());
        // Java's synchronized map requires holding its lock while iterating.
        synchronized (BODIES) {
            for (var entry : BODIES.entrySet()) {
                ServerLevel level = entry.getKey();
                // others leaves out the leaver so it cannot be picked again.
                List<ServerPlayer> others = new ArrayList<>(level.players());
                others.remove(p);
                for (Body b : new ArrayList<>(entry.getValue().values())) {
                    // Removing the leaver from sentTo means a returning player is sent the record
                    // again.
                    b.sentTo.remove(p.getUUID());
                    b.told.remove(p.getUUID());
                    // A grabber leaving with a successor changes owner here only when the leaver
                    // was not the owner; otherwise the owner branch below handles it.
                    if (dropHand(b, p, level.getGameTime())
                            && b.grabber != null && b.owner != p) {
                        setOwner(level, b, pickOwner(b, level, others, false), others);
                    }
                    if (b.killer == p) b.killer = null;
                    if (b.owner == p) {
                        b.flightUntil = 0L;
                        // The owner is nulled before picking, so the leaver's entity is not
                        // offered again through byId.
                        b.owner = null;
                        setOwner(level, b, pickOwner(b, level, others, false), others);
                    }
                }
            }
        }
    }

    /** Load a world's saved bodies. */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        try {
            LoadReport report = new LoadReport();
            // Loads existing data through BodyStore.load with the report, or creates an empty
            // store, under the storage name shown.
            Saves.get(level.getDataStorage(), tag -> BodyStore.load(level, tag, report),
                    () -> new BodyStore(level), "visceral_bodies");
            // Filed even when nothing was saved, so lastLoad answers for every loaded world.
            reportLoad(level, report);
        } catch (RuntimeException e) {
            LogOnce.warn("the bodies a world was saved with", e);
        }
    }

    /** Send the body rules on every login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Goes straight through the network rather than through send, so the test sink does not
        // see it.
        if (event.getEntity() instanceof ServerPlayer p)
            VisceralNetwork.sendTo(p, BodyRecordPacket.rules(Rules.fromConfig()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Guarded so an error while handing over bodies does not break the logout.
        if (event.getEntity() instanceof ServerPlayer p)
            LogOnce.guard("a player leaving their bodies",
                    () -> playerLeft(p));
    }

    /** Changing dimension counts as leaving. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Dropping sentTo, hands and ownership lets upkeep bring the player up to date in the new
        // world.
        if (event.getEntity() instanceof ServerPlayer p) playerLeft(p);
    }

    /** A respawned player is a new entity: bodies its old entity owned get a fresh owner. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        LogOnce.guard("handing over a respawned player's bodies", () -> {
            MinecraftServer server = p.getServer();
            if (server == null) return;
            for (ServerLevel level : server.getAllLevels())
                for (Body b : new ArrayList<>(bodies(level).values()))
                    if (b.owner != null && b.owner != p
                            && b.owner.getUUID().equals(p.getUUID())) {
                        b.owner = null;
                        setOwner(level, b, pickOwner(b, level, level.players(), false),
                                level.players());
                    }
        });
    }

    /**
     * Empties the per-world bodies, pending impacts, hit rings, relay sets and Butchery's state
     * together.
     */
    public static void clear() {
        BODIES.clear();
        LAST_IMPACT.clear();
        HITS.clear();
        RELAYS.clear();
        Butchery.clear();
    }
}
