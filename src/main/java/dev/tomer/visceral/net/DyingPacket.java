/*
 * A single packet type serves several dying actions, chosen by its action byte. The id and flag
 * fields mean something different for each action, and a text message is written only for CAUSE.
 * The server acts only on RESPAWN and REVIVE, for the sending player. The client handles CAUSE,
 * BLEED_OUT, STATE and REVIVED by updating Dying's client state or calling the client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.platform.Texts;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

/**
 * The message is null for every action except CAUSE.
 */
public record DyingPacket(byte action, int id, boolean flag, @Nullable Component message) {

    /** Sync: id is the player, flag is whether they are dying. */
    public static final byte STATE = 0;

    /** Client to server: choose to respawn. */
    public static final byte RESPAWN = 1;

    /** Client to server: revive the target in id with a potion; flag picks the off hand. */
    public static final byte REVIVE = 2;

    /** Sync: id is the player who was revived. */
    public static final byte REVIVED = 3;

    /** Sync: id is the seconds left to bleed out. */
    public static final byte BLEED_OUT = 4;

    /** Sync: the message naming the cause of dying. */
    public static final byte CAUSE = 5;

    /**
     * Leaves the message null. If such a packet is a CAUSE, encode writes an empty component in
     * its place.
     */
    public DyingPacket(byte action, int id, boolean flag) {
        this(action, id, flag, null);
    }

    /**
     * The id and flag fields are unused for CAUSE and are fixed at 0 and false.
     */
    public static DyingPacket cause(Component message) {
        return new DyingPacket(CAUSE, 0, false, message);
    }

    public static DyingPacket state(int playerId, boolean dying) {
        return new DyingPacket(STATE, playerId, dying);
    }

    public static DyingPacket revived(int playerId) {
        return new DyingPacket(REVIVED, playerId, false);
    }

    /**
     * The seconds travel in the id field, for example bleedOut(12) gives id 12.
     */
    public static DyingPacket bleedOut(int seconds) {
        return new DyingPacket(BLEED_OUT, seconds, false);
    }

    public static DyingPacket respawn() {
        return new DyingPacket(RESPAWN, 0, false);
    }

    /** Flag is "from the off hand". */
    public static DyingPacket revive(int targetId, boolean offHand) {
        return new DyingPacket(REVIVE, targetId, offHand);
    }

    public static void encode(DyingPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.action);
        buf.writeVarInt(p.id);
        buf.writeBoolean(p.flag);
        // The message follows the fixed fields only for CAUSE. A null message is written as an
        // empty component, so decode always finds text to read.
        if (p.action == CAUSE) Texts.write(buf, p.message == null ? Component.empty() : p.message);
    }

    public static DyingPacket decode(FriendlyByteBuf buf) {
        byte action = buf.readByte();
        int id = buf.readVarInt();
        boolean flag = buf.readBoolean();
        // The text is read only for CAUSE, mirroring encode. Every other action decodes with a
        // null message.
        return new DyingPacket(action, id, flag, action == CAUSE ? Texts.read(buf) : null);
    }

    public static void handle(DyingPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (c.getDirection().getReceptionSide().isServer()) {
            ServerPlayer sender = c.getSender();
            // Without a sender, nothing is queued at all.
            if (sender != null) {
                c.enqueueWork(() -> {
                    // On the server, any action other than RESPAWN or REVIVE does nothing.
                    if (p.action == RESPAWN) {
                        Dying.chooseRespawn(sender);
                    } else if (p.action == REVIVE) {
                        // The flag picks the hand, with true meaning the off hand, and id names
                        // the target to revive.
                        Dying.reviveWithPotion(sender, p.flag
                                ? InteractionHand.OFF_HAND
                                : InteractionHand.MAIN_HAND, p.id);
                    }
                });
            }
        } else if (p.action == CAUSE && p.message != null) {
            // A CAUSE that arrives with a null message is dropped.
            c.enqueueWork(() -> VisceralHooks.client().onDyingCause(p.message));
        } else if (p.action == BLEED_OUT) {
            c.enqueueWork(() -> VisceralHooks.client().onBleedOut(p.id));
        } else if (p.action == STATE || p.action == REVIVED) {
            // Dying is true only for STATE with its flag set. REVIVED always clears it: REVIVED
            // for player 5 marks player 5 as not dying and tells the hook that the change was a
            // revive.
            boolean dying = p.action == STATE && p.flag;
            c.enqueueWork(() -> {
                // The client-side dying state is set before the hook runs, within the same queued
                // task.
                Dying.setClient(p.id, dying);
                VisceralHooks.client().onDying(p.id, dying, p.action == REVIVED);
            });
        }
        c.setPacketHandled(true);
    }
}
