/*
 * Stand-in for the host's net.minecraftforge.event.OnDatapackSyncEvent: only the members the mod calls.
 */
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

/** Posted when data packs are sent: to one joining player, or to every player (player null) after a reload. */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerPlayer getPlayer() { return player; }
}
