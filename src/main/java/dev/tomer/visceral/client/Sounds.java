/*
 * play checks the gates and plays at the spot through the level's local sound path under the
 * NEUTRAL source. later stores a copy of a request in LATER, and frame later delivers due entries
 * through the name overload, so every gate applies again at delivery. clear empties the queue.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.sound.VisceralSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3d;

/**
 * Client-local sound playback and a deferred-sound queue that plays sounds
 * after a delay on the render clock. Every sound, deferred or not, is
 * swallowed while muted, while impact sounds are off, or while
 * GoreEffects.sink is set.
 */
final class Sounds {

    private record Later(double at, Vector3d pos, String name, float volume, float pitch) {}

    private static final List<Later> LATER = new ArrayList<>();
    /**
     * Requests beyond 32 pending are dropped silently.
     */
    private static final int MAX_LATER = 32;

    /** Mod-wide sound gate: true means every play() here is swallowed -
     * queued sounds included. */
    static boolean muted = false;

    private Sounds() {}

    /** Play a local impact sound at {@code at}, subject to the sound gate. */
    static void play(Vector3d at, SoundEvent sound, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        // Sounds at 0.02 volume or below are skipped.
        if (muted || mc.level == null || !(Boolean) VisceralConfig.CLIENT.impactSounds.get() || volume <= 0.02f) return;
        if (GoreEffects.sink != null) return;
        mc.level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.NEUTRAL,
            volume, pitch, false);
    }

    /** Name-keyed overload for the mod's own sounds. */
    static void play(Vector3d at, String name, float volume, float pitch) {
        play(at, VisceralSounds.get(name), volume, pitch);
    }

    /** Queue a sound for a later frame. Gated at DELIVERY time too, so a
     * queued sound never escapes a mute toggled before it plays. */
    static void later(double delay, Vector3d at, String name, float volume, float pitch) {
        if (LATER.size() >= MAX_LATER) return;
        // The position is copied, so a caller that later changes its vector does not move the
        // queued sound. A negative delay counts as 0.
        LATER.add(new Later(RenderState.now() + Math.max(0, delay),
            new Vector3d(at), name, volume, pitch));
    }

    /** Play queued sounds once their time has passed. */
    static void frame(double now) {
        if (LATER.isEmpty()) return;
        // The loop walks backwards so remove(i) never shifts an entry not yet visited. Sounds due
        // in the same frame therefore play newest-first.
        for (int i = LATER.size() - 1; i >= 0; i--) {
            Later l = LATER.get(i);
            if (now >= l.at()) {
                LATER.remove(i);
                // The name is looked up through VisceralSounds only now, at delivery.
                play(l.pos(), l.name(), l.volume(), l.pitch());
            }
        }
    }

    /** Drop anything still queued when the world goes away. */
    static void clear() {
        LATER.clear();
    }
}
