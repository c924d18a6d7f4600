/*
 * Tracks a timed dose of flight and power per player on the server and mirrors it to clients. A
 * dose arrives through inject or start, which creates a State in a synchronized, weakly keyed map;
 * the END-phase player tick then drives it in a fixed order: movement sampling, surge, timeout,
 * warnings, gauge refill, grip, launch, beam, and finally flight telemetry. end removes the State,
 * tells trackers, and crashes the player only when the serum ran out. Gauge changes always go
 * spend, then winded, then tellPower, which throttles a packet to the hero alone, while state
 * changes reach every tracker through tell. The client keeps its own id-keyed table of end, flying
 * and surge-end times, plus a copy of its own gauge.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.mixin.ServerGamePacketListenerAccessor;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.HeroPowerPacket;
import dev.tomer.visceral.net.HeroStatePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingKnockBackEvent;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppedEvent;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeTerrain;
import dev.tomer.visceral.sleep.Drowsy;
import dev.tomer.visceral.sound.VisceralSounds;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Hero serum: a timed dose of flight and power, fuelled by a gauge that drains
 * as it is used. When it runs out the hero crashes (see {@link HeroEnding}).
 *
 * Server side, per player state lives in {@link #SERVER}.
 * Client side, {@link #CLIENT} holds what {@link HeroStatePacket} tells it
 * about every hero in sight.
 */
public final class HeroSerum {

    /** Per player state while the serum runs. Server side. */
    static final class State {
        /**
         * Game tick at which the serum runs out; the surge counts inside it, since ticksLeft and
         * statePacket measure from the later of now and surgeEnds.
         */
        long ends;

        /// Kept for good - the end is pushed forward whenever it nears.
        boolean forGood;
        /**
         * Set only by takeOff and cleared by stopFlying or arrived; tick skips all flight work
         * while it is false.
         */
        boolean flying;
        /**
         * Guards the one-time fading warning in warn; start clears it when a new dose refills the
         * timer.
         */
        boolean warned;

        /** --- Flight telemetry, built up by position samples each tick. --- */
        Vec3 last    = Vec3.ZERO;
        /**
         * Half-step average of the distance moved times 20: from 0, a 1-block move makes it 10,
         * and a second 1-block move makes it 15.
         */
        double speed;                      /// blocks per second, smoothed
        /**
         * Same half-step average of the downward distance times 20, so it is positive while
         * descending and negative while climbing.
         */
        double drop;                       /// sink, blocks per second, smoothed

        /// Last tick's readings.
        double speedWas;
        /**
         * land takes the larger of the current and previous speed and drop, so one slow final
         * sample does not erase the approach.
         */
        double dropWas;

        /**
         * stillTicks counts consecutive near-zero moves; diveTicks counts consecutive steep,
         * fast-sinking samples and drops to 0 on any other sample; diveTicksWas keeps the previous
         * count for dived.
         */
        int stillTicks, diveTicks, diveTicksWas;

        /// How far this dive has sunk.
        double fell, fellWas;

        /// One position per tick since take-off.
        final Deque<Vec3> path = new ArrayDeque<>();

        /// How far the flight may still move; running dry stops the flight.
        double budget;

        /**
         * Rearmed only after 12 calm ticks below 60% of dash, so one sustained sprint near top
         * speed gives a single boom.
         */
        boolean boomReady = true;
        /**
         * Starts at -100 so the LANDING_GRACE check in onFall does not cancel falls at the start
         * of the game.
         */
        long landedAt = -100L;

        /// When we last landed hard.
        long hardAt = -100L;

        /**
         * A landing within COMET_LANDS ticks of this counts as part of a comet, so land adds no
         * slam or landing force.
         */
        long cometAt = -100L;

        long clapAt = -1000L;

        /**
         * Written only through setSnatching and read through snatching.
         */
        boolean snatching;
        /**
         * Game tick the surge ends, or 0 when no surge runs; server-side surging tests only for a
         * value above 0, while the client compares its copy with game time.
         */
        long surgeEnds;
        /**
         * Reset to the current position by resumeForGood and arrived.
         */
        Vec3 root = Vec3.ZERO;
        int beats;

        /// The fuel gauge, 0 to 100.
        double power = 100.0;
        /**
         * Tick of the last spend, passed as elapsed time to HeroMath.powerBack so refill depends
         * on time since spending; -1000 makes a fresh State count as long rested.
         */
        long spentAt = -1000L;
        /**
         * Recomputed by HeroMath.winded after every spend and refill, with the old value passed in
         * so the result can depend on it.
         */
        boolean winded;

        /// What the player's own gauge was last told.
        double toldPower = -1.0;
        /**
         * toldPower starts at -1, so the first tellPower always sees a change of at least
         * POWER_STEP; arrived sets it back to -1 to force a resend.
         */
        boolean toldWinded;
        /**
         * Tick of the last gauge packet; tellPower sends at most once every POWER_EVERY ticks.
         */
        long toldAt = -1000L;

        double pierce;
        long pierceAt = -1000L;
        @Nullable Vec3 pierceFrom;
        long burstAt = -1000L;
        long stopAt = -1000L;
        long toldAt0 = -1000L;
        final Set<BlockPos> toldBlocks = new HashSet<>();
        /**
         * -1 means no wind-up; windingUp reports any value of 0 or more.
         */
        long windUp = -1L;
        /**
         * topSpeed allows dash speed for 34 ticks after this even when winded, and tick keeps a
         * grounded launch alive for LANDING_GRACE ticks after it.
         */
        long launchedAt = -1000L;
        /**
         * -1000 lets the first boom fire at once; fly requires 100 ticks between booms.
         */
        long boomAt = -1000L;

        /// Ticks spent well below dash speed.
        int calm;
        /**
         * While set, tick zeroes the above-ground counter so the launch arc is not treated as
         * illegal flight; it is cleared by flying, water, standing past the grace, or onFall.
         */
        boolean launched;
        /**
         * When set, tick runs HeroBeam each tick, and end and arrived stop it.
         */
        boolean beaming;
        long beamAt;
        @Nullable BlockPos heatAt;
        @Nullable ServerLevel heatIn;
        int heat;

        /// Where we last measured ourselves.
        @Nullable Vec3 movedFrom;
        /**
         * Jumps straight to a faster sample and eases 30% toward a slower one, so reachSpeed
         * reacts to bursts at once.
         */
        double moving;                          /// blocks a second, smoothed
        /**
         * Half-step average of each tick's displacement times 20; reset to zero on a
         * teleport-sized move.
         */
        Vec3 velocity = Vec3.ZERO;              /// measured velocity, smoothed
    }

    /** Server side state, per hero, weakly keyed. */
    private static final Map<Player, State> SERVER = Collections.synchronizedMap(EntityKeys.weakMap());

    /// Client side view: hero id -> {ends, flying, surgeEnds}. All in game time.
    private static final Map<Integer, long[]> CLIENT = new HashMap<>();

    /// Our own gauge, as our server last said.
    private static double clientPower = 100.0;
    /**
     * Client-side copy of the local player's winded flag, set only by setClientPower and reset by
     * clearClient and ownLifeOver.
     */
    private static boolean clientWinded;

    /// A move longer than this in one tick is a teleport, not flight.
    private static final double TELEPORT = 32.0;
    /**
     * Ticks after a landing during which onFall cancels fall damage, and ticks after a launch
     * during which standing on the ground does not yet end it.
     */
    private static final int LANDING_GRACE = 4;
    /**
     * A landing this many ticks after cometAt is still treated as the comet's impact.
     */
    private static final int COMET_LANDS = 10;
    /**
     * A stall of up to this many ticks leaves the sink average untouched; from the third still
     * tick on, zero readings pull drop toward 0.
     */
    private static final int MOVE_GAP = 2;
    /**
     * Strength of the hard-landing effect when no slam, comet or drive-in already absorbed the
     * impact.
     */
    private static final double LANDING_FORCE = 0.2;
    /**
     * Upward velocity for a hopped mob; the fallback in hop adds 60% of it, 0.63 blocks per tick.
     */
    private static final double MOB_HOP = 1.05;
    /**
     * In the last 100 ticks the sputter plays whenever left is a multiple of 14: at 98, 84 and so
     * on down to 14.
     */
    private static final int SPUTTER_SOUND_EVERY = 14;
    /**
     * The smallest gauge change, out of 100, worth a packet.
     */
    private static final double POWER_STEP = 0.5;
    /**
     * The minimum number of ticks between gauge packets.
     */
    private static final int POWER_EVERY = 2;
    /**
     * About 1e9 ticks, still within int range for the cast in statePacket; tick re-extends it once
     * less than half remains.
     */
    static final long FOR_GOOD_TICKS = 1000000000L;

    private HeroSerum() {}

    /**
     * Client side, presence in CLIENT; server side, presence in SERVER, so a hero mid-surge
     * already counts as powered.
     */
    public static boolean powered(@Nullable Entity e) {
        if (!(e instanceof Player)) return false;
        if (e.level().isClientSide()) return CLIENT.containsKey(e.getId());

        return !SERVER.isEmpty() && SERVER.containsKey(e);
    }

    /**
     * Client side, reads the flying slot of CLIENT; server side, the State's own flag.
     */
    public static boolean flying(@Nullable Entity e) {
        if (!(e instanceof Player)) return false;
        if (e.level().isClientSide()) {
            long[] c = CLIENT.get(e.getId());

            return c != null && c[1] != 0L;
        }

        State s = SERVER.isEmpty() ? null : SERVER.get(e);

        return s != null && s.flying;
    }

    /**
     * The server reads surgeEnds above 0 without checking the clock, while the client compares its
     * stored surge end with game time.
     */
    public static boolean surging(@Nullable Entity e) {
        if (!(e instanceof Player)) return false;
        if (e.level().isClientSide()) {
            long[] c = CLIENT.get(e.getId());

            return c != null && e.level().getGameTime() < c[2];
        }

        State s = SERVER.isEmpty() ? null : SERVER.get(e);

        return s != null && s.surgeEnds > 0L;
    }

    /**
     * Powered with the surge over: the state in which flight and the other powers are allowed.
     */
    public static boolean active(@Nullable Entity e) {
        return HeroSerum.powered(e) && !HeroSerum.surging(e);
    }

    /**
     * Clamped at 0, so a past surge end reads as 0 rather than negative.
     */
    public static int surgeLeft(Entity e) {
        long now = e.level().getGameTime();

        if (e.level().isClientSide()) {
            long[] c = CLIENT.get(e.getId());

            return c == null ? 0 : (int) Math.max(0L, c[2] - now);
        }

        State s = SERVER.get(e);

        return s == null ? 0 : (int) Math.max(0L, s.surgeEnds - now);
    }

    /// What the serum itself has left - the surge does not eat into it.
    public static int ticksLeft(Entity e) {
        // Counts from the later of now and the surge end: with ends 1000, surgeEnds 400 and now
        // 300 it returns 600, not 700.
        long now = e.level().getGameTime();

        if (e.level().isClientSide()) {
            long[] c = CLIENT.get(e.getId());

            return c == null ? 0 : (int) Math.max(0L, c[0] - Math.max(now, c[2]));
        }

        State s = SERVER.get(e);

        return s == null ? 0 : (int) Math.max(0L, s.ends - Math.max(now, s.surgeEnds));
    }

    @Nullable
    static State state(Player player) {
        // Package-level access for the other hero classes; null when no State exists.
        return (SERVER.isEmpty()) ? null : SERVER.get(player);
    }

    /** What is left in the gauge, 0 to 100 - our own copy, client side. */
    public static double power(Entity e) {
        // Client side the entity is ignored, since the only gauge the client knows is the local
        // player's.
        if (e.level().isClientSide()) return clientPower;

        State s = SERVER.get(e);

        return s == null ? 0.0 : s.power;
    }

    /** Whether the heat rays are on. Server side only. */
    public static boolean beaming(@Nullable Entity e) {
        if (!(e instanceof Player)) return false;
        // Client side it always returns false, because no beam state is kept there.
        State s = e.level().isClientSide() || SERVER.isEmpty() ? null : SERVER.get(e);

        return s != null && s.beaming;
    }

    public static boolean windingUp(Entity e) {
        // Has no client branch: it reads SERVER whichever side e is on.
        HeroSerum.State s = SERVER.isEmpty() ? null : SERVER.get(e);

        return s != null && s.windUp >= 0L;
    }

    public static boolean winded(Entity e) {
        // Client side the entity is ignored, as in power.
        if (e.level().isClientSide()) return clientWinded;

        State s = SERVER.get(e);

        return s != null && s.winded;
    }

    /**
     * Whether an injection now would be an overdose: already powered or crashing,
     * not mid-surge, and not in creative.
     */
    public static boolean overdoses(Player player) {
        // Crashing also counts, so dosing during the crash overdoses; creative players never
        // overdose.
        return (HeroSerum.powered(player) || HeroEnding.crashing(player))
                && !HeroSerum.surging(player)
                && !player.isCreative();
    }

    /**
     * Whether this player may use the serum: always without a player or in creative,
     * otherwise as {@code heroSerumInSurvival} says.
     */
    public static boolean mayUse(@Nullable Player by) {
        // A null user, such as a dose that no player gave, is always allowed.
        return by == null
                || by.isCreative()
                || VisceralConfig.setting(VisceralConfig.COMMON.heroSerumInSurvival);
    }

    public static boolean handsFree(ServerPlayer p) {
        // False while the body's hands are taken, or while dying or asleep.
        return SharedBodies.handsFree(p) && !Dying.isDying(p) && !Drowsy.asleep(p);
    }

    public static boolean mayFly(Player p) {
        // Checked at takeOff and on every flying tick, so any failing condition, such as being
        // knocked down, stops flight on the next tick.
        return HeroSerum.active(p)
                && p.isAlive()
                && !p.isSpectator()
                && !p.isSleeping()
                && !p.isPassenger()
                && !Knockdowns.isDowned(p)
                && !Dying.isDying(p)
                && !Drowsy.asleep(p)
                && !Combat.isCrawling(p)
                && !Chemistry.stiff(p);
    }

    /* ------------------------------------------------------------------ */
    /* ---------------------------- Tuning ------------------------------ */
    /* ------------------------------------------------------------------ */
    public static int seconds() {
        // Dose length in seconds; callers multiply by 20 to get ticks.
        return VisceralConfig.setting(VisceralConfig.COMMON.heroSerumSeconds);
    }

    public static double cruise() {
        return VisceralConfig.setting(VisceralConfig.COMMON.heroFlySpeed);
    }

    /** The top speed - never below {@link #cruise()}. */
    public static double dash() {
        // Raised to cruise if set lower, so dash-based thresholds never fall below cruise.
        return Math.max(cruise(), VisceralConfig.setting(VisceralConfig.COMMON.heroDashSpeed));
    }

    public static double size(@Nullable Entity hero) {
        // The body scale from BodySize, mapped through HeroTitan.size.
        return HeroTitan.size(BodySize.scale(hero));
    }

    /** The cruise, scaled for size. */
    public static double cruise(@Nullable Entity hero) {
        // Both speeds use the same HeroTitan.flight factor, computed from size and the unscaled
        // dash.
        return cruise() * HeroTitan.flight(size(hero), dash());
    }

    /** The top speed, scaled for size. */
    public static double dash(@Nullable Entity hero) {
        return dash() * HeroTitan.flight(size(hero), dash());
    }

    /**
     * A player starts the serum, or overdoses on it; a mob that is not a boss is hopped into the air.
     */
    public static void inject(LivingEntity target) {
        // Only a ServerPlayer gets the serum; a client-side player falls through and nothing
        // happens.
        if (target instanceof ServerPlayer player) {
            // A dose during the surge is ignored outright, neither refilling the timer nor
            // overdosing.
            if (HeroSerum.surging(player)) return;

            if (HeroSerum.overdoses(player)) {
                HeroEnding.overdose(player);
            } else {
                start(player);
            }
        } else if (target instanceof Mob mob && !Chemistry.boss(mob)) {
            // Bosses, as Chemistry.boss decides, are left alone.
            hop(mob);
        }
    }

    private static void hop(Mob mob) {
        // The cast assumes hop runs server side, as inject's callers do.
        ServerLevel level = (ServerLevel) mob.level();

        level.playSound(
                null,
                mob.getX(),
                mob.getY(),
                mob.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.NEUTRAL,
                1.0F,
                1.3F
        );

        Vec3 up = new Vec3(0.0, MOB_HOP, 0.0);

        // If the knockdown does not take, push the mob up directly.
        if (!Knockdowns.fling(mob, 50, up)) {
            mob.setDeltaMovement(mob.getDeltaMovement().add(up.scale(0.6)));
            mob.hurtMarked = true;
        }
    }

    /* ------------------------------------------------------------------ */
    /* --------------------------- Lifecycle ---------------------------- */
    /* ------------------------------------------------------------------ */
    public static void start(ServerPlayer player) {
        // Any crash in progress is cleared first, so a new or refilled dose replaces it.
        HeroEnding.clear(player);
        State s = SERVER.get(player);

        // Already dosed: past the surge, a new dose refills the timer.
        if (s != null) {
            // A refill happens only after the surge; during the surge the call changes nothing and
            // plays nothing. It also clears warned so the fading warning can play again.
            if (s.surgeEnds == 0L) {
                s.ends = player.level().getGameTime() + HeroSerum.seconds() * 20L;
                s.warned = false;
                HeroSerum.tell(player, s);
                HeroSerum.sound(player, "hero.inject", 1.0F, 1.0F);
            }

            return;
        }

        // A fresh State has last at ZERO; HeroSurge.begin receives it before anything else reads
        // it.
        s = new State();

        HeroSerum.SERVER.put(player, s);
        HeroSurge.begin(player, s);

        HeroSerum.tell(player, s);
        // Visual kind 0 for the dose starting, shown to the hero and to watchers.
        HeroSerum.fx(player, (byte) 0, Vec3.ZERO, 1.0);
    }

    public static void keepForGood(ServerPlayer player) {
        // During the surge this only sets forGood; tick extends ends once surgeEnds is back at 0.
        State s = HeroSerum.SERVER.get(player);

        if (s != null) {
            s.forGood = true;

            if (s.surgeEnds == 0L) {
                s.ends = player.level().getGameTime() + HeroSerum.FOR_GOOD_TICKS;

                HeroSerum.tell(player, s);
            }
        }
    }

    /**
     * Restores a for-good hero, skipping the surge. Does nothing while the serum still runs.
     */
    public static void resumeForGood(ServerPlayer player) {
        // A running serum is left untouched, surge included.
        if (SERVER.containsKey(player)) {
            return;
        }

        HeroEnding.clear(player);

        State s = new State();

        s.forGood = true;
        // Explicitly 0, so the restored hero is active at once with no surge.
        s.surgeEnds = 0L;
        s.ends = player.level().getGameTime() + HeroSerum.FOR_GOOD_TICKS;

        // Start from where we are, so the first flight tick does not read a teleport.
        s.last = player.position();
        s.root = player.position();

        HeroSerum.SERVER.put(player, s);
        HeroSerum.tell(player, s);
    }

    /**
     * Ends the serum. Only when it {@code ranOut} does the hero hear it and crash.
     */
    public static void end(ServerPlayer player, boolean ranOut) {
        // Beam and launch are stopped while the State is still in the map, then it is removed, so
        // HeroBeam.stop and HeroLaunch.drop can still use it.
        State s = HeroSerum.SERVER.get(player);

        if (s == null) return;
        if (s.beaming) HeroBeam.stop(player, s);

        HeroLaunch.drop(player, s);

        HeroSerum.SERVER.remove(player);
        HeroGrip.open(player);

        // A ticksLeft of 0 makes setClient on each tracker drop the hero from CLIENT.
        VisceralNetwork.sendToTrackers(player, new HeroStatePacket(player.getId(), 0, false));

        if (ranOut) {
            HeroSerum.sound(player, "hero.spent", 1.0F, 1.0F);
            HeroSerum.fx(player, (byte) 19, Vec3.ZERO, 1.0);

            player.displayClientMessage(Component.translatable("visceral.hero.gone"), true);

            // Only a serum that ran out crashes, with 600 ticks passed to HeroEnding; death and
            // logout pass false.
            HeroEnding.crash(player, 600);
        }
    }

    /**
     * Sends the serum's state to everyone tracking the player.
     */
    static void tell(ServerPlayer player, State s) {
        // Uses the State's current flying flag; callers change the flag first, then tell.
        VisceralNetwork.sendToTrackers(player, HeroSerum.statePacket(player, s, s.flying));
    }

    /// The state line, with flight as given.
    private static HeroStatePacket statePacket(ServerPlayer player, State s, boolean flying) {
        // Ticks left are floored at 1 so a live State never reads as ended, since setClient
        // removes on 0 or less: with ends 500 and now 500 it still sends 1.
        long now = player.level().getGameTime();
        return new HeroStatePacket(
                player.getId(),
                (int) Math.max(1L, s.ends - Math.max(now, s.surgeEnds)),
                flying,
                (int) Math.max(0L, s.surgeEnds - now),
                0);
    }

    /**
     * A visual event, for every player who can see it - the hero included.
     */
    static void fx(ServerPlayer player, byte kind, Vec3 motion, double strength) {
        // Position and motion go out as floats; every chunk watcher and the hero receive it once
        // each.
        HeroSerum.toWatchers(player, new HeroFxPacket(
                kind, player.getId(), player.getX(), player.getY(), player.getZ(),
                (float) motion.x, (float) motion.y, (float) motion.z, (float) strength));
    }

    /// A Hero sound at the player.
    static void sound(ServerPlayer player, String name, float volume, float pitch) {
        // Plays at the player's position through the point overload.
        HeroSerum.sound(player.serverLevel(), player.position(), name, volume, pitch);
    }

    /// Like {@link #sound(ServerPlayer, String, float, float)} - for a sound at a point.
    static void sound(ServerLevel level, Vec3 at, String name, float volume, float pitch) {
        // A null player in playSound means everyone nearby hears it, the hero included.
        level.playSound(null, at.x, at.y, at.z, VisceralSounds.get(name), SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Sends a packet to every player watching the hero's chunk, and to the hero
     * if they were not among them.
     */
    static void toWatchers(ServerPlayer hero, Object packet) {
        // The chunk's watcher list may not include the hero; self records whether it did, so the
        // hero never gets the packet twice.
        boolean self = false;

        for (ServerPlayer p : hero.serverLevel().getChunkSource().chunkMap.getPlayers(hero.chunkPosition(), false)) {
            VisceralNetwork.sendTo(p, packet);
            self |= p == hero;
        }

        if (!self) VisceralNetwork.sendTo(hero, packet);
    }

    /* ------------------------------------------------------------------ */
    /* ---------------------------- Flight ------------------------------ */
    /* ------------------------------------------------------------------ */
    public static void onFly(ServerPlayer player, byte action) {
        // Action 0 takes off, 1 lands on the ground, 2 stops in the air; other values are ignored.
        switch (action) {
            case 0 -> HeroSerum.takeOff(player);
            case 1 -> HeroSerum.land(player, true);
            case 2 -> HeroSerum.land(player, false);
            default -> {
            }
        }
    }

    /**
     * Starts flight if the player may fly; otherwise tells them they are not flying.
     */
    public static boolean takeOff(ServerPlayer player) {
        State s = HeroSerum.SERVER.get(player);
        // A refusal is answered to the player alone with flying false, so that client is corrected
        // to not flying.
        if (!(s != null && HeroSerum.mayFly(player))) {
            VisceralNetwork.sendTo(
                    player,
                    s == null
                            ? new HeroStatePacket(player.getId(), 0, false)
                            : HeroSerum.statePacket(player, s, false)
            );

            return false;
        }
        // A repeat take-off while already flying keeps the current telemetry.
        if (s.flying) return true;

        // Resetting the telemetry keeps an earlier flight's readings out of this flight's slam,
        // comet and dive checks.
        s.flying = true;
        s.last = player.position();
        s.speed = 0.0;
        s.drop = 0.0;
        s.speedWas = 0.0;
        s.dropWas = 0.0;
        s.diveTicks = 0;
        s.diveTicksWas = 0;
        s.fell = 0.0;
        s.fellWas = 0.0;
        s.path.clear();
        // Starts full: 40 ticks' worth of the most distance allowed at dash, the same cap fly
        // refills to.
        s.budget = HeroMath.mostPerTick(HeroSerum.dash(player)) * 40.0;
        s.boomReady = true;

        // Stops elytra gliding and clears accumulated fall distance so neither carries into the
        // flight.
        player.stopFallFlying();
        player.resetFallDistance();

        HeroSerum.tell(player, s);

        ServerLevel level = player.serverLevel();
        // Only a take-off from the ground gets the stomp.
        if (player.onGround()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.45F, 0.45F);
            level.playSound(
                    null,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    SoundEvents.WARDEN_STEP,
                    SoundSource.PLAYERS,
                    1.6F,
                    0.6F
            );

            // Visual kind 1 for the ground take-off.
            HeroSerum.fx(player, (byte) 1, Vec3.ZERO, 1.0);
        }

        return true;
    }


    /**
     * Landing.
     *
     * @param onGround Whether the flight ended on the ground; otherwise it just stops.
     */
    public static void land(ServerPlayer player, boolean onGround) {
        State s = HeroSerum.SERVER.get(player);

        // A land request while not flying does nothing.
        if (!(s != null && s.flying)) return;

        // Ground effects need both the client's claim and something solid within a block and a
        // half below.
        boolean ground = onGround && HeroSerum.groundBelow(player);
        double drop = Math.max(s.drop, s.dropWas);
        double speed = Math.max(s.speed, s.speedWas);
        // Slam strength comes from the larger of the last two readings; it is 0 off the ground.
        double slam = ground ? HeroMath.slam(speed, drop, HeroSerum.cruise(player), HeroSerum.dash(player)) : 0.0;
        // A comet and a drive-in exclude each other, the comet checked first; both get speed
        // capped at dash.
        boolean comet = ground && HeroMoves.comet(player, Math.min(speed, HeroSerum.dash(player)), HeroSerum.dived(player, s));
        boolean driven = ground && !comet && HeroMoves.driveIn(player, Math.min(speed, HeroSerum.dash(player)), drop);

        // Flight stops first, so trackers learn it even when the landing has no effects.
        HeroSerum.stopFlying(player, s);

        if (!onGround) return;

        long now = player.level().getGameTime();
        // Starts the LANDING_GRACE window in which onFall cancels fall damage.
        s.landedAt = now;

        player.resetFallDistance();

        boolean inComet = comet || driven || now - s.cometAt <= COMET_LANDS;

        // A comet or drive-in already hit the ground; no slam on top of it.
        if (slam > 0.0 && !inComet) {
            HeroBlast.slam(player, player.position(), slam, HeroMath.slamForce(slam), null);
        }

        if (ground) {
            // Passes at least 1 when a comet or drive-in hit: a comet with slam 0 gives 1, a plain
            // slam of 2.5 gives 2.5.
            HeroSerum.giantLanding(player, drop, Math.max(slam, !comet && !driven ? 0.0 : 1.0));
        }

        // A hard enough drop always makes a hard landing, but its force is 0 when a slam or comet
        // already did the work; a slam without such a drop only gets the dip.
        if (drop >= HeroMath.hardDrop(HeroSerum.cruise(player))) {
            HeroSerum.hardLanding(player, s, slam > 0.0 || inComet ? 0.0 : LANDING_FORCE);
        } else if (slam > 0.0) {
            HeroSerum.dip(player);
        }
    }

    /// Whether the dive was steep enough, long enough, to be a comet.
    private static boolean dived(ServerPlayer player, State s) {
        // Uses the larger of the current and previous dive counts and fall depths, so the landing
        // tick's own reset does not lose the dive.
        return HeroMath.comet(player.getXRot(), Math.max(s.diveTicks, s.diveTicksWas), Math.max(s.fell, s.fellWas));
    }

    /**
     * What a giant's landing does to the ground underfoot. Returns how much was broken;
     * nothing below size 1.5.
     */
    static int giantLanding(ServerPlayer player, double drop, double strength) {
        double s = HeroSerum.size(player);

        // Heroes smaller than size 1.5 break nothing and return 0.
        if (s < 1.5) return 0;

        double speed = HeroTitan.landingSpeed(drop, strength);
        // An array holder because the lambda cannot assign a local; it stays 0 unless the call
        // completes.
        int[] broken = {0};

        LogOnce.guard("a giant hero's landing", () -> broken[0] = SizeTerrain.landedAt(player, s, speed, player.getBoundingBox()));

        return broken[0];
    }

    /**
     * Exposes giantLanding for tests, with no other effect.
     */
    public static int testGiantLanding(ServerPlayer player, double drop, double strength) {
        return HeroSerum.giantLanding(player, drop, strength);
    }

    /// A soft landing's dip - for the hero alone.
    private static void dip(ServerPlayer player) {
        // Kind 21 goes to the hero alone, not to watchers.
        VisceralNetwork.sendTo(player, new HeroFxPacket(
                (byte) 21, player.getId(), player.getX(), player.getY(), player.getZ(),
                0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Landing hard - at most once every 10 ticks, and only for an active hero with free hands.
     * {@code force} is 0 where a slam already did the work.
     */
    private static void hardLanding(ServerPlayer player, HeroSerum.State s, double force) {
        long now = player.level().getGameTime();
        // Ten-tick cooldown; the same hardAt also keeps landing true for 10 ticks.
        if (!(now - s.hardAt >= 10L
                && HeroSerum.active(player)
                && HeroSerum.handsFree(player)
                && !player.isPassenger()
                && !Combat.isCrawling(player))) return;

        s.hardAt = now;

        HeroSerum.sound(player, "hero.landing", 1.2F, 1.0F);
        HeroSerum.fx(player, (byte) 16, Vec3.ZERO, force);
    }

    /**
     * Gets up from a hard landing early.
     */
    static void stand(ServerPlayer player) {
        HeroSerum.State s = HeroSerum.SERVER.get(player);

        if (s != null && HeroSerum.landing(player)) {
            // Setting -100 makes landing false at once, as long as game time is past 90.
            s.hardAt = -100L;
            HeroSerum.fx(player, (byte) 20, Vec3.ZERO, 0.0);
        }
    }

    /// Still down from a hard landing.
    public static boolean landing(ServerPlayer player) {
        HeroSerum.State s = HeroSerum.SERVER.get(player);

        // True for the 10 ticks after a hard landing.
        return s != null && player.level().getGameTime() - s.hardAt < 10L;
    }

    /** Whether there is something solid within a block and a half below. */
    private static boolean groundBelow(ServerPlayer player) {
        // The box is moved down 1.5 and its top clipped to 0.1 above the feet, so the tested space
        // runs from 1.5 below the feet to just above them.
        return !player.level()
                .noCollision(player, player.getBoundingBox().move(0.0, -1.5, 0.0).setMaxY(player.getY() + 0.1));
    }

    private static void stopFlying(ServerPlayer player, State s) {
        // The only path that clears flying besides arrived; trackers are told at once.
        s.flying = false;

        HeroSerum.tell(player, s);
    }

    /* ------------------------------------------------------------------ */
    /* ------------------------------ Tick ------------------------------- */
    /* ------------------------------------------------------------------ */
    public static void tick(ServerPlayer player) {
        State s = HeroSerum.SERVER.get(player);
        // With no serum, the crash in HeroEnding still needs ticking.
        if (s == null) {
            HeroEnding.tick(player);
            return;
        }

        // Movement is measured before the surge check, so reachSpeed and motion stay current
        // during the surge.
        HeroSerum.moved(player, s);

        // While the surge runs, nothing else does.
        if (HeroSurge.tick(player, s)) return;

        long now = player.level().getGameTime();

        // Kept for good: push the end forward before it ever nears.
        if (s.forGood && s.surgeEnds == 0L && s.ends - now < FOR_GOOD_TICKS / 2) {
            // With FOR_GOOD_TICKS at 1e9, ends is pushed back once fewer than 5e8 ticks remain, so
            // left never reaches 0.
            s.ends = now + FOR_GOOD_TICKS;

            HeroSerum.tell(player, s);
        }

        long left = s.ends - now;
        // Running out ends with a crash.
        if (left <= 0L) {
            HeroSerum.end(player, true);
            return;
        }

        // Order matters: the gauge refills before fly runs, so topSpeed sees this tick's winded
        // state.
        HeroSerum.warn(player, s, left);
        HeroSerum.powerTick(player, s, now);
        HeroGrip.tick(player);
        HeroLaunch.tick(player, s, now);

        if (s.beaming) HeroBeam.tick(player, s, now);

        // A launch is over once we fly, hit water, or stand on the ground past the grace.
        if (s.launched &&
                (s.flying
                        || player.isInWater()
                        || (player.onGround() && now - s.launchedAt > LANDING_GRACE))) {
            // Clearing launched here stops the counter reset below from running on the ground.
            s.launched = false;
        }

        // Keep the server from kicking us for flying.
        if (s.launched && player.connection instanceof ServerGamePacketListenerAccessor net) {
            // The accessor comes from a mixin on the packet listener; resetting the counter every
            // tick keeps the flight kick from firing.
            net.visceral$setAboveGroundTicks(0);
        }

        if (!s.flying) return;

        // Losing the right to fly mid-air only stops flight; gravity takes over from there.
        if (!HeroSerum.mayFly(player)) {
            HeroSerum.stopFlying(player, s);
            return;
        }

        if (player.connection instanceof ServerGamePacketListenerAccessor net) {
            net.visceral$setAboveGroundTicks(0);
        }

        // Clearing fall distance every flying tick means a stopped flight falls only from where it
        // stopped.
        player.resetFallDistance();
        // Flight telemetry runs last, using the timer left and the refilled gauge from this tick.
        HeroSerum.fly(player, s, now, left);
    }

    private static void warn(ServerPlayer player, State s, long left) {
        // At 200 ticks left, the warning sound, effect and message play once per dose.
        if (left <= 200L && !s.warned) {
            s.warned = true;

            HeroSerum.sound(player, "hero.warning", 1.0F, 1.0F);
            HeroSerum.fx(player, (byte) 19, Vec3.ZERO, 0.4);

            player.displayClientMessage(Component.translatable("visceral.hero.fading"), true);
        }

        if (left <= 100L && left % SPUTTER_SOUND_EVERY == 0L) {
            // The pitch rises with time left: 1.194 at 98 ticks, 0.942 at 14.
            HeroSerum.sound(player, "hero.sputter", 0.8F, 0.9F + 0.3F * (float) left / 100.0F);
            HeroSerum.fx(player, (byte) 19, Vec3.ZERO, 0.6);
        }
    }

    /// Refills the gauge and updates {@link #winded}.
    private static void powerTick(ServerPlayer player, HeroSerum.State s, long now) {
        // Refill depends on time since the last spend, so spending every tick holds the refill
        // back.
        s.power = HeroMath.powerBack(s.power, now - s.spentAt);

        boolean was = s.winded;
        s.winded = HeroMath.winded(was, s.power);

        // The sound plays only on the tick winded turns on.
        if (s.winded && !was) HeroSerum.sound(player, "hero.winded", 0.8F, 1.0F);

        // Refilling never spends, so it has to be told from here too.
        HeroSerum.tellPower(player, s, now);
    }

    /**
     * Tells the player's gauge when it has visibly changed, at most every {@link #POWER_EVERY} ticks.
     */
    private static void tellPower(ServerPlayer player, HeroSerum.State s, long now) {
        // A change counts if winded flipped, the value moved by 0.5 or more, or it reached exactly
        // 0 or 100 from another value: told 99.7 and now 100 differs by only 0.3 but still sends.
        boolean changed = s.winded != s.toldWinded
                || Math.abs(s.power - s.toldPower) >= POWER_STEP
                || (s.power != s.toldPower && (s.power <= 0.0 || s.power >= 100.0));

        // A suppressed change is not lost: the told values stay old, so a later call sends it.
        if (!changed || now - s.toldAt < POWER_EVERY) return;

        s.toldPower = s.power;
        s.toldWinded = s.winded;
        s.toldAt = now;

        VisceralNetwork.sendTo(player, new HeroPowerPacket((float) s.power, s.winded));
    }

    /// Pays {@code cost} from the gauge.
    /// {@code false}, leaving the gauge alone, when there is not enough in it.
    static boolean pay(ServerPlayer hero, double cost) {
        // All or nothing: with too little power nothing is spent and false is returned.
        HeroSerum.State s = HeroSerum.SERVER.get(hero);

        if (s == null || s.power < cost) return false;

        long now = hero.level().getGameTime();
        HeroSerum.spend(s, cost, now);

        s.winded = HeroMath.winded(s.winded, s.power);
        HeroSerum.tellPower(hero, s, now);

        return true;
    }

    /**
     * Unlike pay, it spends whatever is asked; spend floors the gauge at 0.
     */
    static void burn(ServerPlayer hero, HeroSerum.State s, double cost, long now) {
        HeroSerum.spend(s, cost, now);
        s.winded = HeroMath.winded(s.winded, s.power);

        HeroSerum.tellPower(hero, s, now);
    }

    /// Tells the hero alone that the beam went on or off.
    static void tellBeam(ServerPlayer hero, boolean on) {
        // Kind 26 is on and 27 is off, sent to the hero alone.
        VisceralNetwork.sendTo(hero, new HeroFxPacket(
                on ? (byte) 26 : (byte) 27, hero.getId(),
                hero.getX(), hero.getY(), hero.getZ(), 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static void spend(HeroSerum.State s, double amount, long now) {
        // Setting spentAt restarts the refill clock that powerTick passes to powerBack.
        s.power = Math.max(0.0, s.power - amount);
        s.spentAt = now;
    }

    /// Pays for a throw - and returns the charge paid for, which may be less than asked.
    static double payThrow(ServerPlayer hero, double charge) {
        State s = SERVER.get(hero);

        // Without a State the full charge is returned and nothing is paid.
        if (s == null) return charge;

        long now = hero.level().getGameTime();
        // HeroMath.payableCharge cuts the charge to what the gauge can cover; only the charge
        // actually paid is costed.
        double paid = HeroMath.payableCharge(charge, s.power);

        spend(s, HeroMath.throwCost(paid), now);
        s.winded = HeroMath.winded(s.winded, s.power);

        tellPower(hero, s, now);

        return paid;
    }

    /// The most speed allowed this tick - cruise when winded, unless just launched.
    private static double topSpeed(ServerPlayer player, HeroSerum.State s, long left, long now) {
        // Within 34 ticks of a launch, dash is allowed even while winded.
        boolean launching = now - s.launchedAt <= 34L;

        double cap = (s.winded && !launching) ? HeroSerum.cruise(player) : HeroSerum.dash(player);
        // The cap is scaled by HeroMath.sputterLimit of the timer left.
        return cap * HeroMath.sputterLimit(left);
    }

    /* ------------------------------------------------------------------ */
    /* ------------------------------ Fly -------------------------------- */
    /* ------------------------------------------------------------------ */
    private static void fly(ServerPlayer player, State s, long now, long left) {
        Vec3 at = player.position();
        Vec3 by = at.subtract(s.last);

        double moved = by.length();
        double sank = -by.y;

        // last is updated before the teleport check, so the next tick measures from the new place.
        s.last = at;

        // A teleport-sized move clears the path and skips the budget and all readings for this
        // tick.
        if (moved > TELEPORT) {
            s.path.clear();

            return;
        }

        // The budget refills by the allowed distance each tick and pays for the distance moved.
        double most = HeroMath.mostPerTick(HeroSerum.topSpeed(player, s, left, now));

        // Refill first, then pay: with most 2 the cap is 80, and a budget of 50 after a 3-block
        // move becomes min(80, 52) - 3 = 49; moving faster than allowed for long enough takes it
        // below 0 and ends flight.
        s.budget = Math.min(most * 40.0, s.budget + most) - moved;

        if (s.budget < 0.0) {
            HeroSerum.stopFlying(player, s);
            return;
        }

        s.speedWas = s.speed;
        // speedWas is saved first so land can still see the pre-impact reading.
        s.speed += (moved * 20.0 - s.speed) * 0.5;

        // Any real movement resets the stall count.
        s.stillTicks = (moved < 0.0001) ? s.stillTicks + 1 : 0;

        // A short stall does not count as a reading for the sink.
        if (s.stillTicks == 0 || s.stillTicks > MOVE_GAP) {
            // diveTick runs only with a sink reading, so a short stall neither extends nor breaks
            // a dive.
            s.dropWas = s.drop;
            s.drop += (sank * 20.0 - s.drop) * 0.5;
            HeroSerum.diveTick(player, s, sank);
        }

        // The path keeps the last 30 positions, a second and a half, and HeroMoves.wake receives
        // it on a boom.
        s.path.addLast(at);

        while (s.path.size() > 30) s.path.removeFirst();

        // Where we are heading - where we look, when standing still.
        Vec3 way = moved < 0.0001 ? player.getViewVector(1.0F) : by.scale(1.0 / moved);

        // Flying well past cruise costs power.
        if (s.speed > HeroSerum.cruise(player) * 1.1 && !s.winded) HeroSerum.spend(s, 0.6, now);

        // The 0.6-per-tick flight spend above neither recomputes winded nor tells the gauge; the
        // next tick's powerTick does both.
        double dash = HeroSerum.dash(player);

        // Near top speed booms, at most once per 100 ticks, and only after calming down between booms.
        if (s.speed >= dash * 0.9) {
            // Any time near top speed resets the calm count, so the boom rearms only after a real
            // slowdown.
            s.calm = 0;

            if (s.boomReady && now - s.boomAt >= 100L) {
                s.boomReady = false;
                s.boomAt = now;

                HeroSerum.boom(player, s);
                HeroMoves.wake(player, s.path, way);
            }
        } else if (s.speed < dash * 0.6) {
            // Twelve ticks below 60% of dash rearm the boom; speeds between 60% and 90% reset the
            // count.
            if (++s.calm >= 12) s.boomReady = true;
        } else s.calm = 0;

        // Effects get speed capped at dash, so smoothing overshoot does not strengthen them.
        double blow = Math.min(s.speed, dash);

        // Blasts need at least 60% of cruise speed.
        if (s.speed >= HeroSerum.cruise(player) * 0.6) HeroBlast.flownInto(player, blow, way);

        HeroMoves.dive(player, blow, s.drop, HeroSerum.dived(player, s));
        HeroGrip.flown(player, blow);
        HeroBreak.ahead(player, s, way, blow);
    }

    /// Counts steep dive ticks, and how far this dive has sunk - rising resets it.
    private static void diveTick(ServerPlayer player, State s, double sank) {
        s.diveTicksWas = s.diveTicks;
        // A dive tick needs drop at least HeroMath.cometSink of dash and a pitch of 40 degrees or
        // more downward.
        s.diveTicks = s.drop >= HeroMath.cometSink(HeroSerum.dash(player)) && player.getXRot() >= 40.0
                ? s.diveTicks + 1
                : 0;

        s.fellWas = s.fell;
        // Any tick without sinking resets the depth to 0.
        s.fell = sank > 0.0 ? s.fell + sank : 0.0;
    }

    private static void boom(ServerPlayer player, State s) {
        // A null player in playSound means every nearby player hears the boom, the hero included.
        ServerLevel level = player.serverLevel();

        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS,
                3.0F,
                0.75F
        );

        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                SoundSource.PLAYERS,
                3.0F,
                0.5F
        );

        HeroSerum.sound(player, "hero.crack", 2.5F, 0.9F);
        // Kind 2 carries the view direction scaled by the smoothed speed as its motion.
        HeroSerum.fx(player, (byte) 2, player.getViewVector(1.0F).scale(s.speed), 1.0);
    }

    /* ------------------------------------------------------------------ */
    /* ----------------------------- Clap -------------------------------- */
    /* ------------------------------------------------------------------ */

    static boolean snatching(ServerPlayer player) {
        // False when there is no State.
        HeroSerum.State s = HeroSerum.SERVER.get(player);

        return s != null && s.snatching;
    }

    static void setSnatching(ServerPlayer player, boolean down) {
        HeroSerum.State s = HeroSerum.SERVER.get(player);

        // Without a State the call does nothing.
        if (s != null) s.snatching = down;
    }

    /// The flight's smoothed speed, blocks a second.
    public static double measuredSpeed(ServerPlayer player) {
        HeroSerum.State s = HeroSerum.SERVER.get(player);

        // Updated only by fly, so it keeps its last flight value after landing.
        return s == null ? 0.0 : s.speed;
    }

    /// The measured velocity, blocks a second, smoothed.
    public static Vec3 motion(ServerPlayer player) {
        HeroSerum.State s = HeroSerum.SERVER.get(player);

        // Unlike measuredSpeed, this is updated every tick, flying or not.
        return s == null ? Vec3.ZERO : s.velocity;
    }

    /**
     * How fast this one is covering ground, flying or not.
     */
    public static double reachSpeed(ServerPlayer player) {
        HeroSerum.State s = HeroSerum.SERVER.get(player);

        // The larger of the flight reading and the always-on reading.
        return s == null ? 0.0 : Math.max(s.speed, s.moving);
    }

    /**
     * Measures the player's movement since the last call.
     */
    private static void moved(ServerPlayer player, HeroSerum.State s) {
        Vec3 at = player.position();
        Vec3 was = s.movedFrom;

        // Updated before the checks, so after a teleport or the first call the next sample starts
        // from here.
        s.movedFrom = at;

        // The first call only records a position.
        if (was == null) return;

        double moved = at.distanceTo(was);

        // A teleport zeroes velocity but leaves moving as it was.
        if (moved > TELEPORT) {
            s.velocity = Vec3.ZERO;

            return;
        }

        // Half-step average toward this tick's displacement times 20.
        s.velocity = s.velocity.add(at.subtract(was).scale(20.0).subtract(s.velocity).scale(0.5));

        // A faster sample is taken at once; a slower one is eased toward.
        double now = moved * 20.0;
        // With moving 10, a sample of 4 gives 10 + (4 - 10) * 0.3 = 8.2, while a sample of 15
        // gives 15 at once.
        s.moving = now > s.moving ? now : s.moving + (now - s.moving) * 0.3;
    }

    /* ------------------------------------------------------------------ */
    /* --------------------------- Listeners ---------------------------- */
    /* ------------------------------------------------------------------ */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs; with no heroes and nobody crashing, every player tick returns
        // here.
        if (event.phase != TickEvent.Phase.END || (SERVER.isEmpty() && !HeroEnding.anyone())) return;

        if (event.player instanceof ServerPlayer player) {
            // LogOnce.guard wraps the tick so one hero's failure does not take down the tick
            // event.
            LogOnce.guard("a hero's tick", () -> HeroSerum.tick(player));
        }
    }

    /**
     * No fall damage while flying, surging, or just landed; a launched hero lands without it too.
     * Other long falls make a hard landing, shorter ones a dip.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // The whole handler does nothing while no one is dosed, so a crash alone gives no fall
        // protection here.
        if (SERVER.isEmpty() || event.getEntity().level().isClientSide()) return;

        if (event.getEntity() instanceof Player player) {
            State s = SERVER.get(player);

            // Flying, surging, or within LANDING_GRACE ticks of landing, the fall is simply
            // cancelled.
            if (s != null && (s.flying || s.surgeEnds > 0L || player.level().getGameTime() - s.landedAt <= LANDING_GRACE)) {
                event.setCanceled(true);
            } else if (s != null && s.launched) {
                // A launched hero's fall ends the launch, cancels the damage, lets a giant break
                // the ground, and counts as a hard landing from 10 blocks.
                s.launched = false;

                event.setCanceled(true);

                if (player instanceof ServerPlayer hero) HeroSerum.giantLanding(hero, HeroMath.fallSpeed(event.getDistance()), 0.0);

                if (event.getDistance() >= 10.0 && player instanceof ServerPlayer hero) HeroSerum.fallen(hero, s, event.getDistance());
            } else if (s != null && event.getDistance() >= 10.0 && player instanceof ServerPlayer hero) HeroSerum.fallen(hero, s, event.getDistance());
            else if (s != null && event.getDistance() >= 4.0 && player instanceof ServerPlayer hero) HeroSerum.dip(hero);
        }
    }

    private static void fallen(ServerPlayer hero, State s, float distance) {
        // The fall distance is turned into a speed, which driveIn gets both capped at dash and as
        // the drop.
        double speed = HeroMath.fallSpeed(distance);
        boolean driven = HeroMoves.driveIn(hero, Math.min(speed, HeroSerum.dash(hero)), speed);

        // A drive-in takes the impact, so the hard landing gets force 0.
        HeroSerum.hardLanding(hero, s, driven ? 0.0 : LANDING_FORCE);
    }

    /**
     * A surging hero takes no damage, short of what bypasses invulnerability.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttacked(LivingAttackEvent event) {
        // Highest priority, so the attack is cancelled before other handlers act on it.
        if (SERVER.isEmpty()) return;

        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Damage tagged as bypassing invulnerability still gets through.
        if (HeroSerum.surging(player) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            event.setCanceled(true);
    }

    /// No knockback while a blast is blowing, or on a surging hero.
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        // A blast in progress cancels knockback on every entity, heroes or not.
        if (HeroBlast.blowing() || (!SERVER.isEmpty() && event.getEntity() instanceof ServerPlayer player && HeroSerum.surging(player)))
            event.setCanceled(true);
    }

    /// No attacking during the surge.
    @SubscribeEvent
    public static void onSwing(AttackEntityEvent event) {
        // surging returns false for anything that is not a player.
        if (HeroSerum.surging(event.getEntity())) event.setCanceled(true);
    }

    /// No item use during the surge.
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Only right-click item use is blocked; other interactions pass.
        if (HeroSerum.surging(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Death ends the serum, without a crash.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Lowest priority, so a death that an earlier handler cancels does not end the serum.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player)
            HeroSerum.end(player, false);
    }

    /**
     * Logging out ends the serum; {@link HeroEnding} is told whether it was taken from an active,
     * not-for-good hero.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LogOnce.guard("a hero leaving", () -> {
                // The state is read before end removes it, since active is false once the State is
                // gone.
                HeroSerum.State was = HeroSerum.SERVER.get(player);

                boolean took = HeroSerum.active(player) && (was == null || !was.forGood);

                HeroSerum.end(player, false);
                // HeroEnding is told only after end, so it sees no serum.
                HeroEnding.leave(player, took);
            });
        }
    }

    /**
     * Carries the state over to the new player object, unless the clone is from death.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // A respawn after death gets no State, which onDeath has already removed.
        if (!event.isWasDeath()) EntityKeys.move(SERVER, event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only a ServerPlayer is handled.
        if (event.getEntity() instanceof ServerPlayer player) HeroSerum.arrived(player);
    }

    /// Coming back out of the End is a dimension change too.
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End comes as a respawn that is not a death, so it is handled here.
        if (event.isEndConquered() && event.getEntity() instanceof ServerPlayer player) arrived(player);
    }

    /// After a dimension change: drop what was held, stop flying, and start measuring afresh.
    private static void arrived(ServerPlayer player) {
        State s = HeroSerum.SERVER.get(player);

        // Players with no serum are ignored.
        if (s == null) return;

        // Whatever was held is let go, and any beam stops.
        HeroGrip.stop(player);

        if (s.beaming) HeroBeam.stop(player, s);

        s.flying = false;
        s.last = player.position();
        s.path.clear();
        s.root = player.position();
        // Forces the next tellPower to resend the gauge.
        s.toldPower = -1.0;

        HeroSerum.tell(player, s);
    }

    /**
     * Tells a new watcher the hero's state, grip and beam.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer hero && event.getEntity() instanceof ServerPlayer watcher) {
            // Watchers that are not heroes are sent 0 ticks, which clears any stale entry.
            VisceralNetwork.sendTo(watcher, HeroSerum.wordOn(hero));
            HeroGrip.tellTo(watcher, hero);

            // Beam-on reaches a new watcher with strength 1, unlike tellBeam's 0.
            if (HeroSerum.beaming(hero))
                VisceralNetwork.sendTo(watcher, new HeroFxPacket(
                        (byte) 26, hero.getId(), hero.getX(), hero.getY(), hero.getZ(), 0.0F, 0.0F,
                        0.0F, 1.0F));
        }
    }

    /// The state packet for this hero.
    public static HeroStatePacket wordOn(ServerPlayer hero) {
        State s = HeroSerum.SERVER.get(hero);

        // 0 ticks for a player without a State.
        return s != null ? HeroSerum.statePacket(hero, s, s.flying) : new HeroStatePacket(hero.getId(), 0, false);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Clears all hero state across classes so nothing carries into the next server.
        SERVER.clear();
        HeroGrip.clear();
        HeroEnding.clearAll();
        HeroBowling.clear();
        HeroBreak.clear();
    }

    /**
     * Skips the surge, starting the timer now.
     */
    public static void testSkipSurge(ServerPlayer player) {
        // Only mid-surge; the timer restarts at a full dose from now.
        State s = HeroSerum.SERVER.get(player);

        if (s != null && s.surgeEnds > 0L) {
            s.surgeEnds = 0L;
            s.ends = player.level().getGameTime() + HeroSerum.seconds() * 20L;
        }
    }

    /**
     * Sets the gauge directly and backdates spentAt so refill treats it as long rested; winded is
     * worked out from false.
     */
    public static void testSetPower(ServerPlayer player, double power) {
        State s = HeroSerum.SERVER.get(player);

        if (s != null) {
            s.power = power;
            s.spentAt = -1000L;
            s.winded = HeroMath.winded(false, power);
        }
    }

    /* ------------------------------------------------------------------ */
    /* ------------------------- Client snapshot ------------------------ */
    /* ------------------------------------------------------------------ */

    /**
     * Apply hero stats from packet. Called on the client.
     *
     * @param id Hero ID.
     * @param gameTime Game time.
     * @param ticksLeft Ticks remaining.
     * @param flying Flying?
     * @param surgeLeft Surge ticks remaining.
     */
    public static void setClient(int id, long gameTime, int ticksLeft, boolean flying, int surgeLeft) {
        // Any count of 0 or less removes the hero.
        if (ticksLeft <= 0) {
            CLIENT.remove(id);
        } else {
            // Relative counts become absolute: game time 1000, surgeLeft 60 and ticksLeft 400 give
            // a surge end of 1060 and a serum end of 1460.
            CLIENT.put(id,
                    new long[]{
                            gameTime + surgeLeft + ticksLeft,
                            flying ? 1 : 0,
                            gameTime + surgeLeft
                    }
            );
        }
    }

    /** The gauge, as our own server last put it. */
    public static void setClientPower(double power, boolean winded) {
        clientPower = power;
        clientWinded = winded;
    }

    /**
     * Unknown heroes are ignored; no entry is created.
     */
    public static void setClientFlying(int id, boolean flying) {
        long[] c = CLIENT.get(id);

        if (c != null) c[1] = flying ? 1 : 0;
    }

    public static boolean anyOnClient() {
        return !CLIENT.isEmpty();
    }

    /// The ids of every hero the client knows of.
    public static int[] clientHeroes() {
        // A snapshot array, so callers can iterate while CLIENT changes.
        return CLIENT.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public static void clearClient() {
        // Resets every client-side view, including HeroEnding's.
        CLIENT.clear();

        clientPower = 100.0;
        clientWinded = false;

        HeroEnding.clearClient();
    }

    /// Resets our own gauge and crash state to the defaults.
    public static void ownLifeOver() {
        // Unlike clearClient, the other heroes in CLIENT are kept.
        clientPower = 100.0;
        clientWinded = false;

        HeroEnding.clearClient();
    }
}
