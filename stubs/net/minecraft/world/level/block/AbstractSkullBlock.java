/*
 * Stand-in for the host's net.minecraft.world.level.block.AbstractSkullBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AbstractSkullBlock extends Block {
    public AbstractSkullBlock(BlockBehaviour.Properties properties) { super(properties); }
}
