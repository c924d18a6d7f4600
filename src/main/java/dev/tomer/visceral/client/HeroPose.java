/*
 * Keeps eased, per-player pose state for heroes in flight and for short timed poses (clap,
 * landing, soft-landing camera dip), and turns it into PoseStack transforms, model part angles and
 * a first-person camera drop. step() advances a player's Drawn state at most once per frame, keyed
 * on RenderState.frameStart, so whichever caller asks first (frame(), bodyRotation, thirdPerson,
 * pitch, yaw) does the update and the rest reuse it. Timed poses are stored as the client clock at
 * their start in CLAPS and LANDINGS, and since() prunes them once their length has passed.
 * bodyRotation tilts the whole body about the hips and the MIDDLE pivot, thirdPerson blends limb
 * and head angles and then copies them onto the overlay layers, and clear() resets all of this
 * shared static state.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.Knockdowns;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Body poses for flight, landing, launch crouch, surge and clapping, eased
 * per player and applied to the model and the first-person camera.
 */
public final class HeroPose {
    /**
     * Only static state and helpers; never instantiated.
     */
    private HeroPose() {}

    /**
     * bodyRotation translates up by this before the flight rotations and back down after, and
     * middle() and chest() build on the same height.
     */
    static final double MIDDLE = 0.9; // where the stance turns, held over the feet
    /**
     * Seconds for ease() to go from 0 to 1, so a 0.05 s frame adds 0.25.
     */
    static final double EASE_IN = 0.2;
    /**
     * A 0.05 s frame takes off 0.2, so falling from 1 to 0 takes 0.25 s.
     */
    static final double EASE_OUT = 0.25; // letting go is slower

    /** Forward speed where the body starts to lie flat. */
    static final double LIE_FROM = 6.0;
    /**
     * flatness() smoothsteps between LIE_FROM and here, so a forward speed of 9.5 gives exactly
     * 0.5.
     */
    static final double LIE_AT = 13.0; // fully flat by here
    /** Most lean, in degrees, toward the way of travel when not flying fast. */
    static final double LEAN = 12.0;
    /** Horizontal speed at which the lean is full. */
    static final double LEAN_AT = 8.0;
    /** Bank degrees per degree/tick of turning. */
    static final double BANK = 2.2;
    /**
     * The wanted bank is clamped to ±28 before it is scaled by fast; at BANK 2.2 the clamp is
     * reached at about 12.7 degrees per tick.
     */
    static final double BANK_MOST = 28.0;

    /** One watched player's pose, eased over time. */
    private static final class Drawn {
        double amount; // 0 = not in flight, 1 = fully flying
        double fast; // 0 = upright, 1 = lying flat along the way forward
        double armsOff; // 0 = arms on, 1 = put down for a strike, easing back
        /**
         * Length of the smoothed velocity, in blocks per second.
         */
        double speed;
        /**
         * Client clock at the last update; -1 before the first one so that update gets a dt of 0.
         */
        double last = -1;
        /**
         * frameStart of the last update, so step() runs only once per frame.
         */
        long frame = -1;
        /**
         * Exponentially smoothed velocity in blocks per second.
         */
        final Vector3d velocity = new Vector3d();
        /**
         * View yaw at the last update, used to measure how fast the player is turning.
         */
        float headingWas;
        /**
         * Eased bank angle in degrees.
         */
        double bank;
        /** yaw, pitch, forward lean, side lean, in degrees; see {@link #turn}. */
        double[] turn = {0, 0, 0, 0};
    }

    /**
     * An entry is created only while the player flies, and is removed once the flight pose has
     * eased out or the id no longer resolves to a player in the level.
     */
    private static final Map<Integer, Drawn> DRAWN = new HashMap<>();
    /** Player id -> client clock for the clap below. */
    private static final Map<Integer, Double> CLAPS = new HashMap<>();
    /** Player id -> client clock for the landing recovery below. */
    private static final Map<Integer, Double> LANDINGS = new HashMap<>();

    // ---- clap ----------------------------------------------------------------

    /** How long a clap lasts, in seconds. */
    static final double CLAP_SECONDS = 0.45;
    /** Hands meet this far into the clap. */
    static final double CLAP_MEET = 0.12;
    /**
     * Seconds for the rise smoothstep; CLAP_OFF is the last stretch of the 0.45 s, from 0.30 to
     * 0.45.
     */
    private static final double CLAP_ON = 0.06; // how fast the arms come up
    private static final double CLAP_OFF = 0.15; // and settle again
    /**
     * Radians of xRot for both arms.
     */
    private static final float CLAP_RAISE = -1.45f; // arms raised forward
    /**
     * Arm yRot at the start; it is lerped to CLAP_IN as the hands close, and the left arm takes it
     * negated.
     */
    private static final float CLAP_WIDE = 0.85f;
    private static final float CLAP_IN = -0.42f;

    // ---- landing recovery ----------------------------------------------------

    /** How long the landing pose lasts, from touchdown. */
    static final double LANDING_SECONDS = 0.5;
    /**
     * Full drop by 0.05 s; the rise runs from 0.3 s to 0.5 s.
     */
    private static final double LANDING_DOWN = 0.05; // how fast the landing happens
    private static final double LANDING_UP = 0.2; // and how long it takes to rise again
    /** How far the body drops, in blocks. */
    static final double LANDING_DROP = 0.5;
    /**
     * Also the pivot height for the launch crouch.
     */
    private static final double LANDING_HIPS = 0.75; // height above the feet the body tilts around
    private static final double LANDING_LEAN = 20.0; // forward lean, in degrees
    /**
     * Leg xRot values in radians for the leg ahead and the leg back.
     */
    private static final float LEG_AHEAD = -1.58f;
    private static final float LEG_BACK = 0.88f;
    /**
     * Camera dip at a full landing, before Comfort.distortion().
     */
    private static final double LANDING_DIP = 0.45;

    // ---- the hero making his own falls soft ----------------------------------

    /** Strength of the first-person dip on a soft landing. */
    private static final double SOFT_DIP = 0.14;
    /**
     * Length of the half-sine softDip bump.
     */
    static final double SOFT_DIP_SECONDS = 0.25;
    /**
     * Sits ten seconds behind a zero clock, so softDip reads as long over until dip() sets it.
     */
    private static double softDipAt = -10.0;

    // ---- crouching to spring --------------------------------------------------

    /** How far the body sinks while it coils. */
    private static final double LAUNCH_DROP = 0.5;
    private static final double LAUNCH_DIP = 0.6; // the first-person view dips with it
    private static final double LAUNCH_LEAN = 28.0; // lean the way it is about to go
    /**
     * xRot in radians for both legs, scaled by the launch charge.
     */
    private static final float LAUNCH_LEG = -1.15f;

    /** Smoothstep of v between a and b, 0..1. */
    static double smooth(double v, double a, double b) {
        // Clamped, so v outside a..b gives 0 or 1. At a quarter of the way, t = 0.25 gives 0.0625
        // * 2.5 = 0.15625.
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** How face-down the body is, given how hard it is being pushed forward. */
    static double flatness(double ahead) {
        return smooth(ahead, LIE_FROM, LIE_AT);
    }

    /** Move a 0..1 pose value toward where it wants to be, and out again slower. */
    static double ease(double amount, boolean wanted, double dt) {
        // Linear steps that clamp exactly at 0 and 1, unlike the exponential easing in step().
        return wanted ? Math.min(1, amount + dt / EASE_IN) : Math.max(0, amount - dt / EASE_OUT);
    }

    /**
     * How the body turns toward its velocity.
     *
     * @return {yaw, pitch, forward lean, side lean}, in degrees
     */
    static double[] turn(double vx, double vy, double vz, float bodyYaw, double fast) {
        double flat = Math.sqrt(vx * vx + vz * vz);
        double speed = Math.sqrt(flat * flat + vy * vy);
        // Direction of horizontal travel relative to the body yaw, wrapped to -180..180;
        // atan2(-vx, vz) follows the Minecraft yaw convention, where 0 faces +z. Below 0.05 blocks
        // per second it is held at 0 so a near-still body does not spin.
        double heading = flat > 0.05 ? Mth.wrapDegrees(Math.toDegrees(Math.atan2(-vx, vz)) - bodyYaw) : 0;
        // Angle above the horizontal; pitch 90 - rise lies the body flat in level flight and
        // leaves it upright when rising straight up.
        double rise = speed > 0.05 ? Math.toDegrees(Math.atan2(vy, flat)) : 0;
        // The lean fades out as fast rises and grows with horizontal speed. Moving straight ahead
        // at 8 with fast 0 gives lean 12, split as forward 12 and side 0.
        double lean = (1 - fast) * LEAN * Math.min(1, flat / LEAN_AT);
        double way = Math.toRadians(heading);
        // Yaw and pitch are scaled by fast, so an upright body only leans. At fast 1 in level
        // forward flight this gives yaw 0 and pitch 90.
        return new double[]{fast * heading, fast * (90 - rise), lean * Math.cos(way), lean * Math.sin(way)};
    }

    /** Right and left arm angles for flight: one reaching ahead, one held back, mirrored. */
    static float[][] arms(double fast, boolean rightAhead) {
        float f = (float) fast;
        // Angles in radians {x, y, z}. At full fast the ahead arm swings from -0.15 to almost -π,
        // pointing past the head.
        float[] ahead = {Mth.lerp(f, -0.15f, -(float) Math.PI + 0.06f), 0, Mth.lerp(f, 0.16f, 0.04f)};
        float[] back = {Mth.lerp(f, 0.08f, 0.28f), 0, Mth.lerp(f, 0.16f, 0.12f)};
        float[] right = rightAhead ? ahead : back;
        float[] left = rightAhead ? back : ahead;
        // The left arm is mirrored by negating y and z while x is kept.
        return new float[][]{right, {left[0], -left[1], -left[2]}};
    }

    /** How far the arms are up for a clap, 0..1: quick up, slower down. */
    static double clapAmount(double t) {
        if (t < 0 || t >= CLAP_SECONDS) return 0;
        // The minimum of a rising and a falling edge gives a plateau: 1 from about 0.06 s to 0.30
        // s.
        return Math.min(smooth(t, 0, CLAP_ON), 1 - smooth(t, CLAP_SECONDS - CLAP_OFF, CLAP_SECONDS));
    }

    /** How closed the hands are, 0..1, fully shut at CLAP_MEET. */
    static double clapClosed(double t) {
        // Quadratic, so the hands close slowly and then faster; at 0.06 s k is 0.25.
        double k = Math.max(0, Math.min(1, t / CLAP_MEET));
        return k * k;
    }

    /** Two arms over one motion: they rise, reach wide, and meet at the middle. */
    static float[][] clapArms(double closed) {
        float y = Mth.lerp((float) closed, CLAP_WIDE, CLAP_IN);
        return new float[][]{{CLAP_RAISE, y, 0}, {CLAP_RAISE, -y, 0}};
    }

    /** 0 = standing, 1 = fully down; quick down, slower up. */
    static double landingAmount(double t) {
        if (t < 0 || t >= LANDING_SECONDS) return 0;
        // Same shape as the clap: full by 0.05 s, then falling from 0.3 s to 0.5 s.
        return Math.min(smooth(t, 0, LANDING_DOWN), 1 - smooth(t, LANDING_SECONDS - LANDING_UP, LANDING_SECONDS));
    }

    /** The first-person dip as a bump, 0 at the ends and 1 at the middle. */
    static double softDip(double t) {
        if (t < 0 || t >= SOFT_DIP_SECONDS) return 0;
        // Peaks at 1 at 0.125 s.
        return Math.sin(Math.PI * t / SOFT_DIP_SECONDS);
    }

    /** Starts a clap for this player. */
    static void clap(int id) {
        // Calling it again restarts the clap from now.
        CLAPS.put(id, RenderState.now());
    }

    /** Touched down: spread out and recover. */
    static void landed(int id) {
        LANDINGS.put(id, RenderState.now());
    }

    /** The hero touched down himself: one small dip of the camera. */
    static void dip() {
        softDipAt = RenderState.now();
    }

    /** Ends the landing pose for this player. */
    static void stand(int id) {
        LANDINGS.remove(id);
    }

    /** Seconds into a timed pose, pruning the ones that have run out. */
    private static double since(Map<Integer, Double> moments, Player p, double seconds) {
        // Returns -1 for "not running", and callers treat any negative value as none. An expired
        // entry is removed here, so reading it has a side effect.
        Double at = moments.isEmpty() ? null : moments.get(p.getId());
        if (at == null) return -1;
        double t = RenderState.now() - at;
        if (t >= seconds) {
            moments.remove(p.getId());
            return -1;
        }
        return t;
    }

    /** Landing pose amount, dropped when flying, downed, riding, in water or crawling. */
    private static double landingNow(Player p) {
        if (LANDINGS.isEmpty()) return 0;
        // Any of these ends the landing for good rather than hiding it for a frame.
        if (HeroSerum.flying(p) || Knockdowns.isDowned(p) || p.isPassenger() || p.isInWater() || Combat.isCrawling(p)) {
            LANDINGS.remove(p.getId());
            return 0;
        }
        // A missing landing gives -1, which landingAmount turns into 0.
        return landingAmount(since(LANDINGS, p, LANDING_SECONDS));
    }

    /** Whether the landing pose shows. */
    static boolean landing(Player p) {
        return landingNow(p) > 0;
    }

    /** How much the hands are clapped right now, 0-1, for whoever draws them. */
    static double clapNow(Player p) {
        double t = since(CLAPS, p, CLAP_SECONDS);
        if (t < 0) return 0;
        // Multiplied, so the hands are only fully shut while the arms are up.
        return clapAmount(t) * clapClosed(t);
    }

    /** Whether this player is in a launch crouch, a landing or a clap. */
    static boolean moment(Player p) {
        if (HeroLaunchFx.any() && HeroLaunchFx.charge(p) > 0) return true;
        // Going through since() here can also prune a clap that has run out.
        return (!CLAPS.isEmpty() || !LANDINGS.isEmpty()) && (landingNow(p) > 0 || since(CLAPS, p, CLAP_SECONDS) >= 0);
    }

    /** How far the first-person camera dips for a soft landing, a landing or a launch crouch. */
    public static double cameraDip(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player in first person gets a dip.
        if (e != mc.player || !mc.options.getCameraType().isFirstPerson()) return 0;
        double soft = SOFT_DIP * softDip(RenderState.now() - softDipAt);
        double crouch = HeroLaunchFx.any() ? LAUNCH_DIP * HeroLaunchFx.charge(mc.player) : 0;
        // The largest of the three dips is used rather than their sum, and the result is then
        // scaled by Comfort.distortion().
        return Math.max(crouch, Math.max(soft, LANDING_DIP * landingNow(mc.player))) * Comfort.distortion();
    }

    /** One update per player per frame, whoever asks for the pose first. */
    @Nullable
    private static Drawn step(Player p, float partialTick) {
        Drawn d = DRAWN.get(p.getId());
        if (d == null) {
            // A player who has no entry and is not flying gets no flight pose.
            if (!HeroSerum.flying(p)) return null;
            d = new Drawn();
            d.headingWas = p.getYRot();
            DRAWN.put(p.getId(), d);
        }
        // Later callers in the same frame reuse this result without advancing the easing again.
        if (d.frame == RenderState.frameStart) return d;
        d.frame = RenderState.frameStart;
        double now = RenderState.now();
        // dt is capped at 0.1 s so a stall does not jump the easings.
        double dt = d.last < 0 ? 0 : Math.min(0.1, now - d.last);
        d.last = now;
        boolean flying = HeroSerum.flying(p) && !Knockdowns.isDowned(p);
        d.amount = ease(d.amount, flying, dt);
        Vec3 was = new Vec3(p.xo, p.yo, p.zo);
        // The tick delta from the previous position, times 20 ticks per second, gives blocks per
        // second.
        Vec3 by = p.position().subtract(was).scale(20);
        // Frame-rate independent smoothing: with a dt of 0.05, k is about 0.45.
        double k = 1 - Math.exp(-12 * dt);
        d.velocity.lerp(new Vector3d(by.x, by.y, by.z), k);
        d.speed = d.velocity.length();

        // How much of the speed is aimed where you look.
        Vec3 look = p.getViewVector(partialTick);
        // Speed along the view direction; travelling backwards gives a negative value and
        // therefore flatness 0.
        double ahead = d.velocity.x * look.x + d.velocity.y * look.y + d.velocity.z * look.z;
        // Eases toward flatness with a time constant of 1/7 s.
        d.fast += (flatness(ahead) - d.fast) * (1 - Math.exp(-7 * dt));

        // The arms come out of the way while swinging and ease back after.
        d.armsOff = p.getAttackAnim(partialTick) > 0
                ? Math.min(1, d.armsOff + dt / 0.08)
                : Math.max(0, d.armsOff - dt / 0.2);

        // The body turns with the player's own model yaw rather than the frame
        // yaw it is drawn in.
        float yaw = Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot);
        // turn() takes the smoothed velocity, so the body follows the eased direction of travel,
        // not the raw one.
        d.turn = turn(d.velocity.x, d.velocity.y, d.velocity.z, yaw, d.fast);

        // Bank into turns: the rate of turning, clamped and eased, scaled by
        // how fast the body is flying.
        if (dt > 0) {
            float heading = p.getViewYRot(partialTick);
            // Divided by dt * 20 to give degrees per tick. Turning 10 degrees in 0.05 s gives 10
            // per tick, so want is 22 times fast.
            double perTick = Mth.wrapDegrees(heading - d.headingWas) / (dt * 20);
            d.headingWas = heading;
            double want = Math.max(-BANK_MOST, Math.min(BANK_MOST, perTick * BANK)) * d.fast;
            d.bank += (want - d.bank) * (1 - Math.exp(-6 * dt));
        }
        // The entry is dropped only once amount has fully eased out, so a body coming out of
        // flight still eases upright.
        if (d.amount <= 0 && !flying) {
            DRAWN.remove(p.getId());
            return null;
        }
        return d;
    }

    /** Update the whole cast once per frame. */
    static void frame() {
        // Skips all work while no one is in flight or able to fly on this client.
        if (DRAWN.isEmpty() && !HeroSerum.anyOnClient()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Without a level there is nothing to draw, so all flight entries are dropped.
            DRAWN.clear();
            return;
        }
        for (int id : HeroSerum.clientHeroes()) {
            // Every hero is stepped each frame, even off screen, so the easing keeps running.
            if (mc.level.getEntity(id) instanceof Player p) step(p, RenderState.partialTick);
        }
        // Removes ids whose entity has left the level or is no longer a player.
        DRAWN.keySet().removeIf(id -> !(mc.level.getEntity(id) instanceof Player));
    }

    /** Whether this player's flight pose is showing. */
    public static boolean shows(Player p) {
        // && binds tighter than ||, so a flying player counts even before an entry exists.
        return !DRAWN.isEmpty() && DRAWN.containsKey(p.getId()) || HeroSerum.flying(p);
    }

    /** Body pitch in radians, eased by how far into flight the pose is. */
    static double pitch(Player p, float partialTick) {
        Drawn d = step(p, partialTick);
        // Radians of body pitch, scaled by GrabHands.eased of the flight amount.
        return d == null ? 0 : Math.toRadians(d.turn[1]) * GrabHands.eased(d.amount);
    }

    /** Body yaw in degrees, turned toward the way of flight. */
    static float yaw(Player p, float partialTick) {
        float own = Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot);
        Drawn d = step(p, partialTick);
        // turn[0] is relative to the body yaw, so it is added on top of it.
        return d == null ? own : own + (float) (d.turn[0] * GrabHands.eased(d.amount));
    }

    /** The pivot the flight pose turns around. */
    static Vector3d middle(Player p, float partialTick) {
        Vec3 at = p.getPosition(partialTick);
        return new Vector3d(at.x, at.y + MIDDLE, at.z);
    }

    /** Unit vector along the body, from the pivot toward the head, as drawn. */
    static Vector3d along(Player p, float partialTick) {
        double pitch = pitch(p, partialTick);
        double yaw = Math.toRadians(yaw(p, partialTick));
        // The up vector tilted by pitch and then turned by yaw: pitch 0 gives (0, 1, 0), and pitch
        // 90° with yaw 0 gives (0, 0, 1).
        return new Vector3d(-Math.sin(yaw) * Math.sin(pitch), Math.cos(pitch), Math.cos(yaw) * Math.sin(pitch));
    }

    /** Half a block along the body from the pivot. */
    static Vector3d chest(Player p, float partialTick) {
        return middle(p, partialTick).fma(0.5, along(p, partialTick));
    }

    /**
     * Reads the entry without stepping it, so this is the value from the latest update; 0 with no
     * entry.
     */
    static double speed(Player p) {
        Drawn d = DRAWN.get(p.getId());
        return d == null ? 0 : d.speed;
    }

    /** Whether the one-hand pose uses the right hand. */
    static boolean holdsRight(Player p) {
        return oneHand(p).right();
    }

    /** The hand to use, given the main arm and any lost limbs. */
    static GrabHands.Hands oneHand(Player p) {
        return GrabHands.oneHand(p.getMainArm() == HumanoidArm.RIGHT, GrabHands.arms(Combat.lostLimbs(p)));
    }

    /** 0 = upright, 1 = lying fully forward. */
    static double fast(Player p) {
        Drawn d = DRAWN.get(p.getId());
        // Clamped because the exponential easing can leave fast slightly outside 0..1.
        return d == null ? 0 : Math.max(0, Math.min(1, d.fast));
    }

    /** Whether a flying player is past halfway to lying flat, with the fist held out. */
    static boolean fistOut(Player p) {
        Drawn d = DRAWN.get(p.getId());
        return d != null && HeroSerum.flying(p) && d.fast > 0.5;
    }

    /** Tilts and turns the body for the launch crouch, the landing and flight. */
    public static void bodyRotation(LivingEntity entity, PoseStack ps, float partialTick) {
        // Returns at once when nothing is in flight, landing or crouching, or when the entity is
        // not a player.
        if ((DRAWN.isEmpty() && LANDINGS.isEmpty() && !HeroLaunchFx.any()) || !(entity instanceof Player p)) return;
        // Applied only in the normal level pass, not in any other render mode.
        if (RenderState.mode != RenderState.Mode.NORMAL || !RenderState.inLevelPass) return;
        // Crouch first, so the launch and the lean ride down with the body.
        double crouch = HeroLaunchFx.charge(p);
        if (crouch > 0) {
            // Translate to the hips, rotate, and translate back, so the tilt pivots at hip height
            // while the drop stays.
            ps.translate(0, LANDING_HIPS - LAUNCH_DROP * crouch, 0);
            ps.mulPose(Axis.XP.rotationDegrees((float) (-LAUNCH_LEAN * crouch)));
            ps.translate(0, -LANDING_HIPS, 0);
        }
        double down = landingNow(p);
        if (down > 0) {
            // Drop the body and tip it forward around the hips.
            ps.translate(0, LANDING_HIPS - LANDING_DROP * down, 0);
            ps.mulPose(Axis.XP.rotationDegrees((float) (-LANDING_LEAN * down)));
            ps.translate(0, -LANDING_HIPS, 0);
        }
        // The flight turn applies only once frame() or another caller has created an entry.
        if (DRAWN.isEmpty()) return;
        Drawn d = step(p, partialTick);
        if (d == null) return;
        float k = (float) GrabHands.eased(d.amount);
        // The flight rotations pivot at MIDDLE above the feet rather than at the feet.
        ps.translate(0, MIDDLE, 0);
        // Yaw first, then the pitch with the forward lean, then the side lean.
        ps.mulPose(Axis.YP.rotationDegrees((float) -d.turn[0] * k));
        ps.mulPose(Axis.XP.rotationDegrees((float) (-d.turn[1] - d.turn[2]) * k));
        ps.mulPose(Axis.ZP.rotationDegrees((float) -d.turn[3] * k));
        // Bank last, about the body's own axis.
        ps.mulPose(Axis.YP.rotationDegrees((float) d.bank * k));
        ps.translate(0, -MIDDLE, 0);
    }

    /** Arms spread, legs apart and head back while the serum surges. */
    private static void surge(Player p, HumanoidModel<?> model, float partialTick) {
        // Blend weight from HeroMath.surgeBuild over ticks into the surge plus the partial tick.
        float k = (float) HeroMath.surgeBuild(HeroSurgeFx.ticksIn(p) + partialTick);
        pose(model.rightArm, new float[]{-0.3f, 0, 0.42f}, k);
        pose(model.leftArm, new float[]{-0.3f, 0, -0.42f}, k);
        pose(model.rightLeg, new float[]{0f, 0, 0.1f}, k);
        pose(model.leftLeg, new float[]{0f, 0, -0.1f}, k);
        model.head.xRot = Mth.lerp(k, model.head.xRot, -0.6f);
        sleeves(model);
    }

    /** Landing pose: one leg ahead, one back, the arms braced unless swinging. */
    private static void landing(Player p, HumanoidModel<?> model, float partialTick, double down) {
        float k = (float) down;
        // True when holding with the left as main arm, or not holding with the right as main arm;
        // that side's leg goes back and its arm goes forward.
        boolean fistRight = GrabArms.holding(p) != (p.getMainArm() == HumanoidArm.RIGHT);
        pose(fistRight ? model.rightLeg : model.leftLeg, new float[]{LEG_BACK, 0, fistRight ? 0.06f : -0.06f}, k);
        pose(fistRight ? model.leftLeg : model.rightLeg, new float[]{LEG_AHEAD, 0, fistRight ? -0.06f : 0.06f}, k);
        if (p.getAttackAnim(partialTick) <= 0) {
            float side = fistRight ? 1 : -1;
            pose(fistRight ? model.rightArm : model.leftArm, new float[]{-0.5f, 0, side * 0.1f}, k);
            pose(fistRight ? model.leftArm : model.rightArm, new float[]{0.9f, 0, side * -0.55f}, k);
        }
        model.head.xRot = Mth.lerp(k, model.head.xRot, 0.1f);
        sleeves(model);
    }

    /** Hands up, inward, together. */
    private static void clap(Player p, HumanoidModel<?> model, float partialTick, double t) {
        if (p.getAttackAnim(partialTick) > 0) return; // one swing owns the arms at a time
        float k = (float) clapAmount(t);
        float[][] arms = clapArms(clapClosed(t));
        pose(model.rightArm, arms[0], k);
        pose(model.leftArm, arms[1], k);
        sleeves(model);
    }

    /** Poses the third-person model for surge, flight, landing, launch crouch and clap. */
    static void thirdPerson(Player p, HumanoidModel<?> model, float partialTick) {
        if (!RenderState.inLevelPass) return;
        // The surge overrides every other pose for that frame.
        if (HeroSerum.surging(p)) {
            surge(p, model, partialTick);
            return;
        }
        // Flight, landing, crouch and clap are applied in order, each blending over the one
        // before, so a later pose wins wherever its weight is high.
        if (!DRAWN.isEmpty() || HeroSerum.flying(p)) flight(p, model, partialTick);
        double down = landingNow(p);
        if (down > 0) landing(p, model, partialTick, down);
        double crouch = HeroLaunchFx.any() ? HeroLaunchFx.charge(p) : 0;
        if (crouch > 0) {
            // Legs coiled, arms swept back.
            float k = (float) crouch;
            pose(model.rightLeg, new float[]{LAUNCH_LEG, 0, 0.2f}, k);
            pose(model.leftLeg, new float[]{LAUNCH_LEG, 0, -0.2f}, k);
            pose(model.rightArm, new float[]{0.7f, 0, 0.3f}, k);
            pose(model.leftArm, new float[]{0.7f, 0, -0.3f}, k);
            sleeves(model);
        }
        double t = since(CLAPS, p, CLAP_SECONDS);
        if (t >= 0) clap(p, model, partialTick, t);
    }

    /**
     * Blends arms, legs and head toward the flight pose by the eased flight amount.
     */
    private static void flight(Player p, HumanoidModel<?> model, float partialTick) {
        Drawn d = step(p, partialTick);
        if (d == null) return;
        float k = (float) GrabHands.eased(d.amount);
        float f = (float) d.fast;
        boolean rightMain = p.getMainArm() == HumanoidArm.RIGHT;
        boolean mainBusy = GrabArms.holding(p);
        // Holding something in the main hand puts the other arm ahead.
        float[][] arms = arms(d.fast, mainBusy != rightMain);
        // The arms give way while swinging.
        float armK = k * (float) (1 - d.armsOff);
        // armK shrinks with armsOff, so a swing leaves the arms to the attack animation.
        pose(model.rightArm, arms[0], armK);
        pose(model.leftArm, arms[1], armK);
        // Legs flutter, more with speed and forward lean.
        float time = (p.tickCount + partialTick) * 0.9f;
        // Swing is at most 0.06 radians, reached at full fast and a speed of 30 or more.
        float flutter = 0.06f * f * (float) Math.min(1, d.speed / 30) * Mth.sin(time);
        pose(model.rightLeg, new float[]{Mth.lerp(f, 0.12f, 0.08f) + flutter, 0, Mth.lerp(f, 0.04f, 0.02f)}, k);
        pose(model.leftLeg, new float[]{Mth.lerp(f, -0.14f, -0.02f) - flutter, 0, Mth.lerp(f, -0.04f, -0.02f)}, k);
        // Look ahead relative to the body's pitch, more so when fast.
        double lookIn = Math.toRadians(p.getViewXRot(partialTick)) - pitch(p, partialTick);
        // Weighted by k * f, so upright flight leaves the head as it was.
        model.head.xRot = Mth.lerp(k * f, model.head.xRot, (float) Math.max(-1.35, Math.min(0.5, lookIn)));
        sleeves(model);
    }

    private static void sleeves(HumanoidModel<?> model) {
        // The overlay layers copy the base parts after the poses change them, or they would stay
        // in the old pose.
        model.hat.copyFrom(model.head);
        if (model instanceof PlayerModel pm) {
            pm.rightSleeve.copyFrom(model.rightArm);
            pm.leftSleeve.copyFrom(model.leftArm);
            pm.rightPants.copyFrom(model.rightLeg);
            pm.leftPants.copyFrom(model.leftLeg);
        }
    }

    /** Blend each axis toward the target instead of snapping between states. */
    private static void pose(ModelPart part, float[] to, float k) {
        // A k of 0 leaves the part as it is and a k of 1 snaps it to the target.
        part.xRot = Mth.lerp(k, part.xRot, to[0]);
        part.yRot = Mth.lerp(k, part.yRot, to[1]);
        part.zRot = Mth.lerp(k, part.zRot, to[2]);
    }

    static void clear() {
        DRAWN.clear();
        CLAPS.clear();
        LANDINGS.clear();
        // Back to the same far-past start as at load, so no dip shows.
        softDipAt = -10;
    }

    /** Whether this client has anyone in flight at all, without naming a player. */
    static boolean any() {
        // Only flight entries count; claps and landings do not.
        return !DRAWN.isEmpty();
    }

    /** Whether this is the local player seen in first person. */
    static boolean inOwnEyes(Player p) {
        Minecraft mc = Minecraft.getInstance();
        return p == mc.player && mc.options.getCameraType().isFirstPerson();
    }
}
