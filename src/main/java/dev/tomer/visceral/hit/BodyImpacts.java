/*
 * Each server tick, follows the recent positions of downed living bodies and moving dead bodies,
 * and when one moves at 6 blocks per second or more, sweeps its path for living victims. Tracks
 * live in two weak maps keyed by entity or body, are stamped with the server tick whenever they
 * are read, and are dropped at the end of a pass that did not see them. A hit works out a contact
 * direction and a closing speed, then may crush, push, knock down or hurt the victim, and takes
 * speed off the flier, which is reported to clients. The static hitting flag is set only around
 * the damage call, so onKnockBack can cancel the knockback that damage would add.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroBowling;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Regs;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingKnockBackEvent;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.Crush;
import dev.tomer.visceral.size.SizeTerrain;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bodies that move fast (downed living mobs and moving dead bodies) hit the living
 * things in their path: the struck are pushed and hurt, and the flier is slowed by it.
 * A body is never made to hit the player who held or launched it a moment ago.
 */
public final class BodyImpacts {

    /** How many steps of motion a track keeps (it holds SPAN + 1 positions). */
    static final int SPAN = 4;

    /** Blocks per tick beyond which a move is taken as a jump and the track restarts. */
    static final double JUMP = 3.0;

    /** How long after it lets go a grabber is still not hit by his own body. */
    static final int JUST_LEFT = 10;

    /** How far down the contact direction must point for a hit to count as landing on the victim. */
    static final double FROM_ABOVE = 0.7;

    /** How far beside the swept path a victim may stand and still be met, in blocks. */
    static final double SLOP = 0.2;

    /** The smallest side of a dead body's box, and the largest per unit of its scale. */
    static final double DEAD_MIN = 0.6;
    static final double DEAD_MAX = 2.0;

    /** How long a dead body may go between two reads of its pose before its track restarts. */
    static final int POSE_GAP = 5;

    /** How long a downed victim is held down after being hit, in ticks. */
    static final int KEEP_DOWN = 30;

    /** The share of the hit speed passed on to the victim. */
    static final double KEEP = 0.9;

    /** The most the push on a victim may point upward. */
    static final double MOST_UP = 0.4;

    /** And the most it may point downward. */
    static final double MOST_DOWN = 0.2;

    /** The recent motion of one body, and who handled it and whom it hit. */
    private static final class Track {
        /** Recent positions, oldest first. */
        final ArrayDeque<Vec3> way = new ArrayDeque<>();
        /** When each position was read, in game ticks. */
        final ArrayDeque<Long> when = new ArrayDeque<>();
        /** The server tick in which the track was last updated. */
        int seen;
        /** Whether the positions are the downed body's own position rather than the entity's. */
        boolean led;
        /** The player who last held or launched the body. */
        @Nullable
        ServerPlayer hand;
        /**
         * Starts at half of Long.MIN_VALUE, so now - handAt stays a huge positive number without
         * overflowing and a fresh track protects no one; launched, living and dead set it to the
         * current game tick.
         */
        long handAt = Long.MIN_VALUE / 2;
        /** Victims by entity id, with the tick they were last met. */
        final Map<Integer, Long> met = new HashMap<>();
        /** The fastest downward speed seen in the current fall. */
        double falling;

        /**
         * Keeps way and when the same length, dropping the oldest pair once there are more than
         * SPAN + 1, so both can be walked in step.
         */
        void add(Vec3 at, long now) {
            way.addLast(at);
            when.addLast(now);
            while (way.size() > SPAN + 1) {
                way.removeFirst();
                when.removeFirst();
            }
        }

        /**
         * Clears only the samples; hand, handAt, met, falling, led and seen all carry over the
         * restart.
         */
        void restart() {
            way.clear();
            when.clear();
        }

        /** The velocity across the whole track. (Blocks per second). */
        Vec3 velocity() {
            // Averages from the oldest sample to the newest: moving 2 blocks over 4 ticks gives 2
            // × 20 / 4 = 10 blocks per second.
            if (way.size() < 2) {
                return Vec3.ZERO;
            }
            long ticks = when.peekLast() - when.peekFirst();
            // If every sample was read in the same tick, dividing by the tick span would divide by
            // zero, so no velocity is reported.
            if (ticks <= 0) {
                return Vec3.ZERO;
            }
            return way.peekLast().subtract(way.peekFirst()).scale(20.0 / ticks);
        }

        /** The velocity between the last two samples read at different times, in blocks per second. */
        Vec3 lastVelocity() {
            if (way.size() < 2) {
                return Vec3.ZERO;
            }
            // Walks back from the newest sample, skipping samples taken in the same tick as the
            // newest, and uses the first older one; if all samples share one tick the result is
            // zero.
            var at = way.descendingIterator();
            var time = when.descendingIterator();
            Vec3 last = at.next();
            long lastAt = time.next();
            while (at.hasNext()) {
                Vec3 before = at.next();
                long beforeAt = time.next();
                if (lastAt > beforeAt) {
                    return last.subtract(before).scale(20.0 / (lastAt - beforeAt));
                }
            }
            return Vec3.ZERO;
        }

        /**
         * Takes the larger of the whole-track average and the latest step, so a sudden burst
         * counts at once, and a short pause within a fast track does not hide its speed.
         */
        double speed() {
            return Math.max(velocity().length(), lastVelocity().length());
        }

        /**
         * Compares by identity and only within JUST_LEFT ticks of handAt: with JUST_LEFT at 10, a
         * body let go at tick 100 may hit its grabber from tick 110 on.
         */
        boolean handNear(Entity e, long now) {
            return hand != null && hand == e && now - handAt < JUST_LEFT;
        }

        boolean metLately(Entity e, long now) {
            Long at = met.get(e.getId());
            // A victim is skipped for 40 ticks after it was met; a stored tick later than now does
            // not count as recent.
            return at != null && now >= at && now - at < 40;
        }
    }

    /** One body in flight, living or dead, read the same way. */
    private record Flier(@Nullable LivingEntity entity, int id, AABB from, Vec3 moved, double size, Track track) {
    }

    /** Tracks of living bodies. */
    private static final Map<LivingEntity, Track> LIVING =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /** Tracks of dead bodies. */
    private static final Map<SharedBodies.Body, Track> DEAD =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** True while a body's blow is dealt, so the knockback it causes is cancelled. */
    private static boolean hitting;

    /** The share of the speed lost on top of a victim that turns into sliding off its side. */
    static final double SLIDE_OFF = 0.5;

    /** Death message key for a landing that no one is credited with. */
    public static final String FLATTENED_BY_BODY = "death.attack.visceral.landed_on.body";

    private BodyImpacts() {
    }

    /**
     * Notes that a player has just launched the body, so it does not hit him right away
     * (see {@link #mayMeet}).
     */
    public static void launched(LivingEntity e, ServerPlayer player) {
        // The track is created here if absent, so launchedLately can keep it through the
        // end-of-tick cleanup before the body is listed as downed.
        Track t = LIVING.computeIfAbsent(e, k -> new Track());
        t.hand = player;
        t.handAt = e.level().getGameTime();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at its end.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        LogOnce.guard("a flying body", () -> tick(event.getServer()));
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        // Cancels knockback only on the server and only while hurt is running, so the victim's
        // push is the one strike gave it, not knockback added by the damage.
        if (hitting && !event.getEntity().level().isClientSide()) {
            event.setCanceled(true);
        }
    }

    private static void tick(MinecraftServer server) {
        // With impacts turned off, all tracks are dropped, so none resumes with old samples when
        // impacts are turned back on.
        if (!(boolean) VisceralConfig.setting(VisceralConfig.COMMON.bodyImpacts)) {
            LIVING.clear();
            DEAD.clear();
            return;
        }
        // The server tick count stamps every track read in this pass; the removals below compare
        // against it.
        int stamp = server.getTickCount();
        for (ServerLevel level : server.getAllLevels()) {
            long now = level.getGameTime();
            for (LivingEntity e : Knockdowns.downedIn(level)) {
                living(level, e, now, stamp);
            }
            for (SharedBodies.Body b : SharedBodies.deadMoving(level, now, POSE_GAP)) {
                dead(level, b, now, stamp);
            }
        }
        // The synchronized maps do not lock their views during iteration, so removeIf runs while
        // holding each map's own lock.
        synchronized (LIVING) {
            // A living track that was not seen this pass survives only while its body is still in
            // the world and was launched fewer than JUST_LEFT ticks ago.
            LIVING.entrySet().removeIf(en -> en.getValue().seen != stamp && !launchedLately(en.getKey(), en.getValue()));
        }
        synchronized (DEAD) {
            DEAD.values().removeIf(t -> t.seen != stamp);
        }
    }

    /** Keeps the track of a body launched a moment ago, even before it shows up as downed. */
    private static boolean launchedLately(@Nullable LivingEntity e, Track t) {
        return e != null && !e.isRemoved() && t.hand != null && e.level().getGameTime() - t.handAt < JUST_LEFT;
    }

    private static void living(ServerLevel level, LivingEntity e, long now, int stamp) {
        // Returning before the stamp is set lets the end-of-tick cleanup drop the track, unless
        // the body was launched lately.
        if (!e.isAlive() || e.isSpectator()) {
            return;
        }
        Track t = LIVING.computeIfAbsent(e, k -> new Track());
        t.seen = stamp;
        SharedBodies.Body b = SharedBodies.body(level, e.getId());
        ServerPlayer grabber = b == null ? null : b.grabber();
        if (grabber != null) {
            // A held body is moved by its grabber; it only counts from when it is let go.
            t.hand = grabber;
            t.handAt = now;
            t.restart();
            return;
        }
        // Riding, being in water or lava, being tethered, bowling flight, or a crush in the last
        // 60 ticks moves the body in ways that do not count as flight, so the samples are thrown
        // away.
        if (e.isPassenger() || e.isInWater() || e.isInLava()
                || Knockdowns.isTethered(e) || HeroBowling.flying(e) || HeavyLandings.crushedWithin(e, now, 60)) {
            t.restart();
            return;
        }

        // Track a downed mob by its body's position if it has one; a switch between the two,
        // or a jump too far for one tick, starts the track over.
        Vec3 body = e instanceof Mob ? Knockdowns.bodyAt(e) : null;
        Vec3 at = body != null ? body : e.position();
        Vec3 last = t.way.peekLast();
        // Reads as (body != null) != t.led, or a move longer than JUMP per elapsed tick; with the
        // last sample 2 ticks old, a move of more than 6 blocks restarts the track.
        if (body != null != t.led || last != null
                && at.distanceTo(last) > JUMP * Math.max(1, now - t.when.peekLast())) {
            t.restart();
            t.led = body != null;
        }
        // Read again after a possible restart; null means this is the first sample, and a single
        // sample gives no path to sweep.
        last = t.way.peekLast();
        t.add(at, now);
        if (last == null) {
            return;
        }
        Vec3 moved = at.subtract(last);
        // 6 blocks per second is 0.3 blocks per tick, the speed below which nothing is hit.
        if (t.speed() < 6.0) {
            return;
        }

        // The box is moved along with the tracked position.
        AABB box = e.getBoundingBox().move(at.subtract(e.position()));
        // The Flier's box is shifted back by the step, so it stands where the body was at the
        // previous sample, and moved carries it to the current one.
        sweep(level, new Flier(e, e.getId(), box.move(moved.scale(-1)), moved, MobGrabs.sizeFactor(e), t), now);
    }

    private static void dead(ServerLevel level, SharedBodies.Body b, long now, int stamp) {
        // The stamp is set before any early return, so a held or skipped body keeps its track
        // through the end-of-tick cleanup.
        Track t = DEAD.computeIfAbsent(b, k -> new Track());
        t.seen = stamp;
        if (b.grabber() != null) {
            t.hand = b.grabber();
            t.handAt = now;
            t.restart();
            return;
        }

        // A dead body is tracked by its poses; a pose already read is skipped.
        Long lastAt = t.when.peekLast();
        long posed = b.posedAt();
        // Samples are stamped with the pose's tick rather than the game tick, so a pose that has
        // not changed since the last read adds nothing.
        if (lastAt != null && posed == lastAt) {
            return;
        }
        if (HeroBowling.flying(level, b.id)) {
            t.restart();
            return;
        }
        Vec3 at = b.at();
        Vec3 last = t.way.peekLast();
        // lastAt is never null when last is not, because way and when grow together. A gap of more
        // than POSE_GAP, a pose older than the last one, or a jump past JUMP per tick restarts the
        // track.
        if (last != null
                && (posed - lastAt > POSE_GAP || posed < lastAt
                || at.distanceTo(last) > JUMP * Math.max(1, posed - lastAt))) {
            t.restart();
        }
        last = t.way.peekLast();
        t.add(at, posed);

        // Landings are checked on every move, not only on fast ones.
        landing(level, b, t);
        // A first sample or a slow move ends here, after the landing check has already seen it.
        if (last == null || t.speed() < 6.0) {
            return;
        }
        double weight = GrabPush.weightOf(b);
        double side = deadSide(b);
        Vec3 moved = at.subtract(last);
        // A cube with sides of length deadSide, centred on the pose, with no rotation.
        AABB box = AABB.ofSize(at, side, side, side);
        // The size passed on is the body's weight relative to a zombie, taken from
        // GrabPush.weightOf.
        sweep(level, new Flier(null, b.id, box.move(moved.scale(-1)), moved, BodyWeight.sizeFactor(weight), t), now);
    }

    /**
     * Lets a large dead body (scale 1.5 or more) strike the terrain when a fast fall
     * comes to a stop.
     */
    private static void landing(ServerLevel level, SharedBodies.Body b, Track t) {
        double scale = BodySize.deadScale(b.id);
        if (scale < 1.5) {
            return;
        }
        Vec3 v = t.lastVelocity();
        // falling keeps the fastest downward speed of the current fall, capped at 50. Falling at
        // 10 and then slowing to 2 downward (above -10 × 0.3 = -3) counts as a landing at speed
        // 10, and falling resets to zero.
        if (v.y < -t.falling) {
            t.falling = Math.min(50, -v.y);
        } else if (t.falling >= 6.0 && v.y > -t.falling * 0.3) {
            double speed = t.falling;
            t.falling = 0;
            SizeTerrain.deadLanded(level, b.at(), deadSide(b),
                    BodyWeight.ragdollMass(GrabPush.weightOf(b)), speed);
        }
    }

    /** The side of a dead body's box, from its entity type's width and its scale. */
    private static double deadSide(SharedBodies.Body b) {
        // A missing record or an unknown type counts as DEAD_MIN wide. Width times scale is held
        // between DEAD_MIN and DEAD_MAX times scale: a 0.6-wide body at scale 2 gets 1.2, and a
        // 3-wide body at scale 1 gets 2.0.
        double width = b.record == null ? DEAD_MIN
                : EntityType.byString(b.record.type).map(type -> (double) Dims.width(type.getDimensions()))
                .orElse(DEAD_MIN);
        return Math.max(DEAD_MIN, Math.min(DEAD_MAX * BodySize.deadScale(b.id),
                width * BodySize.deadScale(b.id)));
    }

    // --- The common path ------------------------------------------------------------

    private static void sweep(ServerLevel level, Flier f, long now) {
        Vec3 velocity = f.track.velocity();
        Vec3 last = f.track.lastVelocity();
        // When the latest step points down and is faster than the track average, it is used
        // instead, so a body dropping onto a victim is not judged by the slower start of its fall.
        if (last.y < 0 && last.lengthSqr() > velocity.lengthSqr()) {
            velocity = last;
        }
        // Victims come nearest first. Each meet returns the speed left over, and the loop ends
        // once that drops under 6 blocks per second, so a slowed body stops hitting the ones
        // behind.
        for (LivingEntity victim : BodySweep.along(level, f.from, f.moved, SLOP, e -> mayMeet(f, e, now))) {
            if (velocity.length() < 6.0) {
                return;
            }
            velocity = meet(level, f, victim, velocity, now);
        }
    }

    /** May this body hit that one? */
    private static boolean mayMeet(Flier f, LivingEntity e, long now) {
        // The flier itself is never hit, nor anything dead, spectating or unpickable, nor armor
        // stands or players in creative mode.
        if (e == f.entity || e.getId() == f.id || !e.isAlive() || e.isSpectator() || !e.isPickable()
                || e instanceof ArmorStand || e instanceof Player p && p.isCreative()) {
            return false;
        }
        // It also skips the player who held or launched it within JUST_LEFT ticks, anything it met
        // in the last 40 ticks, anything crushed in the last 10 ticks, and anything in bowling
        // flight.
        if (f.track.handNear(e, now) || f.track.metLately(e, now) || HeavyLandings.crushedWithin(e, now, 10)
                || HeroBowling.flying(e)) {
            return false;
        }
        // A mob does not hit what it rides, what rides it, or what rides with it.
        if (f.entity != null
                && (e.isPassengerOfSameVehicle(f.entity) || e.getVehicle() == f.entity
                || f.entity.getVehicle() == e)) {
            return false;
        }
        // A body someone is holding is not hit.
        SharedBodies.Body held = e.level() instanceof ServerLevel
                ? SharedBodies.body((ServerLevel) e.level(), e.getId())
                : null;
        if (held != null && held.grabber() != null) {
            return false;
        }
        // The player answerable for the hit is the one who last held or launched the body, or else
        // the flier itself if it is a player.
        ServerPlayer sender = f.track.hand != null ? f.track.hand
                : f.entity instanceof ServerPlayer ? (ServerPlayer) f.entity : null;
        // Non-players may always be hit. A player may be hit only when no one is answerable, when
        // he is the one answerable, or when MobGrabs.mayGrabStanding allows it between the two.
        return !(e instanceof Player victim) || sender == null || sender == victim || MobGrabs.mayGrabStanding(sender, victim);
    }

    /**
     * The flier meets one victim: the victim may be crushed or struck, the flier loses
     * speed, and the velocity left over is returned.
     */
    private static Vec3 meet(ServerLevel level, Flier f, LivingEntity victim, Vec3 velocity, long now) {
        // Measured from the centre of the box at the start of the step.
        Vec3 from = f.from.getCenter();
        Vec3 n = facing(from, victim.getBoundingBox(), velocity);
        // The closing speed is the relative velocity along the contact direction; a victim moving
        // away as fast as the flier gives zero or less.
        double closing = velocity.subtract(velocityOf(victim)).dot(n);
        double victimSize = MobGrabs.sizeFactor(victim);
        // Above means the direction points down by more than FROM_ABOVE, that is, within about 45
        // degrees of straight down.
        boolean above = n.y < -FROM_ABOVE;

        // Coming from above is not enough; the body must come down hard enough for its size.
        if (above && closing < FallWeight.landingNeeds(f.size, victimSize)) {
            return velocity;
        }
        double loss = FallWeight.hitLoss(f.size, victimSize, closing);
        // A crush is only tried for hits from above. Its mass is the zombie ragdoll mass scaled by
        // the flier's size, and it is credited to the living flier or, for a dead one, to whoever
        // last held it.
        boolean crushed = above && Crush.landedOn(level, f.entity, f.entity != null ? f.entity : f.track.hand,
                BodyWeight.ZOMBIE_RAGDOLL_MASS * f.size, closing, null, victim);
        // With no loss of speed and no crush, the victim takes nothing and the flier keeps its
        // full velocity.
        if (loss <= 0 && !crushed) {
            return velocity;
        }

        // Recorded so that metLately keeps this victim out of the sweeps for the next 40 ticks.
        f.track.met.put(victim.getId(), now);
        // A crushed victim is not also struck; otherwise hitSpeed gives the speed passed on to it.
        double dv = crushed ? 0.0 : FallWeight.hitSpeed(f.size, victimSize, closing);
        if (crushed || dv > 0) {
            if (f.entity != null) {
                HeavyLandings.met(f.entity, victim, now);
            } else {
                HeavyLandings.crushed(victim, now);
            }
        }
        if (dv > 0) {
            strike(f, victim, along(n, victim, from), dv, from, above);
        }

        // The flier loses speed straight against the contact direction. Landing on a victim
        // without crushing it also turns half of the lost speed into a sideways slide off its top,
        // on the flier's side of its centre.
        Vec3 change = n.scale(-loss);
        if (above && !crushed) {
            change = change.add(offTheTop(from, victim).scale(loss * SLIDE_OFF));
        }
        slowed(level, f, change);

        // Start the track over from the last point, so the speed just lost is not measured again.
        Vec3 at = f.track.way.peekLast();
        Long when = f.track.when.peekLast();
        // Only the newest sample is kept, so the track needs one more move before velocity can be
        // measured again.
        f.track.restart();
        if (at != null) {
            f.track.add(at, when);
        }
        // sweep uses the returned velocity only for the next victim; the track's samples are not
        // changed by it.
        return velocity.add(change);
    }

    /**
     * The unit direction from the flier to the nearest point of the victim's box, falling
     * back to its centre, then to the velocity.
     */
    static Vec3 facing(Vec3 from, AABB box, Vec3 velocity) {
        // Clamping each axis gives the point of the box nearest the flier's centre. If the centre
        // is inside the box, that point is the centre itself, so the box centre is used instead;
        // if the two centres meet, the velocity is used; and a zero velocity gives +z.
        Vec3 nearest = new Vec3(
                Math.max(box.minX, Math.min(box.maxX, from.x)),
                Math.max(box.minY, Math.min(box.maxY, from.y)),
                Math.max(box.minZ, Math.min(box.maxZ, from.z)));
        Vec3 n = nearest.subtract(from);
        if (n.lengthSqr() < 1.0E-6) {
            n = box.getCenter().subtract(from);
        }
        if (n.lengthSqr() < 1.0E-6) {
            n = velocity;
        }
        return n.lengthSqr() < 1.0E-12 ? new Vec3(0, 0, 1) : n.normalize();
    }

    /**
     * The victim's velocity in blocks per second: from its own track if it has one, else its
     * motion; players count as standing still.
     */
    private static Vec3 velocityOf(LivingEntity e) {
        // A victim with two or more samples in a living track is judged by that track; any other
        // victim by its motion per tick, times 20.
        Track t = LIVING.get(e);
        if (t != null && t.way.size() >= 2) {
            return t.velocity();
        }
        // Players always count as standing still here.
        return e instanceof Player ? Vec3.ZERO : e.getDeltaMovement().scale(20.0);
    }

    /** The direction the victim is pushed, with its vertical part limited. */
    static Vec3 along(Vec3 n, LivingEntity victim, Vec3 from) {
        // The upward part is capped at MOST_UP before normalising. A direction with almost no
        // horizontal part (under 0.01 long) is replaced by a sideways one from offTheTop.
        Vec3 way = new Vec3(n.x, Math.max(-SLOP, Math.min(MOST_UP, n.y)), n.z);
        if (way.x * way.x + way.z * way.z < 0.0001) {
            // Straight up or down: push it sideways instead.
            way = offTheTop(from, victim);
        }
        return way.normalize();
    }

    /** The horizontal direction from the victim's centre towards the flier, random if they line up. */
    static Vec3 offTheTop(Vec3 from, LivingEntity victim) {
        Vec3 mid = victim.getBoundingBox().getCenter();
        Vec3 way = new Vec3(from.x - mid.x, 0, from.z - mid.z);
        // If the flier is right above the victim's centre, a random horizontal direction is drawn
        // from two Gaussians, and +x is used if that also comes out almost zero.
        if (way.lengthSqr() < 0.0001) {
            way = new Vec3(victim.getRandom().nextGaussian(), 0, victim.getRandom().nextGaussian());
        }
        return way.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : way.normalize();
    }

    private static void strike(Flier f, LivingEntity victim, Vec3 way, double dv, Vec3 from, boolean above) {
        // dv is in blocks per second; KEEP / 20 turns 90% of it into motion per tick, so a dv of
        // 10 adds 0.45 blocks per tick.
        Vec3 motion = way.scale(dv * KEEP / 20.0);
        // A downed victim is held down for KEEP_DOWN more ticks, and clients are told the change
        // in blocks per second. A mob is nudged on the server unless Knockdowns.reported holds for
        // it.
        if (Knockdowns.isDowned(victim)) {
            // A victim already down stays down and is pushed along.
            Knockdowns.holdDown(victim, KEEP_DOWN);
            told(victim, way.scale(dv * KEEP), true);
            if (victim instanceof Mob mob && !Knockdowns.reported(mob)) {
                nudge(mob, motion);
            }
        } else if (!HeavyLandings.floors(victim, dv)
                || !Knockdowns.fling(victim, HeavyLandings.downTicks(victim, dv), motion)) {
            // Not knocked down by it: only pushed.
            nudge(victim, motion);
        }

        // Hits from above use the crush damage curve and others the hit damage curve; no damage is
        // dealt to a victim that is no longer alive.
        float damage = above ? FallWeight.crushDamage(dv) : FallWeight.hitDamage(dv);
        if (damage > 0 && victim.isAlive()) {
            hurt(victim, f.entity != null ? f.entity : f.track.hand, from, damage,
                    above ? Combat.LANDED_ON : Combat.BODY_IMPACT);
        }
    }

    private static void nudge(LivingEntity e, Vec3 motion) {
        // Adds to the motion the victim already has; hurtMarked makes the server send the new
        // motion to clients.
        e.setDeltaMovement(e.getDeltaMovement().add(motion));
        e.hasImpulse = true;
        e.hurtMarked = true;
    }

    private static void hurt(LivingEntity victim, @Nullable Entity cause, Vec3 from, float damage,
                             ResourceKey<DamageType> type) {
        DamageSource source = blowSource(victim, cause, from, type);
        // The finally clears the flag even if hurt throws, so later knockback is not cancelled.
        hitting = true;
        try {
            victim.hurt(source, damage);
        } finally {
            hitting = false;
        }
    }

    /**
     * The damage source of a blow, credited to the given cause. A landing with no cause
     * gets its own death message, unless someone has the kill credit.
     */
    public static DamageSource blowSource(LivingEntity victim, @Nullable Entity cause, Vec3 from,
                                          ResourceKey<DamageType> type) {
        Holder<DamageType> holder = Regs.holder(victim.level().registryAccess(), Registries.DAMAGE_TYPE, type);
        // Only an uncredited landing gets this source. Its death message falls back to the normal
        // one when the victim has a kill credit, and otherwise says it was flattened by a body.
        if (cause == null && type == Combat.LANDED_ON) {
            return new DamageSource(holder, null, null, from) {
                @Override
                public Component getLocalizedDeathMessage(LivingEntity killed) {
                    LivingEntity killer = killed.getKillCredit();
                    if (killer != null) {
                        return super.getLocalizedDeathMessage(killed);
                    }
                    return Component.translatable(FLATTENED_BY_BODY, killed.getDisplayName());
                }
            };
        }
        // The cause is the causing entity, there is no direct entity, and from is the position of
        // the blow.
        return new DamageSource(holder, null, cause, from);
    }

    /**
     * Tells clients how much the flier was slowed; a living mob flier is also nudged by a
     * small part of it on the server.
     */
    private static void slowed(ServerLevel level, Flier f, Vec3 change) {
        // A living flier's change goes to the clients tracking it, and a mob flier is also nudged
        // on the server by 5% of it unless Knockdowns.reported holds.
        if (f.entity != null) {
            told(f.entity, change, false);
            if (f.entity instanceof Mob mob && !Knockdowns.reported(mob)) {
                nudge(mob, change.scale(0.05));
            }
            return;
        }
        // A dead body has no entity to track, so the packet goes to players within 96 blocks of
        // where its step ended.
        Vec3 at = f.from.getCenter().add(f.moved);
        VisceralNetwork.sendNear(level, at, 96,
                new HeroFxPacket((byte) 31, f.id, at.x, at.y, at.z,
                        (float) change.x, (float) change.y, (float) change.z, 0));
    }

    /** Sends a body's change of velocity to the clients tracking it. */
    private static void told(LivingEntity e, Vec3 change, boolean thrown) {
        // thrown is sent as 1 for a struck victim and 0 for a flier's slowdown.
        VisceralNetwork.sendToTrackers(e, new HeroFxPacket((byte) 31, e.getId(),
                e.getX(), e.getY(), e.getZ(), (float) change.x, (float) change.y, (float) change.z,
                thrown ? 1 : 0));
    }

    /**
     * Drops every track, so each body starts again with no samples, no handler and no victims met.
     */
    public static void clear() {
        LIVING.clear();
        DEAD.clear();
    }
}
