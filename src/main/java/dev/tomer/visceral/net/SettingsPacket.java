/*
 * Sends a map of setting names to values, marking each value with a kind byte so that booleans,
 * ints, doubles, text and lists of text come back as the same types. decode refuses out-of-range
 * counts and unknown kinds with a DecoderException, and keeps entries in arrival order through a
 * LinkedHashMap. A map received on the server must pass NetGuard before ServerSettings.request
 * sees it; a map received on the client goes straight to the client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.ServerSettings;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

// Keys and values longer than the budget are refused on the encode side rather than truncated.
// The receiver clamps to the same budget so a hand-built packet cannot overrun anything.
public record SettingsPacket(Map<String, Object> values) {

    /**
     * Most entries in one packet; a single list may hold up to four times this many lines.
     */
    static final int MOST = 512;
    static final int KEY_LENGTH = 96;
    static final int TEXT_LENGTH = 512;

    private static final byte FALSE = 0;
    private static final byte TRUE = 1;
    private static final byte WHOLE = 2;
    private static final byte DECIMAL = 3;
    private static final byte TEXT = 4;
    private static final byte LIST = 5;

    public static void encode(SettingsPacket p, FriendlyByteBuf buf) {
        // decode accepts at most MOST entries, so a map larger than 512 that is written here is
        // refused when it is read.
        buf.writeVarInt(p.values.size());
        p.values.forEach((key, value) -> {
            buf.writeUtf(key, KEY_LENGTH);
            // A boolean folds its value into the kind byte itself, so nothing follows it.
            if (value instanceof Boolean b) {
                buf.writeByte(b ? TRUE : FALSE);
            } else if (value instanceof Integer i) {
                buf.writeByte(WHOLE);
                buf.writeVarInt(i);
            } else if (value instanceof Double d) {
                buf.writeByte(DECIMAL);
                buf.writeDouble(d);
            } else if (value instanceof List<?> list) {
                buf.writeByte(LIST);
                buf.writeVarInt(list.size());
                for (Object line : list) buf.writeUtf(String.valueOf(line), TEXT_LENGTH);
            } else {
                buf.writeByte(TEXT);
                buf.writeUtf(String.valueOf(value), TEXT_LENGTH);
            }
        });
    }

    public static SettingsPacket decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MOST) {
            throw new DecoderException("Visceral settings: " + count + " values in one packet");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String key = buf.readUtf(KEY_LENGTH);
            // A repeated key keeps its last value but stays where it first appeared, because
            // LinkedHashMap keeps insertion order on a re-put.
            values.put(key, read(buf));
        }
        return new SettingsPacket(values);
    }

    private static Object read(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        return switch (kind) {
            case FALSE -> false;
            case TRUE -> true;
            case WHOLE -> buf.readVarInt();
            case DECIMAL -> buf.readDouble();
            case TEXT -> buf.readUtf(TEXT_LENGTH);
            case LIST -> {
                int lines = buf.readVarInt();
                if (lines < 0 || lines > MOST * 4) {
                    throw new DecoderException("Visceral settings: a list of " + lines);
                }
                List<String> list = new ArrayList<>();
                for (int i = 0; i < lines; i++) list.add(buf.readUtf(TEXT_LENGTH));
                yield list;
            }
            // An unknown kind byte aborts the whole decode, since without its layout the rest of
            // the buffer cannot be read.
            default -> throw new DecoderException("Visceral settings: value kind " + kind);
        };
    }

    public static void handle(SettingsPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (c.getDirection().getReceptionSide().isServer()) {
            ServerPlayer sender = c.getSender();
            c.enqueueWork(() -> {
                // Values from a client are applied only when there is a sender and NetGuard allows
                // the settings kind.
                if (sender != null && NetGuard.allow(sender, NetGuard.Kind.SETTINGS)) {
                    ServerSettings.request(sender, p.values);
                }
            });
        } else {
            c.enqueueWork(() -> VisceralHooks.client().onServerSettings(p.values));
        }
        c.setPacketHandled(true);
    }
}
