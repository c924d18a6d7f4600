/*
 * Stand-in for the host's net.minecraft.world.level.block.WallBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WallBlock extends Block {
    public WallBlock(BlockBehaviour.Properties properties) { super(properties); }
}
