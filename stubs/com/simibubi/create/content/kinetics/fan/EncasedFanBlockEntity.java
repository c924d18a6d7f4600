/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity: only
 * the members the mod calls. An encased fan, the source of its own air current.
 */
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class EncasedFanBlockEntity extends KineticBlockEntity implements IAirCurrentSource {
    private final AirCurrent airCurrent = new AirCurrent(this);

    public EncasedFanBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public AirCurrent getAirCurrent() { return airCurrent; }

    @Override public Level getAirCurrentWorld() { return getLevel(); }
    @Override public BlockPos getAirCurrentPos() { return getBlockPos(); }
    @Override public boolean isSourceRemoved() { return isRemoved(); }
}
