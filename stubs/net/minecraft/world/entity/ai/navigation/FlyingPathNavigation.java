/*
 * Stand-in for the host's net.minecraft.world.entity.ai.navigation.FlyingPathNavigation: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
