/*
 * A player's client starts (Watch) or stops (UnWatch) receiving a chunk of a server level.
 */
package dev.tomer.visceral.platform.event.level;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public class ChunkWatchEvent extends Event
{
    private final ServerPlayer player;
    private final ChunkPos pos;
    private final ServerLevel level;

    /**
     * The arguments go in the order player, chunk, level, and both subclasses pass them on in that
     * order.
     */
    public ChunkWatchEvent(ServerPlayer player, ChunkPos pos, ServerLevel level)
    {
        this.player = player;
        this.pos = pos;
        this.level = level;
    }

    public ServerPlayer getPlayer()
    {
        return player;
    }

    public ChunkPos getPos()
    {
        return pos;
    }

    public ServerLevel getLevel()
    {
        return level;
    }

    public static class Watch extends ChunkWatchEvent
    {
        public Watch(ServerPlayer player, ChunkPos pos, ServerLevel level)
        {
            super(player, pos, level);
        }
    }

    public static class UnWatch extends ChunkWatchEvent
    {
        public UnWatch(ServerPlayer player, ChunkPos pos, ServerLevel level)
        {
            super(player, pos, level);
        }
    }
}
