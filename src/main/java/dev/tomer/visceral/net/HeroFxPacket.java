/*
 * Sends one-shot hero effects from server to client in a single fixed layout that every kind
 * shares. Unused fields still travel, so every packet has one kind byte, a VarInt entity id, three
 * doubles and four floats. Handle forwards the whole record to the client hook, and the kind alone
 * tells the receiver which fields mean anything.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: a one-shot hero effect. {@link #kind} says which; the entity, the
 * position {@code (x,y,z)}, the vector {@code (vx,vy,vz)} and {@link #strength} carry
 * whatever that kind needs.
 */
public record HeroFxPacket(byte kind, int entityId,
                           double x, double y, double z,
                           float vx, float vy, float vz,
                           float strength) {

    /**
     * Kinds are sent as the raw byte, so sender and receiver must agree on every value listed
     * here.
     */
    public static final byte INJECT = 0;
    public static final byte LIFT_OFF = 1;
    public static final byte BOOM = 2;
    public static final byte SLAM = 3;
    public static final byte THROWN = 4;
    public static final byte BLAST = 5;
    public static final byte SURGE = 6;
    public static final byte IMPACT = 7;
    public static final byte STRUCK = 8;
    public static final float ON_WAY = 1.0f;
    public static final byte CLAP = 9;
    public static final byte COMET = 10;
    public static final byte WAKE = 11;
    public static final byte BAT = 12;
    public static final byte GRIND = 13;
    public static final byte SMASH = 14;
    public static final byte BOUNCE = 15;
    public static final byte LANDING = 16;
    public static final byte SNATCH = 17;
    public static final byte SPIKE = 18;
    public static final byte SPUTTER = 19;
    public static final byte STAND = 20;
    public static final byte DIP = 21;
    public static final byte PULP = 22;
    public static final byte LAUNCH_HOLD = 23;
    public static final byte LAUNCH_OFF = 24;
    public static final byte LAUNCH = 25;
    public static final byte BEAM_ON = 26;
    public static final byte BEAM_OFF = 27;
    public static final byte RAM = 28;
    public static final byte PUSH = 29;
    public static final byte PUSHED = 30;
    public static final byte WALL = 32;
    public static final byte BUMPED = 31;

    /**
     * Field order here is the wire order and must match decode exactly; with entity id 5 a packet
     * takes 1 + 1 + 24 + 16 = 42 bytes.
     */
    public static void encode(HeroFxPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.writeVarInt(p.entityId);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.vx);
        buf.writeFloat(p.vy);
        buf.writeFloat(p.vz);
        buf.writeFloat(p.strength);
    }

    public static HeroFxPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads follow the record's component
        // order.
        return new HeroFxPacket(buf.readByte(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(HeroFxPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHeroFx(p));
        ctx.get().setPacketHandled(true);
    }
}
