/*
 * Tells the client about water meeting fire, handing each packet to the blood client hook on the
 * main thread. WASH packets use the position, radius, height and step fields, while ASH packets
 * use only the entity id. The factory methods fill the unused fields with fixed values.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.blood.BloodHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Water meeting fire, for the client: either a wash at a place, with its
 * radius, height and steps, or ash on a single entity.
 */
public record FireWaterPacket(byte kind, int entity, float x, float y, float z, float radius, float height, byte steps) {

    /** Where the water fell, and how high it rose. */
    public static final byte WASH = 0;

    /** An entity the water has put out. */
    public static final byte ASH = 1;

    public static FireWaterPacket wash(Vec3 at, float radius, float height, int steps) {
        // The entity is -1 for a wash. Steps are clamped to 0..127 to fit a signed byte, so 300
        // becomes 127 and -4 becomes 0.
        return new FireWaterPacket(WASH, -1, (float) at.x, (float) at.y, (float) at.z,
                radius, height, (byte) Math.max(0, Math.min(127, steps)));
    }

    public static FireWaterPacket ash(int entity) {
        // The position, radius, height and step fields are unused for ASH and are zeroed.
        return new FireWaterPacket(ASH, entity, 0, 0, 0, 0, 0, (byte) 0);
    }

    /**
     * The write order is the wire format. The entity is a varint, so the -1 of a wash still
     * round-trips.
     */
    public static void encode(FireWaterPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.writeVarInt(p.entity);
        buf.writeFloat(p.x);
        buf.writeFloat(p.y);
        buf.writeFloat(p.z);
        buf.writeFloat(p.radius);
        buf.writeFloat(p.height);
        buf.writeByte(p.steps);
    }

    public static FireWaterPacket decode(FriendlyByteBuf buf) {
        return new FireWaterPacket(buf.readByte(), buf.readVarInt(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte());
    }

    public static void handle(FireWaterPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Goes to BloodHooks rather than VisceralHooks.
        ctx.get().enqueueWork(() -> BloodHooks.client().onFireWater(packet));
        ctx.get().setPacketHandled(true);
    }
}
