/*
 * Stand-in for the host's net.minecraft.util.datafix.fixes.References: only the members the mod calls.
 */
package net.minecraft.util.datafix.fixes;

public class References {
}
