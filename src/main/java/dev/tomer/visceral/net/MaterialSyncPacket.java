/*
 * Sends the server's named material files and its creature files to clients, where
 * Materials.applySync receives them as queued work. encode filters each file against a 256-char
 * name limit, MAX_FILE, MAX_FILES and a shared BUDGET, and logs a warning for each file left out.
 * Materials are filtered first, so they draw on the budget before creatures. decode caps both
 * counts at MAX_FILES and keeps the material order with a LinkedHashMap.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server to client: the server's material files (by name) and creature files, applied on the client
 * through {@code Materials.applySync}.
 */
public record MaterialSyncPacket(Map<String, String> materials, List<String> creatures) {

    /**
     * Per-file length and file count limits, so one enormous body cannot be read.
     */
    private static final int MAX_FILE = 262144;
    private static final int MAX_FILES = 512;
    /** Total size budget for one packet; files past it are left out with a warning. */
    static final int BUDGET = 1_000_000;

    public static void encode(MaterialSyncPacket p, FriendlyByteBuf buf) {
        int budget = BUDGET;
        List<Map.Entry<String, String>> files = new ArrayList<>();
        for (Map.Entry<String, String> e : p.materials.entrySet()) {
            // The estimate is the UTF-8 bytes of name and body plus 10 for their two VarInt length
            // prefixes; a 1-byte name with a 1000-byte body costs 1011.
            int size = utf8(e.getKey()) + utf8(e.getValue()) + 10; // +VarInts
            // The length checks count chars against the same limits later passed to writeUtf,
            // while the budget counts UTF-8 bytes.
            if (files.size() >= MAX_FILES || e.getKey().length() > 256
                    || e.getValue().length() > MAX_FILE || size > budget) {
                warnLeftOut("material " + e.getKey());
                // A file that does not fit is skipped rather than ending the loop, so a smaller
                // later file can still use the remaining budget.
                continue;
            }
            budget -= size;
            files.add(e);
        }
        List<String> creatures = new ArrayList<>();
        for (String c : p.creatures) {
            // The 5 covers the single VarInt length prefix of each creature file.
            int size = utf8(c) + 5;
            if (creatures.size() >= MAX_FILES || c.length() > MAX_FILE || size > budget) {
                warnLeftOut("a creature file");
                continue;
            }
            budget -= size;
            creatures.add(c);
        }
        // Only the kept files are counted and written, so the count always matches the entries
        // that follow.
        buf.writeVarInt(files.size());
        for (Map.Entry<String, String> e : files) {
            buf.writeUtf(e.getKey(), 256);
            buf.writeUtf(e.getValue(), MAX_FILE);
        }
        buf.writeVarInt(creatures.size());
        for (String c : creatures) buf.writeUtf(c, MAX_FILE);
    }

    /**
     * UTF-8 byte length of {@code s}.
     */
    static int utf8(String s) {
        // Encodes the whole string just to measure it; this runs for the name and the body of
        // every file.
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    private static void warnLeftOut(String what) {
        Visceral.LOGGER.warn(
                "Visceral: creature materials too large to send to players; {} left out", what);
    }

    public static MaterialSyncPacket decode(FriendlyByteBuf buf) {
        // Both counts are capped on read, and the creature cap also bounds the list allocation.
        int n = Math.min(buf.readVarInt(), MAX_FILES);
        Map<String, String> materials = new LinkedHashMap<>();
        // If a name repeated, the later body would replace the earlier one while keeping the first
        // entry's position.
        for (int i = 0; i < n; i++) materials.put(buf.readUtf(256), buf.readUtf(MAX_FILE));
        int c = Math.min(buf.readVarInt(), MAX_FILES);
        List<String> creatures = new ArrayList<>(c);
        for (int i = 0; i < c; i++) creatures.add(buf.readUtf(MAX_FILE));
        return new MaterialSyncPacket(materials, creatures);
    }

    public static void handle(MaterialSyncPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The decoded map and list are handed to Materials.applySync as they are.
        ctx.get().enqueueWork(() -> Materials.applySync(packet.materials, packet.creatures));
        ctx.get().setPacketHandled(true);
    }
}
