/*
 * Stand-in for the host's net.minecraft.client.sounds.SoundManager: only the members the mod calls.
 */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) { soundEngine.play(sound); }
}
