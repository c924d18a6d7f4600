/*
 * Sends an entity id and three velocity components from server to clients. encode and decode share
 * one fixed field order, and handle passes the record to the client hooks through enqueueWork. The
 * id goes as a VARINT and the components as plain floats.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Thrown entity velocity sync — server to clients.
 */
public record ThrowSpeedPacket(int id, float vx, float vy, float vz) {

    public static void encode(ThrowSpeedPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.id);
        buf.writeFloat(p.vx);
        buf.writeFloat(p.vy);
        buf.writeFloat(p.vz);
    }

    public static ThrowSpeedPacket decode(FriendlyByteBuf buf) {
        return new ThrowSpeedPacket(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(ThrowSpeedPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onThrowSpeed(packet));
        ctx.get().setPacketHandled(true);
    }
}
