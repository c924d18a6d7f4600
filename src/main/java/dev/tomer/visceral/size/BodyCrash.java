/*
 * Watches knocked-down living bodies and moving corpses tick by tick, and turns sudden speed loss
 * against walls into block breaking, a change of course and damage. At the end of each server
 * tick, tick() walks every level, samples each body into a Track held in LIVING or DEAD, and drops
 * tracks that were not refreshed under the current tick stamp. For each sampled body, either crash
 * handles a speed drop with a wall ahead, or ahead handles a fast breaker in open space. Both use
 * through to pick and break blocks via ImpactMath.plough, push to change motion and notify
 * clients, and hurt to charge damage once per 8-tick window through HURT. clear resets all three
 * maps.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.Fireworks;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroBowling;
import dev.tomer.visceral.hero.HeroGrip;
import dev.tomer.visceral.hit.BodyWeight;
import dev.tomer.visceral.hit.GrabPush;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.RagdollImpactPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bodies in flight, hitting things: a knocked-down body skidding into walls, and a moving corpse.
 *
 * <p>Each tick the velocity of every tracked body is sampled. A body that was fast and has lost
 * speed against a wall crashes: a heavy enough body ploughs through the blocks in its way, and the
 * body is hurt for the speed it lost. A fast heavy body with no wall ahead still breaks what lies
 * in its path.
 */
public final class BodyCrash {

    static final double LOOK_TICKS = 3.0;
    static final double STEP = 0.5;
    public static final int GAP = 8;
    /** Ticks after which an unmoved body's velocity is re-derived anyway. */
    static final int STALE = 4;
    /** Blocks per tick beyond which a move is taken as a teleport rather than motion. */
    static final double JUMP = 3.0;
    /**
     * Passed with the game time to SharedBodies.deadMoving when choosing which corpses to sample.
     */
    static final int POSED = 5;
    /** The cap on a tracked fall speed. */
    static final double MOST_FALL = 50.0;

    /**
     * Per-body mutable sample state, created on first sight and updated once per tick while the
     * body stays in its map.
     */
    private static final class Track {
        /** Where it stood. Null until first seen, so the first sample yields no velocity. */
        @Nullable
        Vec3 at;
        /** When it was there, in game ticks. */
        long when;
        /** The current velocity, in blocks per second. */
        Vec3 velocity = Vec3.ZERO;
        /** The velocity before the current one. */
        Vec3 before = Vec3.ZERO;
        /** The fastest downward speed of the current fall. */
        double falling;
        /** The server tick that last confirmed this body; the map forgets what stops returning. */
        int seen;

        /** Derives the velocity from position samples; a move too large for the time passed resets it. */
        void sample(Vec3 where, long now) {
            // before is shifted first, so it holds the previous velocity even when this call
            // derives no new one.
            before = velocity;
            // A first sample, or one at the same or an earlier tick, only records the position and
            // leaves the velocity as it was.
            if (at != null && now > when) {
                double moved = where.distanceTo(at);
                // With JUMP 3 and 2 ticks elapsed, a move of 7 blocks exceeds 6, so it is treated
                // as a teleport. Zeroing both velocities keeps the teleport from reading as a
                // crash.
                if (moved > JUMP * (now - when)) {
                    velocity = Vec3.ZERO;
                    before = Vec3.ZERO;
                    at = where;
                    when = now;
                    return;
                }
                // Moves under 1e-4 keep the old velocity and the old anchor until STALE ticks
                // pass, then the velocity is recomputed over the whole span.
                if (moved > 1.0e-4 || now - when >= STALE) {
                    // Converts blocks per tick into blocks per second; moving 0.5 blocks in 1 tick
                    // gives 10.
                    velocity = where.subtract(at).scale(20.0 / (now - when));
                    at = where;
                    when = now;
                }
                return;
            }
            at = where;
            when = now;
        }

        /** Takes the velocity as given. */
        void set(Vec3 where, long now, Vec3 v) {
            // Shifts before the same way sample does, so crash detection sees the same pair of
            // velocities whichever path set them.
            before = velocity;
            velocity = v;
            at = where;
            when = now;
        }
    }

    /** The living bodies followed between ticks; entries not seen this tick are dropped. */
    private static final Map<Entity, Track> LIVING = Collections.synchronizedMap(EntityKeys.weakMap());

    /** The moving corpses followed between ticks, weakly keyed so a discarded corpse is released. */
    private static final Map<SharedBodies.Body, Track> DEAD = Collections.synchronizedMap(new WeakHashMap<>());

    /** The crash damage recently charged to a body, so repeated hits in a short window are charged once. */
    private record Charge(long at, float amount) {}
    private static final Map<Entity, Charge> HURT = Collections.synchronizedMap(EntityKeys.weakMap());

    private BodyCrash() {
    }

    /**
     * When the config is not loaded yet, the setting throws IllegalStateException and impacts
     * count as on.
     */
    static boolean on() {
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.bodyImpacts);
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, so each server tick samples once.
        if (event.phase != TickEvent.Phase.END) return;
        LogOnce.guard("a body's crash", () -> tick(event.getServer()));
    }

    private static void tick(MinecraftServer server) {
        // Turning the feature off forgets all tracks, so no stale velocity survives until it is
        // switched back on. HURT is kept.
        if (!on()) {
            LIVING.clear();
            DEAD.clear();
            return;
        }
        // The server tick count tags freshness, while each level's game time below serves as the
        // sampling clock.
        int stamp = server.getTickCount();
        for (ServerLevel level : server.getAllLevels()) {
            long now = level.getGameTime();
            for (LivingEntity e : Knockdowns.downedIn(level)) living(level, e, now, stamp);
            for (SharedBodies.Body b : SharedBodies.deadMoving(level, now, POSED)) dead(level, b, now, stamp);
        }
        synchronized (LIVING) {
            // Iterating a synchronizedMap's values view needs the map's own lock; any body not
            // seen this tick is forgotten here.
            LIVING.values().removeIf(t -> t.seen != stamp);
        }
        synchronized (DEAD) {
            DEAD.values().removeIf(t -> t.seen != stamp);
        }
    }

    /**
     * A body's mass, in kilograms, as the size terrain reckons it.
     */
    public static double massKg(LivingEntity e) {
        return SizeTerrain.massKg(e);
    }

    /**
     * Whether {@link ImpactMath#breaker this body breaks what it hits}.
     */
    public static boolean heavy(LivingEntity e) {
        return ImpactMath.breaker(SizeTerrain.massKg(e), BodySize.scale(e));
    }

    private static void living(ServerLevel level, LivingEntity e, long now, int stamp) {
        SharedBodies.Body held = SharedBodies.body(level, e.getId());
        // A body that no longer qualifies loses its track, so its velocity starts fresh if it
        // qualifies again.
        if (!e.isAlive() || e.isSpectator() || e.isPassenger() || e.isInWater() || e.isInLava()
                || Knockdowns.isTethered(e) || HeroBowling.pathLeads(e) || HeroGrip.places(e)
                || held != null && held.grabber() != null
                // creative players are skipped unless they count as creative giants
                || e instanceof Player p && p.isCreative() && !Knockdowns.creativeGiant(p)) {
            LIVING.remove(e);
            return;
        }
        Track t = LIVING.computeIfAbsent(e, k -> new Track());
        t.seen = stamp;
        // A body led by its ragdoll is read from its positions; otherwise the server's own motion is taken.
        boolean led = !(e instanceof Mob) || Knockdowns.bodyLeads(e);
        // Only mobs ask for a ragdoll position; a null answer falls back to the entity position.
        Vec3 body = e instanceof Mob ? Knockdowns.bodyAt(e) : null;
        Vec3 at = body != null ? body : e.position();
        // Delta movement is in blocks per tick, so multiplying by 20 matches the blocks-per-second
        // velocity that sample derives.
        if (led) t.sample(at, now); else t.set(at, now, e.getDeltaMovement().scale(20.0));
        Vec3 v = t.velocity;
        Vec3 before = t.before;
        double s = BodySize.scale(e);
        AABB box = flightBox(e, at, s);
        if (led) landing(e, t, v, s, box);
        // 36 is 6 squared: when both the current and the previous speed are under 6 blocks per
        // second, nothing can crash.
        if (v.lengthSqr() < 36.0 && before.lengthSqr() < 36.0) return;
        double mass = SizeTerrain.massKg(e);
        // Using the previous motion without its downward part keeps a drop onto the floor from
        // counting as a wall hit.
        Vec3 into = sideways(before);
        double lost = ImpactMath.crashed(into, v);
        // A crash needs both lost speed and a blocked box; otherwise the current sideways motion
        // may still plough through blocks in open space.
        if (lost > 0 && wallAhead(level, e, box, into)) crash(level, e, null, t, box, into, v, s, mass, led, now);
        else ahead(level, e, null, t, box, sideways(v), s, mass, led, now);
    }

    /**
     * The body's box at its current position, raised to at least half its standing height.
     */
    static AABB flightBox(LivingEntity e, Vec3 at, double s) {
        // Shifts the entity box by the gap between the entity and the sampled position, so it
        // follows the ragdoll.
        AABB box = e.getBoundingBox().move(at.subtract(e.position()));
        double tall = Dims.height(e.getDimensions(Pose.STANDING)) * s * 0.5;
        // Example: a standing height of 1.8 at scale 2 makes tall 1.8, so a prone box 0.6 high is
        // raised to 1.8 from its minY.
        return box.getYsize() >= tall ? box : new AABB(
                box.minX, box.minY, box.minZ, box.maxX, box.minY + tall, box.maxZ);
    }

    /**
     * The motion without its downward part.
     */
    static Vec3 sideways(Vec3 v) {
        return new Vec3(v.x, Math.max(0, v.y), v.z);
    }

    /**
     * Tracks the fall of a large body and reports its landing to the size terrain once the
     * downward speed drops off.
     */
    private static void landing(LivingEntity e, Track t, Vec3 v, double s, AABB box) {
        // Only bodies at scale 1.5 or more report landings.
        if (s < 1.5) return;
        // falling keeps the peak downward speed of the current fall, capped at MOST_FALL.
        if (v.y < -t.falling) {
            t.falling = Math.min(MOST_FALL, -v.y);
        } else if (t.falling >= 6.0 && v.y > -t.falling * 0.3) {
            double speed = t.falling;
            t.falling = 0;
            SizeTerrain.landedAt(e, s, speed, box);
        }
    }

    /**
     * Whether anything blocks the box, lifted half a block off the ground, when moved 0.3 blocks
     * along {@code way}.
     */
    static boolean wallAhead(ServerLevel level, @Nullable Entity e, AABB box, Vec3 way) {
        // A near-zero direction cannot be normalized and counts as open.
        if (way.lengthSqr() < 1.0e-8) return false;
        // Raising the bottom by half a block ignores floor and low steps, and the top stays at
        // least 0.1 above that bottom so a flat box still has height.
        AABB lifted = new AABB(box.minX, box.minY + 0.5, box.minZ,
                box.maxX, Math.max(box.minY + 0.5 + 0.1, box.maxY), box.maxZ);
        return !level.noCollision(e, lifted.move(way.normalize().scale(0.3)));
    }

    // ─── Crashes ────────────────────────────────────────────────────────────────

    /**
     * A body that hit a wall: a breaker ploughs through it if it can and keeps the speed left;
     * otherwise the body is hurt for the speed it lost and stopped against the wall.
     */
    private static void crash(ServerLevel level, @Nullable LivingEntity e, @Nullable SharedBodies.Body dead,
                              Track t, AABB box, Vec3 before, Vec3 now, double s, double mass, boolean led, long time) {
        // dir is the unit direction of the pre-impact sideways motion.
        double speed = before.length();
        Vec3 dir = before.scale(1.0 / speed);
        // Speed kept along the old direction; bouncing back counts as 0.
        double on = Math.max(0, now.dot(dir));
        boolean breaker = ImpactMath.breaker(mass, s);
        // A breaker in a level with no room left for terrain changes skips the crash entirely,
        // with no damage and no stop.
        if (breaker && SizeTerrain.roomLeft(level) == 0) return;
        ImpactMath.Plough p = breaker ? through(level, e, box, before, s, mass) : null;
        // Keeps the plough's speed only when at least one block broke and nothing refused the
        // break.
        if (p != null && p.broken() > 0 && !p.blocked()) {
            Vec3 after = dir.scale(p.speed());
            push(level, e, dead, after.subtract(now), led);
            t.velocity = after;
            hurt(e, damage(e, ImpactMath.lost(speed, p.speed()), s), time);
            return;
        }
        // The non-breaking path, also taken when through broke nothing or was blocked: damage
        // follows the speed lost along the old direction.
        hurt(e, damage(e, ImpactMath.lost(speed, on), s), time);
        Vec3 kept = ImpactMath.inelastic(now, dir.scale(-1), 1.0);
        // Pushes and stores the kept velocity only when it differs from the current one by more
        // than 1e-3 blocks per second.
        if (kept.distanceToSqr(now) > 1.0e-6) {
            push(level, e, dead, kept.subtract(now), led);
            t.velocity = kept;
        }
    }

    /**
     * No wall in the way, but a fast breaker: it ploughs through whatever lies in its path, is slowed
     * by what it broke and hurt for the speed it lost.
     */
    private static void ahead(ServerLevel level, @Nullable LivingEntity e, @Nullable SharedBodies.Body dead,
                              Track t, AABB box, Vec3 way, double s, double mass, boolean led, long time) {
        double speed = way.length();
        // Open-space ploughing needs at least 6 blocks per second and a body heavy enough to break
        // blocks.
        if (speed < 6.0 || !ImpactMath.breaker(mass, s)) return;
        ImpactMath.Plough p = through(level, e, box, way, s, mass);
        // Nothing broken means no slowdown and no damage.
        if (p.broken() == 0) return;
        // Example: a speed of 10 left at 7 gives a change of -0.3 times way, which slows the body
        // to 7 along its path.
        Vec3 change = way.scale(p.speed() / speed - 1.0);
        push(level, e, dead, change, led);
        // Adds the change to the full tracked velocity, so any downward part is kept.
        t.velocity = t.velocity.add(change);
        hurt(e, damage(e, ImpactMath.lost(speed, p.speed()), s), time);
    }

    /**
     * Ploughs a body moving along {@code way} through the solid blocks just ahead of its box,
     * nearest first along the motion, and returns what broke and the speed left.
     */
    public static ImpactMath.Plough through(ServerLevel level, @Nullable LivingEntity body, AABB box,
                                            Vec3 way, double s, double mass) {
        double speed = way.length();
        // A near-zero speed breaks nothing and avoids dividing by zero below.
        if (speed < 1.0e-6) return new ImpactMath.Plough(0, false, speed);
        Vec3 dir = way.scale(1.0 / speed);
        // way is in blocks per second, so at 10 blocks per second the probe reaches 1.5 blocks
        // ahead, growing only on the side it moves toward.
        AABB probe = box.expandTowards(way.scale(0.15));
        List<BlockPos> cells = new ArrayList<>();
        // The -1e-7 keeps a box ending exactly on a block edge, such as maxX 3.0, from taking in
        // the next cell.
        for (int x = (int) Math.floor(probe.minX); x <= (int) Math.floor(probe.maxX - 1e-7); x++)
            for (int z = (int) Math.floor(probe.minZ); z <= (int) Math.floor(probe.maxZ - 1e-7); z++)
                for (int y = (int) Math.floor(probe.minY); y <= (int) Math.floor(probe.maxY - 1e-7); y++) {
                    // Cells whose top is at or below half a block above the feet count as ground.
                    if (y + 1 <= box.minY + 0.5) continue; // under its feet
                    if (x + 1 > box.minX && x < box.maxX && z + 1 > box.minZ && z < box.maxZ
                            && y + 1 > box.minY && y < box.maxY) continue; // a cell the body already overlaps
                    BlockPos p = new BlockPos(x, y, z);
                    // Unloaded cells are never read or broken.
                    if (!SizeTerrain.loaded(level, p)) continue;
                    BlockState state = level.getBlockState(p);
                    // Only blocks that have a collision shape are ploughed.
                    if (!state.isAir() && !state.getCollisionShape(level, p).isEmpty()) cells.add(p);
                }
        if (cells.isEmpty()) return new ImpactMath.Plough(0, false, speed);
        // Nearest first along the velocity, lower first on ties.
        Vec3 mid = box.getCenter();
        // Orders cells by their centre's projection on the motion, measured from the box centre.
        cells.sort(Comparator.<BlockPos>comparingDouble(p -> (p.getX() + 0.5 - mid.x) * dir.x
                        + (p.getY() + 0.5 - mid.y) * dir.y + (p.getZ() + 0.5 - mid.z) * dir.z)
                .thenComparingInt(Vec3i::getY));
        // Living bodies ask SizeTerrain for permission. Corpses need SizeTerrain switched on and
        // the mobGriefing rule.
        boolean may = body != null ? SizeTerrain.allowed(level, body)
                : SizeTerrain.on() && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        // A refused break reports blocked at full speed, which sends crash to its stop-and-hurt
        // path.
        if (!may) return new ImpactMath.Plough(0, true, speed);
        double[] costs = new double[cells.size()];
        for (int i = 0; i < costs.length; i++) {
            BlockPos p = cells.get(i);
            costs[i] = SizeTerrain.cost(level, p, level.getBlockState(p));
        }
        // The break budget is the smaller of SizeTerrain's budget and the room left in this level.
        return ImpactMath.plough(mass, s, speed, costs,
                Math.min(SizeTerrain.budget(), SizeTerrain.roomLeft(level)),
                i -> {
                    BlockPos p = cells.get(i);
                    // The state is read again because earlier breaks may have changed the cell.
                    // Corpses break only while the level has room this tick, with no entity and
                    // the configured drops.
                    BlockState state = level.getBlockState(p);
                    return body != null ? SizeTerrain.smash(level, body, p, state)
                            : SizeTerrain.roomThisTick(level)
                            && SizeTerrain.breakBlock(level, p, SizeTerrain.drops(), null);
                });
    }

    /**
     * Applies the change of course to a living body that is not led by its ragdoll, and tells the
     * clients about it, for a living body or a corpse.
     */
    private static void push(ServerLevel level, @Nullable LivingEntity e, @Nullable SharedBodies.Body dead,
                             Vec3 change, boolean led) {
        if (e != null) {
            // A body led by its ragdoll gets only the client packet; its motion is left alone.
            if (!led) {
                // change is in blocks per second, and 0.05 turns it into blocks per tick.
                e.setDeltaMovement(e.getDeltaMovement().add(change.scale(0.05)));
                // These flags have the server resend the entity's motion.
                e.hasImpulse = true;
                e.hurtMarked = true;
            }
            VisceralNetwork.sendToTrackers(e, new HeroFxPacket((byte) 31,
                    e.getId(), e.getX(), e.getY(), e.getZ(),
                    (float) change.x, (float) change.y, (float) change.z, 0f));
        } else if (dead != null) {
            Vec3 at = dead.at();
            // Corpses have no entity to track, so the packet goes to players within 96 blocks of
            // the corpse's position.
            VisceralNetwork.sendNear(level, at, 96.0, new HeroFxPacket((byte) 31,
                    dead.id, at.x, at.y, at.z,
                    (float) change.x, (float) change.y, (float) change.z, 0f));
        }
    }

    /**
     * A crash's damage for the speed lost. A grown body whose max health falls short of what its
     * size calls for takes proportionally less.
     */
    static float damage(@Nullable LivingEntity e, double lost, double s) {
        float d = ImpactMath.damage(lost, s);
        if (e != null && s > 1.0 && !(d <= 0f)) {
            double own = BodySize.ownMaxHealth(e);
            double share = ImpactMath.sizeShare(s);
            // An unknown own max health makes has equal the share, so the damage is not reduced.
            double has = own > 0 && Double.isFinite(own) ? e.getMaxHealth() / own : share;
            // Example: with has 1.5 and a share of 2, damage 10 becomes 7.5.
            return has >= share ? d : (float) (d * Math.max(0, has) / share);
        }
        return d;
    }

    /**
     * Hurts a living body for a crash, charging only what was not already charged recently; a
     * player is never killed by it.
     */
    private static void hurt(@Nullable LivingEntity e, float amount, long now) {
        // Corpses (a null entity), zero damage, dead bodies and bodies that
        // CarnivoreBite.mouthCalm reports are never hurt here.
        if (e == null || amount <= 0 || !e.isAlive() || CarnivoreBite.mouthCalm(e)) return;
        float owed = owed(e, amount, now);
        // Players get the amount reduced by nonLethal against their current health.
        if (e instanceof Player) owed = RagdollImpactPacket.nonLethal(e.getHealth(), owed);
        // Amounts under 0.5 are dropped.
        if (owed >= 0.5f) e.hurt(e.damageSources().flyIntoWall(), owed);
    }

    /** The part of {@code amount} not already charged to this body within the last 8 ticks. */
    public static float owed(LivingEntity e, float amount, long now) {
        Charge c = HURT.get(e);
        // A window is recent from its first tick for 8 ticks; a clock that reads earlier than the
        // stored tick starts a new window.
        boolean recent = c != null && now >= c.at() && now - c.at() < 8;
        float paid = recent ? c.amount() : 0f;
        float owed = Math.max(0f, amount - paid);
        // Keeps the window's start and the highest amount. Example: 5 at tick t, then 7 at t+3,
        // owes 2 and stores 7; then 6 at t+5 owes 0; from t+8 a new window begins.
        if (owed > 0f) HURT.put(e, new Charge(recent ? c.at() : now, Math.max(amount, paid)));
        return owed;
    }

    // ─── Corpses ────────────────────────────────────────────────────────────────

    private static void dead(ServerLevel level, SharedBodies.Body b, long now, int stamp) {
        // Grabbed or lit corpses lose their track.
        if (b.grabber() != null || Fireworks.litCorpse(b.id)) {
            DEAD.remove(b);
            return;
        }
        double s = BodySize.deadScale(b.id);
        double mass = BodyWeight.ragdollMass(GrabPush.weightOf(b));
        // only corpses heavy enough to break blocks are followed
        if (!ImpactMath.breaker(mass, s)) return;
        Track t = DEAD.computeIfAbsent(b, k -> new Track());
        t.seen = stamp;
        Vec3 at = b.at();
        // Corpses are sampled on their pose clock, so velocity spans pose updates rather than game
        // ticks.
        t.sample(at, b.posedAt());
        Vec3 v = t.velocity;
        Vec3 before = t.before;
        if (v.lengthSqr() < 36.0 && before.lengthSqr() < 36.0) return;
        double side = deadSide(b, s);
        // A cube of side deadSide around the corpse, with its floor 0.3 below the corpse position.
        AABB box = new AABB(at.x - side / 2, at.y - 0.3, at.z - side / 2,
                at.x + side / 2, at.y - 0.3 + side, at.z + side / 2);
        Vec3 into = sideways(before);
        // Corpses always pass led as true, so push only sends the packet.
        if (ImpactMath.crashed(into, v) > 0 && wallAhead(level, null, box, into))
            crash(level, null, b, t, box, into, v, s, mass, true, now);
        else ahead(level, null, b, t, box, sideways(v), s, mass, true, now);
    }

    /**
     * The side of a corpse's crash box: its entity type's width times its scale, at least 0.6 and at
     * most twice the scale.
     */
    static double deadSide(SharedBodies.Body b, double s) {
        // A missing record or an unknown type counts as width 0.6.
        double base = b.record == null ? 0.6
                : EntityType.byString(b.record.type)
                .map(type -> (double) Dims.width(type.getDimensions())).orElse(0.6);
        // Width 0.6 at scale 3 gives 1.8; at scale 0.5 it gives 0.3, which is raised to 0.6.
        return Math.max(0.6, Math.min(2.0 * s, base * s));
    }

    /**
     * Forgets every tracked body and charge.
     */
    public static void clear() {
        // HURT is cleared here too, unlike when the feature is switched off.
        LIVING.clear();
        DEAD.clear();
        HURT.clear();
    }
}
