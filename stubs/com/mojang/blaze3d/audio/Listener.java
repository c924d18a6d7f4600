/*
 * Stand-in for the host's com.mojang.blaze3d.audio.Listener: only the members the mod calls.
 */
package com.mojang.blaze3d.audio;

public class Listener {
}
