/*
 * Tells clients near a slam what happened: the slam's kind, the hero's and the held body's entity
 * ids, the point struck, the surface normal, the way the body was swung, the force and whether it
 * was swung into the world. On receipt the client hook's onHeroSlam gets the whole packet in
 * queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Server → clients: a hero slammed a held body; {@code bodyId} is -1 when none is held. */
public record HeroSlamPacket(byte kind, int heroId, int bodyId, double x, double y, double z,
                             float nx, float ny, float nz, float wx, float wy, float wz,
                             float force, boolean swung) {

    public static void encode(HeroSlamPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.writeVarInt(p.heroId);
        buf.writeVarInt(p.bodyId);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.nx);
        buf.writeFloat(p.ny);
        buf.writeFloat(p.nz);
        buf.writeFloat(p.wx);
        buf.writeFloat(p.wy);
        buf.writeFloat(p.wz);
        buf.writeFloat(p.force);
        buf.writeBoolean(p.swung);
    }

    public static HeroSlamPacket decode(FriendlyByteBuf buf) {
        return new HeroSlamPacket(buf.readByte(), buf.readVarInt(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readBoolean());
    }

    public static void handle(HeroSlamPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHeroSlam(packet));
        ctx.get().setPacketHandled(true);
    }
}
