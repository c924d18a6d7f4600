/*
 * The server writes the mode with writeEnum. The client reads the index back and passes the mode
 * to Armor.serverSays in queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.armour.ArmourMode;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** The server's say on which armour model is in force. */
public record ArmourModePacket(ArmourMode mode) {

    public static void encode(ArmourModePacket p, FriendlyByteBuf buf) { buf.writeEnum(p.mode); }
    public static ArmourModePacket decode(FriendlyByteBuf buf) {
        // writeEnum writes the ordinal as a VarInt, so reading a VarInt by hand matches it. Doing
        // so lets an out-of-range index fall back instead of throwing, as indexing directly would.
        int i = buf.readVarInt();
        ArmourMode[] modes = ArmourMode.values();
        // An index we don't know falls back to SIMPLE.
        return new ArmourModePacket(i >= 0 && i < modes.length ? modes[i] : ArmourMode.SIMPLE);
    }

    public static void handle(ArmourModePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> Armor.serverSays(p.mode));
        ctx.get().setPacketHandled(true);
    }
}
