/*
 * Stand-in for the host's net.minecraft.server.level.ServerLevel: a level on the server: its
 * players, chunk trackers, saved data, time and weather. A tick moves time on and ticks every
 * entity; each entity that joins is first posted in EntityJoinLevelEvent.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(registryAccess());

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public BlockPos getSharedSpawnPos() { return BlockPos.ZERO; }
    public float getSharedSpawnAngle() { return 0.0F; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer player) out.add(player);
        return out;
    }

    /** Posts EntityJoinLevelEvent for each entity that joins, as the host does; a cancelled join adds nothing. */
    @Override public boolean addFreshEntity(Entity entity) {
        return !MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)) && super.addFreshEntity(entity);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    /** Particles go to the players within 32 blocks; the count of those players is returned. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) if (player.distanceToSqr(x, y, z) < 32 * 32) sent++;
        return sent;
    }

    /** Sent to that one player when in this level and near enough: 32 blocks, or 512 for a long-distance particle. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        double range = longDistance ? 512 : 32;
        return player.level() == this && player.distanceToSqr(x, y, z) < range * range;
    }

    /** No spawn protection or world border here: anyone may change any block. */
    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    public void setDayTime(long time) { dayTime = time; }
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) { this.raining = raining; }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { player.remove(reason); }

    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        dayTime++;
        for (Entity e : getAllEntities()) e.tick();
    }
}
