/*
 * Stand-in for the host's net.minecraft.world.level.block.CampfireBlock: a campfire, lit by default; only the members the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.StateDefinition;

public class CampfireBlock extends Block {
    public static final Property<Boolean> LIT = BlockStateProperties.LIT;

    public CampfireBlock(BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(LIT, true)); }
    public static boolean isLitCampfire(BlockState state) { return state.is(BlockTags.CAMPFIRES) && state.hasProperty(LIT) && state.getValue(LIT); }
    /**
     * Only lit is defined, unlike the host's campfire, which also has facing, signal fire and
     * waterlogged.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }
}
