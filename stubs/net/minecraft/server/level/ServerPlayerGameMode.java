/*
 * Stand-in for the host's net.minecraft.server.level.ServerPlayerGameMode: a player's game mode on
 * the server.
 */
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /** False when the player already is in that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        return true;
    }
}
