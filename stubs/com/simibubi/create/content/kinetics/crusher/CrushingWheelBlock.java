/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock: only
 * the members the mod calls. One wheel of a crushing pair; the stand-in's wheels stand upright and
 * turn about the vertical axis.
 */
package com.simibubi.create.content.kinetics.crusher;

import com.simibubi.create.content.kinetics.base.IRotate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class CrushingWheelBlock extends Block implements IRotate {
    public CrushingWheelBlock(Properties properties) { super(properties); }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) { return Direction.Axis.Y; }
}
