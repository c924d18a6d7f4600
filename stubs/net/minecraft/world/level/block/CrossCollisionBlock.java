/*
 * Stand-in for the host's net.minecraft.world.level.block.CrossCollisionBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CrossCollisionBlock extends Block {
    public CrossCollisionBlock(BlockBehaviour.Properties properties) { super(properties); }
}
