/*
 * Stand-in for the host's net.minecraftforge.common.ForgeMod: only the members the mod calls.
 */
package net.minecraftforge.common;

public class ForgeMod {
}
