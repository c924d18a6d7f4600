/*
 * Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: only the members the mod calls.
 */
package net.minecraft.client.multiplayer;

import dev.tomer.visceral.mixin.client.ClientLevelAccessor;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ClientLevel extends Level implements ClientLevelAccessor {
    private final BlockStatePredictionHandler blockStatePredictionHandler = new BlockStatePredictionHandler();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, ClientLevelData levelData) {
        super(dimension, registryAccess, true);
        this.clientLevelData = levelData;
    }

    private final ClientLevelData clientLevelData;

    public void disconnect() { }

    /** Posts EntityJoinLevelEvent for each entity that joins, as the host does on the client too; a cancelled join adds nothing. */
    @Override public boolean addFreshEntity(Entity entity) {
        return !MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)) && super.addFreshEntity(entity);
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    /** The server confirmed block changes up to this sequence: predictions up to it are settled. */
    public void handleBlockChangedAck(int sequence) { }

    /** Starts a firework's burst of particles; the stand-in draws no particles. */
    public void createFireworks(double x, double y, double z, double xd, double yd, double zd, List<FireworkExplosion> explosions) { }

    /** The stand-in loads every chunk it is asked about. */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) { return true; }

    /** Daylight brightness, 0 to 1; the stand-in keeps no day cycle, so it is always full day. */
    public float getSkyDarken(float partialTick) { return 1.0F; }

    public ClientLevelData getLevelData() { return clientLevelData; }
    @Override public BlockStatePredictionHandler visceral$prediction() { return blockStatePredictionHandler; }

    public static class ClientLevelData {
        private final boolean hardcore;

        public ClientLevelData(boolean hardcore) { this.hardcore = hardcore; }

        public boolean isHardcore() { return hardcore; }
    }
}
