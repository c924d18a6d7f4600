/*
 * Keeps a token bucket per player and packet kind, so that packets a client sends too often can be
 * dropped. allow refills a bucket by the elapsed time, caps it at the kind's burst and spends one
 * token when at least one is there. The buckets live in one static map that all threads share, so
 * every method that touches it is synchronized. A logout drops one player's buckets, and server
 * stop empties them along with other per-world state held elsewhere.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.combat.armour.ArmourCoverage;
import dev.tomer.visceral.hit.DownedFalls;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppedEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Rate limits for the packets a client can send us on its own.
 *
 * <p>Validation where a packet lands bounds its value, not its frequency, so every such packet is
 * held to a per-player rate. Token buckets instead of fixed windows, so a burst at a window edge
 * can't double the allowance.</p>
 */
public final class NetGuard {

    /** One bucket's refill rate (tokens per second) and capacity. */
    public enum Kind {
        /**
         * Each entry is (tokens per second, capacity); for example, HIT_SHAPE lets 64 reports pass
         * at once and then one every half second.
         */
        ARMOUR_COVERAGE(4, 160),
        RAGDOLL_IMPACT(5, 8),
        HIT_SHAPE(2, 64),
        GRAB_ARM(10, 12),
        POSE(750, 900),
        CLAIM(10, 20),
        SEVER(8, 24),
        TETHER(40, 60),
        STRUGGLE(8, 10),
        LIMP(4, 6),
        SETTINGS(2, 8),
        HERO(6, 12),
        HERO_ASK(8, 12),
        ARROW_PULL(10, 20),
        BLOOD_COLOUR(2, 6),
        LIVE_SHAPE(300, 600),
        SAND_FORM(4, 6),
        SAND_EAT(60, 120),
        CO_GRIP(30, 45),
        TIE(10, 20),
        CARNIVORE(12, 20),
        INJURY(8, 16);

        final double perSecond;
        final double burst;

        Kind(double perSecond, double burst) {
            this.perSecond = perSecond;
            this.burst = burst;
        }
    }

    /** bucket: [tokens, lastRefillNanos] per (player, kind). */
    private static final Map<UUID, Map<Kind, double[]>> BUCKETS = new HashMap<>();

    private NetGuard() {
    }

    /** Whether this player may do this thing now; spends a token when it says yes. */
    public static boolean allow(ServerPlayer p, Kind kind) {
        return allow(p.getUUID(), kind, System.nanoTime());
    }

    /** The same check with the player and clock passed in. */
    public static synchronized boolean allow(UUID player, Kind kind, long nanos) {
        // A bucket seen for the first time starts full, so a new player's first burst is allowed.
        double[] b = BUCKETS
            .computeIfAbsent(player, u -> new EnumMap<>(Kind.class))
            .computeIfAbsent(kind, k -> new double[]{k.burst, nanos});
        // If the clock reads earlier than the last refill, elapsed time is zero and no tokens are
        // drained.
        double elapsed = Math.max(0, (nanos - (long) b[1]) / 1e9);
        b[0] = Math.min(kind.burst, b[0] + elapsed * kind.perSecond);
        // The refill time moves forward even when a call is refused, but the tokens earned so far
        // stay in b[0]. Example: POSE at 0 tokens has 0.75 after 1 ms, is refused, and needs about
        // 0.33 ms more.
        b[1] = nanos;
        if (b[0] < 1) {
            return false;
        }
        b[0] -= 1;
        return true;
    }

    /** True for the singleplayer owner or a player with permission level 2. */
    public static boolean trusted(ServerPlayer p) {
        MinecraftServer server = p.getServer();
        // A player with no server gets false.
        return server != null && (server.isSingleplayerOwner(p.getGameProfile())
            || p.hasPermissions(2));
    }

    public static synchronized void forget(UUID player) {
        BUCKETS.remove(player);
    }

    public static synchronized void clear() {
        BUCKETS.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().getUUID());
    }

    /** Drops everything held for the stopped server's world. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        clear();
        SharedBodies.clear();
        ArmourCoverage.clear();
        HitShapes.clearReports();
        RagdollImpactPacket.clear();
        DownedFalls.clear();
    }
}
