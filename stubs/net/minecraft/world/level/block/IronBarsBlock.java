/*
 * Stand-in for the host's net.minecraft.world.level.block.IronBarsBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class IronBarsBlock extends Block {
    public IronBarsBlock(BlockBehaviour.Properties properties) { super(properties); }
}
