/*
 * Keeps a 1536-bit mask of covered texels per armour item, equipment slot and body region, and
 * answers per-texel queries from it. Masks arrive through put, or through offer, which records at
 * once when its trusted flag is set and otherwise holds each peer's copy until enough peers send
 * identical bits. All state is static: MASKS is concurrent and read without locking by covers and
 * known. PENDING is a plain map touched only inside the synchronized offer and clear. modded and
 * ownCoverage decide whether an item lies outside the minecraft namespace and has its own recorded
 * mask.
 */
package dev.tomer.visceral.combat.armour;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Per-item armour coverage: a 16x16-per-face bitmask, per item, slot and body region, recording which
 * texels a piece covers. Masks come either from a trusted {@link #put} or from peers through
 * {@link #offer}, where untrusted masks must be submitted identically by enough distinct peers before
 * they are recorded. Without a recorded mask, {@link #covers} treats every texel as covered.
 */
public final class ArmourCoverage {

    /** Texels along each face axis. */
    public static final int GRID = 16;
    /** {@code long}s per mask (six faces of {@code GRID*GRID} bits). */
    public static final int LONGS = 24;
    /** Bits per mask. */
    public static final int BITS = LONGS * 64;
    /** Below this fill a mask is rejected outright. */
    public static final double MIN_FILL = 0.0625;
    /** Minimum fill for an untrusted mask to enter agreement. */
    public static final double MIN_FILL_UNTRUSTED = 0.25;

    /** Distinct peers whose identical submissions make an untrusted mask recorded. */
    public static final int AGREE = 2;

    /** Most peers kept waiting per key; the oldest is dropped beyond this. */
    private static final int MAX_PENDING = 8;

    /** Outcome of {@link #offer}. */
    public enum Offer {
        /** The mask is recorded (or already was). */
        TAKEN,
        /** Held, waiting for agreeing peers. */
        PENDING,
        /** Ignored. */
        REJECTED
    }

    /** A recorded mask plus whether it came from a trusted source. */
    private record Mask(long[] bits, boolean trusted) {}

    /** key → recorded mask. */
    private static final Map<String, Mask> MASKS = new ConcurrentHashMap<>();

    /** key → per-peer masks waiting for agreement, in insertion order. Guarded by the class monitor. */
    private static final Map<String, Map<UUID, long[]>> PENDING = new HashMap<>();

    /** A vanilla item treated as modded by {@link #modded}. */
    @Nullable
    private static volatile Item treatedAsModded;

    private ArmourCoverage() {}

    /**
     * The key joins the item id, the slot name and the region's ordinal, so one item keeps
     * separate masks per slot and region, and reordering BodyRegion changes which key a region
     * maps to.
     */
    private static String key(ResourceLocation item, EquipmentSlot slot, BodyRegion region) {
        return item + "|" + slot.getName() + "|" + region.ordinal();
    }

    /** Record a trusted mask for {@code item} at {@code slot}+{@code region}, bit
     *  {@code face*GRID*GRID + v*GRID + u}. No-op on a mask that is not {@link #LONGS} long. */
    public static synchronized void put(ResourceLocation item, EquipmentSlot slot, BodyRegion region, long[] bits) {
        // Unlike offer, put skips the fill checks and leaves any pending submissions for the key
        // in place.
        if (bits.length != LONGS) return;
        // The array is cloned so later writes to the caller's array do not alter the recorded
        // mask.
        MASKS.put(key(item, slot, region), new Mask((long[]) bits.clone(), true));
    }

    /**
     * Offer a mask from peer {@code from}.
     *
     * <ul>
     *   <li>Wrong length or fill below {@link #MIN_FILL} ⇒ {@code REJECTED}.</li>
     *   <li>Trusted ⇒ recorded, pending submissions for the key dropped: {@code TAKEN}.</li>
     *   <li>Identical to the recorded mask ⇒ {@code TAKEN}.</li>
     *   <li>Fill below {@link #MIN_FILL_UNTRUSTED}, or a trusted mask already recorded ⇒ {@code REJECTED}.</li>
     *   <li>Otherwise held per peer; once {@link #AGREE} peers hold identical bits it is recorded as
     *       untrusted ({@code TAKEN}), else {@code PENDING}.</li>
     * </ul>
     *
     * @return what happened to the offer — see {@link Offer}
     */
    public static synchronized Offer offer(ResourceLocation item, EquipmentSlot slot, BodyRegion region, long[] bits, UUID from, boolean trusted) {
        return offer(item, slot, region, bits, from, trusted, AGREE);
    }

    /** {@link #offer} with an agreement threshold, clamped to {@code 1..AGREE}. */
    public static synchronized Offer offer(ResourceLocation item, EquipmentSlot slot, BodyRegion region, long[] bits, UUID from, boolean trusted, int agree) {
        if (bits.length != LONGS) return Offer.REJECTED;
        double fill = fill(bits);
        // The floor is 96 set bits out of 1536.
        if (fill < MIN_FILL) return Offer.REJECTED;             // too sparse to be any plate

        String key = key(item, slot, region);
        // had is read before the trusted branch, so the later checks compare against the mask
        // recorded before this call.
        Mask had = MASKS.get(key);

        // With trusted set, the mask replaces whatever was recorded, an agreed untrusted one
        // included, and every waiting peer for the key is discarded.
        if (trusted) {                                          // trusted: record, clear pending
            MASKS.put(key, new Mask((long[]) bits.clone(), true));
            PENDING.remove(key);
            return Offer.TAKEN;
        }

        // An untrusted resubmission of bits already recorded answers TAKEN even when the recorded
        // mask came in with trusted set, and PENDING is left untouched.
        if (had != null && Arrays.equals(had.bits, bits)) return Offer.TAKEN;   // already recorded as-is

        // Untrusted: only a dense enough mask, for a key without a trusted mask, goes to agreement.
        if (fill < MIN_FILL_UNTRUSTED || (had != null && had.trusted)) return Offer.REJECTED;

        Map<UUID, long[]> waiting = PENDING.computeIfAbsent(key, k -> new LinkedHashMap<>());
        // Removing the peer first means a resubmission replaces its old bits and moves it to the
        // newest position, instead of counting twice or evicting another peer.
        waiting.remove(from);                                   // a peer holds one pending mask at a time
        // With 8 peers already waiting, the first in iteration order is dropped, which for a
        // LinkedHashMap is the one put longest ago.
        if (waiting.size() >= MAX_PENDING) {                    // bounded: drop the oldest
            var oldest = waiting.keySet().iterator().next();    // (insertion order ⇒ first = oldest)
            waiting.remove(oldest);
        }
        waiting.put(from, (long[]) bits.clone());

        int same = 0;
        // The count includes the copy just stored, so it is at least 1.
        for (long[] other : waiting.values()) if (Arrays.equals(other, bits)) same++;
        // The threshold is clamped to 1 or 2, and with agree 1 a single peer records immediately.
        // Example with 2: peer A offers X and gets PENDING; peer B then offers identical X, same
        // reaches 2 and X is recorded.
        if (same >= Math.max(1, Math.min(AGREE, agree))) {     // enough peers agree ⇒ record
            // The mask is stored with trusted false, so a later offer with trusted set can still
            // replace it.
            MASKS.put(key, new Mask((long[]) bits.clone(), false));
            PENDING.remove(key);
            return Offer.TAKEN;
        }
        return Offer.PENDING;                                   // waiting on another peer
    }

    /** The share of a mask's {@link #BITS} that are set. */
    public static double fill(long[] bits) {
        int n = 0;
        // Set bits are counted over every long and divided by BITS, so any array is measured
        // against 1536.
        for (long l : bits) n += Long.bitCount(l);
        return n / (double) BITS;
    }

    /** Drop every recorded mask and every pending submission. */
    public static synchronized void clear() { MASKS.clear(); PENDING.clear(); }

    /** Bit index for {@code face} and {@code u,v} in [-1,1], mapped onto the 16×16 grid. */
    public static int bit(int face, float u, float v) {
        // u = -1 maps to cell 0, u = 0 to cell 8 and u = 1 to 16, clamped to 15; values outside
        // [-1, 1] clamp to the edge cells.
        int ui = Math.max(0, Math.min(GRID - 1, (int) ((u + 1f) / 2f * GRID)));
        int vi = Math.max(0, Math.min(GRID - 1, (int) ((v + 1f) / 2f * GRID)));
        // Example: face 2, u = 0, v = -1 gives 2·256 + 0·16 + 8 = 520.
        return face * GRID * GRID + vi * GRID + ui;
    }

    /** Set {@code bit} in a {@code long[LONGS]} mask. */
    public static void set(long[] bits, int bit) { bits[bit >>> 6] |= 1L << (bit & 63); }

    /** Is there a recorded mask for {@code id} at this slot+region? */
    public static boolean known(ResourceLocation id, EquipmentSlot slot, BodyRegion region) {
        return MASKS.containsKey(key(id, slot, region));
    }

    /** Treat {@code item} as modded in {@link #modded}; {@code null} clears it. */
    public static void treatAsModded(@Nullable Item item) {
        // The field is volatile so a change made on one thread is seen by modded on others.
        treatedAsModded = item;
    }

    /** True for an item outside the {@code minecraft} namespace, or the one set by {@link #treatAsModded}. */
    public static boolean modded(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only the namespace is compared; a minecraft item counts as modded only when it is the
        // single item set through treatAsModded.
        return id != null && (!"minecraft".equals(id.getNamespace()) || stack.getItem() == treatedAsModded);
    }

    /** True if {@code worn} is modded and has a recorded mask for this slot+region. */
    public static boolean ownCoverage(ItemStack worn, EquipmentSlot slot, BodyRegion region) {
        // Items in the minecraft namespace return false here even with a recorded mask, unless
        // treatAsModded names them.
        if (!modded(worn)) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(worn.getItem());
        return id != null && known(id, slot, region);
    }

    /** Does the stack's item cover this texel? An unregistered item counts as covering. */
    public static boolean covers(ItemStack stack, EquipmentSlot slot, BodyRegion region,
                                 int face, float u, float v) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // A null registry key answers covered without looking up any mask.
        return id == null
            || covers(id, slot, region, face, u, v);
    }

    /** Does the recorded mask cover this texel? Without a recorded mask, every texel counts as covered. */
    public static boolean covers(ResourceLocation id, EquipmentSlot slot, BodyRegion region,
                                  int face, float u, float v) {
        Mask m = MASKS.get(key(id, slot, region));
        // Defaulting to covered means an item with no recorded mask protects every texel of that
        // slot and region.
        if (m == null) return true;   // no recorded mask ⇒ covered
        int b = bit(face, u, v);
        // b >>> 6 picks the long and b & 63 the bit within it; bit 520 is long 8, bit 8.
        return (m.bits[b >>> 6] & (1L << (b & 63))) != 0L;
    }
}
