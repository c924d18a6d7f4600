/*
 * Stand-in for the host's net.minecraft.world.phys.Vec3: only the members the mod calls.
 */
package net.minecraft.world.phys;

public class Vec3 {
}
