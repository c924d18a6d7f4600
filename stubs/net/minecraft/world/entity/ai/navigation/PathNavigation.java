/*
 * Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
