/*
 * Sends a refused strike from server to client: the pierce value, then up to MOST blocks, each
 * paired with its state id, in the same block-and-state layout HeroBreakPacket uses.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server → client: a strike the material refused, with the blocks it reached and their
 * states; {@link #pierce} is how hard it was.
 */
public record HeroRefusedPacket(float pierce, List<BlockPos> blocks, List<BlockState> states) {

    /**
     * Cap on reported blocks; encode and decode both apply it.
     */
    private static final int MOST = 64;

    public static void encode(HeroRefusedPacket p, FriendlyByteBuf buf) {
        buf.writeFloat(p.pierce);
        int n = Math.min(MOST, p.blocks.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeBlockPos(p.blocks.get(i));
            // Entry i of states must belong to entry i of blocks; Block.getId turns the state into
            // the registry id that Block.stateById maps back on the client.
            buf.writeVarInt(Block.getId(p.states.get(i)));
        }
    }

    public static HeroRefusedPacket decode(FriendlyByteBuf buf) {
        float pierce = buf.readFloat();
        int n = Math.min(MOST, buf.readVarInt());
        List<BlockPos> blocks = new ArrayList<>(n);
        List<BlockState> states = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            blocks.add(buf.readBlockPos());
            states.add(Block.stateById(buf.readVarInt()));
        }
        return new HeroRefusedPacket(pierce, blocks, states);
    }

    public static void handle(HeroRefusedPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHeroRefused(p));
        ctx.get().setPacketHandled(true);
    }
}
