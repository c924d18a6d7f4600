/*
 * Carries one rope action on a dead body: clients send the cut and untie actions, and the server
 * sends SET to clients. On the server, handle runs Ties.onCorpseTie for the sending player on the
 * main thread, inside LogOnce.guard with a label, and drops any SET. On the client, every packet
 * goes to the client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.tie.Ties;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * A tie on a dead body.
 */
public record CorpseTiePacket(byte action, int deadId, byte value, float x, float y, float z) {

    /** The blade tie, client to server. */
    public static final byte CUT_BLADE = 0;

    /** The firearm tie, client to server. */
    public static final byte CUT_SHOT = 1;

    /** Takes the tie off, client to server. */
    public static final byte UNTIE = 2;

    /** Server to client; ignored when received by the server. */
    public static final byte SET = 3;

    /**
     * The write order (action byte, varint id, value byte, then x, y and z as floats) is the wire
     * format, and decode must read it back in the same order.
     */
    public static void encode(CorpseTiePacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.action);
        buf.writeVarInt(p.deadId);
        buf.writeByte(p.value);
        buf.writeFloat(p.x);
        buf.writeFloat(p.y);
        buf.writeFloat(p.z);
    }

    public static CorpseTiePacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads happen in the order the
        // fields were written.
        return new CorpseTiePacket(buf.readByte(), buf.readVarInt(), buf.readByte(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(CorpseTiePacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (c.getDirection().getReceptionSide().isServer()) {
            // The sender is taken before the work is queued. The queued task then skips the action
            // when the sender is null.
            ServerPlayer sender = c.getSender();
            c.enqueueWork(() -> {
                // The server acts on every action except SET, so a client cannot apply a SET
                // through this path.
                if (sender != null && p.action != SET) {
                    LogOnce.guard("a dead body's rope", () -> Ties.onCorpseTie(sender, p));
                }
            });
        } else {
            c.enqueueWork(() -> VisceralHooks.client().onCorpseTie(p));
        }
        // The packet is marked handled on both sides as soon as the work is queued, before that
        // work runs.
        c.setPacketHandled(true);
    }
}
