/*
 * Stand-in for the host's net.minecraft.server.players.PlayerList: the players on the server.
 */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.mixin.PlayerListAccessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList implements PlayerListAccessor {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    @Override public List<ServerPlayer> visceral$players() { return players; }

    /** Makes the profile an operator, at the server's default operator level of 4. */
    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.displayClientMessage(message, overlay);
    }

    /** To the players on the player's team, the player too; nobody when it has none. */
    public void broadcastSystemToTeam(ServerPlayer player, Component message) {
        PlayerTeam team = player.getTeam();
        if (team != null) for (ServerPlayer other : players) if (other.getTeam() == team) other.sendSystemMessage(message);
    }

    /** To every player not on the player's team; everyone when it has none. */
    public void broadcastSystemToAllExceptTeam(ServerPlayer player, Component message) {
        PlayerTeam team = player.getTeam();
        for (ServerPlayer other : players) if (team == null || other.getTeam() != team) other.sendSystemMessage(message);
    }

    /** A player joins: given a listener on the connection, listed, and put into their level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, connection, player);
        server.getConnection().getConnections().add(connection);
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * A new player for the same profile, at the old one's respawn point (else the world spawn),
     * takes the old one's place in the list and its level.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything, Entity.RemovalReason reason) {
        players.remove(old);
        old.serverLevel().removePlayerImmediately(old, reason);
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        if (old.getRespawnPosition() == null || level == null) level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile());
        fresh.restoreFrom(old, keepEverything);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        if (old.connection != null) {
            fresh.connection = old.connection;
            old.connection.player = fresh;
        }
        BlockPos at = old.getRespawnPosition() != null && level.dimension() == old.getRespawnDimension()
                ? old.getRespawnPosition() : level.getSharedSpawnPos();
        fresh.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, old.getRespawnAngle(), 0.0F);
        level.addFreshEntity(fresh);
        players.add(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }
}
