/*
 * Stand-in for the host's com.mojang.blaze3d.platform.Lighting: only the members the mod calls.
 */
package com.mojang.blaze3d.platform;

public class Lighting {
}
