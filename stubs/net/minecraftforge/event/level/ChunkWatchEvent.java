/*
 * Stand-in for the host's net.minecraftforge.event.level.ChunkWatchEvent: only the members the mod calls.
 */
package net.minecraftforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.Event;

public class ChunkWatchEvent extends Event {
    private final ServerPlayer player;
    private final ChunkPos pos;
    private final ServerLevel level;

    ChunkWatchEvent(ServerPlayer player, ChunkPos pos, ServerLevel level) {
        this.player = player;
        this.pos = pos;
        this.level = level;
    }

    public ServerPlayer getPlayer() { return player; }
    public ChunkPos getPos() { return pos; }
    public ServerLevel getLevel() { return level; }

    /** Posted when a chunk is sent to a player. */
    public static class Watch extends ChunkWatchEvent {
        public Watch(ServerPlayer player, ChunkPos pos, ServerLevel level) { super(player, pos, level); }
    }

    public static class UnWatch extends ChunkWatchEvent {
        public UnWatch(ServerPlayer player, ChunkPos pos, ServerLevel level) { super(player, pos, level); }
    }
}
