/*
 * Stand-in for the host's net.minecraftforge.fml.util.ObfuscationReflectionHelper: only the members the mod calls.
 */
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
