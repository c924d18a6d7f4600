/*
 * Stand-in for the host's net.minecraft.sounds.SoundSource: the volume sliders a sound plays under.
 */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
