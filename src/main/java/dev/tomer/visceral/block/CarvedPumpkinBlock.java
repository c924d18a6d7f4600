/*
 * The hand-carved pumpkin block: a pumpkin facing one of the four horizontal ways, lit or not,
 * whose carving lives in its CarvedPumpkinBlockEntity.
 */
package dev.tomer.visceral.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/** A pumpkin carved by hand, see {@link PumpkinCarving}. */
public class CarvedPumpkinBlock extends Block implements EntityBlock {
    /** The carved front. */
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Whether a light burns inside: it gives light 15 and shines through the carving. */
    public static final Property<Boolean> LIT = BlockStateProperties.LIT;

    public CarvedPumpkinBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CarvedPumpkinBlockEntity(pos, state);
    }
}
