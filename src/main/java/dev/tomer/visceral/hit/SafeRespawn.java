/*
 * Guards the server's player respawn so a failure inside it does not strand the player. Every call
 * goes through respawn, which calls PlayerList.respawn and hands off to rescue when that throws a
 * RuntimeException or LinkageError. Rescue first looks for a new instance already listed under the
 * same UUID. Otherwise it clears any half-spawned copy and retries with two fallback respawn
 * points, restoring the saved point after a success. If every try fails, it lists the dead old
 * player again with a new death screen. A per-thread removal reason carries the 4-argument entry's
 * reason into the 2-argument one.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.mixin.PlayerListAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Wraps {@code PlayerList.respawn} so that an exception thrown inside it (for example by
 * another mod's code) does not leave the player stuck on a death screen.
 * <ul>
 *   <li>If a new player for the same UUID is already in the player list, the respawn went
 *       through before the throw and that player is returned.</li>
 *   <li>Otherwise any half made new player is removed again and the respawn is retried,
 *       first at the world spawn, then without a respawn point. If every try fails, the
 *       old instance is put back into the player list and sent a fresh death screen.</li>
 * </ul>
 */
public final class SafeRespawn {

    private SafeRespawn() {
    }

    /**
     * Incremented on every rescue path that returns a new player; read through rescuedCount.
     */
    private static int rescued;
    /**
     * Incremented only when rescue falls through to listing the old instance again; read through
     * strandedCount.
     */
    private static int stranded;

    /**
     * The removal reason handed on to {@code PlayerList.respawn}, kept per thread so the
     * 3-argument entry can pass it through the 2-argument one.
     */
    private static final ThreadLocal<Entity.RemovalReason> REASON =
            ThreadLocal.withInitial(() -> Entity.RemovalReason.KILLED);

    /**
     * Respawns with the given removal reason; stores it for the duration of the call and
     * then goes through {@link #respawn(PlayerList, ServerPlayer, boolean)}.
     */
    public static ServerPlayer respawn(PlayerList list, ServerPlayer player,
                                       boolean keepEverything, Entity.RemovalReason reason) {
        REASON.set(reason);
        try {
            return respawn(list, player, keepEverything);
        } finally {
            // Removed rather than reset, so the thread goes back to the KILLED default and a later
            // 2-argument call on it never sees this reason.
            REASON.remove();
        }
    }

    /**
     * Passes the reason stored for this thread, which is KILLED unless the 4-argument entry set
     * one. If the rescue also throws, callers get the first failure, not the rescue's.
     */
    public static ServerPlayer respawn(PlayerList list, ServerPlayer player,
                                       boolean keepEverything) {
        try {
            return list.respawn(player, keepEverything, REASON.get());
        } catch (RuntimeException | LinkageError first) {
            // LinkageError too: broken code injected into respawn can fail that way
            Visceral.LOGGER.error("Visceral: respawning {} failed (another mod's code in"
                    + " the game's respawn); trying again safely",
                    player.getGameProfile().getName(), first);
            try {
                return rescue(list, player, keepEverything);
            } catch (RuntimeException | LinkageError worse) {
                // keep the original error; the failed rescue rides along as suppressed
                first.addSuppressed(worse);
                throw first;
            }
        }
    }

    /**
     * The rescue described in the class javadoc. Returns the respawned player, or the old
     * instance listed again if no respawn succeeded.
     */
    private static ServerPlayer rescue(PlayerList list, ServerPlayer old,
                                       boolean keepEverything) {
        // The throw may have come after the new player was already listed; returning that player
        // avoids a second respawn for the same UUID.
        ServerPlayer done = respawnedAnyway(list, old);
        if (done != null) {
            rescued++;
            return done;
        }

        // Remember the respawn point so it can be given back after a fallback respawn.
        ResourceKey<Level> dim = old.getRespawnDimension();
        BlockPos pos = old.getRespawnPosition();
        float angle = old.getRespawnAngle();
        boolean forced = old.isRespawnForced();

        // Fallbacks: the world spawn, then no respawn point at all.
        MinecraftServer server = list.getServer();
        ServerLevel overworld = server.overworld();
        // Each way edits the old player's respawn point before PlayerList.respawn reads it. The
        // first forces the overworld's shared spawn and angle, and the second clears the position
        // altogether.
        List<Runnable> ways = new ArrayList<>();
        ways.add(() -> old.setRespawnPosition(Level.OVERWORLD, overworld.getSharedSpawnPos(),
                overworld.getSharedSpawnAngle(), true, false));
        ways.add(() -> old.setRespawnPosition(Level.OVERWORLD, null, 0.0F, false, false));

        for (Runnable way : ways) {
            // Runs before every try, including the first, so neither a copy left in a level by the
            // failed call nor the old player's list entry is still there when the next respawn
            // adds a new one.
            clearHalfRespawn(list, old);
            try {
                way.run();
                // The same removal reason as the failed call; the old instance is passed again,
                // now carrying the fallback point.
                ServerPlayer fresh = list.respawn(old, keepEverything, REASON.get());
                try {
                    // give the new player the original respawn point back
                    fresh.setRespawnPosition(dim, pos, angle, forced, false);
                } catch (RuntimeException e) {
                    LogOnce.warn("giving a respawned player their respawn point back", e);
                }
                rescued++;
                Visceral.LOGGER.warn("Visceral: {} respawned on a second try",
                        old.getGameProfile().getName());
                return fresh;
            } catch (RuntimeException | LinkageError again) {
                // A throw after the new player was listed still counts as a success, so the list
                // is checked before moving on to the next way.
                done = respawnedAnyway(list, old);
                if (done != null) {
                    rescued++;
                    return done;
                }
                Visceral.LOGGER.debug("Visceral: respawn try failed again", again);
            }
        }

        // Every try failed: list the old player again and send a fresh death screen.
        clearHalfRespawn(list, old);
        try {
            // Undoes the fallback edits so the old player keeps the respawn point they had before
            // the rescue.
            old.setRespawnPosition(dim, pos, angle, forced, false);
        } catch (RuntimeException e) {
            // leave whatever respawn point is there
        }
        putBack(list, old);
        stranded++;
        try {
            // The kill packet carries the player's own id and a translated message naming them, so
            // the client shows a death screen again.
            if (old.connection != null) {
                ClientboundPlayerCombatKillPacket packet = new ClientboundPlayerCombatKillPacket(old.getId(),
                        Component.translatable("visceral.respawn.failed",
                                old.getGameProfile().getName()));
                old.connection.send(packet);
            }
        } catch (RuntimeException e) {
            LogOnce.warn("a fresh death screen after a failed respawn", e);
        }
        Visceral.LOGGER.error("Visceral: {} could not be respawned; left dead in the player"
                        + " list (/visceral revive {} tries again)",
                old.getGameProfile().getName(), old.getGameProfile().getName());
        // Callers can tell this outcome apart because the returned instance is the very one passed
        // in.
        return old;
    }

    /** A listed player with the same UUID but another instance: the respawn went through. */
    static @Nullable ServerPlayer respawnedAnyway(PlayerList list, ServerPlayer old) {
        for (ServerPlayer p : list.getPlayers()) {
            // Identity, not equality: the old instance may still be listed, so only a different
            // object with the same UUID counts.
            if (p != old && p.getUUID().equals(old.getUUID())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Removes any other player instance with the old player's UUID from every level, and
     * the old player from the player list, so the next try starts clean.
     */
    static void clearHalfRespawn(PlayerList list, ServerPlayer old) {
        UUID id = old.getUUID();
        // Looking the UUID up in every level finds the copy wherever the failed respawn placed it.
        // The old instance is skipped so it stays usable for the next try, and a failed removal is
        // logged and the loop goes on.
        for (ServerLevel level : list.getServer().getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e instanceof ServerPlayer half && half != old) {
                try {
                    level.removePlayerImmediately(half, Entity.RemovalReason.DISCARDED);
                } catch (RuntimeException ex) {
                    LogOnce.warn("taking a half respawned player out of the world", ex);
                }
            }
        }
        // Edits the live backing list, so PlayerList sees the removal at once.
        players(list).remove(old);
    }

    /** The live {@code PlayerList.players} list, read through the accessor. */
    static List<ServerPlayer> players(PlayerList list) {
        return ((PlayerListAccessor) list).visceral$players();
    }

    /** Adds the player to the player list unless already there. */
    static void putBack(PlayerList list, ServerPlayer player) {
        List<ServerPlayer> players = players(list);
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    /**
     * The {@link ServerPlayer} of a connected player by name, case-insensitive. Looks in the
     * player list first, then at the player of each connection's game listener, which also
     * finds a player that is not in the list (for example one left dead after a failed
     * respawn).
     *
     * <p>Null when nobody by that name is found.</p>
     */
    public static @Nullable ServerPlayer findConnected(MinecraftServer server, String name) {
        // Both sides are lowercased with the ROOT locale, so matching does not depend on the
        // server's default locale.
        String want = name.toLowerCase(Locale.ROOT);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getGameProfile().getName().toLowerCase(Locale.ROOT).equals(want)) {
                return p;
            }
        }
        // Without a network listener only listed players can be found.
        if (server.getConnection() == null) {
            return null;
        }
        List<Connection> connections;
        // The connection list is copied while holding its lock, so the loop below runs unlocked on
        // a snapshot that other threads cannot change underneath it.
        synchronized (server.getConnection().getConnections()) {
            connections = new ArrayList<>(server.getConnection().getConnections());
        }
        for (Connection c : connections) {
            if (c.getPacketListener() instanceof ServerGamePacketListenerImpl game
                    && game.player != null
                    && game.player.getGameProfile().getName().toLowerCase(Locale.ROOT).equals(want)) {
                return game.player;
            }
        }
        return null;
    }

    /**
     * Respawns {@code dead} through {@link #respawn(PlayerList, ServerPlayer, boolean)} and
     * points their game listener at whichever player comes back. On a hardcore server a
     * new player is put into spectator mode.
     *
     * @return whether a new, living player was created
     */
    public static boolean respawnFor(ServerPlayer dead) {
        // False also covers a player with no connection or no server, since neither case can be
        // respawned here.
        if (dead.isAlive()) {
            return false;
        }
        ServerGamePacketListenerImpl connection = dead.connection;
        if (connection == null || dead.server == null) {
            return false;
        }
        ServerPlayer fresh = respawn(dead.server.getPlayerList(), dead, false);
        // The listener must point at whichever instance came back, new or relisted, or its later
        // packets would still be handled for the old one.
        connection.player = fresh;
        // Only a new instance is changed; a relisted old one keeps its game mode. The chunk rule
        // is turned off in the game rules of the level the new player is in.
        if (fresh != dead && dead.server.isHardcore()) {
            fresh.setGameMode(GameType.SPECTATOR);
            fresh.serverLevel().getGameRules().getRule(GameRules.RULE_SPECTATORSGENERATECHUNKS)
                    .set(false, dead.server);
        }
        // A stranded fallback returns the dead original, so this gives false for it.
        return fresh != dead && fresh.isAlive();
    }

    /** How often the rescue brought a player back. */
    static int rescuedCount() {
        return rescued;
    }

    /** How often a player was left dead in the player list. */
    static int strandedCount() {
        return stranded;
    }
}
