/*
 * Stand-in for the host's net.minecraft.world.scores.PlayerTeam: only the members the mod calls.
 */
package net.minecraft.world.scores;

public class PlayerTeam {
}
