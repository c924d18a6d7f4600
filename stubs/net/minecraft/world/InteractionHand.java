/*
 * Stand-in for the host's net.minecraft.world.InteractionHand: only the members the mod calls.
 */
package net.minecraft.world;

public class InteractionHand {
}
