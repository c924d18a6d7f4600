/*
 * Pure arithmetic for the Hero serum: the gauge and its costs, the charges of throws and launches,
 * the speeds, forces, radii and damages of every move, the fist placements, the flight's wanted
 * velocity and the camera's feel. Speeds are in blocks a second unless a name says per tick,
 * forces run from 0 to 1 (a comet's up to 2), charges from 0 to 1 and the gauge from 0 to 100.
 * Halve and BeamKey are the two small types the callers keep. Nothing here touches the level, so
 * server and clients work out the same numbers from the same input.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.hit.FlingSpeed;

import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The hero serum's numbers, as functions of what the callers measure.
 */
public final class HeroMath {

    /** Ticks of holding that charge a launch or a throw fully: three seconds. */
    public static final double CHARGE_TICKS = 60.0;
    /** The gauge is full at this. */
    public static final double FULL = 100.0;
    /** Least power a launch takes, at no charge. */
    public static final double LAUNCH_LEAST = 15.0;
    /** What a full charge adds to a launch's cost. */
    public static final double LAUNCH_MORE = 25.0;
    /** What a fully charged throw costs. */
    public static final double THROW_FULL = 30.0;
    /** Ticks after a spend before the gauge refills. */
    public static final int REST_TICKS = 20;
    /** Refill per rested tick. */
    public static final double REFILL = 0.5;
    /** Winded at or below this; out of it again above {@link #WINDED_UNTIL}. */
    public static final double WINDED_AT = 1.0;
    public static final double WINDED_UNTIL = 30.0;
    /** The serum sputters in its last ticks. */
    public static final int SPUTTER_TICKS = 100;
    /** The surge builds over these ticks, then releases. */
    public static final double SURGE_DRAW = 40.0;
    /** A heartbeat every so many ticks of the surge. */
    public static final int SURGE_BEAT = 8;
    /** Fastest anything is thrown or flung. */
    public static final double MOST_SPEED = 60.0;
    /** Vanilla gravity, blocks per tick per tick. */
    static final double TICK_GRAVITY = 0.08;
    /** How far from a fist an entry point must be to be clear of the grip. */
    public static final double GRIP_CLEAR = 0.45;
    /** A swing turning this many degrees a tick bats. */
    public static final double BAT_TURN = 12.0;
    /** The held body's tip swings this far from the eye. */
    static final double SWING_RADIUS = 2.5;
    /** Most damage a grind takes off a held body in one grip. */
    public static final float GRIND_MOST = 12.0F;
    /** Most damage a skid deals over one flight. */
    public static final float SKID_MOST = 8.0F;
    /** Most hit-stop held in reserve, in seconds, and its refill per second. */
    public static final double STOP_MOST = 0.25;
    /** How long an impact's shake runs, in seconds. */
    public static final double SHAKE_SECONDS = 0.45;

    private HeroMath() {
    }

    /* ----------------------------- gauge ----------------------------- */

    /** The gauge after resting: nothing back within REST_TICKS of a spend, then REFILL a tick. */
    public static double powerBack(double power, long sinceSpent) {
        return sinceSpent < REST_TICKS ? power : Math.min(FULL, power + REFILL);
    }

    /** Winded once the gauge is empty, and until it is back above WINDED_UNTIL. */
    public static boolean winded(boolean was, double power) {
        return was ? power <= WINDED_UNTIL : power <= WINDED_AT;
    }

    /** The power a throw of this charge costs: 30 at full. */
    public static double throwCost(double charge) {
        return THROW_FULL * Math.max(0.0, charge);
    }

    /** The charge the gauge can pay for: power 15 pays half a charge. */
    public static double payableCharge(double charge, double power) {
        return Math.max(0.0, Math.min(charge, power / THROW_FULL));
    }

    /** A launch costs 15, plus 25 at full charge. */
    public static double launchCost(double charge) {
        return LAUNCH_LEAST + LAUNCH_MORE * charge;
    }

    /** The launch charge the gauge can pay for; -1 when it cannot pay even the least launch. */
    public static double payableLaunch(double held, double power) {
        return power < LAUNCH_LEAST ? -1.0 : Math.min(held, (power - LAUNCH_LEAST) / LAUNCH_MORE);
    }

    /** Blocks the flight may cover in a tick at this top speed, with a tenth of a block to spare. */
    public static double mostPerTick(double speed) {
        return speed / 20.0 * 1.25 + 0.1;
    }

    /** The server's cap on speed as the serum runs out: half of it at the very end. */
    public static double sputterLimit(long left) {
        return left >= SPUTTER_TICKS ? 1.0 : 0.5 + 0.5 * Math.max(0, left) / SPUTTER_TICKS;
    }

    /** The client's speed share as the serum runs out: the server's cap, dipping to a third on dips. */
    public static double sputter(int left, long gameTime) {
        double cap = sputterLimit(left);
        return sputterDip(left, gameTime) ? cap / 3.0 : cap;
    }

    /**
     * The sputter's dips: the three ticks from each multiple of 14 that the sputter sound plays on,
     * and in the last 30 ticks every fifth game tick too.
     */
    public static boolean sputterDip(int left, long gameTime) {
        return left < SPUTTER_TICKS && (left % 14 < 3 || left < 30 && gameTime % 5 == 0);
    }

    /* ----------------------------- charges ----------------------------- */

    /** A launch's charge from the ticks it was held: 30 ticks give 0.5, 60 or more give 1. */
    public static double launchCharge(long ticks) {
        return Math.max(0.0, Math.min(1.0, ticks / CHARGE_TICKS));
    }

    /** A claimed throw charge, cut to what the time held can have built, with four ticks of lag. */
    public static double allowedCharge(double claimed, long heldTicks) {
        return Math.max(0.0, Math.min(Math.min(1.0, claimed), (heldTicks + 4) / CHARGE_TICKS));
    }

    /** A throw's speed: a quarter of the top with no charge, all of it at full. */
    public static double launchSpeed(double charge, double top) {
        return top * (0.25 + 0.75 * Math.max(0.0, Math.min(1.0, charge)));
    }

    /** Ticks a thrown body stays down: 40, and 60 more at full charge. */
    public static int downTicks(double charge) {
        return 40 + (int) Math.round(60.0 * charge);
    }

    /** A throw's way: the look, lifted a little so it arcs. */
    public static Vector3d launchDir(Vector3d look) {
        Vector3d way = new Vector3d(look.x, look.y + 0.1, look.z);
        return way.lengthSquared() < 1.0E-8 ? new Vector3d(0, 1, 0) : way.normalize();
    }

    /**
     * What a throw adds to the carried motion: up to speed along the way, less what the carried
     * motion already has along it, never past {@code most}.
     */
    public static Vector3d throwPush(Vector3d carried, Vector3d way, double speed, double most) {
        double already = Math.max(0.0, carried.dot(way));
        return new Vector3d(way).mul(Math.max(0.0, Math.min(speed, most) - already));
    }

    /** A held body's heft, from its mass over a player's: 1 up to a player's, less beyond. */
    public static double heftShare(double massRatio) {
        return massRatio <= 1.0 ? 1.0 : Math.max(0.25, 1.0 / Math.sqrt(massRatio));
    }

    /** Seconds over which a throw's push ramps in: longer for heavy bodies. */
    public static double launchRamp(double heft) {
        return 0.05 + 0.15 * (1.0 - Math.max(0.0, Math.min(1.0, heft)));
    }

    /** Drag on a thrown body, per second: light bodies catch more air. */
    public static double flightDrag(double heft) {
        return 0.15 + 0.15 * Math.max(0.0, Math.min(1.0, heft));
    }

    /** The share of a push ramped in after {@code seconds} of {@code ramp}; all at once without one. */
    public static double rampShare(double seconds, double ramp) {
        return ramp > 0.0 ? Math.max(0.0, Math.min(1.0, seconds / ramp)) : 1.0;
    }

    /** A thrown body's tumble, radians a second: faster for small pieces. */
    public static double throwTumble(double radius) {
        return 6.0 / Math.max(0.3, radius);
    }

    /**
     * One tick of a thrown body: gravity and drag change the velocity in place, and the distance
     * moved is returned.
     */
    public static Vector3d flightStep(Vector3d velocity, double gravity, double dt, double drag) {
        velocity.y -= gravity * dt;
        velocity.mul(Math.max(0.0, 1.0 - drag * dt));
        return new Vector3d(velocity).mul(dt);
    }

    /** What a released body leaves with: a click lets it go with the carry, a swing with the hand. */
    public static Vector3d letGoMotion(Vector3d moving, Vector3d carry, boolean click, double swing) {
        Vector3d go = new Vector3d(click || carry.length() > moving.length() ? carry : moving);
        double speed = go.length();
        return speed > swing ? go.mul(swing / speed) : go;
    }

    /** The fastest a let-go swing throws: half the launch speed. */
    public static double letGoSwing(double launchSpeed) {
        return 0.5 * launchSpeed;
    }

    /* ----------------------------- self-launch ----------------------------- */

    /** A self-launch goes along the look, but never flatter than a steep climb. */
    public static Vector3d launchWay(Vector3d look) {
        Vector3d way = new Vector3d(look.x, Math.max(look.y, 0.6), look.z);
        return way.normalize();
    }

    /** Blocks a launch lifts the hero: 4, and 26 more at full charge. */
    public static double launchHeight(double charge) {
        return 4.0 + 26.0 * charge;
    }

    /** The speed per tick that rises {@code height} blocks against vanilla gravity. */
    public static double launchKick(double height) {
        return Math.sqrt(2.0 * TICK_GRAVITY * Math.max(0.0, height));
    }

    /** How far a launch's blast reaches. */
    public static double launchReach(double charge) {
        return 3.0 + 5.0 * charge;
    }

    /** The top speed a launch's blast pushes with. */
    public static double launchPush(double charge) {
        return 8.0 + 14.0 * charge;
    }

    /** A launch's crater: none below a quarter charge, radius 3 at full. */
    public static double launchCrater(double charge) {
        return Math.max(0.0, 4.0 * charge - 1.0);
    }

    /** The flying speed a launch gives: half the dash, all of it at full charge. */
    public static double launchFlySpeed(double charge, double dash) {
        return dash * (0.5 + 0.5 * charge);
    }

    /** Ticks a launch is carried along its line. */
    public static int launchCarry(double charge, double speed) {
        return speed <= 0.0 ? 0 : 6 + (int) Math.round(14.0 * charge);
    }

    /* ----------------------------- flight ----------------------------- */

    /**
     * The velocity a flight wants, per tick: forward along the look, sideways off it, down while
     * sneaking, at cruise or dash, halved in fluid, bobbing when there is no input.
     */
    public static Vector3d want(Vector3d look, double forward, double left, boolean sprint, boolean down,
            double cruise, double dash, boolean wet, double bob, Vector3d out) {
        Vector3d side = new Vector3d(look.z, 0.0, -look.x);
        if (side.lengthSquared() > 1.0E-8) side.normalize();
        out.set(look).mul(forward).fma(left, side);
        if (down) out.y -= 1.0;
        if (out.lengthSquared() < 1.0E-8) return out.set(0.0, bob, 0.0);
        double speed = (sprint && forward > 0 ? dash : cruise) / 20.0 * (wet ? 0.5 : 1.0);
        return out.normalize().mul(speed);
    }

    /** Eases the flight's velocity a quarter of the way to what it wants. */
    public static void approach(Vector3d velocity, Vector3d want) {
        velocity.lerp(want, 0.25);
    }

    /** The hover's bob, per tick. */
    public static double bob(int ticks) {
        return 0.012 * Math.sin(ticks * 0.15);
    }

    /** Heartbeat pulse of the surge, 1 on each beat and fading; 0 once it has drawn. */
    public static double surgeBeat(double in) {
        return in < 0.0 || in >= SURGE_DRAW ? 0.0 : Math.exp(-(in % SURGE_BEAT) / 2.0);
    }

    /** How far the surge has built, 0 to 1 over its draw, easing in and out. */
    public static double surgeBuild(double in) {
        double t = Math.max(0.0, Math.min(1.0, in / SURGE_DRAW));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Downward speed from a fall of this many blocks. */
    public static double fallSpeed(double distance) {
        return FlingSpeed.landingSpeed(distance);
    }

    /** A sink this fast, a third of the dash, counts toward a dive. */
    public static double cometSink(double dash) {
        return dash / 3.0;
    }

    /** A dive steep (40 degrees or more), long (6 ticks) and deep (6 blocks) enough is a comet. */
    public static boolean comet(double pitch, int diveTicks, double fell) {
        return pitch >= 40.0 && diveTicks >= 6 && fell >= 6.0;
    }

    /** A landing's slam strength: none below a sink of three quarters of cruise, then the share of dash. */
    public static double slam(double speed, double drop, double cruise, double dash) {
        if (drop < 0.75 * cruise) return 0.0;
        return Math.max(0.15, Math.min(1.0, Math.max(drop, 0.5 * speed) / Math.max(1.0, dash)));
    }

    /** A sink of half of cruise lands hard. */
    public static double hardDrop(double cruise) {
        return 0.5 * cruise;
    }

    /** A slam's force, for its effects. */
    public static double slamForce(double strength) {
        return 0.25 + 0.75 * strength;
    }

    /** A slam's crater: none below half strength. */
    public static double slamCrater(double strength) {
        return strength < 0.5 ? 0.0 : 1.0 + 3.0 * strength;
    }

    /** A held body is driven in with a sink of half of cruise. */
    public static boolean drivesBody(double drop, double cruise) {
        return drop >= 0.5 * cruise;
    }

    /** A drive-in's force: 0.3 at half of cruise, 1 at the dash. */
    public static double bodySlamForce(double speed, double cruise, double dash) {
        double from = 0.5 * cruise;
        double share = (speed - from) / Math.max(1.0, dash - from);
        return 0.3 + 0.7 * Math.max(0.0, Math.min(1.0, share));
    }

    /** What a drive-in does to the body driven. */
    public static float bodySlamDamage(double force) {
        return (float) (6.0 + 14.0 * force);
    }

    /** A comet's force: 0.5, and up to 2 at the dash. */
    public static double cometForce(double speed, double dash) {
        return 0.5 + 1.5 * Math.max(0.0, Math.min(1.0, speed / Math.max(1.0, dash)));
    }

    /** What a comet does to the body it drives down. */
    public static float cometDamage(double force) {
        return (float) (20.0 + 30.0 * force);
    }

    /** How far a comet's wave reaches. */
    public static double cometRadius(double force) {
        return 6.0 + 6.0 * force;
    }

    /** The top speed a comet's wave throws with. */
    public static double cometPush(double force) {
        return 18.0 + 12.0 * force;
    }

    /** A comet's crater radius. */
    public static double cometCrater(double force) {
        return 2.0 + 3.0 * force;
    }

    /** A wave's damage share at {@code d}: all at the centre, a quarter at the edge, none past it. */
    public static double cometSplash(double d, double radius) {
        return d > radius || radius <= 0.0 ? 0.0 : 1.0 - 0.75 * d / radius;
    }

    /** A flight smashes into walls from 90% of cruise. */
    public static double smashSpeed(double cruise) {
        return 0.9 * cruise;
    }

    /** How fast the hero bounces back off a wall smashed. */
    public static double smashBounce(double speed) {
        return 0.3 * speed;
    }

    /** A dash breaks blocks from a quarter above cruise. */
    public static double breakSpeed(double cruise) {
        return 1.25 * cruise;
    }

    /* ----------------------------- force and damage ----------------------------- */

    /** An impact's force from its speed: 1 at 60 blocks a second. */
    public static double forceOf(double speed) {
        return Math.max(0.0, Math.min(1.0, speed / MOST_SPEED));
    }

    /** A push falling off from {@code top} at the centre to nothing at {@code reach}. */
    public static double pushSpeed(double d, double reach, double top) {
        return reach <= 0.0 || d >= reach ? 0.0 : top * (1.0 - Math.max(0.0, d) / reach);
    }

    /** A throw blast's radius: nothing below a quarter charge. */
    public static double blastRadius(double charge) {
        return charge < 0.25 ? 0.0 : 2.0 + 4.0 * charge;
    }

    /** How far a throw blast runs along the throw. */
    public static double blastLength(double charge) {
        return 4.0 + 12.0 * charge;
    }

    /** A throw blast's top speed. */
    public static double blastSpeed(double charge) {
        return 6.0 + 16.0 * charge;
    }

    /**
     * A clap's push at this offset from the hands: 24 at the hands along the look, falling to
     * nothing at 14 blocks and outside a cone of about 35 degrees.
     */
    public static double clapSpeed(double dx, double dy, double dz, Vector3d look) {
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d >= 14.0) return 0.0;
        if (d < 1.0E-4) return 24.0;
        double cos = (dx * look.x + dy * look.y + dz * look.z) / (d * look.length());
        double cone = (cos - 0.82) / 0.18;
        return cone <= 0.0 ? 0.0 : 24.0 * (1.0 - d / 14.0) * Math.min(1.0, cone);
    }

    /** How fast a rammed body is thrown on. */
    public static double ramLaunch(double speed) {
        return Math.min(MOST_SPEED, 0.8 * speed + 4.0);
    }

    /** What a ram deals. */
    public static float strikeDamage(double speed) {
        return (float) Math.max(2.0, 0.4 * speed);
    }

    /** A boss takes at most the configured blow. */
    public static float bossDamage(float amount, double most) {
        return (float) Math.min(amount, most);
    }

    /** Enough to kill a body with this health and absorption, armour or not. */
    public static float killing(float health) {
        return health * 4.0F + 20.0F;
    }

    /** The speed a struck body is flung at: an elastic blow of the two masses. */
    public static double struckSpeed(double speed, double mass, double weight) {
        return Math.min(MOST_SPEED, speed * 2.0 * mass / Math.max(1.0E-3, mass + weight));
    }

    /** The share of speed the striker keeps: its share of the two masses. */
    public static double keptShare(double mass, double weight) {
        return Math.max(0.1, Math.min(0.9, mass / Math.max(1.0E-3, mass + weight)));
    }

    /** What a thrown body deals to one it strikes. */
    public static float bowlDamage(double speed) {
        return (float) Math.max(0.0, (speed - 5.0) * 0.35);
    }

    /** A wall or floor blow: nothing below 10 blocks a second, then half a point per block a second. */
    public static float wallDamage(double speed) {
        return (float) Math.max(0.0, (speed - 10.0) * 0.5);
    }

    /** A blow at {@code speed} after one at {@code paid}: only what the higher speed adds. */
    public static float wallDamage(double speed, double paid) {
        return Math.max(0.0F, wallDamage(speed) - wallDamage(paid));
    }

    /** A skid's damage for the distance slid, within SKID_MOST a flight. */
    public static float skidDamage(double skid, float done) {
        return Math.max(0.0F, Math.min((float) (skid * 0.6), SKID_MOST - done));
    }

    /** A spiked body bounces up a third of its landing speed. */
    public static double slamBounce(double speed) {
        return speed / 3.0;
    }

    /** A spike landing's force, from its speed and the height it was driven down. */
    public static double spikeForce(double speed, double height) {
        return Math.max(0.2, Math.min(1.0, (speed + 0.5 * Math.max(0.0, height)) / MOST_SPEED));
    }

    /** What a spike landing does to the body. */
    public static float spikeDamage(double force) {
        return (float) (8.0 + 16.0 * force);
    }

    /** A throw spikes when the hero is in the air or looks well down. */
    public static boolean spikes(boolean inAir, double lookY) {
        return inAir || lookY < -0.6;
    }

    /** A wake's fling at this distance from the path: none 4 blocks out or 2.5 above or below. */
    public static double wakeSpeed(double flat, double height) {
        return flat >= 4.0 || Math.abs(height) >= 2.5 ? 0.0 : 20.0 * (1.0 - flat / 4.0);
    }

    /** Where along a-b, 0 to 1, the nearest point to p lies, flat. */
    public static double along(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double length = dx * dx + dz * dz;
        return length < 1.0E-12 ? 0.0 : Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (pz - az) * dz) / length));
    }

    /** The distance between a body and a point of its path. */
    public static double bodyGap(double dx, double dy, double dz) {
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** A reported speed under half the simulated one has fallen behind. */
    public static boolean stalled(double reported, double simulated) {
        return reported < 0.5 * simulated;
    }

    /* ----------------------------- the club ----------------------------- */

    /** Degrees between two looks. */
    public static double turnDegrees(Vector3d a, Vector3d b) {
        return Math.toDegrees(a.angle(b));
    }

    /** A swing bats when it turns BAT_TURN this tick after half that the tick before. */
    public static boolean batSwing(double turn, double before) {
        return turn >= BAT_TURN && before >= BAT_TURN / 2.0;
    }

    /** How fast the swung body's tip moves, from the turn of the last two ticks. */
    public static double batSpeed(double turn, double before) {
        return Math.min(MOST_SPEED, Math.toRadians((turn + before) / 2.0) * SWING_RADIUS * 20.0);
    }

    /** What a bat deals. */
    public static float batDamage(double speed) {
        return (float) (2.0 + 0.2 * speed);
    }

    /** Whether {@code to} lies in the arc swept from look {@code seen} to {@code now}, 20 degrees either side. */
    public static boolean inSwing(Vector3d seen, Vector3d now, Vector3d to) {
        if (to.lengthSquared() < 1.0E-8) return true;
        double slack = Math.toRadians(20.0);
        return seen.angle(to) + to.angle(now) <= seen.angle(now) + slack;
    }

    /** A grind needs the fist flying at 60% of cruise. */
    public static double grindSpeed(double cruise) {
        return 0.6 * cruise;
    }

    /** What one grind takes off the held body. */
    public static float grindDamage(double speed) {
        return (float) (1.0 + 0.08 * speed);
    }

    /** What a grind may still take, within GRIND_MOST a grip. */
    public static float grindLeft(float damage, float taken) {
        return Math.max(0.0F, Math.min(damage, GRIND_MOST - taken));
    }

    /* ----------------------------- the dig ----------------------------- */

    /** What a block costs to take: its hardness, and a tenth of its blast resistance. */
    public static double toughness(float hardness, float resistance) {
        return hardness + 0.1 * resistance;
    }

    /** A dash's pierce charge: 12 at the dash, less with the square of a slower speed. */
    public static double pierceEnergy(double speed, double dash) {
        double share = Math.min(1.0, speed / Math.max(1.0, dash));
        return 12.0 * share * share;
    }

    /** Digging steeply down holds the charge to 6, so a dive cannot bore to bedrock. */
    public static double digLimit(double pierce, double dirY) {
        return dirY < -0.5 ? Math.min(pierce, 6.0) : pierce;
    }

    /** A layer costs its toughness. */
    public static double pierceCost(double toughness) {
        return toughness;
    }

    /** The speed share kept through a layer: half its share of the charge is lost. */
    public static double pierceKeep(double pierce, double price) {
        return Math.max(0.2, 1.0 - 0.5 * price / Math.max(price, Math.max(pierce, 1.0E-6)));
    }

    /** The speed owed for what was spent beyond the charge the server had left. */
    public static double owedKeep(double pierce, double left) {
        return pierce > left ? pierceKeep(pierce, pierce - left) : 1.0;
    }

    /** Ticks of heat that melt a block: a tick for a soft one, up to ten seconds. */
    public static int meltTicks(float hardness) {
        return hardness < 0.0F ? Integer.MAX_VALUE : Math.max(1, Math.min(200, Math.round(30.0F * hardness)));
    }

    /** A crater's depth in the middle. */
    public static double craterDepth(double radius) {
        return Math.max(1.0, 0.4 * radius);
    }

    /**
     * A crater's column depth at this offset: a bowl down to {@code depth} in the middle, its rim
     * wandering up to 15% with the column and the seed.
     */
    public static double craterColumn(int dx, int dz, int x, int z, double radius, double depth, int seed) {
        long h = (x * 73856093L) ^ (z * 19349663L) ^ (seed * 83492791L);
        h ^= h >>> 13;
        double wander = ((h * 0x5DEECE66DL >>> 16) & 0xFFFF) / 65535.0 * 2.0 - 1.0;
        double rim = radius * (1.0 + 0.15 * wander);
        double d = Math.sqrt(dx * dx + dz * dz) / rim;
        return d >= 1.0 ? 0.0 : depth * (1.0 - d * d);
    }

    /* ----------------------------- hands and grips ----------------------------- */

    /** A hero reaches 5 hand reaches, and a tenth of their speed more. */
    public static double heroReach(double speed, double handReach) {
        return 5.0 * handReach + 0.1 * speed;
    }

    /** A held player's struggle cuts a hero's hold short by half of what it shaved off the down clock. */
    public static long struggled(long since, long shaved) {
        return since - shaved / 2;
    }

    /**
     * A grab's aim score: 1 dead ahead and near, falling with the distance off the ray and along
     * it; negative past 6 hand reaches or 1.2 off the ray.
     */
    public static double grabAim(double along, double off, double handReach) {
        double reach = 6.0 * handReach;
        double width = 1.2 * handReach;
        if (along < 0.0 || along > reach || off > width) return -1.0;
        return (1.0 - off / width) * (1.0 - 0.5 * along / reach);
    }

    /** Seconds a grabbed body takes to settle into the hand: longer from farther. */
    public static double grabSettle(double offset) {
        return Math.min(0.6, 0.15 + 0.1 * offset);
    }

    /** The share of the grab offset left after this share of the settling. */
    public static double grabLeft(double share) {
        if (share <= 0.0) return 1.0;
        double t = Math.min(1.0, share);
        return (1.0 - t) * (1.0 - t);
    }

    /** The look a beam-firing hero carries with: bent 35 degrees down, so the body hangs under the beam. */
    public static Vector3d beamHoldLook(Vector3d look) {
        double flat = Math.sqrt(look.x * look.x + look.z * look.z);
        if (flat < 1.0E-6) return new Vector3d(look);
        double pitch = Math.max(-Math.PI / 2.0, Math.atan2(look.y, flat) - Math.toRadians(35.0));
        double c = Math.cos(pitch) / flat;
        return new Vector3d(look.x * c, Math.sin(pitch), look.z * c);
    }

    /**
     * The fist seen from the hero's own eyes: ahead along the aim, to the hand's side and below,
     * pulled back by the wind-up and pushed out when lying fast.
     */
    public static Vector3d carryFist(Vector3d eye, Vector3d aim, boolean right, double wind, double fast) {
        Vector3d side = side(aim, new Vector3d(0, 1, 0), right);
        return new Vector3d(eye).fma(1.1 - 0.5 * wind + 0.4 * fast, aim).fma(0.35, side)
                .add(0.0, -0.35 + 0.2 * wind, 0.0);
    }

    /** The fist held out along the view, as a fast flyer holds it. */
    public static Vector3d viewFist(Vector3d eye, Vector3d look, boolean right, double wind) {
        return carryFist(eye, look, right, wind, 1.0);
    }

    /** The posed fist: from the shoulder on the body's axis, out along the look, pulled back by the wind-up. */
    public static Vector3d fist(Vector3d middle, Vector3d along, Vector3d look, boolean right, double wind) {
        Vector3d side = side(look, along, right);
        return new Vector3d(middle).fma(0.45, along).fma(0.35, side).fma(0.75 - 0.4 * wind, look);
    }

    /** The unit vector to the hand's side of a look, about an up axis. */
    private static Vector3d side(Vector3d look, Vector3d up, boolean right) {
        Vector3d side = new Vector3d(look).cross(up);
        if (side.lengthSquared() < 1.0E-8) side.set(1, 0, 0);
        return side.normalize().mul(right ? 1.0 : -1.0);
    }

    /** Whether a point is clear of every fist given. */
    public static boolean clearOfGrip(Vector3d at, Vector3d... fists) {
        for (Vector3d f : fists) {
            if (f != null && at.distance(f) < GRIP_CLEAR) return false;
        }
        return true;
    }

    /* ----------------------------- the beam ----------------------------- */

    /** How many part thicknesses from a part's axis a beam still cuts it. */
    public static double beamSideLines() {
        return 1.5;
    }

    /** Degrees the beam's recoil has lifted the aim, building over the first half second. */
    public static double beamLift(double seconds) {
        return seconds <= 0.0 ? 0.0 : 3.0 * (1.0 - Math.exp(-seconds / 0.15));
    }

    /** The beam's judder, degrees: strong when it lights, settling to a steady tremble. */
    public static double beamRumble(double seconds) {
        return seconds < 0.0 ? 0.0 : 0.25 + 0.9 * Math.exp(-seconds / 0.3);
    }

    /**
     * Where the beam's sweep from line b0-t0 to line b1-t1 crossed the part from {@code from} to
     * {@code to}: the share along the part, with the point written to {@code at}, or NaN when the
     * beam stayed on one side (as measured along {@code side}) or passed farther than
     * {@code width} from the part.
     */
    public static double sweepCrossing(Vector3d b0, Vector3d t0, Vector3d b1, Vector3d t1, Vector3d from,
            Vector3d to, Vector3d side, double width, Vector3d at) {
        double[] c0 = nearest(b0, t0, from, to);
        double[] c1 = nearest(b1, t1, from, to);
        double d0 = c0[2] * side.x + c0[3] * side.y + c0[4] * side.z;
        double d1 = c1[2] * side.x + c1[3] * side.y + c1[4] * side.z;
        if (d0 * d1 > 0.0) return Double.NaN;
        double u = d0 == d1 ? 0.5 : d0 / (d0 - d1);
        // What is left of each gap once its part along the side is taken off: how far the beam
        // passed from the part's line.
        double r0 = Math.sqrt(Math.max(0.0, c0[2] * c0[2] + c0[3] * c0[3] + c0[4] * c0[4] - d0 * d0));
        double r1 = Math.sqrt(Math.max(0.0, c1[2] * c1[2] + c1[3] * c1[3] + c1[4] * c1[4] - d1 * d1));
        if (r0 + (r1 - r0) * u > width) return Double.NaN;
        double s = c0[1] + (c1[1] - c0[1]) * u;
        new Vector3d(to).sub(from).mul(s).add(from, at);
        return s;
    }

    /** A crossing on the part itself cuts it off. */
    public static boolean sweptOff(double crossing) {
        return crossing >= 0.0 && crossing <= 1.0;
    }

    /**
     * Nearest points of segment a-b and segment p-q: the shares along each, and the gap from the
     * second to the first.
     */
    private static double[] nearest(Vector3d a, Vector3d b, Vector3d p, Vector3d q) {
        Vector3d d1 = new Vector3d(b).sub(a);
        Vector3d d2 = new Vector3d(q).sub(p);
        Vector3d r = new Vector3d(a).sub(p);
        double aa = d1.dot(d1);
        double ee = d2.dot(d2);
        double f = d2.dot(r);
        double s;
        double t;
        if (aa < 1.0E-12) {
            s = 0.0;
            t = ee < 1.0E-12 ? 0.0 : clamp01(f / ee);
        } else {
            double c = d1.dot(r);
            if (ee < 1.0E-12) {
                t = 0.0;
                s = clamp01(-c / aa);
            } else {
                double bb = d1.dot(d2);
                double denom = aa * ee - bb * bb;
                s = denom > 1.0E-12 ? clamp01((bb * f - c * ee) / denom) : 0.0;
                t = (bb * s + f) / ee;
                if (t < 0.0) {
                    t = 0.0;
                    s = clamp01(-c / aa);
                } else if (t > 1.0) {
                    t = 1.0;
                    s = clamp01((bb - c) / aa);
                }
            }
        }
        Vector3d on1 = new Vector3d(a).fma(s, d1);
        Vector3d on2 = new Vector3d(p).fma(t, d2);
        return new double[] {s, t, on1.x - on2.x, on1.y - on2.y, on1.z - on2.z};
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Whether the beam's crossings, oldest first, swept right across the trunk box's width, and
     * between which two crossings; the point is where the sweep crossed the trunk's middle.
     */
    @Nullable
    public static Halve sweptInTwo(List<Vector3d> lines, Vector3d way, Vector3d center, Vector3d half,
            Quaterniond rot) {
        if (lines.size() < 2) return null;
        Quaterniond back = new Quaterniond(rot).normalize().conjugate();
        Vector3d beam = back.transform(new Vector3d(way));
        // The trunk is cut across its width: the local axis, of x and z, that lies most across the
        // beam.
        int axis = Math.abs(beam.x) <= Math.abs(beam.z) ? 0 : 2;
        double edge = axis == 0 ? half.x : half.z;
        int first = -1;
        Vector3d local = new Vector3d();
        for (int i = 0; i < lines.size(); i++) {
            back.transform(local.set(lines.get(i)).sub(center));
            double across = axis == 0 ? local.x : local.z;
            if (Math.abs(local.y) > half.y) continue;
            if (first < 0 && Math.abs(across) >= edge * 0.8) {
                first = i;
                continue;
            }
            if (first >= 0) {
                Vector3d start = back.transform(new Vector3d(lines.get(first)).sub(center));
                double was = axis == 0 ? start.x : start.z;
                if (was * across < 0.0 && Math.abs(across) >= edge * 0.8) {
                    Vector3d point = new Vector3d(lines.get(first)).add(lines.get(i)).mul(0.5);
                    return new Halve(first, i, point);
                }
            }
        }
        return null;
    }

    /** A sweep that halved a trunk: the two crossings it ran between, and where it cut. */
    public record Halve(int first, int last, Vector3d point) {
    }

    /** Turns the beam key's states into on and off requests. */
    public static final class BeamKey {
        /** What a tick of the key asks for. */
        public enum Turn { NONE, ON, OFF }

        private boolean down;
        private boolean on;

        /** A fresh press turns the beam on where it may run; letting go, or losing leave, turns it off. */
        public Turn tick(boolean pressed, boolean may) {
            boolean fresh = pressed && !down;
            down = pressed;
            if (on && (!pressed || !may)) {
                on = false;
                return Turn.OFF;
            }
            if (!on && fresh && may) {
                on = true;
                return Turn.ON;
            }
            return Turn.NONE;
        }

        /** The beam stopped from outside: a key still held does not turn it on again until pressed anew. */
        public void stopped() {
            on = false;
        }
    }

    /* ----------------------------- feel ----------------------------- */

    /** How near an impact feels: 1 within 4 blocks, and 8 more at full force, fading to 0 at three times that. */
    public static double nearness(double force, double distance) {
        double close = 4.0 + 8.0 * force;
        return Math.max(0.0, Math.min(1.0, 1.0 - (distance - close) / (2.0 * close)));
    }

    /** The hit-stop of an impact, seconds. */
    public static double stopSeconds(double force) {
        return 0.03 + 0.12 * Math.max(0.0, force);
    }

    /** The hit-stop held in reserve after {@code since} seconds of refilling. */
    public static double stopBudget(double budget, double since) {
        return Math.min(STOP_MOST, budget + Math.max(0.0, since) * STOP_MOST);
    }

    /** Degrees an impact shakes the camera, fading with distance. */
    public static double shakeDegrees(double force, double distance) {
        double felt = 16.0 + 32.0 * force;
        return 4.0 * force * Math.max(0.0, 1.0 - distance / felt);
    }

    /** The shake on one axis {@code t} seconds in, -1 to 1 and fading out over SHAKE_SECONDS. */
    public static double shake(double t, int axis) {
        double fade = Math.max(0.0, 1.0 - t / SHAKE_SECONDS);
        return Math.sin(t * (47.0 + 13.0 * axis) + 1.7 * axis) * fade;
    }

    /** The field-of-view kick, as a share. */
    public static double fovKick(double force, double near) {
        return 0.12 * force * near;
    }

    /** The flash's share: all of it for the hero, for others fading to nothing at 48 blocks. */
    public static double flashShare(boolean self, double distance) {
        return self ? 1.0 : 0.6 * Math.max(0.0, 1.0 - distance / 48.0);
    }

    /** How far the ground ring of an impact reaches. */
    public static double ringReach(double force) {
        return 3.0 + 9.0 * force;
    }

    /** Dust grains an impact throws up. */
    public static int dustGrains(double force) {
        return 4 + (int) Math.round(20.0 * Math.max(0.0, force));
    }

    /** Debris chunks an impact throws. */
    public static int debrisChunks(double force) {
        return 2 + (int) Math.round(10.0 * Math.max(0.0, Math.min(1.0, force)));
    }

    /** A falling body's ring plays once it is within 0.6 of the ground, or after a second and a half. */
    public static boolean ringDue(double height, double waited) {
        return height <= 0.6 || waited >= 1.5;
    }
}
