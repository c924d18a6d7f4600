/*
 * Player event for an attempt to sleep in a bed. It holds the optional bed position and a mutable
 * problem status that listeners write through setResult and callers read back through
 * getResultStatus.
 */
package dev.tomer.visceral.platform.event.entity.player;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class PlayerSleepInBedEvent extends PlayerEvent
{
    /**
     * This stays null until a listener calls setResult, and null is also accepted as a value to
     * set.
     */
    @Nullable
    private Player.BedSleepingProblem result;
    private final Optional<BlockPos> pos;

    public PlayerSleepInBedEvent(Player player, Optional<BlockPos> pos)
    {
        super(player);
        this.pos = pos;
    }

    @Nullable
    public Player.BedSleepingProblem getResultStatus()
    {
        return result;
    }

    public void setResult(@Nullable Player.BedSleepingProblem result)
    {
        this.result = result;
    }

    @Nullable
    public BlockPos getPos()
    {
        // Turns an empty Optional into null for callers that want a nullable position instead of
        // getOptionalPos.
        return pos.orElse(null);
    }

    public Optional<BlockPos> getOptionalPos()
    {
        return pos;
    }
}
