/*
 * Serves every Bio-Sand kit message through one fixed-layout record. The factories map each kind's
 * meaning onto the generic id, a, b, x, y, z, value and text fields, and encode and decode always
 * move all nine fields whatever the kind. Handle sends server receipts to serve and client
 * receipts to the client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Bio-Sand transformation kit, every packet kind in one record:
 * <ul>
 *   <li>{@link #CHOOSE}: client → server — pick the kit; the only kind
 *       the server acts on.</li>
 *   <li>{@link #FORMED}: server → clients — an entity's weapon formed or
 *       unformed.</li>
 *   <li>{@link #MORPH}: server → clients — an entity morphs; the type
 *       travels as a text key, optionally with four size values.</li>
 *   <li>{@link #SPEAR_HOME}: server → clients — a thrown spear came to
 *       rest.</li>
 *   <li>{@link #BLOCK}: server → clients — an entity started/stopped
 *       blocking.</li>
 *   <li>{@link #SAND_DEATH}, {@link #SAND_MARK}: server → clients — a
 *       victim killed or marked by a sandman.</li>
 * </ul>
 */
public record SandKitPacket(byte kind, int id, int a, int b,
                            float x, float y, float z, float value, String text) {
    public static final byte CHOOSE = 0;
    public static final byte FORMED = 1;
    public static final byte MORPH = 3;
    public static final byte SPEAR_HOME = 5;
    public static final byte BLOCK = 7;
    /** Fields: id = the victim, b = the sandman. */
    public static final byte SAND_DEATH = 8;
    /** Fields: id = the victim, a = the ticks, b = the sandman. */
    public static final byte SAND_MARK = 9;

    public static SandKitPacket sandDeath(int victim, int sandman) {
        return new SandKitPacket(SAND_DEATH, victim, 0, sandman, 0, 0, 0, 0, "");
    }

    public static SandKitPacket sandMark(int victim, int sandman, int ticks) {
        return new SandKitPacket(SAND_MARK, victim, ticks, sandman, 0, 0, 0, 0, "");
    }

    public static SandKitPacket choose(byte path) {
        // The chosen path travels in a, and serve casts it back to a byte.
        return new SandKitPacket(CHOOSE, 0, path, 0, 0, 0, 0, 0, "");
    }

    public static SandKitPacket formed(int id, byte socket, boolean on) {
        // a holds the socket, and b is 1 for formed or 0 for unformed.
        return new SandKitPacket(FORMED, id, socket, on ? 1 : 0, 0, 0, 0, 0, "");
    }

    public static SandKitPacket morph(int id, String cosmeticKey) {
        // A null key is sent as an empty string because the text field is always written.
        return new SandKitPacket(MORPH, id, 0, 0, 0, 0, 0, 0,
                cosmeticKey == null ? "" : cosmeticKey);
    }

    /** {@code morph} with four size values carried in x, y, z and value;
     *  a null array falls back to the plain form. */
    public static SandKitPacket morph(int id, String cosmeticKey, float[] shape) {
        // The four entries map in order to x, y, z and value.
        return shape == null ? morph(id, cosmeticKey)
                : new SandKitPacket(MORPH, id, 0, 0,
                        shape[0], shape[1], shape[2], shape[3],
                        cosmeticKey == null ? "" : cosmeticKey);
    }

    public static SandKitPacket block(int id, boolean on) {
        // a is 1 while blocking and 0 once blocking stops.
        return new SandKitPacket(BLOCK, id, on ? 1 : 0, 0, 0, 0, 0, 0, "");
    }

    /** {@code a} carries the pitch in hundredths, {@code b} the owner,
     *  x/y/z the position and {@code value} the yaw. */
    public static SandKitPacket spearHome(int spear, int owner, Vec3 at, float yaw, float pitch) {
        // Pitch is scaled by 100 and rounded to an int, so -30.5 degrees travels as -3050, and
        // anything finer than a hundredth is lost.
        return new SandKitPacket(SPEAR_HOME, spear, Math.round(pitch * 100f), owner,
                (float) at.x, (float) at.y, (float) at.z, yaw, "");
    }

    public static void encode(SandKitPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.writeVarInt(p.id);
        buf.writeVarInt(p.a);
        buf.writeVarInt(p.b);
        buf.writeFloat(p.x);
        buf.writeFloat(p.y);
        buf.writeFloat(p.z);
        buf.writeFloat(p.value);
        // Every kind writes the same nine fields in this order, with unused ones as zeros and an
        // empty string, and the text is limited to 128 characters.
        buf.writeUtf(p.text, 128);
    }

    public static SandKitPacket decode(FriendlyByteBuf buf) {
        // The kind byte is not checked here; on the server, handle and serve act only on CHOOSE.
        return new SandKitPacket(buf.readByte(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readUtf(128));
    }

    public static void handle(SandKitPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (c.getDirection().getReceptionSide().isServer()) {
            ServerPlayer sender = c.getSender();
            c.enqueueWork(() -> {
                // Only CHOOSE is acted on server-side, and any other kind sent by a client is
                // ignored.
                if (sender != null && p.kind == CHOOSE) serve(sender, p);
            });
        } else {
            c.enqueueWork(() -> VisceralHooks.client().onSandKit(p));
        }
        c.setPacketHandled(true);
    }

    /** The CHOOSE server-side entry, gated like {@link SandFormPacket}. */
    public static boolean serve(ServerPlayer sender, SandKitPacket p) {
        // The kind is checked again here so that direct callers get the same restriction. Because
        // a is an int, a value of 300 would cast to the byte 44.
        return p.kind == CHOOSE
                && NetGuard.allow(sender, NetGuard.Kind.SAND_FORM)
                && SandKit.choose(sender, (byte) p.a);
    }
}
