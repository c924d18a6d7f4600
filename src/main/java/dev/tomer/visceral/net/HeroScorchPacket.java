/*
 * Sends a hero's scorch strokes from server to client as one origin in doubles, the half and life
 * floats, then a run of strokes, each six floats from points and one byte from faces. strokes()
 * decides how many go out and decode decides how many come back, and both are bounded by MOST.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: scorch strokes left by a hero, relative to the origin
 * {@code (ox, oy, oz)}. Each stroke is six floats in {@link #points} and one byte in
 * {@link #faces}.
 */
public record HeroScorchPacket(int hero, double ox, double oy, double oz,
                               float half, float life,
                               float[] points, byte[] faces) {

    /** Most strokes one packet carries. */
    public static final int MOST = 256;

    /**
     * Takes the smallest of the cap, the face count and the number of whole six-float groups: 20
     * points and 5 faces give min(256, 5, 3) = 3 strokes, and the leftover floats are not sent.
     */
    public int strokes() {
        return Math.min(MOST, Math.min(faces.length, points.length / 6));
    }

    public static void encode(HeroScorchPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.hero);
        buf.writeDouble(p.ox);
        buf.writeDouble(p.oy);
        buf.writeDouble(p.oz);
        buf.writeFloat(p.half);
        buf.writeFloat(p.life);
        int n = p.strokes();
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            // Stroke i's floats sit at i*6 through i*6+5, followed by its single face byte.
            for (int k = 0; k < 6; k++) buf.writeFloat(p.points[i * 6 + k]);
            buf.writeByte(p.faces[i]);
        }
    }

    public static HeroScorchPacket decode(FriendlyByteBuf buf) {
        int hero = buf.readVarInt();
        double ox = buf.readDouble();
        double oy = buf.readDouble();
        double oz = buf.readDouble();
        float half = buf.readFloat();
        float life = buf.readFloat();
        int n = buf.readVarInt();
        // Clamped to the cap and to the strokes the buffer still holds.
        n = Math.max(0, Math.min(Math.min(n, MOST), buf.readableBytes()
                / (6 * Float.BYTES + Byte.BYTES)));
        float[] points = new float[n * 6];
        byte[] faces = new byte[n];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 6; k++) points[i * 6 + k] = buf.readFloat();
            faces[i] = buf.readByte();
        }
        return new HeroScorchPacket(hero, ox, oy, oz, half, life, points, faces);
    }

    public static void handle(HeroScorchPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHeroScorch(packet));
        ctx.get().setPacketHandled(true);
    }
}
