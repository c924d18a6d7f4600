/*
 * The client's own player joins a server, leaves it, or is replaced by a new player object on
 * respawn or a change of dimension.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;

/** The client's connection and player change. */
public abstract class ClientPlayerNetworkEvent extends Event {
	@Nullable
	private final MultiPlayerGameMode multiPlayerGameMode;
	@Nullable
	private final LocalPlayer player;
	@Nullable
	private final Connection connection;

	protected ClientPlayerNetworkEvent(@Nullable MultiPlayerGameMode multiPlayerGameMode, @Nullable LocalPlayer player, @Nullable Connection connection) {
		this.multiPlayerGameMode = multiPlayerGameMode;
		this.player = player;
		this.connection = connection;
	}

	@Nullable
	public LocalPlayer getPlayer() {
		return player;
	}

	public static class LoggingIn extends ClientPlayerNetworkEvent {
		public LoggingIn(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player, Connection connection) {
			super(multiPlayerGameMode, player, connection);
		}
	}

	/** The client leaves; player and connection may be null when it never fully joined. */
	public static class LoggingOut extends ClientPlayerNetworkEvent {
		public LoggingOut(@Nullable MultiPlayerGameMode multiPlayerGameMode, @Nullable LocalPlayer player, @Nullable Connection connection) {
			super(multiPlayerGameMode, player, connection);
		}
	}

	public static class Clone extends ClientPlayerNetworkEvent {
		private final LocalPlayer oldPlayer;

		public Clone(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer oldPlayer, LocalPlayer newPlayer, Connection connection) {
			super(multiPlayerGameMode, newPlayer, connection);
			this.oldPlayer = oldPlayer;
		}

		public LocalPlayer getOldPlayer() {
			return oldPlayer;
		}
	}
}
