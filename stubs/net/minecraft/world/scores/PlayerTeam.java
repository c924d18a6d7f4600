/*
 * Stand-in for the host's net.minecraft.world.scores.PlayerTeam: only the members the mod calls.
 */
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    private final String name;
    private Visibility deathMessageVisibility = Visibility.ALWAYS;

    public PlayerTeam(String name) { this.name = name; }
    @Override public String getName() { return name; }
    @Override public Visibility getDeathMessageVisibility() { return deathMessageVisibility; }
}
