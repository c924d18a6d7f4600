/*
 * Stand-in for the host's net.minecraft.world.entity.ai.Brain: only the members the mod calls.
 */
package net.minecraft.world.entity.ai;

public class Brain {
}
