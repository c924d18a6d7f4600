/*
 * Stand-in for the host's net.minecraft.world.entity.ambient.AmbientCreature: only the members the mod calls.
 */
package net.minecraft.world.entity.ambient;

public class AmbientCreature {
}
