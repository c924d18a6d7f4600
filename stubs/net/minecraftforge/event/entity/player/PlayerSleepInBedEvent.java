/*
 * Stand-in for the host's net.minecraftforge.event.entity.player.PlayerSleepInBedEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity.player;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** A listener may set the problem that keeps the player from sleeping; null leaves the game's own check. */
public class PlayerSleepInBedEvent extends PlayerEvent {
    private final Optional<BlockPos> pos;
    private Player.BedSleepingProblem result;

    public PlayerSleepInBedEvent(Player player, Optional<BlockPos> pos) {
        super(player);
        this.pos = pos;
    }

    public Optional<BlockPos> getOptionalPos() { return pos; }
    public Player.BedSleepingProblem getResultStatus() { return result; }
    public void setResult(Player.BedSleepingProblem problem) { result = problem; }
}
