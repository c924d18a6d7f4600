/*
 * Stand-in for the host's net.minecraft.client.resources.sounds.TickableSoundInstance: only the members the mod calls.
 */
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
