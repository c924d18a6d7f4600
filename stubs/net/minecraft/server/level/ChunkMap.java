/*
 * Stand-in for the host's net.minecraft.server.level.ChunkMap: which players see which chunks:
 * those within the view distance, counted in chunks.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** The players that see the chunk, or with {@code boundaryOnly} those that have it at the edge of their view. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            int distance = Math.max(Math.abs(at.x - pos.x), Math.abs(at.z - pos.z));
            if (boundaryOnly ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE) out.add(player);
        }
        return out;
    }
}
