/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.base.KineticBlockEntity: only
 * the members the mod calls. The block entity of a machine in a kinetic network, with the speed it
 * turns at in rpm (signed by direction); Create's network sets it, 0 when stopped.
 */
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    protected float speed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }
}
