/*
 * Stand-in for the host's net.minecraft.world.scores.Team: only the members the mod calls.
 */
package net.minecraft.world.scores;

public abstract class Team {
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    public abstract String getName();
    public abstract Visibility getDeathMessageVisibility();
}
