/*
 * Stand-in for the host's net.minecraft.world.level.block.state.BlockBehaviour: only the members the mod calls.
 */
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
}
