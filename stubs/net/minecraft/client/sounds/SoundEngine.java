/*
 * Stand-in for the host's net.minecraft.client.sounds.SoundEngine: only the members the mod calls.
 */
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Listener;
import dev.tomer.visceral.mixin.client.SoundEngineAccessor;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds in the host; the stand-in keeps the instances it was given and plays nothing aloud. */
public class SoundEngine implements SoundEngineAccessor {
    private final Listener listener = new Listener();
    private final List<SoundInstance> playing = new ArrayList<>();
    private boolean loaded = true;

    public void play(SoundInstance sound) { playing.add(sound); }
    @Override public Listener visceral$getListener() { return listener; }
    @Override public boolean visceral$isLoaded() { return loaded; }
}
