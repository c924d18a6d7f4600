package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A mob is about to break a block, as a wither or a dragon does; canceling keeps the block. */
@Cancelable
public class LivingDestroyBlockEvent extends LivingEvent
{
    private final BlockPos pos;
    private final BlockState state;

    public LivingDestroyBlockEvent(LivingEntity entity, BlockPos pos, BlockState state)
    {
        super(entity);
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos()
    {
        return pos;
    }

    public BlockState getState()
    {
        return state;
    }
}
