/*
 * Stand-in for the host's net.minecraft.world.level.BlockAndTintGetter: a block getter that also knows light, only the members the mod calls.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : getBlockState(pos).getLightEmission(); }
}
