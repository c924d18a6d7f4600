/*
 * Stand-in for the host's net.minecraft.world.level.LevelAccessor: a level as events hand it over, only the members
 * the mod calls.
 */
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter, LevelHeightAccessor {
    boolean isClientSide();
}
