/*
 * Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity: the data a block keeps at its place,
 * only the members the mod calls.
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.worldPosition = pos.immutable(); this.blockState = state; }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    /**
     * Does nothing here; the host's version marks the chunk as unsaved and, for a non-air state,
     * updates comparator output around the block.
     */
    public void setChanged() {}

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void collectImplicitComponents(DataComponentMap.Builder components) {}
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) { CompoundTag tag = new CompoundTag(); saveAdditional(tag, registries); return tag; }
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
}
