/*
 * Stand-in for the host's net.minecraft.world.level.GameType: a player's game mode.
 */
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
}
