/*
 * Sends an entity's material form, its dispersed and carnivore flags and six glass bytes to
 * clients. An event code decides whether an event block follows. For STATE only the fixed header
 * is sent; any other event adds position, motion, part and count. decode always yields exactly six
 * glass bytes, even when the server's array was null or short.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server to client: an entity's material form state, with an optional event.
 */
public record MaterialFormPacket(int id, int form, boolean dispersed, byte[] glass,
                                  byte event, float x, float y, float z, float dx, float dy, float dz,
                                  byte part, byte count, boolean carnivore) {

    /** Without the carnivore flag, which defaults to false. */
    public MaterialFormPacket(int id, int form, boolean dispersed, byte[] glass, byte event,
                              float x, float y, float z, float dx, float dy, float dz,
                              byte part, byte count) {
        this(id, form, dispersed, glass, event, x, y, z, dx, dy, dz, part, count, false);
    }

    /**
     * {@link #event} value: no event, just the state.
     */
    public static final byte STATE = 0;
    /**
     * Event codes other than STATE; each one carries the event block on the wire.
     */
    public static final byte SCATTER = 1;
    public static final byte GLASS = 2;
    public static final byte DISPERSE = 3;
    public static final byte REFORM = 4;
    public static final byte SHATTER = 5;

    public static void encode(MaterialFormPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.id);
        // form is an int, but writeByte keeps only its low 8 bits and decode reads them back
        // signed. Only forms in -128..127 arrive unchanged; 200 would arrive as -56.
        buf.writeByte(p.form);
        buf.writeBoolean(p.dispersed);
        buf.writeBoolean(p.carnivore);
        // Always six glass bytes; missing ones are written as 0.
        for (int i = 0; i < 6; i++) buf.writeByte(p.glass != null && i < p.glass.length ? p.glass[i] : 0);
        buf.writeByte(p.event);
        // Any event other than STATE carries position, motion, part and count; a plain state change skips them.
        if (p.event != STATE) {
            buf.writeFloat(p.x);
            buf.writeFloat(p.y);
            buf.writeFloat(p.z);
            buf.writeFloat(p.dx);
            buf.writeFloat(p.dy);
            buf.writeFloat(p.dz);
            buf.writeByte(p.part);
            buf.writeByte(p.count);
        }
    }

    public static MaterialFormPacket decode(FriendlyByteBuf buf) {
        // Fields are read in encode's order: id, form, the two flags, then glass.
        int id = buf.readVarInt(), form = buf.readByte();
        boolean dispersed = buf.readBoolean(), carnivore = buf.readBoolean();
        byte[] glass = new byte[6];
        for (int i = 0; i < 6; i++) glass[i] = buf.readByte();
        byte event = buf.readByte();
        if (event == STATE) {
            // A plain state gets part -1 and zero position, motion and count, since none were
            // sent.
            return new MaterialFormPacket(id, form, dispersed, glass, event, 0, 0, 0, 0, 0, 0, (byte) -1, (byte) 0, carnivore); // no event data
        }
        return new MaterialFormPacket(id, form, dispersed, glass, event,
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readByte(), buf.readByte(), carnivore);
    }

    public static void handle(MaterialFormPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The client hooks receive the packet later as queued work, not on the network thread.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onMaterialForm(packet));
        ctx.get().setPacketHandled(true);
    }
}
