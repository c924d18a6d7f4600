/*
 * Carries one armour answer to a client: the hit point, the plate's normal, the blow's direction,
 * the armour material's ordinal, a flags byte and the blow's damage. The flags pack two bits, 1 for
 * a ricochet and 2 for a bullet, which ricochet and bullet read back. On receipt the client hook's
 * onArmourHit gets the whole packet in queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Server → clients: a plate answered a blow, so the client draws sparks or dust and plays the sound. */
public record ArmourHitPacket(double x, double y, double z, float nx, float ny, float nz,
                              float dx, float dy, float dz, byte material, byte flags, float damage) {

    /** Whether the blow glanced off. */
    public boolean ricochet() {
        return (flags & 1) != 0;
    }

    /** Whether the blow was a bullet. */
    public boolean bullet() {
        return (flags & 2) != 0;
    }

    public static void encode(ArmourHitPacket p, FriendlyByteBuf buf) {
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.nx);
        buf.writeFloat(p.ny);
        buf.writeFloat(p.nz);
        buf.writeFloat(p.dx);
        buf.writeFloat(p.dy);
        buf.writeFloat(p.dz);
        buf.writeByte(p.material);
        buf.writeByte(p.flags);
        buf.writeFloat(p.damage);
    }

    public static ArmourHitPacket decode(FriendlyByteBuf buf) {
        return new ArmourHitPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readByte(), buf.readByte(), buf.readFloat());
    }

    public static void handle(ArmourHitPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onArmourHit(packet));
        ctx.get().setPacketHandled(true);
    }
}
