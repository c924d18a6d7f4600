/*
 * Stand-in for the host's net.minecraft.Util: only the members the mod calls.
 */
package net.minecraft;

public class Util {
}
