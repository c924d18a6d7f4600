/*
 * Stand-in for the host's net.minecraft.world.level.block.LiquidBlock: a block of water or lava; only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LiquidBlock extends Block {
    public LiquidBlock(BlockBehaviour.Properties properties) { super(properties); }
}
