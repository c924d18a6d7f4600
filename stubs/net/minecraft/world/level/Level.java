/*
 * Stand-in for the host's net.minecraft.world.level.Level: one dimension, holding its block states, its entities,
 * its game time and its side; only the members the mod calls. Sounds, particles and other effects do nothing here.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements LevelAccessor, BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipes = new RecipeManager();
    private final DamageSources damageSources;
    protected long gameTime, dayTime;
    protected boolean raining;

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension; this.registryAccess = registryAccess; this.isClientSide = isClientSide;
        this.damageSources = new DamageSources(registryAccess);
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) { return registryAccess.lookupOrThrow(registry); }
    public MinecraftServer getServer() { return null; }
    public RandomSource getRandom() { return random; }
    public GameRules getGameRules() { return gameRules; }
    public RecipeManager getRecipeManager() { return recipes; }
    public DamageSources damageSources() { return damageSources; }
    public long getGameTime() { return gameTime; }
    /**
     * Uses the stored time alone, ignoring weather and dimension unlike the game: a dayTime of
     * 30000 gives 6000, under 12000, so day.
     */
    public boolean isDay() { return dayTime % 24000L < 12000L; }
    public boolean isRaining() { return raining; }
    /**
     * Skips the game's biome check, so snowy or dry biomes report rain too.
     */
    public boolean isRainingAt(BlockPos pos) { return raining && canSeeSky(pos); }
    public boolean canSeeSky(BlockPos pos) { return getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() <= pos.getY(); }

    /**
     * Fixed overworld values in every dimension, where the game reads height and floor from the
     * dimension type.
     */
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }
    public int getHeight(Heightmap.Types type, int x, int z) { return getHeightmapPos(type, new BlockPos(x, 0, z)).getY(); }
    /**
     * Every position inside build height counts as loaded, and each chunk call builds a new
     * LevelChunk.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }
    public boolean hasChunk(int x, int z) { return true; }
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
    public LevelChunk getChunkAt(BlockPos pos) { return new LevelChunk(this, new ChunkPos(pos)); }

    @Override public BlockState getBlockState(BlockPos pos) { BlockState s = blocks.get(pos.asLong()); return s == null ? Blocks.AIR.defaultBlockState() : s; }
    /**
     * Ignores the flags and runs no neighbour updates or block callbacks; it returns true even
     * when the state is unchanged, where the game returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        long at = pos.asLong();
        BlockState was = getBlockState(pos);
        if (state.isAir()) blocks.remove(at); else blocks.put(at, state);
        // A block that keeps a block entity gets a fresh one when it is placed, and loses it when it goes.
        BlockEntity be = blockEntities.get(at);
        if (state.getBlock() instanceof EntityBlock maker && (be == null || !was.is(state.getBlock()))) {
            be = maker.newBlockEntity(pos.immutable(), state);
            if (be != null) { be.setLevel(this); blockEntities.put(at, be); } else blockEntities.remove(at);
        } else if (state.getBlock() instanceof EntityBlock) be.setBlockState(state);
        else if (be != null) { be.setRemoved(); blockEntities.remove(at); }
        return true;
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }
    /**
     * Ignores the type and takes the top block that blocks motion; an empty column gives y -64.
     */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--)
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).blocksMotion()) return new BlockPos(pos.getX(), y + 1, pos.getZ());
        return new BlockPos(pos.getX(), getMinBuildHeight(), pos.getZ());
    }

    /** The block shapes, moved into place, that meet the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // Shapes come without the entity's collision context, which the game would use.
            VoxelShape s = getBlockState(p).getCollisionShape(this, p).move(p.getX(), p.getY(), p.getZ());
            if (s.toAabbs().stream().anyMatch(b -> b.intersects(box))) out.add(s);
        }
        return out;
    }
    public boolean noCollision(AABB box) { return !getBlockCollisions(null, box).iterator().hasNext(); }
    /**
     * Neither form checks entities or the world border, which the game's does.
     */
    public boolean noCollision(Entity entity, AABB box) { return noCollision(box); }
    public boolean noCollision(Entity entity) { return noCollision(entity.getBoundingBox()); }
    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (!getFluidState(p).isEmpty()) return true;
        return false;
    }

    /**
     * Always succeeds and stores by id, so a later entity with the same id replaces the first.
     */
    public boolean addFreshEntity(Entity entity) { entities.put(entity.getId(), entity); return true; }
    public Entity getEntity(int id) { Entity e = entities.get(id); return e == null || e.isRemoved() ? null : e; }
    public Iterable<Entity> getAllEntities() { return entities.values().stream().filter(e -> !e.isRemoved()).toList(); }
    public List<? extends Player> players() { return entities.values().stream().filter(e -> e instanceof Player && !e.isRemoved()).map(e -> (Player) e).toList(); }
    public Player getPlayerByUUID(UUID id) { for (Player p : players()) if (p.getUUID().equals(id)) return p; return null; }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e != except && e.getBoundingBox().intersects(box) && test.test(e)) out.add(e);
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (type.isInstance(e) && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void levelEvent(int type, BlockPos pos, int data) {}
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
    public void sendBlockUpdated(BlockPos pos, BlockState was, BlockState now, int flags) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {}
    public void gameEvent(Entity by, Holder<GameEvent> event, BlockPos pos) {}
    public void gameEvent(Entity by, Holder<GameEvent> event, Vec3 pos) {}

    /** The stand-in's explosions break nothing and hurt no one: a plain record of where one went off. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // The interaction is ignored and the returned explosion's block list stays empty.
        return new Explosion(this, source, x, y, z, radius);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
