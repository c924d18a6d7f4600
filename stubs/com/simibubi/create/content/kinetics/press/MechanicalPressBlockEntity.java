/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity:
 * only the members the mod calls. A mechanical press, working at its own kinetic speed.
 */
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalPressBlockEntity extends KineticBlockEntity {
    private final PressingBehaviour pressingBehaviour = new PressingBehaviour(this, this::getSpeed);

    public MechanicalPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public PressingBehaviour getPressingBehaviour() { return pressingBehaviour; }
}
