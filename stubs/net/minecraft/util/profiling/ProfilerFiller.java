/*
 * Stand-in for the host's net.minecraft.util.profiling.ProfilerFiller: only the members the mod calls.
 */
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
