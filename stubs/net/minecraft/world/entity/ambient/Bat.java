/*
 * Stand-in for the host's net.minecraft.world.entity.ambient.Bat: only the members the mod calls.
 */
package net.minecraft.world.entity.ambient;

public class Bat {
}
