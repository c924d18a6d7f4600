/*
 * Stand-in for the host's net.minecraft.world.level.LevelHeightAccessor: a level's height range, only the members the mod calls.
 */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();
    int getMinBuildHeight();
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    default boolean isOutsideBuildHeight(net.minecraft.core.BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
}
