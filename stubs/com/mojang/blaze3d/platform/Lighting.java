/*
 * Stand-in for the host's com.mojang.blaze3d.platform.Lighting: only the members the mod calls.
 */
package com.mojang.blaze3d.platform;

/** Sets shader light directions in the host; nothing to set in the stand-in. */
public class Lighting {
    public static void setupForEntityInInventory() { }
    public static void setupFor3DItems() { }
}
