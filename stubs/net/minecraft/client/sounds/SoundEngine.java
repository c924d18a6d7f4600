/*
 * Stand-in for the host's net.minecraft.client.sounds.SoundEngine: only the members the mod calls.
 */
package net.minecraft.client.sounds;

public class SoundEngine {
}
