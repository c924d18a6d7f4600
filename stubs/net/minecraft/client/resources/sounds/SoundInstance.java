/*
 * Stand-in for the host's net.minecraft.client.resources.sounds.SoundInstance: only the members the mod calls.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    ResourceLocation getLocation();

    boolean isLooping();
}
