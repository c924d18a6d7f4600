/*
 * Stand-in for the host's net.minecraft.world.level.block.LadderBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LadderBlock extends Block {
    public LadderBlock(BlockBehaviour.Properties properties) { super(properties); }
}
