/*
 * Sends a hard body's crack scars from server to client, either as a full replacement set or as
 * one added scar at a given index. The form goes as a signed byte ordinal, so -1 comes back as -1
 * for none. HardBody.Impact.pack turns each impact into three ints and unpack rebuilds it, and
 * both directions cap the count at MOST.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.chem.HardBody;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server -> client: hard-hull crack scars ({@link HardBody}). Either a body's whole scar
 * set ({@code reset}), or one new scar at index {@code start}. The {@link MaterialForm}
 * travels as its ordinal, {@code -1} for none.
 */
public record HardCrackPacket(int id, int form, boolean reset, int start, List<HardBody.Impact> impacts) {

    /**
     * Cap on impacts per packet, shared by encode and decode; at three ints each that is at most
     * 96 × 12 = 1152 bytes of impact data.
     */
    static final int MOST = 96;

    /** The whole scar set of a body. */
    public static HardCrackPacket state(int id, @Nullable MaterialForm form, List<HardBody.Impact> impacts) {
        // List.copyOf means later changes to the caller's list do not reach the packet.
        return new HardCrackPacket(id, form == null ? -1 : form.ordinal(), true, 0, List.copyOf(impacts));
    }

    /** One new scar, with its index in the set. */
    public static HardCrackPacket strike(int id, MaterialForm form, int index, HardBody.Impact imp) {
        return new HardCrackPacket(id, form.ordinal(), false, index, List.of(imp));
    }

    public static void encode(HardCrackPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.id);
        buf.writeByte(p.form);
        buf.writeBoolean(p.reset);
        // start is never written below zero.
        buf.writeVarInt(Math.max(0, p.start));
        int n = Math.min(MOST, p.impacts.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            int[] packed = p.impacts.get(i).pack();
            buf.writeInt(packed[0]);
            buf.writeInt(packed[1]);
            buf.writeInt(packed[2]);
        }
    }

    public static HardCrackPacket decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        int form = buf.readByte();
        boolean reset = buf.readBoolean();
        int start = buf.readVarInt();
        // The count is clamped on read as well, so any value sent outside 0 to 96 ends up within
        // that range before it sizes the list.
        int n = Math.min(MOST, Math.max(0, buf.readVarInt()));
        List<HardBody.Impact> impacts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            HardBody.Impact imp = HardBody.Impact.unpack(buf.readInt(), buf.readInt(), buf.readInt());
            // Impacts that unpack to null are skipped, so the decoded list can be shorter than the
            // count sent.
            if (imp != null) impacts.add(imp);
        }
        return new HardCrackPacket(id, form, reset, start, impacts);
    }

    public static void handle(HardCrackPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHardCrack(packet));
        ctx.get().setPacketHandled(true);
    }
}
