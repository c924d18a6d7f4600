/*
 * Tracks each player's chosen blood colour on both sides. On the server, SERVER holds online
 * players' choices; a change made by chosen or left is broadcast, and the whole map is replayed to
 * each joiner. On a client, heard stores incoming colours in HEARD. Colours are 24-bit RGB ints,
 * with NONE (-1) for no choice. SERVER is emptied when the server stops; HEARD is emptied only by
 * forgetHeard. Every outgoing packet passes through send, so the test hook sees it.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.net.PlayerBloodPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppedEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Blood colour each player picks for themselves, shared with everyone else on the server.
 */
public final class PlayerBlood {

    /** No colour chosen. */
    public static final int NONE = -1;

    /*
     * SERVER holds the colours of online players on the server side; they are sent on to others
     * and to players who join later. HEARD holds the colours a client has received.
     */
    private static final Map<UUID, Integer> SERVER = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> HEARD = new ConcurrentHashMap<>();

    /** Test hook that sees every packet before it is sent. */
    @Nullable
    public static volatile BiConsumer<ServerPlayer, PlayerBloodPacket> sentForTests;

    private PlayerBlood() {}

    /** Parses {@code RRGGBB} with an optional {@code #}; {@link #NONE} for anything else. */
    public static int parse(@Nullable String value) {
        if (value == null) return NONE;
        var s = value.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // Only exactly six hex digits pass, so a result always lies in 0..0xFFFFFF: "#1a2B3c"
        // gives 0x1A2B3C, while "abc" gives NONE.
        if (s.length() != 6) return NONE;
        for (int i = 0; i < s.length(); i++) {
            // The digit check also rejects a leading sign such as "+12345", which Integer.parseInt
            // would otherwise accept.
            if (Character.digit(s.charAt(i), 16) < 0) return NONE;
        }
        return Integer.parseInt(s, 16);
    }

    public static String format(int rgb) {
        // NONE and out-of-range values format as the empty string; 0x00FF00 gives "#00FF00".
        return valid(rgb) && rgb != NONE ? String.format("#%06X", rgb) : "";
    }

    public static boolean valid(int rgb) {
        // NONE is the only negative value accepted.
        return rgb == NONE || rgb >= 0 && rgb <= 0xFFFFFF;
    }

    /** Records a player's choice and, if it changed, tells everyone else. */
    public static boolean chosen(ServerPlayer who, int rgb) {
        if (!valid(rgb)) return false;
        // Choosing NONE removes the entry, so SERVER never holds NONE; either way, was is the
        // previous colour or null.
        Integer was = rgb == NONE ? SERVER.remove(who.getUUID()) : SERVER.put(who.getUUID(), rgb);
        // Nothing is sent when nothing changed: no previous colour with NONE chosen, or the same
        // colour again. The Integer is unboxed here, so the comparison is by value.
        if (was == null ? rgb == NONE : was == rgb) return false;
        tellOthers(who, rgb);
        return true;
    }

    public static int of(UUID who) {
        var colour = SERVER.get(who);
        return colour == null ? NONE : colour;
    }

    /** Sends the colour to every player but the one it belongs to. */
    private static void tellOthers(ServerPlayer who, int rgb) {
        var server = who.getServer();
        // SERVER has already been updated by this point; only the broadcast is skipped.
        if (server == null) return;
        var message = new PlayerBloodPacket(who.getUUID(), rgb);
        for (var level : server.getAllLevels()) {
            for (var other : level.players()) {
                // Reference comparison against the sender's own player object.
                if (other != who) send(other, message);
            }
        }
    }

    private static void send(ServerPlayer to, PlayerBloodPacket packet) {
        var spy = sentForTests;
        // The hook runs before the real send, and the packet is still sent when a hook is set.
        if (spy != null) spy.accept(to, packet);
        VisceralNetwork.sendTo(to, packet);
    }

    /** Sends every other player's colour to the one who just joined. */
    public static void joined(ServerPlayer who) {
        SERVER.forEach((uuid, rgb) -> {
            // Only colours present in SERVER are sent, so players who never chose produce no
            // packet.
            if (!uuid.equals(who.getUUID())) send(who, new PlayerBloodPacket(uuid, rgb));
        });
    }

    /** Forgets a leaving player's colour and tells the others it is gone. */
    public static void left(ServerPlayer who) {
        // Others are told only when a colour was stored, so a player who never chose leaves
        // without any packet.
        if (SERVER.remove(who.getUUID()) != null) tellOthers(who, NONE);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer who) joined(who);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer who) left(who);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Drops every server-side colour without sending anything.
        SERVER.clear();
    }

    /** Stores a received colour; {@link #NONE} or an invalid one forgets it. */
    public static void heard(UUID who, int rgb) {
        // HEARD, like SERVER, never stores NONE.
        if (rgb == NONE || !valid(rgb)) HEARD.remove(who);
        else HEARD.put(who, rgb);
    }

    public static int heardOf(UUID who) {
        var colour = HEARD.get(who);
        return colour == null ? NONE : colour;
    }

    public static void forgetHeard() {
        // Afterwards heardOf returns NONE for every player.
        HEARD.clear();
    }
}
