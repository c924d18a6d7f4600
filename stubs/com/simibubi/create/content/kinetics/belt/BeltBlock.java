/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.belt.BeltBlock: only the members
 * the mod calls. A belt segment, with the slope it lies at.
 */
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class BeltBlock extends Block {
    public static final Property<BeltSlope> SLOPE = new Property<>("slope");

    public BeltBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(SLOPE, BeltSlope.HORIZONTAL));
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(SLOPE); }
}
