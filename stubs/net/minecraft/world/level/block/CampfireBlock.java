/*
 * Stand-in for the host's net.minecraft.world.level.block.CampfireBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

public class CampfireBlock {
}
