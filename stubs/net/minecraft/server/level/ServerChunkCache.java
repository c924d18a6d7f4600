/*
 * Stand-in for the host's net.minecraft.server.level.ServerChunkCache: a level's chunks on the
 * server, and the players that track them.
 */
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) { this.chunkMap = new ChunkMap(level); }

    /** Sends the packet to every connected player that sees the entity, not to the entity itself. */
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : chunkMap.getPlayers(entity.chunkPosition(), false))
            if (player != entity && player.connection != null) player.connection.send(packet);
    }
}
