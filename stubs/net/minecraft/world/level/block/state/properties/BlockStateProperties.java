/*
 * Stand-in for the host's net.minecraft.world.level.block.state.properties.BlockStateProperties: the shared state
 * properties the mod names.
 */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * These hold only a name; the game's HORIZONTAL_FACING also limits its values to the four
 * horizontal directions.
 */
public class BlockStateProperties {
    public static final Property<Boolean> OPEN = new Property<>("open");
    public static final Property<Boolean> LIT = new Property<>("lit");
    public static final Property<Direction> FACING = new Property<>("facing");
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing");
    public static final Property<Half> HALF = new Property<>("half");
}
