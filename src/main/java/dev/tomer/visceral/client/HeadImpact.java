/*
 * Drives a first-person camera recoil from head blows. tick watches the local player's vertical
 * speed and ground contact each client tick, afterStep reads the ragdoll head body's impact after
 * a physics step, and both hand a speed and surface normal to bump. bump turns the speed into a
 * Shake, projects the normal onto the camera's left and up axes, and stores the peak angles,
 * wobble, darkening and start time in static fields. Each frame, onCameraAngles and render scale
 * that stored state by fade of the time since start. clear resets the timing and tick tracking.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.event.ViewportEvent;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Camera recoil when your head hits something: your own ragdoll's head striking hard, a jump into
 * a ceiling, or a hard landing.
 *
 * Only felt in the first person, on foot, or through your own ragdoll's eyes.
 *
 * <ul>
 *   <li>a new blow replaces the running recoil only once the cooldown has passed, or when it is
 *       stronger than what is left of the current one,
 *   <li>blended into the camera angles in {@link #onCameraAngles} and darkens the screen in
 *       {@link #render},
 *   <li>triggered from {@link #tick} for ceilings and landings, and from {@link #afterStep} for
 *       the ragdoll's head.
 * </ul>
 */
public final class HeadImpact {
    /** Ragdoll head strike: strength zero at {@link #RAGDOLL_MIN} blocks a second, full at {@link #RAGDOLL_FULL}. */
    static final double RAGDOLL_MIN = 3.0;

    /**
     * Worked example: a head impact of 8.5 gives sqrt((8.5 - 3) / 11) = sqrt(0.5), about 0.71.
     */
    static final double RAGDOLL_FULL = 14.0;

    /** Head-on-ceiling: a jump bonked, not a hair brush. */
    static final double CEILING_MIN = 2.5;

    /**
     * Compared against the last tick's rising speed times 20; a rise of 0.42 per tick is 8.4,
     * giving sqrt(5.9 / 6.5), about 0.95.
     */
    static final double CEILING_FULL = 9.0;

    /** Hard landings. */
    static final double LANDING_MIN = 9.0;

    /**
     * A fall of -0.9 per tick is 18, giving sqrt(9 / 17), about 0.73.
     */
    static final double LANDING_FULL = 26.0;

    /** How long the recoil lasts, and the gap before another is felt. */
    static final double SECONDS = 0.35;

    /**
     * Within this many seconds of start, a new blow only replaces the running recoil when it is
     * stronger than size times the remaining fade.
     */
    static final double COOLDOWN = 0.25;

    /** Peak recoil for one blow, as built by {@link #shake}. */
    record Shake(double strength, double jolt, double shake, double roll, double dim, boolean thud) {}

    /** When the last recoil started, {@code -10} while there hasn't been one. */
    private static double start = -10;

    /**
     * Strength of the recoil now playing; bump compares new blows against it, and clear zeroes it.
     */
    private static double size;

    /** The yaw and pitch the blow knocks the camera by, plus the roll that sells it. */
    private static float joltYaw;

    private static float joltPitch;

    private static float roll;
    /** Wobble amplitude and the screen darkening of the current recoil. */
    private static double shake;

    private static double dim;

    /** The player's vertical speed last tick and whether they were standing on anything. */
    private static double lastVy;

    private static boolean wasOnGround = true;

    /** Strength from which the thud also rings. */
    static final double BIG_KNOCK = 0.7;

    private HeadImpact() {}

    /**
     * How hard a blow at {@code speed} rings, from zero at {@code min} to one at {@code full}.
     * The square root front-loads it, so the first collision speeds already sting. Never more than
     * one, never below zero.
     */
    static double strength(double speed, double min, double full) {
        // The negated comparisons also reject a NaN speed and a range where full is not above min,
        // so the division below never divides by zero or a negative span.
        if (!(speed > min) || !(full > min)) return 0.0;
        // Worked example: speed 5.75 over [3, 14] is 2.75 / 11 = 0.25, whose square root gives
        // 0.5.
        return Math.sqrt(Math.min(1.0, (speed - min) / (full - min)));
    }

    /** The {@link Shake} a blow deserves, or nothing when it is too gentle to feel. */
    @javax.annotation.Nullable
    static Shake shake(double speed, double min, double full, double setting) {
        // The setting is clamped to [0, 2], so the strength can reach 2 and every Shake field
        // scales with it.
        double s = strength(speed, min, full) * Math.max(0.0, Math.min(2.0, setting));
        if (s <= 0.001) {
            return null;
        }
        // At strength 1 this gives a 7 degree jolt, 1.6 wobble, 5 degree roll and 0.30 darkening.
        // Darkening never exceeds 0.55, and the thud flag is set from strength 0.5.
        return new Shake(s, 7.0 * s, 1.6 * s, 5.0 * s, Math.min(0.55, 0.30 * s), s >= 0.5);
    }

    /**
     * How much of the recoil is left, {@code 1} when it lands and {@code 0} when it is over.
     *
     * A fast exponential decay, cut linearly to zero at {@link #SECONDS} so the camera settles
     * instead of stopping mid-swing.
     */
    static double fade(double t) {
        // The negated test also returns zero for NaN or negative t; any t at or past SECONDS gives
        // zero, so the recoil has fully ended by then.
        if (!(t >= 0) || t >= SECONDS) {
            return 0.0;
        }
        // Worked example: t = 0 gives 1; t = 0.08 gives e^-1 times (1 - 0.08 / 0.35), about 0.368
        // × 0.771 = 0.28.
        return Math.exp(-t / 0.08) * (1.0 - t / SECONDS);
    }

    /** The jitter on the recoil: a 16 Hz sine, scaled by {@link #fade} where it is used. */
    static double wobble(double t) {
        // One cycle lasts 1/16 = 0.0625 seconds.
        return Math.sin(t * Math.PI * 2.0 * 16.0);
    }

    private static double setting() {
        return VisceralConfig.CLIENT.headImpactShake.get();
    }

    /** Whether the player can be hit at all: alive, in their own body, on foot, in the first person. */
    private static boolean upright(Minecraft mc, LocalPlayer player) {
        if (!player.isAlive() || ClientDying.inDying()) {
            return false;
        }
        // already a ragdoll
        if (RagdollManager.get().corpseOf(player) != null) {
            return false;
        }
        // the third person camera isn't your head
        if (!mc.options.getCameraType().isFirstPerson()) {
            return false;
        }
        // flying, swimming, riding or gliding
        if (player.getAbilities().flying || player.isInWater() || player.isPassenger() || player.isFallFlying()) {
            return false;
        }
        return true;
    }

    /**
     * Starts the recoil for a blow at {@code speed} against a surface facing {@code normal},
     * scaled over {@code [min, full]}, unless a stronger one is still playing.
     */
    static void bump(double speed, Vector3d normal, double min, double full, boolean thud) {
        Shake s = shake(speed, min, full, setting());
        double now = RenderState.now();
        if (s == null) {
            return;
        }
        // too soon for something this gentle
        if (now - start < COOLDOWN && s.strength() <= size * fade(now - start)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Camera cam = mc.gameRenderer.getMainCamera();

        Vector3f left = cam.getLeftVector();
        Vector3f up = cam.getUpVector();
        // the blow's direction on the camera's left and up axes
        double side = normal.x * left.x() + normal.y * left.y() + normal.z * left.z();
        // Dot products give the normal's share along each camera axis. With a level camera, a
        // landing normal (0, 1, 0) gives vert -1, so joltPitch is +jolt; a ceiling normal gives
        // the opposite sign.
        double vert = -(normal.x * up.x() + normal.y * up.y() + normal.z * up.z());

        joltYaw = (float) (side * s.jolt());
        joltPitch = (float) (-vert * s.jolt());
        // roll toward a side blow, otherwise a random way
        double turn = Math.abs(side) > 0.2 ? Math.signum(side) : (mc.level != null && mc.level.random.nextBoolean() ? 1 : -1);
        roll = (float) (turn * s.roll());
        shake = s.shake();
        dim = s.dim();

        // size and start are written last; from here fade(now - start) begins at 1 and the
        // cooldown test uses this blow.
        size = s.strength();
        start = now;

        // The sound needs both the caller's flag and a strength of at least 0.5; landings pass
        // false, so they never thud.
        if (thud && s.thud() && mc.player != null) {
            Vector3d ears = new Vector3d(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ());
            // Volume: strength 1 gives 0.75, capped at 1; pitch is random between 0.85 and 1.15.
            Sounds.play(ears, "head.thud", (float) Math.min(1.0, 0.35 + 0.40 * s.strength()), 0.85f + (float) Math.random() * 0.30f);
            if (s.strength() >= BIG_KNOCK) {
                // Ring volume: strength 1 gives 0.55, capped at 0.6.
                Sounds.play(ears, "head.ring", (float) Math.min(0.6, 0.25 + 0.30 * s.strength()), 0.90f + (float) Math.random() * 0.20f);
                SoundDip.dip(0.30 + 0.25 * Math.min(1.0, s.strength()), 0.9 + 0.8 * Math.min(1.0, s.strength()));
            }
        }
    }

    /**
     * After the ragdoll {@code c}'s physics step. When it is your own body, seen through its eyes,
     * and its attached head struck something harder than {@link #RAGDOLL_MIN}, the camera recoils
     * from that strike.
     */
    static void afterStep(Corpse c) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // A setting of zero or less turns the ragdoll recoil off; only the local player's own
        // ragdoll counts.
        if (p == null || c.entity != p || c.rig == null || setting() <= 0) {
            return;
        }
        // only while the camera is in the ragdoll's eyes
        if (!DeathCamera.inOwnEyes() && !DeathCamera.inDyingEyes()) {
            return;
        }
        Bone head = c.rig.firstWithRole(Bone.Role.HEAD);
        // A detached or shattered head gives no recoil, and the impact must exceed RAGDOLL_MIN,
        // where strength would be zero anyway.
        if (head == null || head.isDetached() || head.shattered || head.body.maxImpact <= RAGDOLL_MIN) {
            return;
        }
        bump(head.body.maxImpact, head.body.impactNormal, RAGDOLL_MIN, RAGDOLL_FULL, true);
    }

    /**
     * Once per client tick. Catches the player's head hitting a ceiling while rising, and hard
     * landings.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }

        // This tick's speed is saved only at the end, so the checks below use lastVy from the tick
        // before.
        double vy = player.getDeltaMovement().y;
        boolean onGround = player.onGround();

        // lastVy and wasOnGround are updated even when this check fails, so returning to first
        // person never replays an old landing.
        if (upright(mc, player) && setting() > 0) {
            // ceiling: hit something from below while still rising fast enough to mean it
            if (player.verticalCollision && !onGround && lastVy > 0) {
                // Times 20 turns movement per tick into blocks per second; the normal points down,
                // as a ceiling's does.
                bump(lastVy * 20.0, new Vector3d(0, -1, 0), CEILING_MIN, CEILING_FULL, true);
            }
            // ground
            else if (onGround && !wasOnGround && lastVy < 0) {
                // Fires only on the first tick of ground contact after falling.
                bump(-lastVy * 20.0, new Vector3d(0, 1, 0), LANDING_MIN, LANDING_FULL, false);
            }
        }
        lastVy = vy;
        wasOnGround = onGround;
    }

    /** Adds the recoil to the camera angles. */
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        double t = RenderState.now() - start;
        double f = fade(t);
        if (f <= 0) {
            return;
        }
        // the jolt and roll follow the comfort tilt setting
        double tilt = Comfort.tilt();
        // the wobble follows the comfort distortion setting
        double wobble = Comfort.distortion();
        // Yaw and pitch sample the wobble 0.013 seconds apart, about a fifth of the 0.0625 second
        // cycle, so the two axes do not move in step.
        event.setYaw((float) (event.getYaw() + joltYaw * f * tilt + shake * f * wobble * wobble(t)));
        event.setPitch((float) (event.getPitch() + joltPitch * f * tilt + shake * f * wobble * wobble(t + 0.013)));
        // Roll gets the jolt term only, without wobble.
        event.setRoll((float) (event.getRoll() + roll * f * tilt));
    }

    /** Darkens the screen on the blow, fading with the recoil. */
    static void render(GuiGraphics g, int w, int h) {
        double a = dim * fade(RenderState.now() - start);
        if (a <= 0.004) {
            return;
        }
        // Only the alpha byte is set, so the fill is black; a = 0.30 gives alpha 76.
        g.fill(0, 0, w, h, (int) (Math.min(1, a) * 255) << 24);
    }

    /**
     * Putting start back to -10 ends both the recoil and the cooldown. The stored angles stay, but
     * are multiplied by a fade of zero.
     */
    static void clear() {
        start = -10;
        size = 0;
        lastVy = 0;
        wasOnGround = true;
    }
}
