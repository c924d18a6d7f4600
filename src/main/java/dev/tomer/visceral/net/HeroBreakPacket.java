/*
 * Sends hero block breaks from server to client: a kind byte (CRATER, BURST or MELT), a position
 * in doubles, a direction and force in floats, then up to MOST block positions, each paired with
 * its block state. States travel as the numeric id from Block.getId and come back through
 * Block.stateById, so both sides need the same block state registry.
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
import net.minecraft.world.phys.Vec3;

/**
 * Server → client: blocks broken by the hero's strength, with where it happened, the way
 * it went and how hard. Each block travels with its block state.
 */
public record HeroBreakPacket(byte kind,
                              double x, double y, double z,
                              float wx, float wy, float wz,
                              float force,
                              List<BlockPos> blocks, List<BlockState> states) {
    public static final byte CRATER = 0;
    public static final byte BURST = 1;
    public static final byte MELT = 2;

    /**
     * Cap on blocks per packet; any position after the 64th is not sent.
     */
    private static final int MOST = 64;

    /**
     * Convenience form that keeps the position as doubles but narrows the direction vector to
     * floats.
     */
    public HeroBreakPacket(byte kind, Vec3 at, Vec3 way, float force,
                           List<BlockPos> blocks, List<BlockState> states) {
        this(kind, at.x, at.y, at.z, (float) way.x, (float) way.y, (float) way.z,
                force, blocks, states);
    }

    public static void encode(HeroBreakPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.wx);
        buf.writeFloat(p.wy);
        buf.writeFloat(p.wz);
        buf.writeFloat(p.force);
        // states is read at the same index as blocks, so it needs an entry for each of the first n
        // blocks; with 100 blocks only 64 pairs are written.
        int n = Math.min(MOST, p.blocks.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeBlockPos(p.blocks.get(i));
            buf.writeVarInt(Block.getId(p.states.get(i)));
        }
    }

    public static HeroBreakPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float wx = buf.readFloat();
        float wy = buf.readFloat();
        float wz = buf.readFloat();
        float force = buf.readFloat();
        // The count is capped again on read.
        int n = Math.min(MOST, buf.readVarInt());
        List<BlockPos> blocks = new ArrayList<>(n);
        List<BlockState> states = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            blocks.add(buf.readBlockPos());
            // Each state is read right after its position, matching the pairwise order of encode.
            states.add(Block.stateById(buf.readVarInt()));
        }
        return new HeroBreakPacket(kind, x, y, z, wx, wy, wz, force, blocks, states);
    }

    public static void handle(HeroBreakPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHeroBreak(p));
        ctx.get().setPacketHandled(true);
    }
}
