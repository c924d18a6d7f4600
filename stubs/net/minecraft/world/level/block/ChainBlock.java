/*
 * Stand-in for the host's net.minecraft.world.level.block.ChainBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChainBlock extends Block {
    public ChainBlock(BlockBehaviour.Properties properties) { super(properties); }
}
