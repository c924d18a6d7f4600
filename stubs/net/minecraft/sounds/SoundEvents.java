/*
 * Stand-in for the host's net.minecraft.sounds.SoundEvents: only the members the mod calls.
 */
package net.minecraft.sounds;

public class SoundEvents {
}
