/*
 * Stand-in for the host's net.minecraft.core.Vec3i: only the members the mod calls.
 */
package net.minecraft.core;

public class Vec3i {
}
