/*
 * Sends the wielder's power as a float and the winded flag as a boolean from server to client,
 * five bytes in all, and queues the record to the client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: the wielder's power and whether he is winded.
 */
public record HeroPowerPacket(float power, boolean winded) {
    public static void encode(HeroPowerPacket p, FriendlyByteBuf buf) {
        buf.writeFloat(p.power);
        buf.writeBoolean(p.winded);
    }

    public static HeroPowerPacket decode(FriendlyByteBuf buf) {
        // Reads in encode order: power, then winded.
        return new HeroPowerPacket(buf.readFloat(), buf.readBoolean());
    }

    public static void handle(HeroPowerPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHeroPower(p));
        ctx.get().setPacketHandled(true);
    }
}
