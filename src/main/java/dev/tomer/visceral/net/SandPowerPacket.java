/*
 * Carries every sand message in one record, and the leading kind byte decides which of the other
 * fields travel. The static factories fill the fields a kind does not use with zeros or the shared
 * empty arrays. encode and decode switch on the same kind, so each branch's byte layout must match
 * field for field. On the server, handle acts only on a hammer request, passing it to serve; on
 * the client, every packet goes to the client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.chem.SandBody;
import dev.tomer.visceral.chem.SandHammer;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fields are reused by kind: value holds the slept flag, blast speed, bonus delta or lunge yaw,
 * and region holds the hammer's target byte as well as a bite region.
 */
public record SandPowerPacket(byte kind, int id, int other, byte region,
        int[] cells, long[] bits, float x, float y, float z, float value) {

    // ask for a hammer
    public static final byte ASK_HAMMER = 0;
    public static final byte LOST = 1;
    public static final byte BONUS = 2;
    public static final byte HAMMER = 3;

    /**
     * Any kind byte with no case of its own falls to the default branch and travels as a bite with
     * a cell list. That includes BITE_EAT and gaps such as 4 or 7.
     */
    public static final byte BITE_EAT = 5;
    public static final byte BITE_HOLES = 6;
    public static final byte BLAST = 8;
    public static final byte BITE_MENDED = 9;

    public static final byte FORMING = 0;
    public static final byte FORMED = 1;
    public static final byte DISSOLVING = 2;

    /**
     * Shared zero-length arrays let the factories avoid null, and having no elements they cannot
     * be changed through any packet.
     */
    private static final int[] NO_CELLS = new int[0];
    private static final long[] NO_BITS = new long[0];

    /**
     * The cell cap is applied both when writing and when reading, so a claimed count above 2048 is
     * cut before the array is allocated.
     */
    static final int MOST_CELLS = 2_048;

    public static SandPowerPacket askHammer() {
        return new SandPowerPacket(ASK_HAMMER, 0, 0, (byte) 0, NO_CELLS, NO_BITS, 0, 0, 0, 0);
    }

    /**
     * slept is kept as 1 or 0 in value, and encode writes it back as value > 0, so any positive
     * value reads as true.
     */
    public static SandPowerPacket lost(int sandman, long[] sealed, boolean slept, double x, double y, double z) {
        return new SandPowerPacket(LOST, sandman, 0, (byte) 0, NO_CELLS, sealed, (float) x, (float) y, (float) z,
                slept ? 1F : 0F);
    }

    public static SandPowerPacket blast(int sandman, long[] sealed, double x, double y, double z, double speed) {
        return new SandPowerPacket(BLAST, sandman, 0, (byte) 0, NO_CELLS, sealed, (float) x, (float) y, (float) z,
                (float) speed);
    }

    public static SandPowerPacket bonus(int sandman, double delta) {
        return new SandPowerPacket(BONUS, sandman, 0, (byte) 0, NO_CELLS, NO_BITS, 0, 0, 0, (float) delta);
    }

    /**
     * to is kept in the region byte and from in other. For example, hammer(7, (byte) 2, 9, yaw)
     * writes 7, then 2, then 9, then the yaw.
     */
    public static SandPowerPacket hammer(int id, byte to, int from, double lungeYaw) {
        return new SandPowerPacket(HAMMER, id, from, to, NO_CELLS, NO_BITS, 0, 0, 0, (float) lungeYaw);
    }

    /**
     * region is narrowed to a byte, so 200 is stored as -56. kind is taken as given, which leaves
     * the caller to pick the bite kind.
     */
    public static SandPowerPacket bite(byte kind, int sandman, int other, int region, int[] cells) {
        return new SandPowerPacket(kind, sandman, other, (byte) region, cells, NO_BITS, 0, 0, 0, 0);
    }

    public static SandPowerPacket mended(int sandman, long[] holes) {
        return new SandPowerPacket(BITE_MENDED, sandman, 0, (byte) 0, NO_CELLS, holes, 0, 0, 0, 0);
    }

    public static SandPowerPacket holes(int sandman, long[] holes) {
        return new SandPowerPacket(BITE_HOLES, sandman, 0, (byte) 0, NO_CELLS, holes, 0, 0, 0, 0);
    }

    public static void encode(SandPowerPacket p, FriendlyByteBuf b) {
        b.writeByte(p.kind);
        switch (p.kind) {
            case ASK_HAMMER -> {
            }
            case LOST -> {
                b.writeVarInt(p.id);
                writeBits(b, p.bits);
                b.writeBoolean(p.value > 0);
                b.writeFloat(p.x);
                b.writeFloat(p.y);
                b.writeFloat(p.z);
            }
            case BONUS -> {
                b.writeVarInt(p.id);
                b.writeFloat(p.value);
            }
            case HAMMER -> {
                b.writeVarInt(p.id);
                b.writeByte(p.region);
                b.writeVarInt(p.other);
                b.writeFloat(p.value);
            }
            case BITE_HOLES, BITE_MENDED -> {
                b.writeVarInt(p.id);
                writeBits(b, p.bits);
            }
            case BLAST -> {
                b.writeVarInt(p.id);
                writeBits(b, p.bits);
                b.writeFloat(p.x);
                b.writeFloat(p.y);
                b.writeFloat(p.z);
                b.writeFloat(p.value);
            }
            default -> {
                b.writeVarInt(p.id);
                b.writeVarInt(p.other);
                b.writeByte(p.region);
                // A null cell array sends a count of zero, and 3000 cells send only the first
                // 2048.
                int n = Math.min(MOST_CELLS, p.cells == null ? 0 : p.cells.length);
                b.writeVarInt(n);
                for (int i = 0; i < n; i++) b.writeVarInt(p.cells[i]);
            }
        }
    }

    /**
     * Each branch must read in the order encode wrote. Java evaluates arguments left to right, so
     * the three readFloat calls fill x, y and z in order.
     */
    public static SandPowerPacket decode(FriendlyByteBuf b) {
        byte kind = b.readByte();
        return switch (kind) {
            case ASK_HAMMER -> askHammer();
            case LOST -> {
                int id = b.readVarInt();
                long[] sealed = readBits(b);
                boolean slept = b.readBoolean();
                yield lost(id, sealed, slept, b.readFloat(), b.readFloat(), b.readFloat());
            }
            case BONUS -> bonus(b.readVarInt(), b.readFloat());
            case HAMMER -> {
                int id = b.readVarInt();
                byte to = b.readByte();
                int from = b.readVarInt();
                yield hammer(id, to, from, b.readFloat());
            }
            case BITE_HOLES -> {
                int id = b.readVarInt();
                yield holes(id, readBits(b));
            }
            case BITE_MENDED -> {
                int id = b.readVarInt();
                yield mended(id, readBits(b));
            }
            case BLAST -> {
                int id = b.readVarInt();
                long[] sealed = readBits(b);
                yield blast(id, sealed, b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat());
            }
            default -> {
                int id = b.readVarInt();
                int other = b.readVarInt();
                // The region is read as a signed byte and narrowed again by bite, so the original
                // byte comes through unchanged.
                int region = b.readByte();
                int n = Math.max(0, Math.min(MOST_CELLS, b.readVarInt()));
                int[] cells = new int[n];
                for (int i = 0; i < n; i++) cells[i] = b.readVarInt();
                yield bite(kind, id, other, region, cells);
            }
        };
    }

    /**
     * Always writes exactly SandBody.ALL_LONGS longs, padding a null or short array with zeros and
     * dropping extra entries. This lets readBits read a fixed count without a length prefix.
     */
    private static void writeBits(FriendlyByteBuf b, long[] bits) {
        for (int i = 0; i < SandBody.ALL_LONGS; i++) {
            b.writeLong(bits != null && i < bits.length ? bits[i] : 0L);
        }
    }

    private static long[] readBits(FriendlyByteBuf b) {
        long[] bits = new long[SandBody.ALL_LONGS];
        for (int i = 0; i < bits.length; i++) bits[i] = b.readLong();
        return bits;
    }

    public static void handle(SandPowerPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (c.getDirection().getReceptionSide().isServer()) {
            // The sender is taken from the context before queuing and captured by the lambda.
            ServerPlayer sender = c.getSender();
            c.enqueueWork(() -> {
                // Every kind other than ASK_HAMMER that reaches the server is ignored.
                if (sender == null || p.kind != ASK_HAMMER) return;
                serve(sender);
            });
        } else {
            c.enqueueWork(() -> VisceralHooks.client().onSandPower(p));
        }
        c.setPacketHandled(true);
    }

    // returns whether there is now a hammer
    public static boolean serve(ServerPlayer sender) {
        // NetGuard is checked first, so a refused request never reaches SandHammer.ask, and the
        // result is true only when both agree.
        return NetGuard.allow(sender, NetGuard.Kind.SAND_FORM)
                && SandHammer.ask(sender);
    }
}
