/*
 * Stand-in for the host's net.minecraft.world.scores.Team: only the members the mod calls.
 */
package net.minecraft.world.scores;

public class Team {
}
