/*
 * Stand-in for the host's net.minecraft.world.level.LevelSettings: how a new world is set up.
 */
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty, boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
