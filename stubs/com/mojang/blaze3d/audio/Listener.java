/*
 * Stand-in for the host's com.mojang.blaze3d.audio.Listener: only the members the mod calls.
 */
package com.mojang.blaze3d.audio;

/** The ear of the sound system; the stand-in plays no sound, so it only keeps the gain. */
public class Listener {
    private float gain = 1.0F;

    public void setGain(float gain) { this.gain = gain; }
}
