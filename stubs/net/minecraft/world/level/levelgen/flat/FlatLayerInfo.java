/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.flat.FlatLayerInfo: one layer of a flat world.
 */
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;

public record FlatLayerInfo(int height, Block block) {
}
