/*
 * Gives the camera a short kick and plays impact sounds when a bite lands, with the strength
 * growing with the biter's size. bite chooses a Kick by what was hit, and starts it unless the
 * kick still showing is stronger. The camera and FOV handlers then apply it on each frame through
 * the fade envelopes. The kick is held in static state, meaning now, start and side, which all
 * three methods share and clear resets.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.event.ViewportEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3d;

/**
 * Camera kick and impact sound when a bite lands, scaled by the biter's size.
 */
public final class BiteKick {

    private BiteKick() { }

    /** How long the kick shows. */
    public static final double SECONDS = 0.25;
    /** How long it takes to rise to its peak. */
    public static final double ATTACK = 0.03;
    public static final double PITCH_AIR = 1.0;
    public static final double PITCH_FLESH = 3.0;
    public static final double PITCH_BONE = 4.0;
    public static final double ROLL_AIR = 0.4;
    public static final double ROLL_FLESH = 1.2;
    public static final double ROLL_BONE = 1.6;
    public static final double FOV_AIR = 0.015;
    public static final double FOV_FLESH = 0.05;
    public static final double FOV_BONE = 0.07;
    public static final double MOST_SIZE = 1.35;
    public static final double LEAST_SIZE = 0.85;

    public record Kick(double pitch, double roll, double fov) { }

    /**
     * start at -10 seconds places any new time far past SECONDS, so fade reads zero until a bite
     * starts a kick.
     */
    private static Kick now = new Kick(0, 0, 0);
    private static double start = -10;
    /**
     * Flips with each kick that is started, so the roll alternates direction.
     */
    private static int side = 1;

    /**
     * Strength multiplier from {@code scale}: grows with its square root, clamped to 0.85..1.35. A non-finite or
     * non-positive scale counts as 1.
     */
    public static double sizeShare(double scale) {
        double s = Double.isFinite(scale) && scale > 0 ? scale : 1.0;
        // Examples: scale 1 gives 1.0, 4 gives 1.25, 0.01 gives 0.775 which clamps to 0.85, and 16
        // gives 1.75 which clamps to 1.35.
        return Math.max(LEAST_SIZE, Math.min(MOST_SIZE, 0.75 + 0.25 * Math.sqrt(s)));
    }

    /** How far the camera kicks, by what was hit and how big the biter is. */
    public static Kick kick(boolean flesh, boolean bone, double scale) {
        double k = sizeShare(scale);
        // A miss on flesh takes the weakest kick whether or not bone was hit.
        if (!flesh) return new Kick(PITCH_AIR * k, ROLL_AIR * k, FOV_AIR * k);
        if (bone) return new Kick(PITCH_BONE * k, ROLL_BONE * k, FOV_BONE * k);
        return new Kick(PITCH_FLESH * k, ROLL_FLESH * k, FOV_FLESH * k);
    }

    /**
     * 0..1 envelope of the kick at {@code t} seconds since the bite: a linear rise, then an eased fall back to zero.
     */
    public static double fade(double t) {
        // A negative time, a NaN or anything past SECONDS gives zero.
        if (!(t >= 0) || t >= SECONDS) return 0;
        if (t < ATTACK) return t / ATTACK;
        // Example: at t=0.14 the value is x = 1 - 0.11/0.22 = 0.5, so the fade is 0.25, while at
        // t=0.015 the rise gives 0.5.
        double x = 1 - (t - ATTACK) / (SECONDS - ATTACK);
        return x * x; // eased: the camera settles, it does not snap
    }

    /**
     * The roll's envelope: the fade times a cosine that swings one way and back over the kick.
     */
    public static double rollFade(double t) {
        // The cosine reaches zero at t=0.0625 and -1 at t=0.125, so the roll tips one way and then
        // back past centre as the fade dies out.
        return fade(t) * Math.cos(Math.PI * Math.max(0, t) / (SECONDS / 2));
    }

    private static boolean on() {
        return VisceralConfig.CLIENT.carnivoreBiteKick.get();
    }

    /** The kick only shows in a first-person view the player chose. */
    private static boolean firstPerson() {
        Minecraft mc = Minecraft.getInstance();
        return mc.options.getCameraType().isFirstPerson() && !CarnivoreView.autoSwitched();
    }

    /**
     * A bite landed. Plays the impact sounds at {@code at} when it hit flesh, and in first person starts a kick
     * unless the one still showing is stronger.
     */
    static void bite(boolean flesh, boolean bone, double scale, Vector3d at) {
        if (!on()) return;
        Minecraft mc = Minecraft.getInstance();
        // The impact sound plays in every view; only the kick is first-person.
        if (flesh && mc.level != null && at != null) {
            // At scale 1 the volume is 0.9, or 1.17 with bone, and it is capped at 2.
            float loud = (float) Math.min(2.0, 0.9 * sizeShare(scale) * (bone ? 1.3 : 1.0));
            // Bigger biters sound lower: scale 1 gives 0.75, scale 4 gives 0.375 which clamps to
            // 0.5, and scale 0.25 or below clamps to 1.2.
            float pitch = (float) Math.max(0.5, Math.min(1.2, 0.75 / Math.sqrt(Math.max(0.25, scale))));
            mc.level.playLocalSound(at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS,
                    loud * 0.8f, pitch * 0.7f, false);
            mc.level.playLocalSound(at.x, at.y, at.z, SoundEvents.TURTLE_EGG_CRACK, SoundSource.PLAYERS,
                    loud, pitch * 0.65f, false);
            if (bone) mc.level.playLocalSound(at.x, at.y, at.z, SoundEvents.BONE_BLOCK_HIT, SoundSource.PLAYERS,
                    loud, pitch * 0.55f, false);
        }
        if (!firstPerson()) return;
        Kick k = kick(flesh, bone, scale);
        double t = RenderState.now();
        // A weaker kick does not replace the one still showing.
        if (k.pitch() < now.pitch() * fade(t - start)) return;
        now = k;
        start = t;
        side = -side;
    }

    static void onCameraAngles(ViewportEvent.ComputeCameraAngles e) {
        double t = RenderState.now() - start;
        double f = fade(t);
        if (f <= 0 || e.getCamera().isDetached()) return;
        // Pitch and roll are both scaled by Comfort.tilt().
        double tilt = Comfort.tilt();
        // The roll is signed by `side`, so successive bites tilt opposite ways.
        e.setPitch((float) (e.getPitch() + now.pitch() * f * tilt));
        e.setRoll((float) (e.getRoll() + side * now.roll() * rollFade(t) * tilt));
    }

    static void onFov(ViewportEvent.ComputeFov e) {
        double f = fade(RenderState.now() - start);
        if (f <= 0 || !e.usedConfiguredFov() || e.getCamera().isDetached()) return;
        // A brief FOV squeeze, skipped when reduced motion is on.
        if (Comfort.reduced()) return;
        // With the largest bone value of 0.07 at full fade, the FOV shrinks by 7%.
        e.setFOV(e.getFOV() * (1 - now.fov() * f));
    }

    /** Drops any kick still showing. */
    static void clear() {
        // Moving start back makes fade zero at once, so both camera handlers stop applying the
        // kick.
        start = -10;
        now = new Kick(0, 0, 0);
    }
}
