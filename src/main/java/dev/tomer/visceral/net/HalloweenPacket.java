/*
 * Carries Halloween events in both directions behind one leading kind byte that picks the wire
 * layout. The static factories fill the fields a kind does not use with fixed filler (entity -1,
 * or the origin block, the UP face and the zero vector), so every record is complete. Encode then
 * writes only what the kind needs, and decode rebuilds the same filler. On receipt the server side
 * acts only on carving strokes that have a sender, while the client side passes every kind to its
 * hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.block.PumpkinCarving;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Halloween events, both ways. {@link #kind} says which:
 * <ul>
 *   <li>{@code CARVE} — a carving stroke on the block at {@link #pos}, face {@link #face},
 *       at {@link #at}. The only kind the server acts on.</li>
 *   <li>{@code HEADLESS} — {@link #entityId} has lost its head.</li>
 *   <li>{@code HEADLESS_NOW} — the same, to be applied at once.</li>
 *   <li>{@code POP} — {@link #entityId} popped; {@link #at} is where.</li>
 * </ul>
 */
public record HalloweenPacket(byte kind, int entityId, BlockPos pos, Direction face, Vec3 at) {

    public static final byte CARVE = 0;
    public static final byte HEADLESS = 1;
    public static final byte HEADLESS_NOW = 2;
    public static final byte POP = 3;

    /**
     * A carve has no entity, so the id is -1; pos, face and at are all sent.
     */
    public static HalloweenPacket carve(BlockPos pos, Direction face, Vec3 at) {
        return new HalloweenPacket(CARVE, -1, pos, face, at);
    }

    /**
     * The now flag picks HEADLESS_NOW over HEADLESS; only the entity id carries meaning here.
     */
    public static HalloweenPacket headless(int entityId, boolean now) {
        return new HalloweenPacket(now ? HEADLESS_NOW : HEADLESS, entityId,
                BlockPos.ZERO, Direction.UP, Vec3.ZERO);
    }

    public static HalloweenPacket pop(int entityId, Vec3 at) {
        return new HalloweenPacket(POP, entityId, BlockPos.ZERO, Direction.UP, at);
    }

    public static void encode(HalloweenPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        // Carve layout: kind byte, block position, face enum, then three doubles; no entity id is
        // written.
        if (p.kind == CARVE) {
            buf.writeBlockPos(p.pos);
            buf.writeEnum(p.face);
            buf.writeDouble(p.at.x);
            buf.writeDouble(p.at.y);
            buf.writeDouble(p.at.z);
        } else {
            // Every kind other than CARVE, including a kind value not listed above, writes the
            // entity id.
            buf.writeVarInt(p.entityId);
            // Only a pop carries a position besides the entity.
            if (p.kind == POP) {
                buf.writeDouble(p.at.x);
                buf.writeDouble(p.at.y);
                buf.writeDouble(p.at.z);
            }
        }
    }

    public static HalloweenPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        // Must mirror encode branch by branch: a HEADLESS packet is only the kind byte and a
        // VarInt, so reading doubles for it would run past its end.
        if (kind == CARVE) {
            return new HalloweenPacket(kind, -1, buf.readBlockPos(),
                    buf.readEnum(Direction.class),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        int id = buf.readVarInt();
        Vec3 at = kind == POP
                ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                : Vec3.ZERO;
        return new HalloweenPacket(kind, id, BlockPos.ZERO, Direction.UP, at);
    }

    public static void handle(HalloweenPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The reception side decides the path: on the server only a CARVE with a non-null sender
        // queues a stroke, and any other kind is dropped but still marked handled.
        if (c.getDirection().getReceptionSide().isServer()) {
            // From a client only carving strokes are accepted.
            ServerPlayer sender = c.getSender();
            if (packet.kind == CARVE && sender != null)
                c.enqueueWork(() -> PumpkinCarving.stroke(sender, packet.pos, packet.face, packet.at));
        } else {
            c.enqueueWork(() -> VisceralHooks.client().onHalloween(packet));
        }
        c.setPacketHandled(true);
    }
}
