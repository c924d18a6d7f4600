/*
 * Stand-in for the host's net.minecraft.world.entity.ExperienceOrb: only the members the mod calls.
 */
package net.minecraft.world.entity;

public class ExperienceOrb {
}
