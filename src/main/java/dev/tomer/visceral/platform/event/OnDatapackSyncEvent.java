/*
 * Fired when data packs are sent to players: to one player as they join, or to every player
 * after a reload, when getPlayer is null.
 */
package dev.tomer.visceral.platform.event;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** Data pack contents are being synced to one player, or to all of them. */
public class OnDatapackSyncEvent extends Event {
	private final PlayerList playerList;
	@Nullable
	private final ServerPlayer player;

	public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
		this.playerList = playerList;
		this.player = player;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	/** The player who joined, or null when every player is synced after a reload. */
	@Nullable
	public ServerPlayer getPlayer() {
		return player;
	}
}
