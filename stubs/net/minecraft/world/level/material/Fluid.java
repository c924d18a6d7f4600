/*
 * Stand-in for the host's net.minecraft.world.level.material.Fluid: one kind of fluid; the mod reaches it only through fluid tags.
 */
package net.minecraft.world.level.material;

public class Fluid {
}
