/*
 * Carries three kinds of client request about body tethers, chosen by the action byte. The
 * factories fill only the fields their action uses and zero the rest. encode writes only those
 * fields, so decode must branch on the same action to read them back. On the server, handle
 * rate-limits WHERE and LOST through NetGuard. It then calls BodyTether.tie, or looks the id up in
 * the sender's level and forwards to the tether found there.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.tether.BodyTether;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Everything tether, three verbs in one packet, all sent by a client player:
 * <ul>
 *   <li>{@link #TIE} — the sender ties a body part with a {@link BodyTether}.</li>
 *   <li>{@link #WHERE} — the sender reports where it sees a tether.</li>
 *   <li>{@link #LOST} — the sender lost the tethered body.</li>
 * </ul>
 *
 * @param action      TIE, WHERE or LOST
 * @param id          body for TIE, tether for WHERE/LOST
 * @param part        TIE only: body part index, may be -1
 * @param x y z       TIE/WHERE: position
 * @param ox oy oz    TIE only: offset from the attach part
 * @param offHand     TIE only: whether the off hand ties
 */
public record TetherPacket(byte action, int id, int part,
                           double x, double y, double z,
                           float ox, float oy, float oz, boolean offHand) {

    public static final byte TIE = 0;
    public static final byte WHERE = 1;
    public static final byte LOST = 2;

    public static TetherPacket tie(int bodyId, int part, Vec3 at, Vector3f offset, boolean offHand) {
        return new TetherPacket(TIE, bodyId, part, at.x, at.y, at.z, offset.x, offset.y, offset.z, offHand);
    }

    public static TetherPacket where(int tetherId, Vec3 at) {
        return new TetherPacket(WHERE, tetherId, 0, at.x, at.y, at.z, 0, 0, 0, false);
    }

    public static TetherPacket lost(int tetherId) {
        return new TetherPacket(LOST, tetherId, 0, 0, 0, 0, 0, 0, 0, false);
    }

    public static void encode(TetherPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.action);
        buf.writeVarInt(p.id);
        // LOST needs only the action and id; WHERE adds the position, and TIE adds part, offset
        // and hand after that.
        if (p.action == LOST) return;
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        if (p.action == TIE) {
            buf.writeVarInt(p.part + 1); // shifted so -1 encodes as 0
            buf.writeFloat(p.ox);
            buf.writeFloat(p.oy);
            buf.writeFloat(p.oz);
            buf.writeBoolean(p.offHand);
        }
    }

    public static TetherPacket decode(FriendlyByteBuf buf) {
        byte action = buf.readByte();
        int id = buf.readVarInt();
        // LOST is rebuilt through lost(), so position and offsets come back as zeros, just as the
        // sender's factory set them.
        if (action == LOST) return lost(id);
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        if (action == TIE) {
            // The part VARINT is unshifted here: wire 0 becomes -1 and wire 5 becomes part 4. Java
            // evaluates arguments left to right, so these reads follow the order encode wrote
            // them.
            return new TetherPacket(TIE, id, buf.readVarInt() - 1, x, y, z,
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean());
        }
        // Any action byte other than LOST or TIE is read as WHERE, carrying only a position.
        return new TetherPacket(WHERE, id, 0, x, y, z, 0, 0, 0, false);
    }

    public static void handle(TetherPacket p, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // TIE skips the rate guard; WHERE and LOST go through it.
            if (sender == null || (p.action != TIE && !NetGuard.allow(sender, NetGuard.Kind.TETHER))) return;
            Vec3 at = new Vec3(p.x, p.y, p.z);
            switch (p.action) {
                case TIE -> BodyTether.tie(sender,
                        p.offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND,
                        p.id, p.part, at, new Vector3f(p.ox, p.oy, p.oz));
                case WHERE -> {
                    // WHERE and LOST act only when the id resolves to a BodyTether in the sender's
                    // own level; other ids are ignored.
                    Entity entity = sender.level().getEntity(p.id);
                    if (entity instanceof BodyTether t) t.report(sender, at);
                }
                case LOST -> {
                    Entity entity = sender.level().getEntity(p.id);
                    if (entity instanceof BodyTether t) t.bodyLost(sender);
                }
                // After decode every action is TIE, WHERE or LOST, so this branch is reached only
                // by records built directly with another code.
                default -> {
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
