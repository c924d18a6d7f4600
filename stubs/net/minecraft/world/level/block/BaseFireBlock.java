/*
 * Stand-in for the host's net.minecraft.world.level.block.BaseFireBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) { super(properties); }
}
