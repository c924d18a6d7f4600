/*
 * Sends the injury screen's state from server to client: up to MOST stuck entries, then three
 * counts and the outcome byte of the last action. encode silently drops entries past MOST, while
 * decode throws a DecoderException on a larger count. The two sides therefore agree on the limit.
 * The counts and the outcome follow the list, and decode reads them back in the same order.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Server to client for the injury GUI: what the player has stuck in them, the bandaged, broken and
 * bandage counts, and the outcome of the last action.
 */
public record InjuryListPacket(List<Entry> stuck, int bandaged, int broken, int bandages,
                                byte outcome) {
    /** Most stuck entries one packet carries. */
    static final int MOST = 32;

    /**
     * Values for outcome; encode writes the byte as given and does not check it against these.
     */
    public static final byte NONE = 0;
    public static final byte PULLED = 1;
    public static final byte REFUSED = 2;
    public static final byte BANDAGED = 3;
    public static final byte NOTHING_TO_TREAT = 4;
    public static final byte NO_BANDAGE = 5;

    /** One thing stuck in the player: which projectile it was, where it landed, and what to draw for it. */
    public record Entry(int projectileId, int region, ItemStack looks) {}

    public static void encode(InjuryListPacket p, FriendlyByteBuf buf) {
        // Capping here keeps the written count within what decode accepts, so an over-long list
        // cannot make the client throw.
        int n = Math.min(MOST, p.stuck.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Entry e = p.stuck.get(i);
            buf.writeVarInt(e.projectileId);
            buf.writeVarInt(e.region);
            // Stacks.write must stay paired with the Stacks.read call in decode, or every field
            // after the first stack is misread.
            Stacks.write(buf, e.looks());
        }
        buf.writeVarInt(p.bandaged);
        buf.writeVarInt(p.broken);
        buf.writeVarInt(p.bandages);
        buf.writeByte(p.outcome);
    }

    public static InjuryListPacket decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // A corrupted or malicious count must not size the allocation.
        if (n < 0 || n > MOST) throw new DecoderException("injury list of " + n);
        List<Entry> stuck = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            stuck.add(new Entry(buf.readVarInt(), buf.readVarInt(), Stacks.read(buf)));
        // The trailing fields are read in encode's order: bandaged, broken, bandages, then
        // outcome.
        return new InjuryListPacket(stuck, buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readByte());
    }

    public static void handle(InjuryListPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Decoding happens on the network thread; the client hooks are called later as queued
        // work.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onInjuryList(packet));
        ctx.get().setPacketHandled(true);
    }
}
