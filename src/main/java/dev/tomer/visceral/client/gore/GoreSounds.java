/*
 * Plays a named gore sound at a world position for this client only, on the neutral sound channel.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.sound.VisceralSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3d;

/** Shared local-sound plumbing for gore events. */
public final class GoreSounds {

    private GoreSounds() {}

    public static void play(Vector3d at, String name, float volume, float pitch) {
        var mc = Minecraft.getInstance();
        // Nothing plays without a level, with impact sounds off, at a volume of 0.02 or less, or
        // while GoreEffects.sink is set.
        if (mc.level == null || !VisceralConfig.CLIENT.impactSounds.get() || volume <= 0.02f
                || GoreEffects.sink != null) return;
        mc.level.playLocalSound(at.x, at.y, at.z, VisceralSounds.get(name), SoundSource.NEUTRAL, volume, pitch, false);
    }
}
