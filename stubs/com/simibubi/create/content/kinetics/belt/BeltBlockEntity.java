/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.belt.BeltBlockEntity: only the
 * members the mod calls. A belt segment runs along the way its block faces, backwards when its speed
 * is negative.
 */
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class BeltBlockEntity extends KineticBlockEntity {
    public BeltBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** The unit step the belt's surface moves items along; zero when it stands still. */
    public Vec3i getMovementDirection(boolean firstHalf) {
        BlockState state = getBlockState();
        if (speed == 0 || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return new Vec3i(0, 0, 0);
        Direction way = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (speed < 0) way = way.getOpposite();
        return way.getNormal();
    }
}
