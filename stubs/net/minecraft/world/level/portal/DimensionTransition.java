/*
 * Stand-in for the host's net.minecraft.world.level.portal.DimensionTransition: only the members the mod calls.
 */
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
