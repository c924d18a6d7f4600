/*
 * Stand-in for the host's net.minecraft.util.datafix.DataFixers: only the members the mod calls.
 */
package net.minecraft.util.datafix;

public class DataFixers {
}
