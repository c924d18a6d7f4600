/*
 * Stand-in for the host's net.minecraft.world.entity.decoration.LeashFenceKnotEntity: only the members the mod calls.
 */
package net.minecraft.world.entity.decoration;

public class LeashFenceKnotEntity {
}
