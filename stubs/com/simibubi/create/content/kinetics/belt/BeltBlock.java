/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.belt.BeltBlock: only the members
 * the mod calls. A belt segment, with the slope it lies at.
 */
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BeltBlock extends Block {
    public static final Property<BeltSlope> SLOPE = new Property<>("slope");

    public BeltBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(SLOPE, BeltSlope.HORIZONTAL));
    }
}
