/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only the members the mod calls.
 */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    /** One block of a structure: where it sits, its state and its block entity's data. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
