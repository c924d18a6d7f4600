/*
 * The stand-in player that the mod hands out where a game call wants a player and no real one
 * acts, one per server level. It is never added to the level or connected, and ForgePlatform
 * reports it as a fake player, so nothing that counts real players sees it.
 */
package dev.tomer.visceral.forge;

import com.mojang.authlib.GameProfile;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player that is never in the world, made by {@link #of}: one per level, made again once it is collected.
 */
final class ForgeStandIn extends ServerPlayer {

    /** One fixed profile, so every stand-in is the same player to anything that keys by it. */
    private static final GameProfile PROFILE = new GameProfile(
            UUID.nameUUIDFromBytes("visceral:stand_in".getBytes(StandardCharsets.UTF_8)), "[Visceral]");

    /** Weak keys and values, so a level that is unloaded takes its stand-in with it. */
    private static final Map<ServerLevel, WeakReference<ForgeStandIn>> MADE = new WeakHashMap<>();

    private ForgeStandIn(ServerLevel level) {
        super(level.getServer(), level, PROFILE);
    }

    /** The level's stand-in, made on first use. */
    static synchronized ForgeStandIn of(ServerLevel level) {
        WeakReference<ForgeStandIn> ref = MADE.get(level);
        ForgeStandIn standIn = ref == null ? null : ref.get();
        if (standIn == null) {
            standIn = new ForgeStandIn(level);
            MADE.put(level, new WeakReference<>(standIn));
        }
        return standIn;
    }
}
