/*
 * The quicksand block that chem/Quicksand lays down in pools and later swaps back for the blocks
 * it replaced. Its registration in VisceralBlocks gives it its nature: unbreakable, no drops, no
 * suffocation, no view blocking, and random ticks.
 */
package dev.tomer.visceral.block;

import net.minecraft.world.level.block.Block;

/** Quicksand: the block of a sand pool. */
public class QuicksandBlock extends Block {
    public QuicksandBlock(Properties properties) {
        super(properties);
    }
}
