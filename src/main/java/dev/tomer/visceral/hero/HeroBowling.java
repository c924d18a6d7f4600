/*
 * Simulates thrown bodies and props on the server as Shot flights, each advanced once per server
 * tick by onServerTick through step. A step ramps in any push, ploughs, moves with block
 * collision, strikes bodies in the way, and reacts to walls and floors. shoot adds flights and
 * replaces any flight of the same id in that level; strikes start knock-on flights through
 * knockOn, which raises the chain and carries over the struck set. Once a mob flight has touched
 * something and the client reports the mob, step hands it to follow, which tracks the client-moved
 * mob instead of simulating it. reported can end a flight or put its body back on its recorded
 * path, and all state sits in the static SHOTS list shared by every level.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BodySweep;
import dev.tomer.visceral.hit.FallWeight;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.SlimeBurst;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.size.BodyCrash;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.Crush;
import dev.tomer.visceral.size.ImpactMath;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Server-side flight of thrown bodies and props. One loop drives every flight,
 * so walls, landings, damage and knock-on hits between flights work the same.
 */
public final class HeroBowling {

    /** One projectile in flight. Mutable: position follows from velocity each tick. */
    private static final class Shot {
        /**
         * The thrower, the level the flight runs in, and the entity id of the thrown body. The id
         * stays the flight's key after body becomes null, and it is what tellOn sends to clients.
         */
        final ServerPlayer hero;
        final ServerLevel level;
        final int id;
        /** Null for a prop, or once the body died in flight. */
        @Nullable LivingEntity body;
        /** Mass the shot strikes with: reaction mass for a body, 1 for a prop. */
        final double mass;
        /** 0 for the first throw, +1 for each knock-on. */
        final int chain;
        /**
         * Current position, used as the bottom centre of a prop's box and as the point place sets
         * a mob to.
         */
        Vec3 at;
        /**
         * Velocity in blocks per second: follow derives it as movement per tick times 20, and
         * stoppedShort compares it with reported distance times 20 over the ticks between reports.
         */
        final Vector3d velocity;
        /**
         * Ticks since release, raised at the start of each step; step ends the flight once it
         * passes 80, so a flight lasts at most four seconds.
         */
        int age;
        /**
         * True after meet clipped a vertical move; ground reads its earlier value to tell a fresh
         * landing from rolling on.
         */
        boolean grounded;
        /** Height a spiked flight started from, NaN when not spiked. */
        double spikedFrom = Double.NaN;
        /**
         * Set by touch on the first wall or landing; combined with a client report it switches a
         * mob flight to follow, and it makes a settled report end the flight.
         */
        boolean touched;
        /**
         * Highest impact speed already paid in damage, passed to wallDamage so later impacts are
         * weighed against it.
         */
        double paid;
        /**
         * Skid distance in blocks since the last skid damage or blow; skidDone totals the skid
         * damage dealt so far and is fed back into skidDamage.
         */
        double skid;
        float skidDone;
        /**
         * Set by the first spiked landing, so the spike bounce happens only once.
         */
        boolean bounced;
        /** Force of a spike landing still to burst as gore on the next touch (0 = none). */
        double pulpForce;
        /**
         * Consecutive followed ticks with movement below STILL; follow ends the flight when this
         * reaches STILL_TICKS.
         */
        int still;
        /**
         * Age of the last slam; starting at minus SLAM_GAP lets the very first contact slam, since
         * age minus slamAge is then at least 20.
         */
        int slamAge = -SLAM_GAP;
        /** Positions of a mob flight, one per step. */
        final List<Vec3> path = new ArrayList<>();
        /** Last position a client reported, to judge whether it falls behind the simulation. */
        @Nullable Vec3 reportedFrom;
        /**
         * Game time of reportedFrom. seenFlying records that a report once kept pace with the
         * flight, heard that a moving report has come in.
         */
        long reportedAt;
        boolean seenFlying;
        boolean heard;
        /** Ids this flight has struck, so none is struck twice. */
        final Set<Integer> struck = new HashSet<>();
        /** Push ramped into the velocity until {@code pushed} reaches 1. */
        Vector3d push = new Vector3d();
        /**
         * Seconds over which push is ramped in, and the share of push already added; pushed below
         * 1 makes step keep adding and keeps the flight alive.
         */
        double ramp;
        double pushed = 1.0;
        /** Drag applied to the flight. */
        double drag = 0.3;

        /**
         * Mass is the body's reaction mass, or 1 with no body. The release point starts the path,
         * so onPath always has at least one point to check.
         */
        Shot(ServerPlayer hero, ServerLevel level, int id, @Nullable LivingEntity body, Vec3 at, Vec3 velocity, int chain) {
            this.hero = hero;
            this.level = level;
            this.id = id;
            this.body = body;
            this.mass = body == null ? 1.0 : MobGrabs.reactionMass(body);
            this.chain = chain;
            this.at = at;
            this.velocity = new Vector3d(velocity.x, velocity.y, velocity.z);
            this.path.add(at);
        }

        /** A mob is moved by the flight each tick; a prop only has a position. */
        boolean moves() {
            return body instanceof Mob;
        }

        /** Touched and reported by the client: the flight follows the mob instead of simulating it. */
        boolean led() {
            return touched && moves() && Knockdowns.reported(body);
        }

        /**
         * A mob uses its own bounding box; anything else uses a 0.6 cube centred 0.3 above at, so
         * its floor lies at at.y. For at = (10, 64, 10) the box spans y 64 to 64.6.
         */
        AABB box() {
            return moves() ? body.getBoundingBox()
                    : AABB.ofSize(at.add(0.0, BODY_SIZE / 2.0, 0.0), BODY_SIZE, BODY_SIZE, BODY_SIZE);
        }

        double speed() {
            return velocity.length();
        }

        /** The point of the path nearest to {@code where}, if it lies within 6 blocks. */
        @Nullable
        Vec3 onPath(Vec3 where) {
            // Linear scan of every recorded point, keeping the smallest bodyGap; on a tie the
            // earlier point wins, because only a strictly smaller gap replaces it.
            Vec3 best = null;
            double nearest = Double.MAX_VALUE;
            for (Vec3 p : path) {
                double gap = HeroMath.bodyGap(where.x - p.x, where.y - p.y, where.z - p.z);
                if (gap < nearest) {
                    nearest = gap;
                    best = p;
                }
            }
            return nearest <= 6.0 ? best : null;
        }
    }

    /** All flights of all levels, ticked on the server thread. */
    private static final List<Shot> SHOTS = new ArrayList<>();

    /** The last fx packet sent about a flight, read by tests. */
    @Nullable
    private static HeroFxPacket lastTold;

    /**
     * Edge length of the cube used as the box for props and for bodies that are not mobs.
     */
    private static final double BODY_SIZE = 0.6;
    /** Flights one hero may have at once. */
    private static final int MAX_SHOTS = 8;
    /** Margin the sweep adds around the flying box. */
    private static final double SLOP = 0.2;
    /** Clipping smaller than this is not contact. */
    private static final double MET = 1.0E-4;
    /** How far a thrown player may drift from the flight before it ends. */
    private static final double PLAYER_SLACK = 8.0;
    /** Fall speed from which a landing is hard. */
    private static final double HARD_LANDING = 8.0;
    /** Ticks between slams, so one wall gives one slam. */
    private static final int SLAM_GAP = 20;
    /** Share of speed kept per tick in fluid. */
    private static final double FLUID_KEEP = 0.7;
    /** Ticks a flying mob is held down for. */
    private static final int STAY_DOWN = 30;
    /** Renew the hold when fewer ticks than this remain. */
    private static final int STAY_DOWN_AT = 10;
    /**
     * One server tick in seconds, turning blocks-per-second velocity into distance per tick.
     */
    private static final double TICK = 1.0 / 20.0;
    /** Reports are ignored during a flight's first ticks. */
    private static final int REPORT_LAG = 5;
    /** Ticks after release during which the body counts as just left. */
    private static final int JUST_LEFT = 10;
    /** How far below the body the floor is looked for while skidding. */
    private static final double SKID_HEIGHT = 1.2;
    /** Smallest skid damage worth dealing. */
    private static final float SKID_STEP = 0.75F;
    /** Below this movement per tick a followed body counts as still. */
    private static final double STILL = 0.02;
    /**
     * Ticks a followed mob must stay below STILL before follow ends its flight.
     */
    private static final int STILL_TICKS = 8;

    private HeroBowling() {
    }

    /** Release a body from {@code at}, carried by {@code velocity}. */
    public static void shoot(ServerPlayer hero, int id, @Nullable LivingEntity body, Vec3 at, Vec3 velocity, int chain) {
        // Public entry for a plain throw with no push, in the hero's current level.
        shoot(hero, hero.serverLevel(), id, body, at, velocity, chain);
    }

    /**
     * Release a body with an extra push, which is ramped in over {@code ramp}
     * seconds, and the given drag.
     */
    static void shoot(ServerPlayer hero, int id, @Nullable LivingEntity body, Vec3 at, Vec3 velocity,
            Vec3 push, double ramp, double drag) {
        // The push only counts toward the 5 blocks per second minimum there; it is not put into
        // the velocity. The loop then finds the new flight by id, hero and level and stores push,
        // ramp and drag. If the throw was refused, nothing matches and nothing more happens. The
        // negated test also treats a NaN ramp as no ramp.
        shoot(hero, hero.serverLevel(), id, body, at, velocity, 0, push);
        for (Shot s : SHOTS) {
            if (s.id == id && s.hero == hero && s.level == hero.serverLevel()) {
                s.push.set(push.x, push.y, push.z);
                s.ramp = ramp;
                s.pushed = 0.0;
                s.drag = drag;
                // Without a ramp the whole push is added at once.
                if (!(ramp > 0.0)) {
                    s.velocity.add(s.push);
                    s.pushed = 1.0;
                }
            }
        }
    }

    private static void shoot(ServerPlayer hero, ServerLevel level, int id, @Nullable LivingEntity body,
            Vec3 at, Vec3 velocity, int chain) {
        shoot(hero, level, id, body, at, velocity, chain, Vec3.ZERO);
    }

    private static void shoot(ServerPlayer hero, ServerLevel level, int id, @Nullable LivingEntity body,
            Vec3 at, Vec3 velocity, int chain, Vec3 push) {
        // Any flight of this id in the level is removed first, even when the throw is refused
        // below, so a refused rethrow still ends the old flight.
        SHOTS.removeIf(s -> s.id == id && s.level == level);
        // Refuse chains that run too long, throws too slow, and slimes about to burst.
        if (chain > 3 || velocity.add(push).length() < 5.0
                || burstAway(level, id)) {
            return;
        }
        // With MAX_SHOTS flights already running, a knock-on is dropped while a first throw evicts
        // the hero's oldest flight; the count covers flights in every level.
        if (count(hero) >= MAX_SHOTS) {
            if (chain > 0) {
                return; // a knock-on is dropped when the hero has too many flights
            }
            dropOldest(hero); // make room by dropping the oldest flight
        }
        // Knockdowns.fallen is called for a mob before its flight is listed; players and props
        // skip it.
        if (body instanceof Mob) {
            Knockdowns.fallen(body);
        }
        // Appended at the end, so SHOTS stays in release order, which dropOldest relies on.
        SHOTS.add(new Shot(hero, level, id, body, at, velocity, chain));
    }

    /** A slime that is bursting is not thrown. */
    private static boolean burstAway(ServerLevel level, int id) {
        // Checks whatever entity has this id in the level, looked up afresh rather than taken from
        // the body argument.
        return level.getEntity(id) instanceof Slime slime && SlimeBurst.isBursting(slime);
    }

    /** Marks a flight as spiked downward, remembering the height it started from. */
    static void spiked(ServerPlayer hero, int id) {
        // Marks every flight with this id and hero, in any level. spikeLands reads the start
        // height on the next fresh downward landing at 8 blocks per second or more.
        for (Shot s : SHOTS) {
            if (s.id == id && s.hero == hero) {
                s.spikedFrom = s.at.y;
            }
        }
    }

    /**
     * A struck body flies on as the next flight of the chain, skipping
     * everything the striking flight already hit.
     */
    private static void knockOn(Shot by, int id, @Nullable LivingEntity body, Vec3 at, Vec3 velocity) {
        // The new flight goes through shoot with the chain raised by one, so the chain limit,
        // speed floor and flight cap all apply; if it was refused, the loop finds nothing.
        shoot(by.hero, by.level, id, body, at, velocity, by.chain + 1);
        for (Shot s : SHOTS) {
            if (s.id == id && s.hero == by.hero) {
                s.struck.add(by.id); // never strike back at the striker
                // The new flight also skips every body the striker had hit so far; bodies the
                // striker hits later are not added.
                s.struck.addAll(by.struck);
            }
        }
    }

    /**
     * Counts a hero's flights across all levels.
     */
    private static int count(ServerPlayer hero) {
        int n = 0;
        for (Shot s : SHOTS) {
            n += s.hero == hero ? 1 : 0;
        }
        return n;
    }

    private static void dropOldest(ServerPlayer hero) {
        // Removing inside the for-each only works because the method returns at once, before the
        // iterator advances again.
        for (Shot s : SHOTS) {
            if (s.hero == hero) {
                SHOTS.remove(s);
                return; // iteration order is age order: first found is the oldest
            }
        }
    }

    /** How many flights {@code hero} owns. */
    public static int flyingFor(ServerPlayer hero) {
        return count(hero);
    }

    /** Whether {@code e} is flying in a shot. */
    public static boolean flying(Entity e) {
        // Matches by identity on body, so a prop flight whose body was cleared after death no
        // longer counts that entity as flying.
        for (Shot s : SHOTS) {
            if (s.body == e) {
                return true;
            }
        }
        return false;
    }

    /** Same question by id, within one level. */
    public static boolean flying(ServerLevel level, int id) {
        // Matches by id, so it also sees prop flights and flights whose body died in the air.
        for (Shot s : SHOTS) {
            if (s.id == id && s.level == level) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code hero} threw {@code e} in the last few ticks. */
    static boolean justLeft(ServerPlayer hero, Entity e) {
        for (Shot s : SHOTS) {
            // Only first throws count, not knock-ons, and only while age is below JUST_LEFT: a
            // flight stepped 9 times still counts, at 10 it does not.
            if (s.body == e && s.hero == hero && s.chain == 0 && s.age < JUST_LEFT) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code e} flies in a shot that has not touched anything yet. */
    public static boolean pathLeads(Entity e) {
        // Turns false at the first touch, which is also when a reported mob flight starts to be
        // followed.
        for (Shot s : SHOTS) {
            if (s.body == e && !s.touched) {
                return true;
            }
        }
        return false;
    }

    /**
     * A client reported where {@code e} is. A settled report ends a touched
     * flight; an untouched flight that the client shows settled nearby, or
     * falling behind, is put back on the nearest point of its path.
     */
    public static void reported(Entity e, Vec3 where, boolean settled) {
        // Iterates a copy because both the settled removal and backTo take flights out of SHOTS.
        // Reports during the first REPORT_LAG ticks are skipped: at age 5 a report is ignored, at
        // 6 it is handled.
        for (Shot s : new ArrayList<>(SHOTS)) {
            if (s.body != e || s.age <= REPORT_LAG) {
                continue;
            }
            if (s.touched) {
                if (settled) {
                    SHOTS.remove(s);
                }
                continue;
            }
            // A settled report pulls the body back if a moving report came in earlier or the
            // report lies within 6 blocks of the simulated position. A moving report does so only
            // when stoppedShort finds the client lagging. Either way, the body returns only if
            // some path point lies within 6 blocks of the report; otherwise the flight carries on.
            boolean over = settled ? s.heard || HeroMath.bodyGap(where.x - s.at.x, where.y - s.at.y, where.z - s.at.z) <= 6.0
                    : stoppedShort(s, where);
            // Recorded after the check, so only later settled reports see it.
            s.heard |= !settled;
            Vec3 back = over ? s.onPath(where) : null;
            if (back != null) {
                backTo(s, back);
            }
        }
    }

    /**
     * Whether the reported positions move slower than the simulated flight.
     * Two reports at least 4 ticks apart give the reported speed.
     */
    private static boolean stoppedShort(Shot s, Vec3 where) {
        // Game time of the flight's level measures the gap between reports.
        long now = s.level.getGameTime();
        if (s.reportedFrom == null) {
            s.reportedFrom = where;
            s.reportedAt = now;
            return false;
        }
        // A report less than 4 ticks after the stored one returns without replacing it, so the
        // baseline ages until the gap is long enough. Example: 2 blocks in 4 ticks gives 2 × 20 /
        // 4 = 10 blocks per second, which is tested against the simulated speed.
        int ticks = (int) (now - s.reportedAt);
        if (ticks < 4) {
            return false;
        }
        double speed = where.distanceTo(s.reportedFrom) * 20.0 / ticks;
        s.reportedFrom = where;
        s.reportedAt = now;
        boolean behind = HeroMath.stalled(speed, s.speed());
        s.seenFlying |= !behind;
        // Only a flight once seen moving can fall behind.
        return behind && s.seenFlying;
    }

    /** End the flight with the body put back at a point of its path. */
    private static void backTo(Shot s, Vec3 back) {
        // Removal comes first. place then sets the mob at the path point with zero motion, and
        // does nothing for players or props.
        SHOTS.remove(s);
        s.at = back;
        place(s);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each flight steps once per server tick.
        if (event.phase != TickEvent.Phase.END || SHOTS.isEmpty()) {
            return;
        }
        // Steps a copy, so knock-ons added by strikes and removals during the loop leave the
        // iteration intact; new flights wait for the next tick. The contains check skips a flight
        // already removed this tick, such as one replaced by a knock-on of the same id.
        for (Shot s : new ArrayList<>(SHOTS)) {
            if (SHOTS.contains(s) && !step(s)) {
                SHOTS.remove(s);
            }
        }
    }

    /** One tick of one flight. @return false once the flight is over. */
    private static boolean step(Shot s) {
        // Age rises before the limit check. stillFlying may clear body for a killed mob, which
        // turns the rest of this step into a prop step.
        if (++s.age > 80 || s.hero.hasDisconnected() || !stillFlying(s)) {
            return false;
        }
        // A followed mob skips the simulation, and follow alone decides whether the flight goes
        // on.
        if (s.led()) {
            return follow(s);
        }
        // Add the share of the push that the ramp has reached by now.
        if (s.pushed < 1.0) {
            double share = HeroMath.rampShare(s.age * TICK, s.ramp);
            // Adds only the growth of the share since the last tick, so the total added equals
            // share times push. If rampShare gives 0.25 and then 0.6, this adds 0.25 of the push
            // and then 0.35.
            s.velocity.fma(share - s.pushed, s.push);
            s.pushed = share;
        }
        // The speed before the plough is compared afterwards to see whether crashAhead broke
        // anything; the 1e-9 margin ignores rounding.
        double before = s.speed();
        crashAhead(s); // a heavy body ploughs through what is ahead before it moves
        // Speed lost to the plough ends the ramp.
        if (s.speed() < before - 1e-9) {
            s.pushed = 1.0;
        }
        // Displacement for this tick from velocity, configured gravity, tick length and the
        // flight's drag; collision may shorten it below.
        Vector3d way = HeroMath.flightStep(s.velocity, VisceralConfig.setting(VisceralConfig.COMMON.physicsGravity), TICK, s.drag);
        Vec3 wanted = new Vec3(way.x, way.y, way.z);
        // A flight leaving the loaded chunks ends here.
        if (!s.level.hasChunkAt(BlockPos.containing(s.at.add(wanted)))) {
            return false;
        }
        AABB box = s.box();
        // Vanilla collision against blocks, with the mob passed as the entity for a mob flight and
        // null otherwise; the empty list adds no extra shapes.
        Vec3 moved = Entity.collideBoundingBox(s.moves() ? s.body : null, wanted, box, s.level, List.of());
        // Strike the bodies along the way actually moved.
        strikeAlong(s, box, moved);
        // Moving and placing come after striking, so the sweep starts from the box at the start of
        // the tick; meet then compares wanted with moved to react to what collision clipped.
        s.at = s.at.add(moved);
        place(s);
        meet(s, wanted, moved);
        if (s.moves()) {
            // Only mob flights record a path, since onPath serves reports about a moved mob.
            s.path.add(s.at);
        }
        // Fluid is tested at the new position. Each wet tick keeps 70 percent of the velocity, so
        // 10 blocks per second falls to 7 and then 4.9.
        boolean wet = !s.level.getFluidState(BlockPos.containing(s.at)).isEmpty();
        if (wet) {
            s.velocity.mul(FLUID_KEEP);
        }
        // The flight goes on at 5 blocks per second or more, while airborne and dry, or while a
        // ramp is unfinished; a grounded or wet flight below 5 ends.
        return s.speed() >= 5.0
                || (!s.grounded && !wet) || s.pushed < 1.0;
    }

    /**
     * Follow a mob the client moves: strike along its movement, keep it down,
     * let it skid on the floor, and end once it has lain still for a while.
     */
    private static boolean follow(Shot s) {
        // Reached only through led, which requires a Mob body, so the cast holds.
        Mob mob = (Mob) s.body;
        Vec3 now = mob.position();
        Vec3 moved = now.subtract(s.at);
        // Shifting the current box back by this tick's movement gives the box at the start of the
        // tick, as step uses.
        AABB box = mob.getBoundingBox().move(moved.scale(-1.0)); // our own box, where we were
        // Velocity is rebuilt from the client's movement in blocks per second, so strikes use the
        // speed the mob really has: 0.3 blocks in a tick reads as 6.
        s.velocity.set(moved.x * 20.0, moved.y * 20.0, moved.z * 20.0);
        strikeAlong(s, box, moved);
        s.at = now;
        if (Knockdowns.ticksLeft(mob) < STAY_DOWN_AT) {
            Knockdowns.holdDown(mob, STAY_DOWN);
        }
        // If the box lowered by SKID_HEIGHT collides, there is floor within 1.2 blocks below, and
        // only the horizontal movement counts as skid.
        if (!s.level.noCollision(mob, mob.getBoundingBox().move(0.0, -SKID_HEIGHT, 0.0))) {
            skid(s, moved.horizontalDistance());
        }
        // Movement of STILL or more resets the count, so STILL_TICKS quiet ticks in a row end the
        // flight.
        s.still = moved.length() >= STILL ? 0 : s.still + 1;
        return s.still < STILL_TICKS;
    }

    /** A body sliding along the floor takes damage once enough distance has added up. */
    private static void skid(Shot s, double blocks) {
        // Damage waits until the amount for the distance so far reaches SKID_STEP; smaller amounts
        // keep building. After a hit the distance restarts at zero and skidDone grows, and
        // skidDamage receives it next time.
        s.skid += blocks;
        float amount = HeroMath.skidDamage(s.skid, s.skidDone);
        if (amount >= SKID_STEP) {
            s.skid = 0.0;
            s.skidDone += amount;
            hurtBy(s, amount);
        }
    }

    /** A body grabbed again, a player drifted away, or a body gone ends the flight. */
    private static boolean stillFlying(Shot s) {
        // A body held by a grabber in SharedBodies ends the flight, even a prop flight.
        SharedBodies.Body b = SharedBodies.body(s.level, s.id);
        if (b != null && b.grabber() != null) {
            return false;
        }
        LivingEntity body = s.body;
        if (body == null) {
            return true; // a prop in the air only ever meets walls
        }
        // A removed body, or one that moved to another level, ends the flight.
        if (body.isRemoved() || body.level() != s.level) {
            return false;
        }
        if (!body.isAlive()) {
            // A bursting slime ends its flight.
            if (body instanceof Slime slime && SlimeBurst.isBursting(slime)) {
                return false;
            }
            s.body = null; // killed mid-air: the flight carries on as a prop
            return true;
        }
        if (body instanceof Player) {
            // A thrown player is never moved by the flight. It lasts only while the player stays
            // within 8 blocks of the simulated position, compared squared as 64.
            return body.position().distanceToSqr(s.at) <= PLAYER_SLACK * PLAYER_SLACK;
        }
        return Knockdowns.isDowned(body); // a mob that got up ends the flight
    }

    /** Keep the mob at the flight's position. */
    private static void place(Shot s) {
        // Players and props are never positioned here.
        if (!s.moves()) {
            return;
        }
        Mob mob = (Mob) s.body;
        mob.setPos(s.at.x, s.at.y, s.at.z);
        // Zero motion and zero fall distance keep vanilla movement and fall damage from acting on
        // top of the flight, which applies its own landing damage in ground.
        mob.setDeltaMovement(Vec3.ZERO);
        mob.resetFallDistance();
        Knockdowns.notePeak(mob);
        // Keep the flying mob knocked down.
        if (Knockdowns.ticksLeft(mob) < STAY_DOWN_AT) {
            Knockdowns.holdDown(mob, STAY_DOWN);
        }
    }

    /** Compare the wanted move with the one collision allowed, and react to walls, floors and roofs. */
    private static void meet(Shot s, Vec3 wanted, Vec3 moved) {
        // An axis counts as clipped when collision changed it by more than MET. Example: wanted y
        // -0.5 and moved y -0.1 differ by 0.4, which is a floor; wanted x 0.3 and moved x 0.3 is a
        // free axis.
        boolean x = Math.abs(moved.x - wanted.x) > MET;
        boolean z = Math.abs(moved.z - wanted.z) > MET;
        boolean floor = wanted.y < 0.0 && moved.y - wanted.y > MET; // clipped moving down
        boolean roof = wanted.y > 0.0 && wanted.y - moved.y > MET;  // clipped moving up
        // A corner hit can call both wall and ground in one tick.
        if (x || z) {
            wall(s, x, z);
        }
        if (floor || roof) {
            ground(s, roof);
        } else if (!x && !z) {
            s.grounded = false;
        } // sideways contact leaves grounded as it was
    }

    private static void wall(Shot s, boolean x, boolean z) {
        // A hit ends the ramp.
        s.pushed = 1.0;
        // Speed is read before the rebound, so the slime burst, slam and blow use the impact
        // speed.
        double speed = s.speed();
        // The direction of the hit, before the rebound changes it.
        Vec3 into = new Vec3(s.velocity.x, s.velocity.y, s.velocity.z);
        // Computed before slam, since slam sets slamAge to the current age and would make this
        // false.
        boolean fresh = s.age - s.slamAge >= SLAM_GAP;
        burstSlime(s, speed);
        // A heavy body does not bounce back off a wall.
        double back = s.moves() && BodyCrash.heavy(s.body) ? 0.0 : 0.08;
        // The clipped axis reverses at 8 percent, or stops for a heavy mob, and every other axis
        // keeps 60 percent. Example: (10, 2, 4) hitting an x wall becomes (-0.8, 1.2, 2.4).
        s.velocity.mul(x ? -back : 0.6, 0.6, z ? -back : 0.6);
        slam(s, speed);
        blow(s, speed, 0.0F, crashShare(s));
        touch(s);
        if (fresh) {
            // Passes the pre-rebound direction, at most once per SLAM_GAP ticks.
            HeroWall.thrownInto(s.hero, s.level, s.body, s.box(), into);
        }
    }

    /** A heavy body fast enough breaks through what is ahead of it, losing speed. */
    private static void crashAhead(Shot s) {
        if (!s.moves() || !BodyCrash.heavy(s.body)) {
            return;
        }
        double speed = s.speed();
        if (speed < 6.0) {
            return;
        }
        // Downward speed is left out: velocity (6, -8, 0) has speed 10 but ploughs with only 6
        // along.
        Vec3 way = new Vec3(s.velocity.x, Math.max(0.0, s.velocity.y), s.velocity.z);
        double along = way.length();
        if (along < 6.0) {
            return;
        }
        ImpactMath.Plough p = BodyCrash.through(s.level, s.body, s.box(), way,
                BodySize.scale(s.body), BodyCrash.massKg(s.body));
        if (p.broken() == 0) {
            return;
        }
        // The plough's remaining speed over the incoming one is the share kept. 10 in and 7 out
        // keeps 0.7 of x and z, and of y only when rising, so a fall is not slowed.
        double keep = p.speed() / along;
        s.velocity.x *= keep;
        s.velocity.z *= keep;
        if (s.velocity.y > 0.0) {
            s.velocity.y *= keep;
        }
        slam(s, along);
        // Damage here comes from the speed lost to the plough, scaled by crashShare.
        blow(s, ImpactMath.lost(along, p.speed()), 0.0F, crashShare(s));
        tellOn(s); // clients must see the changed velocity
    }

    /** Share of crash damage by body size; a prop takes all of it. */
    private static double crashShare(Shot s) {
        return s.body == null ? 1.0 : ImpactMath.sizeShare(BodySize.scale(s.body));
    }

    private static void ground(Shot s, boolean roof) {
        // Read before any component changes.
        double speed = s.speed();
        burstSlime(s, speed);
        double fall = Math.abs(s.velocity.y);
        // Only a downward landing counts for a spike; a roof hit never does.
        boolean driven = !roof && !Double.isNaN(s.spikedFrom);
        if (driven && !s.bounced) {
            // A spiked body bounces once.
            s.velocity.y = HeroMath.slamBounce(speed);
            s.bounced = true;
        } else if (fall >= HARD_LANDING && !roof) {
            s.velocity.y *= -0.1; // a small bounce off a hard landing
        } else {
            s.velocity.y = 0.0;
        }
        // A hard landing eats more sideways speed than rolling on.
        double keep = !roof && !s.grounded && fall >= HARD_LANDING ? 0.55 : 0.94;
        // Fall damage for a mob that lands.
        float drop = !roof && !s.grounded && s.moves()
                ? FallWeight.ragdollFall(Knockdowns.fallen(s.body), MobGrabs.sizeFactor(s.body)) : 0.0F;
        s.velocity.x *= keep;
        s.velocity.z *= keep;
        // Impact damage needs a fresh landing at 8 blocks per second or more; rolling on and
        // slower landings skid instead, and fall damage is dealt separately below.
        if (!s.grounded && speed >= 8.0) {
            if (!roof && !Double.isNaN(s.spikedFrom)) {
                // In the spike branch drop is not cleared, so a mob that lands from a spike also
                // takes its fall damage below.
                spikeLands(s, speed);
            } else {
                if (fall >= HARD_LANDING) {
                    slam(s, speed);
                }
                blow(s, speed, drop);
                drop = 0.0F; // the fall damage went into the blow: one landing must not hurt twice
            }
        } else if (!roof) {
            // Horizontal speed times TICK is this tick's slide: 4 blocks per second skids 0.2
            // blocks.
            skid(s, new Vector3d(s.velocity.x, 0.0, s.velocity.z).length() * TICK);
        }
        if (drop > 0.0F) {
            hurtBy(s, drop); // landings too slow for a blow still take fall damage
        }
        // Touch runs on a fresh landing or while spike gore is pending; after spikeLands both
        // hold, so the gore bursts within this same call.
        if (!s.grounded || s.pulpForce > 0.0) {
            touch(s);
        }
        // Set last, so the checks above see whether the body was airborne.
        s.grounded = true;
    }

    /** A slime hitting hard enough bursts. */
    private static void burstSlime(Shot s, double speed) {
        // Needs a slime body, speed of at least burstSpeed, and HeroBlast.mayTouch for the hero.
        if (s.body instanceof Slime slime && speed >= SlimeBurst.burstSpeed() && HeroBlast.mayTouch(s.hero, slime)) {
            SlimeBurst.at(slime, speed, new Vec3(s.velocity.x, s.velocity.y, s.velocity.z), HeroBlast.force(s.hero));
        }
    }

    /** Mark the flight as having touched something, tell clients, and burst a pending spike as gore. */
    private static void touch(Shot s) {
        // Callers touch after changing the velocity, so tellOn sends the velocity after the
        // bounce.
        s.touched = true;
        tellOn(s);
        if (s.pulpForce > 0.0) {
            HeroGore.burst(s.hero, s.level, s.id, s.at, s.pulpForce);
            s.pulpForce = 0.0;
        }
    }

    /** Hurt the flying body by the speed of an impact. */
    private static void blow(Shot s, double speed) {
        blow(s, speed, 0.0F);
    }

    /** @param atLeast the least damage dealt, such as a landing's fall damage. */
    private static void blow(Shot s, double speed, float atLeast) {
        blow(s, speed, atLeast, 1.0);
    }

    /**
     * @param share how much of the impact damage this body takes.
     */
    private static void blow(Shot s, double speed, float atLeast, double share) {
        // Deals the larger of the scaled wallDamage and atLeast. paid is raised afterwards, so
        // wallDamage sees the earlier highest, and clearing skid restarts skid accounting after
        // every blow.
        hurtBy(s, Math.max((float) (HeroMath.wallDamage(speed, s.paid) * share), atLeast));
        s.paid = Math.max(s.paid, speed);
        s.skid = 0.0;
    }

    private static void hurtBy(Shot s, float damage) {
        // Nothing is dealt to a prop, to a dead body, or for zero damage.
        if (s.body != null && s.body.isAlive() && damage > 0.0F) {
            HeroBlast.hurt(s.hero, s.body, damage);
        }
    }

    /** A spiked body hits the ground: a blast around it and crushing damage to it. */
    private static void spikeLands(Shot s, double speed) {
        // The height fallen since the spike (spikedFrom minus the current y) goes into the force
        // together with the speed; clearing spikedFrom limits this to one landing.
        double force = HeroMath.spikeForce(speed, s.spikedFrom - s.at.y);
        s.spikedFrom = Double.NaN;
        HeroBlast.slam(s.hero, s.level, s.at, force / 0.9,
                force, s.body);
        s.paid = Math.max(s.paid, speed);
        // The gore bursts on the next touch.
        s.pulpForce = force;
        HeroGore.crush(s.hero, s.body, HeroMath.spikeDamage(force), false);
    }

    private static void slam(Shot s, double speed) {
        // One slam per SLAM_GAP ticks. Crunch volume is 0.8 plus the force and pitch is 1.1 minus
        // half of it: a force of 0.4 gives 1.2 and 0.9.
        if (s.age - s.slamAge < SLAM_GAP) {
            return;
        }
        s.slamAge = s.age;
        Vec3 where = s.box().getCenter();
        HeroBlast.impact(s.level, where, HeroMath.forceOf(speed), s.id);
        HeroSerum.sound(s.level, where, "hero.crunch", 0.8F + (float) HeroMath.forceOf(speed), 1.1F - 0.5F * (float) HeroMath.forceOf(speed));
        HeroSerum.sound(s.level, where, "hero.thud", 1.0F, 0.8F);
    }

    /**
     * Strike every body along the way, in the order they are met, while the
     * flight is fast enough.
     */
    private static void strikeAlong(Shot s, AABB box, Vec3 moved) {
        // BodySweep.along gives the bodies met, in order. The filter skips the flight's own body,
        // the hero, its own id, dead bodies, spectators, non-pickable entities, armor stands,
        // bodies already struck, bodies held by a grabber, and players the hero may not grab
        // standing.
        for (LivingEntity e : BodySweep.along(s.level, box, moved, SLOP,
                e -> e != s.body && e != s.hero && e.getId() != s.id && e.isAlive()
                        && !e.isSpectator() && e.isPickable() && !(e instanceof ArmorStand)
                        && !s.struck.contains(e.getId())
                        && ((SharedBodies.body(s.level, e.getId())) == null
                        || SharedBodies.body(s.level, e.getId()).grabber() == null)
                        && (!(e instanceof Player p) || MobGrabs.mayGrabStanding(s.hero, p)))) {
            // Checked for each body because every strike slows the flight; once it is under 5
            // blocks per second, the rest of the sweep is passed over.
            if (s.speed() >= 5.0) {
                strike(s, e);
            }
        }
    }

    private static void strike(Shot s, LivingEntity e) {
        // Added before the crush check, so a body landed on is not struck again either.
        s.struck.add(e.getId());
        // A hit ends the ramp.
        s.pushed = 1.0;
        double speed = s.speed();
        double weight = MobGrabs.reactionMass(e);
        // Unit direction of flight; strikeAlong only calls this at 5 blocks per second or more, so
        // speed is never zero here.
        Vec3 way = new Vec3(s.velocity.x, s.velocity.y, s.velocity.z).scale(1.0 / speed);
        Vec3 off = e.getBoundingBox().getCenter().subtract(s.box().getCenter());
        // A body falling steeply onto another may land on it and crush it.
        if (s.body != null && way.y < -0.7
                && Crush.landedOn(s.level, s.body, s.hero, BodyCrash.massKg(s.body), -s.velocity.y, null, e)) {
            HeroSerum.sound(s.level, e.getBoundingBox().getCenter(), "hero.thud", 1.2F, 0.8F);
            return;
        }
        // Along the flight plus a small nudge away from the other body's centre.
        Vec3 out = way.add(off.lengthSqr() < 1.0E-4 ? Vec3.ZERO : off.normalize().scale(0.4)).add(0.0, 0.2, 0.0).normalize();
        // The flung speed depends on the impact speed and on both masses.
        double flung = HeroMath.struckSpeed(speed, s.mass, weight);
        HeroBlast.unseat(s.hero, e);
        HeroBlast.hurt(s.hero, e, HeroMath.bowlDamage(speed));
        // The striking flight keeps part of its speed, by the masses.
        s.velocity.mul(HeroMath.keptShare(s.mass, weight));
        // A followed flight's velocity comes from the client, so no correction is sent for it.
        if (!s.led()) {
            tellOn(s); // the velocity changed: tell clients
        }
        Vec3 where = e.getBoundingBox().getCenter();
        HeroSerum.sound(s.level, where, "hero.thud", 1.2F, 1.0F);
        HeroBlast.impact(s.level, where, HeroMath.forceOf(speed) * 0.7);
        // A body killed by this hit flies on as a prop flight with its id and no entity; a living
        // one flies on only if HeroBlast.hurl returns true.
        if (!e.isAlive()) {
            // A killed body flies on without its entity.
            HeroBlast.tellStruck(e, out, flung);
            knockOn(s, e.getId(), null, e.position(), out.scale(flung));
        } else if (HeroBlast.hurl(s.hero, e, out, flung)) {
            knockOn(s, e.getId(), e, e.position(), out.scale(flung));
        }
    }

    /**
     * Tell nearby clients the flight's position and velocity, so their
     * simulation follows bounces and hits.
     */
    private static void tellOn(Shot s) {
        // Carries the id, position and velocity as floats; the packet is kept in lastTold for
        // tests and sent to clients within 96 blocks of the flight.
        HeroFxPacket told = new HeroFxPacket((byte) 8, s.id, s.at.x, s.at.y, s.at.z,
                (float) s.velocity.x, (float) s.velocity.y, (float) s.velocity.z,
                1.0F);
        lastTold = told;
        VisceralNetwork.sendNear(s.level, s.at, 96.0, told);
    }

    @Nullable
    public static HeroFxPacket testLastTold() {
        return lastTold;
    }

    /** Lets tests mark a flight as spiked directly. */
    public static void testSpiked(ServerPlayer hero, int id) {
        spiked(hero, id);
    }

    /**
     * First flight with this id in any level; 0 when there is none.
     */
    public static double testSpeed(int id) {
        for (Shot s : SHOTS) {
            if (s.id == id) {
                return s.speed();
            }
        }
        return 0.0;
    }

    /** The velocity of the flight with {@code id}, direction included. */
    public static Vec3 testVelocity(int id) {
        for (Shot s : SHOTS) {
            if (s.id == id) {
                return new Vec3(s.velocity.x, s.velocity.y, s.velocity.z);
            }
        }
        return Vec3.ZERO;
    }

    /**
     * Empties the flights of every level and forgets the last packet.
     */
    static void clear() {
        SHOTS.clear();
        lastTold = null;
    }

    /** Drop every flight of {@code hero}. */
    static void forget(ServerPlayer hero) {
        // Only this hero's flights, in every level.
        SHOTS.removeIf(s -> s.hero == hero);
    }
}
