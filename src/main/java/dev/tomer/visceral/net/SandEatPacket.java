/*
 * Carries Bio-Sand eating reports in both directions with one record. The static factories fill
 * the fields for each kind, encode and decode switch their layout on the kind byte, and handle
 * routes by reception side: server receipts go through serve and client receipts go to the client
 * hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Bio-Sand eating reports. The client reports the cell offsets its sand
 * touches and the server handles them:
 * <ul>
 *   <li>{@link #TOUCH} — sand touched a live body
 *       (see {@link dev.tomer.visceral.chem.SandPower#touched}).</li>
 *   <li>{@link #TOUCH_DEAD} — sand touched a dead body
 *       (see {@link dev.tomer.visceral.chem.SandPower#touchedDead}).</li>
 *   <li>{@link #ATE} — a plain voxel count
 *       (see {@link dev.tomer.visceral.chem.SandPower#ateLying}).</li>
 * </ul>
 * {@link #DEAD_EATEN} also carries a second id; the server does not act
 * on it, the client handles it.
 *
 * <p>Server-side reports are rate-gated by {@link NetGuard}.</p>
 */
public record SandEatPacket(byte kind, int id, int other, byte region, int[] cells) {
    public static final byte TOUCH = 4;
    public static final byte TOUCH_DEAD = 5;
    public static final byte DEAD_EATEN = 6;
    public static final byte ATE = 3;

    /** Wire cap on the number of cell offsets per packet. */
    static final int MOST_CELLS = 512;

    public static SandEatPacket touch(int target, int region, int[] cells) {
        return new SandEatPacket(TOUCH, target, 0, (byte) region, cells);
    }

    /** {@link #TOUCH}'s twin for a dead body. */
    public static SandEatPacket touchDead(int body, int region, int[] cells) {
        return new SandEatPacket(TOUCH_DEAD, body, 0, (byte) region, cells);
    }

    /** A dead body eaten by a given sandman. */
    public static SandEatPacket deadEaten(int body, int sandman, int region, int[] cells) {
        return new SandEatPacket(DEAD_EATEN, body, sandman, (byte) region, cells);
    }

    public static SandEatPacket ate(int voxels) {
        // A negative count is stored as 0, so ATE always carries exactly one non-negative cell.
        return new SandEatPacket(ATE, 0, 0, (byte) 0, new int[]{Math.max(0, voxels)});
    }

    /** Voxel count of an ATE report. */
    public int eaten() {
        // ATE keeps its count in cells[0], and an empty array reads as 0.
        return cells.length == 0 ? 0 : Math.max(0, cells[0]);
    }

    public static void encode(SandEatPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        // ATE uses a short layout of just the kind byte and one var-int count, with no id, region
        // or cells.
        if (p.kind == ATE) {
            buf.writeVarInt(p.eaten());
            return;
        }
        // Id → (other) → region → cell count → cell offsets
        buf.writeVarInt(p.id);
        if (p.kind == DEAD_EATEN) buf.writeVarInt(p.other);
        buf.writeByte(p.region);
        // A null array sends a count of 0, and longer arrays are truncated to the cap: 600 cells
        // go out as 512.
        int n = Math.min(MOST_CELLS, p.cells == null ? 0 : p.cells.length);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) buf.writeVarInt(p.cells[i]);
    }

    public static SandEatPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        // Decoding ATE through ate() applies its clamp again, so a negative count arrives as 0.
        if (kind == ATE) return ate(buf.readVarInt());
        int id = buf.readVarInt();
        int other = kind == DEAD_EATEN ? buf.readVarInt() : 0;
        byte region = buf.readByte();
        // The MOST_CELLS clamp happens BEFORE the allocation — decode is
        // network-reachable, and a forged count must never size a buffer.
        int n = Math.max(0, Math.min(MOST_CELLS, buf.readVarInt()));
        int[] cells = new int[n];
        // With a forged count of 1000, only 512 offsets are read, and anything after them stays
        // unread.
        for (int i = 0; i < n; i++) cells[i] = buf.readVarInt();
        return new SandEatPacket(kind, id, other, region, cells);
    }

    public static void handle(SandEatPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The same record can arrive on either side, so the reception side picks between the
        // server path and the client hook; the sender is captured before the work is queued.
        if (c.getDirection().getReceptionSide().isServer()) {
            ServerPlayer sender = c.getSender();
            c.enqueueWork(() -> { if (sender != null) serve(sender, p); });
        } else {
            c.enqueueWork(() -> VisceralHooks.client().onSandEat(p));
        }
        c.setPacketHandled(true);
    }

    /** Server-side entry for a received report.
     *  @return the result of the SandPower call, or 0 if gated or unhandled */
    public static int serve(ServerPlayer sender, SandEatPacket p) {
        // The gate is checked before the kind, so DEAD_EATEN and unknown kinds also pass through
        // it, then get 0 from the switch because it has no case for them.
        if (!NetGuard.allow(sender, NetGuard.Kind.SAND_EAT)) return 0;
        int ingested = 0;
        switch (p.kind) {
            case ATE -> ingested = SandPower.ateLying(sender, p.eaten());
            case TOUCH -> ingested = SandPower.touched(sender, p.id, p.region, p.cells);
            case TOUCH_DEAD -> ingested = SandPower.touchedDead(sender, p.id, p.region, p.cells);
        }
        return ingested;
    }
}
