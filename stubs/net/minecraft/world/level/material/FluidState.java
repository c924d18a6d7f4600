/*
 * Stand-in for the host's net.minecraft.world.level.material.FluidState: only the members the mod calls.
 */
package net.minecraft.world.level.material;

public class FluidState {
}
