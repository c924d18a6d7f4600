/*
 * Stand-in for the host's net.minecraft.world.item.BlockItem: only the members the mod calls.
 */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }
    public Block getBlock() { return block; }
}
