/*
 * Tells clients which form a player, given by entity id, is wearing, and passes it to the client
 * hook's onMimic from the queued work. A null form is written by writeNbt as an empty NBT entry
 * and read back as null, meaning no form.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → clients: the form a player is wearing, or null for none.
 */
public record MimicPacket(int player, @Nullable CompoundTag form) {

    public static void encode(MimicPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.player);
        buf.writeNbt(p.form);
    }

    public static MimicPacket decode(FriendlyByteBuf buf) {
        return new MimicPacket(buf.readVarInt(), buf.readNbt());
    }

    public static void handle(MimicPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onMimic(p));
        ctx.get().setPacketHandled(true);
    }
}
