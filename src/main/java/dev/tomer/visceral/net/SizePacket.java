/*
 * Carries an entity's scale, walk value and optional topple direction to the client. handle passes
 * a packet to onClient only when it arrives on the client with a finite scale strictly between
 * 0.01 and 100.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record SizePacket(int entityId, float scale, float walk,
        // which way the body lists. NaN means leave it upright
        float toppleX, float toppleZ) {

    // the client's renderer lives behind the entry point, so this packet stays free of it
    public static volatile Consumer<SizePacket> onClient = p -> {};

    // without a topple
    public SizePacket(int entityId, float scale, float walk) {
        this(entityId, scale, walk, Float.NaN, Float.NaN);
    }

    public boolean topples() {
        // Topples only when both components are finite and the vector is longer than 0.5. For
        // example, (0.3, 0.4) squares to 0.25 and stays upright, while (0.4, 0.4) gives 0.32 and
        // topples.
        return Float.isFinite(toppleX) && Float.isFinite(toppleZ) && toppleX * toppleX + toppleZ * toppleZ > 0.25F;
    }

    public static void encode(SizePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeFloat(p.scale);
        buf.writeFloat(p.walk);
        buf.writeFloat(p.toppleX);
        buf.writeFloat(p.toppleZ);
    }

    public static SizePacket decode(FriendlyByteBuf buf) {
        return new SizePacket(buf.readVarInt(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat());
    }

    public static void handle(SizePacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // client-bound only; drop anything a modded client sent the wrong way
        if (!c.getDirection().getReceptionSide().isServer()) {
            // renderers break on NaN/Inf scale or a degenerate box
            float s = p.scale;
            // A packet that fails the scale test is dropped without notice but is still marked
            // handled.
            if (Float.isFinite(s) && s > 0.01F && s < 100F) {
                c.enqueueWork(() -> onClient.accept(p));
            }
        }
        c.setPacketHandled(true);
    }
}
