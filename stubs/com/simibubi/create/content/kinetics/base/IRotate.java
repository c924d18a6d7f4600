/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.base.IRotate: only the members
 * the mod calls. A block that turns on a shaft.
 */
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    Direction.Axis getRotationAxis(BlockState state);
}
