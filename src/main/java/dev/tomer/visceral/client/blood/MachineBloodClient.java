/*
 * Keeps a map from packed block position to blood coat, filled from server packets and read by the
 * renderer through an unmodifiable view. onPacket needs a loaded level so that new coats can be
 * stamped with the current game time. patch builds a shared 32x32 blood mask on first use, then
 * cuts a per-block 16x16 window out of it, showing more of the window as the amount grows.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.blood.CoatMath;
import dev.tomer.visceral.net.MachineBloodPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * The client's side of machine blood: stores the stains the server sends, keyed by
 * block position, and hands them to the renderer.
 */
public final class MachineBloodClient {
    private static final Map<Long, CoatMath.Coat> STAINS = new HashMap<>();
    private static int[] mask;

    private MachineBloodClient() {}

    static void onPacket(MachineBloodPacket p) {
        // Without a level there is no game time to stamp coats with, so the whole packet is
        // dropped.
        if (Minecraft.getInstance().level == null) return;
        long now = Minecraft.getInstance().level.getGameTime();
        for (int i = 0; i < p.positions().length; i++)
            if (p.amounts()[i] <= 0) STAINS.remove(p.positions()[i]); // no blood left: forget the stain
            else if (STAINS.size() <= 1024 || STAINS.containsKey(p.positions()[i])) {
                CoatMath.Coat c = new CoatMath.Coat();
                CoatMath.set(c, 0, now, p.amounts()[i], p.colours()[i], p.ages()[i]);
                STAINS.put(p.positions()[i], c);
            }
    }

    /** The stains the client knows about. Read-only. */
    public static Map<Long, CoatMath.Coat> stains() {
        return Collections.unmodifiableMap(STAINS);
    }

    static void clear() {
        STAINS.clear();
    }

    /**
     * The stained texels of a 16x16 face for the block at {@code pos}, as {u, v, low byte
     * of the mask texel}. The window into the blood mask is offset by a hash of the
     * position, so each block gets its own pattern; more {@code amount} shows more of it.
     */
    public static List<int[]> patch(long pos, float amount) {
        if (mask == null) mask = BloodMask.pattern(32, 32);
        // The high and low 32 bits of the position are folded together and then multiplied, which
        // scatters nearby positions to unrelated offsets.
        int h = (int) (pos ^ (pos >>> 32)) * 0x9E3779B1; // golden-ratio scatter
        // Offsets run from 0 to 15, and 15 + 15 = 30, so every index stays inside the 32x32 mask.
        int ox = (h >>> 8) & 0xF, oy = (h >>> 16) & 0xF;
        List<int[]> out = new ArrayList<>();
        for (int v = 0; v < 16; v++) for (int u = 0; u < 16; u++) {
            int px = mask[(v + oy) * 32 + (u + ox)];
            int a = (px >>> 24) & 0xFF;
            // This compares amount against alpha/255 at a 0.1 scale: amount 0.5 keeps texels with
            // alpha of 51 or more, and amount 0 keeps none.
            if (a > 0 && (amount * a) >= 25.5f) out.add(new int[] { u, v, px & 0xFF });
        }
        return out;
    }
}
