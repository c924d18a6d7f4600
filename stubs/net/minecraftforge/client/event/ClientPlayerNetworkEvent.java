/*
 * Stand-in for the host's net.minecraftforge.client.event.ClientPlayerNetworkEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    private final MultiPlayerGameMode gameMode;
    private final LocalPlayer player;
    private final Connection connection;

    ClientPlayerNetworkEvent(MultiPlayerGameMode gameMode, LocalPlayer player, Connection connection) {
        this.gameMode = gameMode;
        this.player = player;
        this.connection = connection;
    }

    public MultiPlayerGameMode getMultiPlayerGameMode() { return gameMode; }
    public LocalPlayer getPlayer() { return player; }
    public Connection getConnection() { return connection; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode gameMode, LocalPlayer player, Connection connection) { super(gameMode, player, connection); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode gameMode, LocalPlayer player, Connection connection) { super(gameMode, player, connection); }
    }

    /** Posted when the client's player is made anew, on respawn or a change of dimension. */
    public static class Clone extends ClientPlayerNetworkEvent {
        private final LocalPlayer oldPlayer;

        public Clone(MultiPlayerGameMode gameMode, LocalPlayer oldPlayer, LocalPlayer newPlayer, Connection connection) {
            super(gameMode, newPlayer, connection);
            this.oldPlayer = oldPlayer;
        }

        public LocalPlayer getOldPlayer() { return oldPlayer; }
        public LocalPlayer getNewPlayer() { return getPlayer(); }
    }
}
