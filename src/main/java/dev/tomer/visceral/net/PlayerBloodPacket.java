/*
 * Moves a blood colour in both directions with one record, and handle branches on the side that
 * received it.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.PlayerBlood;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's blood colour, both ways.
 *
 * <p>client → server: the sender's chosen colour, checked and rate limited before it is applied.
 * server → client: "{@code player} now has this colour".</p>
 */
public record PlayerBloodPacket(UUID player, int colour) {

    public static void encode(PlayerBloodPacket p, FriendlyByteBuf buf) {
        buf.writeUUID(p.player);
        buf.writeInt(p.colour);
    }

    public static PlayerBloodPacket decode(FriendlyByteBuf buf) {
        return new PlayerBloodPacket(buf.readUUID(), buf.readInt());
    }

    public static void handle(PlayerBloodPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (c.getDirection().getReceptionSide().isServer()) {
            ServerPlayer sender = c.getSender();
            // On the server the player field is ignored and the sender is used instead, so a
            // client can only set its own colour. The colour is checked before the rate limit, so
            // an invalid value spends no token.
            c.enqueueWork(() -> {
                if (sender == null || !PlayerBlood.valid(p.colour)
                    || !NetGuard.allow(sender, NetGuard.Kind.BLOOD_COLOUR)) {
                    return;
                }
                PlayerBlood.chosen(sender, p.colour);
            });
        } else {
            // On a client the packet names whose colour changed, and PlayerBlood.heard stores it
            // from the queued work.
            c.enqueueWork(() -> PlayerBlood.heard(p.player, p.colour));
        }
        c.setPacketHandled(true);
    }
}
