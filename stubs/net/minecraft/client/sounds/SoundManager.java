/*
 * Stand-in for the host's net.minecraft.client.sounds.SoundManager: only the members the mod calls.
 */
package net.minecraft.client.sounds;

import dev.tomer.visceral.mixin.client.SoundManagerAccessor;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/** The stand-in loads no sound definitions, so no event resolves to a sound. */
public class SoundManager implements SoundManagerAccessor {
    private final SoundEngine soundEngine = new SoundEngine();
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) { return registry.get(location); }

    public void play(SoundInstance sound) { soundEngine.play(sound); }
    @Override public SoundEngine visceral$getSoundEngine() { return soundEngine; }
}
