/*
 * dip records a single envelope in static fields (start time, depth, length), and frame evaluates
 * it once per frame to write master * (1 - dip) into the listener gain. The lowered flag forces
 * one restoring write after the envelope ends. broken stops all writes after a failure, and clear
 * zeroes the envelope.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.mixin.client.SoundEngineAccessor;
import dev.tomer.visceral.mixin.client.SoundManagerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

/**
 * Dips the WHOLE game volume for a moment when something big lands - a cheap,
 * unmistakable "that hit mattered" read.
 *
 * The dip is an ENVELOPE over the listener gain: it ramps down, holds, then
 * eases back to the master volume slider ({@code gain = master * (1 - dip)}),
 * so the player's own settings are never overwritten. Everything dips at once,
 * since there is a single shared listener gain.
 *
 * A new dip is ignored if it is weaker than what the current dip gives right
 * now - see {@link #dip}. Turning the option off mid-dip lets the current dip
 * fade out on its own rather than leaving anything stuck quiet.
 */
final class SoundDip {

    /**
     * With length 0 the envelope is always 0, so no dip applies until dip sets these fields.
     */
    private static double start = -100.0, depth = 0, length = 0;
    /** true while a dip was applied last frame - so {@link #frame} makes one more write
     * after the envelope ends, restoring the gain to the slider value. */
    private static boolean lowered = false;
    /** set once writing the gain failed (no sound device); dips stay off for the session.
     * Logged exactly once. */
    private static boolean broken = false;

    private SoundDip() {}

    /**
     * Start a dip this strong, unless the current dip is stronger right now; in that case
     * the current one is kept untouched.
     *
     *  amount: 0..0.9, how much of the volume to remove at the dip's deepest point (0.5 = halve it)
     *  seconds: total length of the whole dip, attack included
     */
    static void dip(double amount, double seconds) {
        if (!(Boolean) VisceralConfig.CLIENT.soundDips.get()) return;
        double now = RenderState.now();
        // The strength the current dip gives right now: its depth times the envelope's present
        // level.
        double current = depth * envelope(now - start, length);
        // The 1.001 factor lets an equally strong dip restart the envelope. For example, with a
        // current strength of 0.5, a new 0.5 restarts it and a new 0.4 is ignored.
        if (amount * 1.001 < current) return;
        start = now;
        depth = Math.max(0.0, Math.min(0.9, amount));
        // Lengths under 0.1 s are raised to 0.1 s.
        length = Math.max(0.1, seconds);
    }

    /** Fast-in, hold, then SLOW-out (smoothstep over the back 40%), so the volume eases
     * back up instead of jumping. */
    static double envelope(double t, double len) {
        if (t < 0 || t >= len) return 0;
        double attack = 0.06; // seconds down - snappy
        if (t < attack) return t / attack;
        // For example, with len 1 the envelope ramps over 0–0.06 s, holds until 0.6 s, then eases
        // out. At t = 0.8, k = 0.5 gives 0.5.
        double hold = len * 0.6;
        if (t <= hold) return 1.0;
        double k = (len - t) / (len - hold);
        return k * k * (3 - 2 * k);
    }

    /** Applies the current dip to the listener gain once per frame. */
    static void frame(double now) {
        double dip = depth * envelope(now - start, length);
        // Idle frames with no dip and no pending restore never touch the sound engine.
        if (broken || (dip <= 0 && !lowered)) return;
        Minecraft mc = Minecraft.getInstance();
        // The master slider is read every frame, so slider changes apply during a dip and to the
        // restoring write.
        float master = mc.options.getSoundSourceVolume(SoundSource.MASTER);
        try {
            // The sound engine may not be loaded (e.g. no sound device yet); skip the write then.
            SoundEngine engine = ((SoundManagerAccessor) mc.getSoundManager()).visceral$getSoundEngine();
            SoundEngineAccessor e = (SoundEngineAccessor) engine;
            if (!e.visceral$isLoaded()) {
                // The restore flag is dropped when the engine is not loaded, so no restoring write
                // follows.
                lowered = false;
                return;
            }
            // For example, master 0.8 with a dip of 0.5 writes a gain of 0.4.
            e.visceral$getListener().setGain((float) (master * (1 - dip)));
            // Stays true while biting, so the frame after the envelope ends makes one last
            // write that restores the slider value.
            lowered = dip > 0;
        } catch (Throwable t) {
            // Logged once: dips stay off for the rest of the session.
            broken = true;
            lowered = false;
            Visceral.LOGGER.warn("Visceral: no sound device to dip the volume on, sound dips are off this session ({})", t.toString());
        }
    }

    /** Drops the current dip; the next {@link #frame} restores the gain if it was lowered. */
    static void clear() { start = -100.0; depth = 0; }
}
