/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity:
 * only the members the mod calls. Holds the speed the wheels beside it crush at; 0 when they stand.
 */
package com.simibubi.create.content.kinetics.crusher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CrushingWheelControllerBlockEntity extends BlockEntity {
    public float crushingspeed;

    public CrushingWheelControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
