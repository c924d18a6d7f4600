/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlock:
 * only the members the mod calls. The space between two crushing wheels; VALID while a working pair
 * of wheels flanks it.
 */
package com.simibubi.create.content.kinetics.crusher;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class CrushingWheelControllerBlock extends Block {
    public static final Property<Boolean> VALID = new Property<>("valid");

    public CrushingWheelControllerBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(VALID, false));
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(VALID); }
}
