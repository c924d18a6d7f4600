/*
 * Keeps, per hero entity id, one hand holding one corpse ragdoll, and each call to frame() moves
 * every hold forward. For each hold, frame() takes the grip once the named body exists, eases the
 * fist after the eye, pins the body toward it through a HandCarry, rolls back or lifts bodies out
 * of blocks, and switches ghosting by carry speed. Server packets (onPacket, slammed, thrown,
 * struck, slowed) and local input (predict, launch, power) change the shared static state: HELD,
 * STILL_GHOSTS, LAUNCHES, ownThrow and snatchedId. A hold ends through free (with a release
 * motion) or drop (without one). Throws go through fling, which sets a tumble and queues a Launch;
 * push() then feeds in the Launch's velocity share by share at the start of each frame.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hero.HeroSlamMath;
import dev.tomer.visceral.hero.HeroTitan;
import dev.tomer.visceral.net.HeroAskPacket;
import dev.tomer.visceral.net.HeroGripPacket;
import dev.tomer.visceral.net.HeroLaunchPacket;
import dev.tomer.visceral.physics.HandCarry;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Client side of a hero's grab: keeps each grabbed ragdoll pinned to its hero's fist, keeps it out of
 * blocks, ghosts it at speed, and runs the flight of thrown, struck and slowed bodies.
 */
final class HeroHold {

    /** Pin stiffness per kilogram of the held piece. */
    private static final double STIFFNESS = 4000.0;

    /** How fast the carried body's facing follows the hero's turn. */
    private static final double HOLD_RATE = 20.0;

    /** The turn rate toward the held facing. */
    private static final double HOLD_PULL = 12.0;

    /** From this carry speed the hold on the facing starts to loosen. */
    private static final double HOLD_GIVE_FROM = 12.0;

    /** By this carry speed it has loosened fully. */
    private static final double HOLD_GIVE_AT = 35.0;

    /** The share of the hold given up at full speed. */
    private static final double HOLD_GIVE = 0.5;

    /** A push handed to a thrown piece's velocity over a ramp, share by share. */
    private static final class Launch {
        /**
         * The corpse whose piece is flung; push() discards the launch once this body is invalid,
         * held by a hero or dragged.
         */
        final Corpse body;
        /**
         * Island mask of the flung bodies, taken once by fling at the throw; every later share
         * goes to exactly these bodies.
         */
        final boolean[] piece;

        /** The whole velocity the throw adds to every body of the piece. */
        final Vector3d push;

        /** How long the push takes to be handed over, passed to the ramp. */
        final double ramp;

        /**
         * RenderState time the throw started; pushOn measures ramp progress as now minus this.
         */
        final double at;

        /** The share of {@link #push} applied so far; the launch is spent when it reads 1. */
        double pushed;

        Launch(Corpse body, boolean[] piece, Vector3d push, double ramp, double at) {
            this.body = body;
            this.piece = piece;
            this.push = push;
            this.ramp = ramp;
            this.at = at;
        }
    }

    /**
     * Ramping throw pushes, at most one per corpse, because fling removes any earlier entry for
     * the same body before it adds a new one.
     */
    private static final List<Launch> LAUNCHES = new ArrayList<>();

    /** How long a released ghost stays ghosted at most before it is made solid again. */
    private static final double GHOST_AFTER = 1.0;

    /** How long a predicted grab waits for the server's grip before it is dropped. */
    private static final double GUESS_SECONDS = 2.0;

    /** Ghost above this carry speed. */
    private static final double GHOST_FROM = 14.0;

    /** A ghost comes back only well under the ghosting speed - no flicker at the boundary. */
    private static final double GHOST_UNDER = 9.0;

    /** Seconds between clearance probes of a slow ghost. */
    private static final double GHOST_CHECK = 0.1;

    /** How far below the hand a dive looks for ground, before speed is added. */
    private static final double DIVE_LOOK = 2.4;

    /** Gap kept between the fist and a wall; also the half-width of the ground probe. */
    private static final double WALL_CLEARANCE = 0.3;

    /** The share of its spin a released piece keeps. */
    private static final double RELEASE_SPIN = 0.5;

    /** Length of a thrown body's flight window, in seconds. */
    static final double FLIGHT_SECONDS = 4.0;

    /**
     * One hero's hand on one body id. It is created as soon as the id is known, with body and pin
     * still null, and hold() fills it in once the corpse exists.
     */
    private static final class Held {
        final int heroId;
        final int bodyId;
        /** The grabbed corpse; null until the grip has been taken. */
        @Nullable Corpse body;
        /** The pin holding the body; null until the grip has been taken. */
        @Nullable Pin pin;
        /** The carry that moves the pinned body toward the hand. */
        final HandCarry carry = new HandCarry();
        /** Body point -> fist offset captured at grab, eased away over {@link #settle}. */
        final Vector3d off = new Vector3d();
        /** Seconds the grab offset takes to ease out. */
        double settle;
        /** When the grip began, RenderState.now(). */
        double since;
        /** Last frame's RenderState time, for dt. */
        double last;
        /** RenderState.now() of the last ghost clearance probe. */
        double ghostChecked;
        /** A predicted grab the server has not confirmed yet. */
        boolean guess;
        /** Fist the grip follows this frame. */
        final Vector3d fist = new Vector3d();
        /** Fist relative to the eye, damped toward the derived hand so the arm lags the turn. */
        final Vector3d rel = new Vector3d();
        /** The smoothing velocity for {@link #rel}. */
        final Vector3d relVel = new Vector3d();
        /** Last frame's eye position. */
        final Vector3d eyes = new Vector3d();
        /** The hero's recent motion, eased; a release carries it. */
        final Vector3d moving = new Vector3d();
        /** Whether the lazy follow has started; the fist snaps to the hand until then. */
        boolean followed;
        /** The held piece's rotation at grab. */
        final Quaterniond heldTurn = new Quaterniond();
        /** The hero's yaw at grab; {@link #heldTurn} is relative to it. */
        float heldYaw;

        /** Each body's position before this frame's carry, rolled back on a new block intrusion. */
        final List<Vector3d> before = new ArrayList<>();
        /** The pin's compliance while firm; a slam's slack scales it. */
        double compliance;
        /** When slack last started - far enough back, it is long over. */
        double slackFrom = -10.0;
        /** How many seconds of slack the last slam earned. */
        double slackFor;

        Held(int heroId, int bodyId) {
            this.heroId = heroId;
            this.bodyId = bodyId;
        }
    }

    /**
     * Keyed by hero entity id, so a hero holds at most one body; a new grip replaces the old
     * entry.
     */
    private static final Map<Integer, Held> HELD = new HashMap<>();

    /** The corpse this client's hero threw last; its server echo must not be re-applied. */
    @Nullable private static Corpse ownThrow;
    /**
     * Starts well in the past, so no server throw counts as this client's own echo before the
     * first launch.
     */
    private static double ownThrowAt = -10.0;

    /** How long after a throw its echo is still treated as this client's own. */
    private static final double OWN_THROW_WAIT = 1.0;

    /** The body this client's own grab just snatched, waiting for its grip packet; -1 for none. */
    private static int snatchedId = -1;

    /** Released ghosted corpses, each with the time after which it is made solid regardless. */
    private static final Map<Corpse, Double> STILL_GHOSTS = new IdentityHashMap<>();

    /** The highest a body is stepped up out of a block. */
    private static final double MOST_LIFT = 1.5;

    /** The step of the upward search for free space. */
    private static final double LIFT_STEP = 0.125;

    /** An eye step longer than this in one frame is a teleport, not movement. */
    private static final double TELEPORT_STEP = 6.0;

    /** Ease of the tracked hero motion toward the measured movement, seconds. */
    private static final double MOVING_SMOOTHING = 0.06;

    private HeroHold() {
    }

    /**
     * Applies a server grip update: confirms a prediction, or binds the hero's hand to a new body
     * (none for -1), letting go of the one held before.
     */
    static void onPacket(HeroGripPacket p) {
        // A packet for the body already tracked, whether guessed or confirmed, only clears the
        // guess flag; nothing is re-pinned.
        Held had = HELD.get(p.heroId());
        if (had != null && had.bodyId == p.bodyId()) {
            had.guess = false; // the server confirmed the prediction: it was right
            return;
        }
        // an unconfirmed prediction is kept until it times out
        if (had != null && had.guess) return;
        // own hand re-latching on another body: release the ground-drag first
        Minecraft mc = Minecraft.getInstance();
        if (had != null && had.body != null && mc.player != null
                && p.heroId() == mc.player.getId() && CorpseDrag.holds(had.body)) {
            CorpseDrag.release();
        }
        // The old hold is removed and freed with keepGoing, so its body leaves with the hand's
        // motion. A body id of -1 is an empty hand, and nothing is put back.
        had = HELD.remove(p.heroId());
        if (had != null) free(had, true);
        if (p.bodyId() != -1) HELD.put(p.heroId(), new Held(p.heroId(), p.bodyId()));
    }

    /** Whether the corpse is held, or still in a hero throw's flight. */
    static boolean follows(Corpse c) {
        // heroFlightUntil is set to now plus FLIGHT_SECONDS by fling, and to at least one second
        // ahead by free.
        return bound(c) || c.heroFlightUntil > RenderState.now();
    }

    /** Where the hand holding this corpse is, or null when no hand holds it. */
    @Nullable
    static Vector3d scruff(Corpse c) {
        // Returns the HandCarry's own hand vector, not a copy, for the first Held on this corpse.
        for (Held h : HELD.values()) {
            if (h.body == c) return h.carry.hand;
        }
        return null;
    }

    /** Whether any hero's hand holds this corpse. */
    static boolean bound(Corpse c) {
        // A linear scan over all holds; a Held still waiting for its body has a null body and
        // never matches.
        for (Held h : HELD.values()) {
            if (h.body == c) return true;
        }
        return false;
    }

    /** Whether THIS client's own hand holds a body. */
    static boolean ownBound() {
        Minecraft mc = Minecraft.getInstance();
        // A Held whose grip has not been taken yet has a null body, so it does not count as
        // holding.
        Held h = mc.player == null ? null : HELD.get(mc.player.getId());
        return h != null && h.body != null;
    }

    /** Whether THIS client's own hand holds exactly this body. */
    static boolean ownHolds(Corpse c) {
        Minecraft mc = Minecraft.getInstance();
        Held h = mc.player == null ? null : HELD.get(mc.player.getId());
        return h != null && h.body == c;
    }

    /** Whether this hero carries a body, predicted or confirmed. */
    static boolean holds(Player p) {
        // A guess counts here, because predict stores the Held only after hold() has set its body.
        Held h = HELD.get(p.getId());
        return h != null && h.body != null;
    }

    /** Fist world position for a hero, from the hero's pose. */
    static Vector3d fistOf(Player p, float partialTick) {
        // Two paths. Seen from the hero's own eyes, the fist is placed from the eye and the aim
        // (bent by beamHoldLook while a beam fires). Otherwise it comes from the posed body middle
        // and its along vector.
        Vec3 l = p.getViewVector(partialTick);
        Vector3d look = new Vector3d(l.x, l.y, l.z);
        boolean right = HeroPose.holdsRight(p);
        double wind = GrabArms.wind(p);
        if (HeroPose.inOwnEyes(p)) {
            // seen from the hero's own eyes: carry in front of the camera, toward the line of sight
            Vec3 eye = p.getEyePosition(partialTick);
            Vector3d aim = HeroBeamFx.firing(p) ? HeroMath.beamHoldLook(look) : look;
            return HeroMath.carryFist(new Vector3d(eye.x, eye.y, eye.z), aim, right, wind, HeroPose.fast(p));
        }
        return HeroMath.fist(HeroPose.middle(p, partialTick), HeroPose.along(p, partialTick), look, right, wind);
    }

    /** The fist that actually holds a body, or the posed fist when none is followed yet. */
    static Vector3d heldFist(Player p, float partialTick) {
        Held h = HELD.get(p.getId());
        // A copy of the eased fist is returned, so callers cannot move the hold. The posed fist is
        // used until follow() has run once.
        return h != null && h.body != null && h.followed ? new Vector3d(h.fist) : fistOf(p, partialTick);
    }

    /**
     * Runs the hold, ghost and launch bookkeeping for one frame, in a fixed order: released ghosts
     * first, then ramping pushes, then each hold.
     */
    static void frame() {
        // Nothing is tracked, so the Minecraft instance and level are not looked up at all.
        if (HELD.isEmpty() && STILL_GHOSTS.isEmpty() && LAUNCHES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a level, every hold, lingering ghost and ramp is discarded outright, with no
        // release motion and no reset of ghost flags.
        if (mc.level == null) {
            HELD.clear();
            STILL_GHOSTS.clear();
            LAUNCHES.clear();
            return;
        }
        double now = RenderState.now();
        unghost(mc.level, now);
        push(now);
        for (Iterator<Held> it = HELD.values().iterator(); it.hasNext(); ) {
            Held h = it.next();
            // The hero is looked up by id each frame; a missing entity or a non-player gives null
            // and releases the body.
            Player hero = mc.level.getEntity(h.heroId) instanceof Player p ? p : null;
            if (hero == null || !hero.isAlive()) {
                // hero gone or dead: let the body go
                free(h, true);
                it.remove();
                continue;
            }
            // Either the grip has not been taken yet, or the corpse went invalid. take() retries,
            // and while it fails the Held stays in place and the rest of the frame is skipped for
            // it.
            if (h.body == null || h.body.invalid) {
                if (!take(h, hero, mc.player, now)) continue;
            }
            // a guess the server never confirmed is dropped after a grace window
            if (h.guess && now - h.since > GUESS_SECONDS) {
                // The Held is removed before free and the drag release, so CorpseDrag sees no hero
                // hold on the body.
                it.remove();
                free(h, true);
                CorpseDrag.release();
                continue;
            }
            // A paused game gives dt 0, which freezes follow() and makes firm() return. Otherwise
            // dt is capped, so a 0.5 s stall steps only 0.1 s.
            double dt = mc.isPaused() ? 0.0 : Math.min(0.1, now - h.last);
            h.last = now;
            follow(h, hero, dt);
            Vector3d fist = h.fist;
            // The fist is first pulled in front of any wall, then stepped up out of a block. The
            // carry target is then taken from this corrected fist.
            keepOutOfWalls(fist, hero, mc.level);
            liftPoint(mc.level, fist);
            // Target is the fist plus the grab offset, scaled by HeroMath.grabLeft of the elapsed
            // share of settle. The body therefore eases from where it was grabbed instead of
            // jumping into the hand.
            Vector3d to = new Vector3d(fist).fma(HeroMath.grabLeft((now - h.since) / h.settle), h.off);
            // Read before the carry, because ghostBySpeed at the end of the frame may flip the
            // flag for the next frame.
            boolean collides = !h.body.ragdoll.ghost;
            // remember the last clean spot before this frame's carry; a ghost collides with nothing
            if (collides) remember(h);
            // a recent slam softens the pin for a while
            double slack = HeroSlamMath.slack(now - h.slackFrom, h.slackFor);
            // Scales the firm baseline stored at grab, not the current value, so repeated slams
            // never compound the softening.
            h.pin.compliance = h.compliance * slack;
            h.carry.frame(h.body.ragdoll, h.pin, to, dt);
            // Roll-back must come before the lift: a body pushed back to its remembered clean spot
            // usually needs no lift.
            if (collides) keepOutOfBlocks(h, mc.level);
            liftOutOfBlocks(h, mc.level, fist);
            // The facing hold is skipped entirely while the slam slack factor is 2 or more.
            if (slack < 2.0) firm(h, hero, dt);
            h.body.inHand(now);
            ghostBySpeed(h, mc.level, now);
        }
    }

    /**
     * Turns the held piece with the hero's yaw, through angular velocity only. The hold loosens as the
     * carry speeds up.
     */
    private static void firm(Held h, Player hero, double dt) {
        // Returns with no dt (paused), no pin, or a disabled pinned body, so angular velocity is
        // left to the solver.
        if (dt <= 0.0 || h.pin == null || h.pin.body.disabled) return;
        double share = holdShare(h.carry.speed.length());
        // Exponential blend weight. For example, at dt 0.05 with full share, k = 1 - e^-1 ≈ 0.63;
        // at top carry speed the share is 0.5, giving k ≈ 0.39.
        double k = 1.0 - Math.exp(-HOLD_RATE * share * dt);
        // Wrapped to ±180 degrees, so turning across the seam takes the short way. The rotation
        // below is negated because Minecraft yaw grows in the opposite sense to a positive
        // rotation about Y.
        double turned = Math.toRadians(Mth.wrapDegrees(hero.getViewYRot(RenderState.partialTick) - h.heldYaw));
        Quaterniond want = new Quaterniond().rotationY(-turned).mul(h.heldTurn);
        RigidBody b = h.pin.body;
        // Only angular velocity is blended toward the turn-back rate; position stays with the pin,
        // so the facing follows without fighting the carry.
        b.angVel.lerp(turnBack(b.rot, want, HOLD_PULL, new Vector3d()), k);
    }

    /** Snapshots every body's current position as the roll-back target. */
    private static void remember(Held h) {
        // The list only grows, and index i always pairs with the body at index i.
        List<RigidBody> bodies = h.body.ragdoll.bodies;
        while (h.before.size() < bodies.size()) h.before.add(new Vector3d());
        for (int i = 0; i < bodies.size(); i++) h.before.get(i).set(bodies.get(i).pos);
    }

    /** Moves any body that newly entered a block back to where it was before this frame's carry. */
    private static void keepOutOfBlocks(Held h, Level level) {
        List<RigidBody> bodies = h.body.ragdoll.bodies;
        Vector3d was = new Vector3d();
        for (int i = 0; i < bodies.size() && i < h.before.size(); i++) {
            RigidBody b = bodies.get(i);
            // Disabled bodies are skipped, and so is the pinned body, which the carry places
            // itself.
            if (b.disabled || b == h.pin.body) continue;
            was.set(h.before.get(i));
            // Tests only a small core, half the smallest half-extent, so a limb merely grazing a
            // block surface does not count as inside.
            double core = coreOf(b);
            // only snap back a body NEWLY intruding: one already inside is left alone
            if (inBlock(level, b.pos, core) && !inBlock(level, was, core)) {
                // was.sub(b.pos) turns was into the step back. was is set again from before on the
                // next pass, so mutating it is harmless.
                b.translate(was.sub(b.pos));
            }
        }
    }

    /** The half-size of a body's collision core: half its smallest half-extent. */
    static double coreOf(RigidBody b) {
        // For example, half-extents 0.2, 0.3 and 0.1 give a core of 0.05.
        return 0.5 * Math.min(b.halfExtents.x, Math.min(b.halfExtents.y, b.halfExtents.z));
    }

    /** Whether a cube of half-size {@code core} about {@code at} overlaps any block collision. */
    private static boolean inBlock(Level level, Vector3d at, double core) {
        return !level.noCollision(new AABB(at.x - core, at.y - core, at.z - core,
                at.x + core, at.y + core, at.z + core));
    }

    /** Steps a point inside a block up to free space, at most {@link #MOST_LIFT}. */
    private static void liftPoint(Level level, Vector3d at) {
        // A 0.05 cube; if no step within MOST_LIFT frees it, liftOf returns 0 and the point is
        // left where it is.
        if (inBlock(level, at, 0.05)) at.y += liftOf(level, at, 0.05);
    }

    /**
     * How far a cube of half-size {@code core} at {@code at} must rise to be free, searched in
     * {@link #LIFT_STEP} steps up to {@link #MOST_LIFT}, or 0 when no step frees it.
     */
    static double liftOf(Level level, Vector3d at, double core) {
        Vector3d up = new Vector3d();
        // At most 12 probes, at 0.125, 0.25 … 1.5; the epsilon keeps the 1.5 step inside the loop
        // bound.
        for (double dy = LIFT_STEP; dy <= MOST_LIFT + 1.0e-9; dy += LIFT_STEP) {
            if (!inBlock(level, up.set(at.x, at.y + dy, at.z), core)) return dy;
        }
        return 0.0;
    }

    /**
     * Lifts every carried body stuck in a block up out of it; a ghosted body with nothing to step onto
     * is moved toward the fist to the first free spot instead.
     */
    private static void liftOutOfBlocks(Held h, Level level, Vector3d fist) {
        boolean ghost = h.body.ragdoll.ghost;
        // only the piece connected to the pin is carried
        boolean[] carried = h.body.ragdoll.island(h.pin.body);
        Vector3d step = new Vector3d();
        for (RigidBody b : h.body.ragdoll.bodies) {
            if (b.disabled || b == h.pin.body || !Ragdoll.in(carried, b)) continue;
            // A ghost is tested with a cube nearly its full smallest half-extent, larger than the
            // solid core, because a ghost has passed through blocks and may sit deep inside them.
            double r = ghost ? 0.9 * Math.min(b.halfExtents.x, Math.min(b.halfExtents.y, b.halfExtents.z))
                    : coreOf(b);
            if (!inBlock(level, b.pos, r)) continue;
            double lift = liftOf(level, b.pos, r);
            if (lift > 0.0) {
                b.translate(step.set(0.0, lift, 0.0));
                // Downward speed is cancelled so a lifted body does not fall straight back in on
                // the next step.
                if (b.vel.y < 0.0) b.vel.y = 0.0;
                continue;
            }
            if (!ghost) continue;
            // Tries points a quarter, a half, three quarters and all the way toward the fist, and
            // takes the first free one. If none is free the body stays put.
            for (int k = 1; k <= 4; k++) {
                step.set(b.pos).lerp(fist, k / 4.0);
                if (!inBlock(level, step, r)) {
                    b.translate(step.sub(b.pos));
                    break;
                }
            }
        }
    }

    /**
     * The share of the hold on a carried facing at this carry speed: full below
     * {@link #HOLD_GIVE_FROM}, eased down by {@link #HOLD_GIVE} by {@link #HOLD_GIVE_AT}.
     */
    static double holdShare(double speed) {
        // Linear position of speed between 12 and 35, clamped to 0..1, then smoothstepped. For
        // example, speed 23.5 gives t 0.5, smoothstep 0.5, so the share is 1 - 0.5·0.5 = 0.75.
        double t = Math.max(0.0, Math.min(1.0, (speed - HOLD_GIVE_FROM) / (HOLD_GIVE_AT - HOLD_GIVE_FROM)));
        return 1.0 - HOLD_GIVE * t * t * (3.0 - 2.0 * t);
    }

    /** The angular velocity turning {@code from} toward {@code to}: the rotation's angle times {@code rate}. */
    static Vector3d turnBack(Quaterniond from, Quaterniond to, double rate, Vector3d dest) {
        // Delta rotation that carries from into to, taken in world frame as to·from⁻¹.
        Quaterniond d = new Quaterniond(to).mul(new Quaterniond(from).conjugate());
        // Flipping a negative w picks the same rotation's shorter way round, so the angle stays
        // within π.
        if (d.w < 0.0) d.set(-d.x, -d.y, -d.z, -d.w);
        double s = Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z);
        if (s < 1.0e-9) return dest.zero();
        // Axis is d.xyz/s and the angle is 2·atan2(s, w). For example, 90° about Y gives d = (0,
        // 0.707, 0, 0.707), an angle of π/2, and at rate 12 about 18.85 rad/s about Y.
        double angle = 2.0 * Math.atan2(s, d.w);
        return dest.set(d.x, d.y, d.z).mul(angle * rate / s);
    }

    /**
     * Eases the fist, relative to the eye, toward where the hand derives to, and tracks the hero's
     * eased motion. Rigid follow for the first frame, lag after.
     */
    private static void follow(Held h, Player hero, double dt) {
        // Works in eye-relative space, so walking and flying move the fist rigidly and only
        // turning the view makes it lag.
        Vec3 e = hero.getEyePosition(RenderState.partialTick);
        Vector3d eye = new Vector3d(e.x, e.y, e.z);
        Vector3d want = fistOf(hero, RenderState.partialTick).sub(eye);
        // The first frame snaps rel to the wanted offset and resets the velocity and motion
        // tracking, so no lag or release motion builds from stale values.
        if (!h.followed) {
            h.followed = true;
            h.rel.set(want);
            h.relVel.zero();
            h.eyes.set(eye);
            h.moving.zero();
        } else if (dt > 0.0) {
            Vector3d step = new Vector3d(eye).sub(h.eyes);
            // a teleport must not count as motion
            if (step.length() < TELEPORT_STEP) {
                // An exponential average of eye velocity. At dt 0.02, keep = e^(-1/3) ≈ 0.72, so
                // 28% of this frame's step/dt is mixed in.
                double keep = Math.exp(-dt / MOVING_SMOOTHING);
                h.moving.mul(keep).fma((1.0 - keep) / dt, step);
            }
            // the fist holds still while a hit is being held
            if (!HitFeel.holdingNow()) {
                // The smoothing velocity relVel is also what slammed() kicks, so the kick shows up
                // through this damping.
                GrabMath.smoothDamp(h.rel, h.relVel, want, 30.0, dt);
            }
        }
        // Always updated, even after a teleport, so the next frame measures motion from the new
        // spot.
        h.eyes.set(eye);
        h.fist.set(eye).add(h.rel);
    }

    /** Pulls the fist back toward the eye when a wall lies between them, leaving a small gap. */
    private static void keepOutOfWalls(Vector3d fist, Player hero, Level level) {
        Vec3 eye = hero.getEyePosition(RenderState.partialTick);
        Vec3 to = new Vec3(fist.x, fist.y, fist.z);
        // Clips from eye to fist against block colliders only, ignoring fluids and the hero.
        BlockHitResult wall = level.clip(new ClipContext(eye, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hero));
        if (wall.getType() == HitResult.Type.BLOCK) {
            double far = eye.distanceTo(to);
            // Stops the fist WALL_CLEARANCE short of the wall, but never closer than 0.2 to the
            // eye. For example, with the fist 1.0 away and a wall at 0.6, the fist lands at 0.3; a
            // wall at 0.4 gives the 0.2 floor.
            double reach = Math.max(0.2, wall.getLocation().distanceTo(eye) - WALL_CLEARANCE);
            fist.set(eye.x, eye.y, eye.z).lerp(new Vector3d(to.x, to.y, to.z), Math.min(1.0, reach / far));
        }
    }

    /** Whether there is ground under the hand within the dive's look, which grows with speed. */
    private static boolean groundAhead(Held h, Level level, double speed) {
        Vector3d fist = h.carry.hand;
        // A 0.6-wide box from the hand down to 2.4 plus a tenth of the speed; at speed 20 it
        // reaches 4.4 below the hand.
        return !level.noCollision(new AABB(fist.x - WALL_CLEARANCE, fist.y - DIVE_LOOK - speed * 0.1,
                fist.z - WALL_CLEARANCE, fist.x + WALL_CLEARANCE, fist.y, fist.z + WALL_CLEARANCE));
    }

    /**
     * Hysteresis: ghosting switches on above 14 and off only below 9, and only once every ghosted
     * body is clear. Between 9 and 14 nothing changes, and the clearance probe runs at most every
     * 0.1 s.
     */
    private static void ghostBySpeed(Held h, Level level, double now) {
        double speed = h.carry.speed.length();
        if (HandCarry.diving(h.carry.speed) && groundAhead(h, level, speed)) {
            // diving onto ground: stay solid so the body lands instead of sinking through
            h.body.ragdoll.ghost = false;
        } else if (speed > GHOST_FROM) {
            h.body.ragdoll.ghost = true;
        } else if (h.body.ragdoll.ghost && speed < GHOST_UNDER && now - h.ghostChecked > GHOST_CHECK) {
            // slow again: solid only once every ghosted body is clear of blocks
            h.ghostChecked = now;
            h.body.ragdoll.ghost = !clearOfBlocks(h.body, level);
        }
    }

    private static boolean clearOfBlocks(Corpse c, Level level) {
        // only the piece ghosted with the pin counts, or every body when there is none
        boolean[] ghosts = c.ragdoll.ghostWith == null ? null : c.ragdoll.island(c.ragdoll.ghostWith);
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled || (ghosts != null && !Ragdoll.in(ghosts, b))) continue;
            // Tests a cube as large as the largest half-extent, stricter than the collision core,
            // so a body is solid again only with room to spare.
            double r = Math.max(b.halfExtents.x, Math.max(b.halfExtents.y, b.halfExtents.z));
            if (!level.noCollision(new AABB(b.pos.x - r, b.pos.y - r, b.pos.z - r,
                    b.pos.x + r, b.pos.y + r, b.pos.z + r))) return false;
        }
        return true;
    }

    /**
     * Predicts this client's own serum grab on a corpse before the server's grip arrives. The
     * prediction is dropped if the server does not confirm it in time.
     */
    static void predict(Corpse c) {
        // Only for this client's own hero with the serum active; other heroes' grabs come only
        // from onPacket.
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null || !HeroSerum.active(me)) return;
        if (c.entity instanceof Player) return; // players are never predicted
        // only predict against a server that keeps the body and runs the mod
        if (!c.serverKeeps() || !ClientNet.serverHasMod()) return;
        Held h = new Held(me.getId(), c.entity.getId());
        h.guess = true;
        // The guess is stored only when hold() succeeds, so a corpse with no bodies is never
        // predicted.
        if (hold(h, c, me, RenderState.now())) HELD.put(me.getId(), h);
    }

    /**
     * Takes the grip on the named body once it exists. The own hand only takes a body it drags, or
     * the one it just snatched.
     */
    private static boolean take(Held h, Player hero, @Nullable LocalPlayer me, double now) {
        // The corpse may not be streamed in yet; false keeps the Held waiting so frame() tries
        // again next frame.
        Corpse c = BodyStream.bodyOf(h.bodyId);
        if (c == null) return false;
        // For the own hero, a body that CorpseDrag does not already drag is taken only when it is
        // the one marked by snatched(); the mark is used up here.
        if (hero == me && !CorpseDrag.holds(c)) {
            if (h.bodyId != snatchedId) return false;
            snatchedId = -1;
            CorpseDrag.snatched(c);
            // All of these must hold: the snatch produced a drag, this Held is still the hero's
            // entry in HELD, and hold() succeeds.
            return CorpseDrag.holds(c) && HELD.get(hero.getId()) == h && hold(h, c, hero, now);
        }
        return hold(h, c, hero, now);
    }

    /** Marks a body as snatched by this client's own grab, to be taken when its grip arrives. */
    static void snatched(int id) {
        snatchedId = id;
    }

    /** The power key for THIS client's hero, routed by what the hand is doing. */
    static void power() {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) return;
        boolean sand = MaterialForms.of(me) == MaterialForm.SAND;
        // GrabInput picks the action from whether a corpse or foreign grab is held, whether a
        // living grab is active, the serum, and sand form; anything else does nothing.
        switch (GrabInput.power(CorpseDrag.isHolding() || ForeignGrab.active(), LivingGrab.active(),
                HeroSerum.active(me), sand)) {
            case PUSH -> CorpseDrag.push();
            case CLAP -> ClientNet.send(new HeroAskPacket((byte) 1));
            case SAND -> {
                // In sand form, the current corpse drag is let go quietly first when the handover
                // rule says LET_GO, and then the sand power is pressed.
                if (GrabInput.serumHandover(GrabInput.Serum.SAND, CorpseDrag.isHolding(),
                        LivingGrab.active(), ForeignGrab.active()) == GrabInput.Handover.LET_GO) {
                    CorpseDrag.letGoQuietly();
                }
                SandPowerKeys.press();
            }
            default -> {}
        }
    }

    private static boolean hold(Held h, Corpse c, Player hero, double now) {
        // An empty ragdoll has nothing to pin; take() and predict() then report no grip.
        if (c.ragdoll.bodies.isEmpty()) return false;
        // the own hand's ground grip carries over, so the pin sits where the hand already holds;
        // any other hand takes the scruff
        Pin hand = hero == Minecraft.getInstance().player ? CorpseDrag.gripOn(c) : null;
        Pin pin = hand != null
                ? new Pin(hand.body, new Vector3d(hand.local), hand.body.localToWorld(hand.local, new Vector3d()))
                : scruffPin(c);
        pin.tearDistance = Double.MAX_VALUE; // the hold never tears
        // Stiffness grows with the held island's mass, with at least 1 kg counted. For example, 70
        // kg gives 1/(70·4000) ≈ 3.6e-6.
        pin.compliance = 1.0 / (Math.max(1.0, c.ragdoll.islandMass(pin.body)) * STIFFNESS);
        h.compliance = pin.compliance;
        h.slackFrom = -10.0; // no slack left over from an earlier slam
        c.ragdoll.addPin(pin);
        // Marks the pinned body's island as the piece that clearOfBlocks checks before a ghost
        // turns solid.
        c.ragdoll.ghostWith = pin.body;
        // A hero already moving fast grabs the body already ghosted, so it does not snag on blocks
        // on the first frame.
        c.ragdoll.ghost = HeroPose.speed(hero) > GHOST_FROM;
        c.startFlight(now);
        h.body = c;
        h.pin = pin;
        h.since = now;
        h.last = now;
        // The carry starts from where the pin already is, not from the fist.
        h.carry.start(pin.world);
        // the pin's offset from the fist, eased away so the body does not snap into the hand
        h.off.set(pin.world).sub(fistOf(hero, RenderState.partialTick));
        h.settle = HeroMath.grabSettle(h.off.length());
        // The facing is stored together with the hero's yaw, so firm() can turn the piece by the
        // yaw change since grab.
        h.heldTurn.set(pin.body.rot);
        h.heldYaw = hero.getViewYRot(RenderState.partialTick);
        CorpseDrag.heroTook(c);
        return true;
    }

    /** Scruff hold: at the head's joint on its parent body, or the main body's origin without one. */
    private static Pin scruffPin(Corpse c) {
        // Falls back to the main body's origin when there is no rig, no head bone, or a detached
        // or parentless head.
        RigidBody body = c.mainBody();
        Vector3d local = new Vector3d();
        if (c.rig != null) {
            Bone head = c.rig.firstWithRole(Bone.Role.HEAD);
            if (head != null && !head.isDetached() && head.parent != null && head.joint != null) {
                body = head.parent.body;
                // anchorA is the joint's anchor in the parent body's local frame, so the pin sits
                // at the neck on the parent.
                local.set(head.joint.anchorA);
            }
        }
        return new Pin(body, local, body.localToWorld(local, new Vector3d()));
    }

    /**
     * Releases the hold. With {@code keepGoing} the carried piece leaves with the hand's motion and
     * gets a short flight window.
     */
    private static void free(Held h, boolean keepGoing) {
        // A hold still waiting for its body has nothing to release.
        if (h.body == null) return;
        // the part the hand was on: the release belongs to that piece
        RigidBody heldPart = h.pin != null ? h.pin.body : h.body.mainBody();
        if (h.pin != null) {
            // The pin is marked broken as well as removed from the ragdoll, which stops it on both
            // counts.
            h.pin.broken = true;
            h.body.ragdoll.pins.remove(h.pin);
        }
        // a ghosted body stays ghosted until it is clear of blocks or its time runs out
        if (h.body.ragdoll.ghost && !h.body.invalid) STILL_GHOSTS.put(h.body, RenderState.now() + GHOST_AFTER);
        else h.body.ragdoll.ghost = false;
        if (keepGoing && !h.body.invalid) {
            double now = RenderState.now();
            // A hold that never followed has no tracked motion, so only the carry speed is passed
            // on.
            Vector3d go = h.followed
                    ? HeroMath.letGoMotion(h.moving, h.carry.speed, GrabInput.isClick(now - h.since),
                            HeroMath.letGoSwing(VisceralConfig.setting(VisceralConfig.COMMON.heroLaunchSpeed)))
                    : new Vector3d(h.carry.speed);
            boolean[] piece = h.body.ragdoll.island(heldPart);
            for (RigidBody b : h.body.ragdoll.bodies) {
                if (b.disabled || !Ragdoll.in(piece, b)) continue;
                b.vel.add(go);
                // Each body in the released piece gets the same added velocity and keeps half its
                // spin.
                b.angVel.mul(RELEASE_SPIN);
            }
            h.body.startFlight(now);
            // Keeps a longer window already set, such as a throw's, and otherwise gives one
            // second.
            h.body.heroFlightUntil = Math.max(h.body.heroFlightUntil, now + 1.0);
        }
        // The Held keeps its ids but loses body and pin, so a second free() does nothing.
        h.body = null;
        h.pin = null;
    }

    /**
     * A held body slammed into a surface: the piece is flung along the swing, bounced off the surface
     * and bent, the pin goes slack for a while and the fist is kicked back.
     *
     * @param at where the body hit
     * @param force how hard it hit, clamped to 0..1
     * @return whether the slam was applied
     */
    static boolean slammed(int heroId, int bodyId, Vec3 at, Vec3 normal, Vec3 way, double force) {
        Held h = HELD.get(heroId);
        // Applies only to the current, valid, pinned hold on the reported body; stale or
        // mismatched reports are refused.
        if (h == null || h.body == null || h.body.invalid || h.pin == null || h.bodyId != bodyId) return false;
        force = Math.max(0.0, Math.min(1.0, force));
        Vector3d n = new Vector3d(normal.x, normal.y, normal.z);
        Vector3d w = new Vector3d(way.x, way.y, way.z);
        // Zero-length or non-finite directions are refused before normalising, since there is no
        // direction to divide by.
        if (n.lengthSquared() < 1e-8 || w.lengthSquared() < 1e-8 || !n.isFinite() || !w.isFinite()) return false;
        n.normalize();
        w.normalize();
        // the swing's direction along the surface; a head-on swing keeps its own direction
        Vector3d along = new Vector3d(w).fma(-w.dot(n), n);
        if (along.lengthSquared() < 1e-4) along.set(w);
        along.normalize();

        // the axis the swing bends the body about; a head-on swing has none
        Vector3d axis = new Vector3d(n).cross(w);
        boolean bends = axis.lengthSquared() > 1e-4;
        if (bends) axis.normalize();

        Ragdoll r = h.body.ragdoll;
        boolean[] piece = r.island(h.pin.body);
        Vector3d grip = h.pin.world;
        // the piece's reach from the grip, at least half a block
        double length = 0.5;
        for (RigidBody b : r.bodies) {
            if (b.disabled || !Ragdoll.in(piece, b)) continue;
            length = Math.max(length, b.pos.distance(grip));
        }
        Vector3d hit = new Vector3d(at.x, at.y, at.z);

        double fling = HeroSlamMath.fling(force);
        double bounce = HeroSlamMath.bounce(force);
        double bend = HeroSlamMath.bend(force);

        RigidBody middle = h.body.mainBody();
        for (RigidBody b : r.bodies) {
            if (b.disabled || !Ragdoll.in(piece, b)) continue;
            // how far out from the grip this part sits, 0 at the hand and 1 at the far end
            double out = Math.min(1.0, b.pos.distance(grip) / length);
            // and how near the hit it is
            double near = 1.0 - Math.min(1.0, b.pos.distance(hit) / length);

            // flung along the swing, more the farther out
            b.vel.fma(fling * out, along);

            // bounced off the surface, most near the hit
            b.vel.fma(bounce * (0.4 + 0.6 * near), n);

            // The main body gets the bend about the axis; the other parts get a random twist
            // growing with distance from the grip; the pinned part gets none.
            if (b == middle && bends) {
                b.angVel.fma(bend, axis);
            } else if (b != h.pin.body) {
                // a random twist everywhere else, never on the pinned part
                double twist = bend * out;
                b.angVel.add((Math.random() - 0.5) * twist, (Math.random() - 0.5) * twist,
                        (Math.random() - 0.5) * twist);
            }
        }
        // Wakes the ragdoll and unsettles the corpse, so the new velocities take effect.
        r.wake();
        double now = RenderState.now();
        h.body.unsettle(now);

        // the pin yields for a while
        h.slackFrom = now;
        h.slackFor = HeroSlamMath.slackSeconds(force);

        // the fist is kicked back against the swing and a little off the surface
        double kick = HeroSlamMath.kickBack(force);
        // Pushed into relVel rather than the fist, so follow()'s damping plays the kick out over
        // the next frames.
        h.relVel.fma(-kick, w).fma(kick * 0.4, n);
        return true;
    }

    /** Drops every hold on this corpse. */
    static void letGo(Corpse c) {
        // Uses the iterator to remove entries while walking HELD; each matching hold is freed with
        // the hand's motion.
        for (Iterator<Held> it = HELD.values().iterator(); it.hasNext(); ) {
            Held h = it.next();
            if (h.body == c) {
                free(h, true);
                it.remove();
            }
        }
    }

    /**
     * Throws the held corpse with this client's charge: tells the server, then flies the body locally
     * along the look at once.
     */
    static void launch(Corpse c, double charge) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) return;
        // The look direction at partial tick 1.0, the end of the current tick.
        Vec3 l = me.getViewVector(1.0F);
        // read the held part before the hold is dropped
        RigidBody part = heldPart(c);
        // The claimed heft from the island's mass is sent to the server together with the charge,
        // and is also used for the local flight.
        double claimed = HeroMath.heftShare(c.ragdoll.islandMass(part) / 170.0);
        ClientNet.send(new HeroLaunchPacket((float) charge, (float) claimed));
        double size = HeroSerum.size(me);
        double heft = HeroTitan.heft(claimed, size);
        // Launch speed from the charge the serum power can pay for, the configured launch speed
        // scaled by the titan throw factor for size, and the heft.
        double speed = HeroMath.launchSpeed(HeroMath.payableCharge(charge, HeroSerum.power(me)),
                VisceralConfig.setting(VisceralConfig.COMMON.heroLaunchSpeed) * HeroTitan.throwFactor(size)) * heft;
        // the hand was moving: the body leaves along the swing, not only along the aim
        Held h = HELD.get(me.getId());
        // Only a followed hold of this same corpse passes on the hand's motion.
        Vector3d carried = h != null && h.body == c && h.followed ? new Vector3d(h.moving) : new Vector3d();
        // Drops the hold with no release motion, so fling sets the velocity alone.
        drop(c);
        fling(c, part, carried,
                HeroMath.throwPush(carried, HeroMath.launchDir(new Vector3d(l.x, l.y, l.z)), speed, 60.0), heft,
                RenderState.now());
        // Remembered so the server's echo of this throw, arriving within OWN_THROW_WAIT, is not
        // flown a second time.
        ownThrow = c;
        ownThrowAt = RenderState.now();
    }

    /** Applies a server throw delivery to a body, unless it is the echo of this client's own throw. */
    static boolean thrown(int id, Vector3d v) {
        Corpse c = BodyStream.bodyOf(id);
        if (c == null) return false;
        double now = RenderState.now();
        // read before drop clears the pin
        RigidBody part = heldPart(c);
        openOwnHand(c);
        drop(c);
        // this client's own throw was already flown by launch(): its echo is skipped
        boolean own = c == ownThrow && now - ownThrowAt < OWN_THROW_WAIT;
        // The mark is cleared when this corpse's delivery arrives, whether it was in time or not;
        // deliveries for other bodies leave it alone.
        ownThrow = c == ownThrow ? null : ownThrow;
        if (!own) {
            // keep the piece's current motion as the base and push the rest up to the delivered velocity
            Vector3d from = meanVelocity(c, c.ragdoll.island(part));
            double heft = HeroMath.heftShare(c.ragdoll.islandMass(part) / 170.0);
            fling(c, part, from, new Vector3d(v).sub(from), heft, now);
            BodyStream.flying(id);
        }
        return true;
    }

    /** Sends a struck body flying at the given velocity, with no flight drag. */
    static boolean struck(int id, Vector3d v) {
        Corpse c = BodyStream.bodyOf(id);
        if (c == null) return false;
        RigidBody part = heldPart(c);
        openOwnHand(c);
        drop(c);
        // The whole velocity is the base, with no ramped push and a heft of 1.
        fling(c, part, v, new Vector3d(), 1.0, RenderState.now());
        // Set after fling, overriding the drag fling derived from heft.
        c.flightDrag = -1.0;
        BodyStream.flying(id);
        return true;
    }

    /** Releases this client's own ground-drag on the corpse, if it has one. */
    private static void openOwnHand(Corpse c) {
        if (CorpseDrag.holds(c)) CorpseDrag.release();
    }

    /**
     * Makes sure a hand holds the corpse: already bound, or bound now by a predicted grab, which then
     * claims the body.
     */
    static boolean rebind(Corpse c) {
        // Already held by some hand: nothing to do.
        if (bound(c)) return true;
        predict(c);
        if (!bound(c)) return false;
        // Claimed only when this client's prediction actually bound it.
        BodyStream.claim(c);
        return true;
    }

    /** The part the hand is actually on, or the main body. */
    private static RigidBody heldPart(Corpse c) {
        for (Held h : HELD.values()) {
            // The first hold on the corpse that has a pin decides; otherwise the main body.
            if (h.body == c && h.pin != null) return h.pin.body;
        }
        return c.mainBody();
    }

    /** Drops every hold on this corpse, taken or still waiting for it, without a release motion. */
    private static void drop(Corpse c) {
        for (Iterator<Held> it = HELD.values().iterator(); it.hasNext(); ) {
            Held h = it.next();
            // Matches a hold on this corpse, or one still waiting whose body id is this entity's
            // id.
            if (h.body != c && (h.body != null || h.bodyId != c.entity.getId())) continue;
            // No release motion is added, and a ghosted body still goes to STILL_GHOSTS.
            free(h, false);
            it.remove();
        }
    }

    /**
     * Sends a piece flying: it moves at {@code base} with a tumble about its middle, and {@code push}
     * is handed over on a ramp by {@link #pushOn}.
     */
    private static void fling(Corpse c, RigidBody part, Vector3d base, Vector3d push, double heft, double now) {
        // only the piece connected to the part flies
        boolean[] piece = c.ragdoll.island(part);
        // Remembered so slowed() later measures and slows the same piece.
        c.heroFlightPart = part;
        // the tumble turns about the piece's mass-weighted middle
        Vector3d mid = middle(c, piece);
        // The tumble axis is taken from the full intended velocity, but each body starts at base
        // only; push arrives through the ramp.
        Vector3d going = new Vector3d(base).add(push);
        // tumble rate from the piece's own radius, randomised a little
        Vector3d spin = tumble(going, HeroMath.throwTumble(radius(c, piece, mid)) * (0.75 + 0.5 * Math.random()),
                new Vector3d());
        Vector3d r = new Vector3d();
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled || !Ragdoll.in(piece, b)) continue;
            b.angVel.set(spin);
            // Rigid rotation about the middle: v = spin × (pos − mid) + base.
            b.vel.set(spin).cross(r.set(b.pos).sub(mid)).add(base);
        }
        c.heroFlightUntil = now + FLIGHT_SECONDS;
        c.flightDrag = HeroMath.flightDrag(heft);
        c.startFlight(now);
        // a fresh throw replaces any push still ramping on this body
        LAUNCHES.removeIf(l -> l.body == c);
        // A push of near zero is skipped; with no Launch, the flight is the base velocity alone.
        if (push.lengthSquared() > 1.0e-8) {
            Launch l = new Launch(c, piece, new Vector3d(push), HeroMath.launchRamp(heft), now);
            LAUNCHES.add(l);
            // the first share goes out this frame
            pushOn(l, now);
        }
    }

    /** Advances every ramping push; drops those spent or whose body is gone or held again. */
    private static void push(double now) {
        // Runs once per frame before the holds. A body grabbed again, or dragged, loses the rest
        // of its push.
        for (var it = LAUNCHES.iterator(); it.hasNext(); ) {
            Launch l = it.next();
            if (l.body.invalid || bound(l.body) || CorpseDrag.holds(l.body)) it.remove();
            else if (pushOn(l, now)) it.remove();
        }
    }

    /** Adds the share of a push owed up to now. @return true when all of it has been added. */
    private static boolean pushOn(Launch l, double now) {
        // The share owed by now. For example, shares of 0.3 then 0.7 on two frames add 0.3 and
        // then 0.4 of the push.
        double share = HeroMath.rampShare(now - l.at, l.ramp);
        double by = share - l.pushed;
        // A share that does not grow adds nothing and does not wake the ragdoll.
        if (by > 0.0) {
            for (RigidBody b : l.body.ragdoll.bodies) {
                if (b.disabled || !Ragdoll.in(l.piece, b)) continue;
                // the same velocity on every body: no added spin
                b.vel.fma(by, l.push);
            }
            l.body.ragdoll.wake();
            l.pushed = share;
        }
        // A launch ends only once the recorded share reaches 1.
        return l.pushed >= 1.0;
    }

    /** The reach of the piece from its middle, bounding radii included. */
    private static double radius(Corpse c, boolean[] piece, Vector3d mid) {
        double most = 0.0;
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled || !Ragdoll.in(piece, b)) continue;
            // The distance to the middle plus each body's bounding radius, so the result covers
            // the piece's outer edge.
            most = Math.max(most, b.pos.distance(mid) + b.boundingRadius);
        }
        return most;
    }

    /** Mass-weighted mean velocity of the piece. */
    private static Vector3d meanVelocity(Corpse c, boolean[] piece) {
        Vector3d sum = new Vector3d();
        double mass = 0;
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled || !Ragdoll.in(piece, b)) continue;
            sum.fma(b.mass, b.vel);
            mass += b.mass;
        }
        // A massless piece gives the zero vector.
        return mass > 0 ? sum.div(mass) : sum;
    }

    /** The mass-weighted middle of the piece, or the main body's position when it has no mass. */
    private static Vector3d middle(Corpse c, boolean[] piece) {
        Vector3d sum = new Vector3d();
        double mass = 0;
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled || !Ragdoll.in(piece, b)) continue;
            sum.fma(b.mass, b.pos);
            mass += b.mass;
        }
        // A copy of the main body's position, so callers may change it.
        return mass > 0 ? sum.div(mass) : new Vector3d(c.mainBody().pos);
    }

    /**
     * The tumble for a velocity: a horizontal axis across the motion, at {@code rate}; none for a
     * straight up or down throw.
     */
    static Vector3d tumble(Vector3d v, double rate, Vector3d dest) {
        // up × v, horizontal and across the motion. For v = (1,0,0) it gives (0,0,-1)·rate, which
        // rolls the piece's top forward along the throw.
        dest.set(v.z, 0.0, -v.x);
        double flat = dest.length();
        return flat < 1.0e-6 ? dest.zero() : dest.mul(rate / flat);
    }

    /**
     * The server reports a thrown corpse slowed mid-flight: the flying piece is slowed to match,
     * unless a hand holds it.
     */
    static boolean slowed(int id, Vector3d v) {
        Corpse c = BodyStream.bodyOf(id);
        if (c == null) return false;
        // A held or dragged body, or a non-finite report, is ignored but still reported as
        // handled.
        if (bound(c)) return true;
        if (CorpseDrag.holds(c) || !v.isFinite()) return true;
        // the push still ramping must not speed it up again
        LAUNCHES.removeIf(l -> l.body == c);
        // measure and slow only the piece that was thrown
        RigidBody part = c.heroFlightPart != null ? c.heroFlightPart : c.mainBody();
        boolean[] piece = c.ragdoll.island(part);
        Vector3d mean = new Vector3d();
        double mass = 0;
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled || !Ragdoll.in(piece, b)) continue;
            mean.fma(b.mass, b.vel);
            mass += b.mass;
        }
        // A massless piece has no mean to compare.
        if (mass <= 0) return true;
        Vector3d change = slowedBy(mean.div(mass), v, new Vector3d());
        // The same change is added to every body, so the tumble is kept and only the mean slows.
        if (change.lengthSquared() > 1.0e-8) {
            for (RigidBody b : c.ragdoll.bodies) {
                if (b.disabled || !Ragdoll.in(piece, b)) continue;
                b.vel.add(change);
            }
            c.ragdoll.wake();
        }
        return true;
    }

    /**
     * The change to add to a piece's velocity to match a reported slowdown: per axis, only where the
     * reported speed has the same sign and is smaller.
     */
    static Vector3d slowedBy(Vector3d mean, Vector3d told, Vector3d dest) {
        return dest.set(slowAxis(mean.x, told.x), slowAxis(mean.y, told.y), slowAxis(mean.z, told.z));
    }

    private static double slowAxis(double had, double told) {
        // For example, had 10 and told 4 gives -6; told -4 (opposite sign) or 12 (faster) gives 0,
        // so a report never reverses or speeds up the piece.
        return had * told > 0.0 && Math.abs(told) < Math.abs(had) ? told - had : 0.0;
    }

    /** Makes released ghosts solid again once clear of blocks, invalid, or out of time. */
    private static void unghost(Level level, double now) {
        for (Iterator<Map.Entry<Corpse, Double>> it = STILL_GHOSTS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Corpse, Double> e = it.next();
            Corpse c = e.getKey();
            // held again: the new hold owns its ghosting
            if (bound(c)) {
                it.remove();
                continue;
            }
            // Stays ghosted only while valid, within its time, and still touching blocks;
            // otherwise it turns solid and leaves the map.
            if (!c.invalid && !(now > e.getValue()) && !clearOfBlocks(c, level)) continue;
            c.ragdoll.ghost = false;
            it.remove();
        }
    }

    static void clear() {
        // Every hold is let go without release motion, then all holds, lingering ghosts, ramps,
        // the own-throw mark and the snatch mark are reset.
        for (Held h : HELD.values()) free(h, false);
        HELD.clear();
        STILL_GHOSTS.clear();
        LAUNCHES.clear();
        ownThrow = null;
        snatchedId = -1;
    }
}
