/*
 * Stand-in for the host's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket:
 * tells clients a block entity changed.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // Unlike Minecraft's packet, no update tag is carried.
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType());
    }
}
