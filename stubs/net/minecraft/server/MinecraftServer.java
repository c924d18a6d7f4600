/*
 * Stand-in for the host's net.minecraft.server.MinecraftServer: the game's server, not rebuilt: it
 * holds the overworld, the player list and the command tree, runs the tasks handed to it on its
 * own thread, and counts its ticks.
 */
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final GameProfile singleplayerProfile;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private final Commands commands;
    private int tickCount;

    /**
     * A dedicated server when {@code singleplayerProfile} is null, else the integrated server of that player.
     * It starts at once: the data packs load, then it becomes the current server and the start events go out.
     */
    public MinecraftServer(RegistryAccess registryAccess, GameProfile singleplayerProfile) {
        this.registryAccess = registryAccess;
        this.singleplayerProfile = singleplayerProfile;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.commands = new Commands(isDedicatedServer() ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED,
                new CommandBuildContext(registryAccess));
        ResourceManager data = new MultiPackResourceManager("data");
        loadDamageTypes(data);
        reloadResources(data);
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** The game's own damage types (its built-in pack), then the data packs' ones, join the world's registry. */
    @SuppressWarnings("unchecked")
    private void loadDamageTypes(ResourceManager resources) {
        Registry<DamageType> types = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        for (Field vanilla : DamageTypes.class.getFields()) {
            try {
                ResourceKey<DamageType> key = (ResourceKey<DamageType>) vanilla.get(null);
                types.register(key, new DamageType(key.location().getPath(), 0.1F));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        resources.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (Reader in = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                String path = file.getPath();
                types.register(ResourceKey.create(Registries.DAMAGE_TYPE, file.withPath(path.substring("damage_type/".length(), path.length() - ".json".length()))),
                        new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The server's own listeners and those the mods add on the event reload from the packs; then the packs' tags are bound. */
    private void reloadResources(ResourceManager resources) {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        advancements.reload(resources);
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(resources);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) bindTags(registry, resources);
        for (ResourceKey<? extends Registry<?>> key : Registries.DATA) bindTags(registryAccess.registryOrThrow(key), resources);
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(registryAccess, false, isSingleplayer()));
    }

    /**
     * A registry's tags from the packs' {@code tags/<registry>} files, the game's own ({@code stubs/data/minecraft})
     * among them. A tag lists values and other tags ({@code #id}); a value that is not registered adds nothing.
     */
    private static <T> void bindTags(Registry<T> registry, ResourceManager resources) {
        String directory = "tags/" + registry.key().location().getPath();
        Map<ResourceLocation, JsonArray> files = new HashMap<>();
        resources.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            try (Reader in = resource.openAsReader()) {
                files.put(file.withPath(path.substring(directory.length() + 1, path.length() - ".json".length())),
                        JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
        for (ResourceLocation id : files.keySet()) tags.put(TagKey.create(registry.key(), id), List.copyOf(members(registry, files, id, new HashSet<>())));
        registry.bindTags(tags);
    }

    private static <T> Set<Holder<T>> members(Registry<T> registry, Map<ResourceLocation, JsonArray> files, ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<Holder<T>> out = new LinkedHashSet<>();
        if (!seen.add(tag) || !files.containsKey(tag)) return out;
        for (JsonElement entry : files.get(tag)) {
            String name = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            if (name.startsWith("#")) out.addAll(members(registry, files, ResourceLocation.parse(name.substring(1)), seen));
            else registry.getHolder(ResourceKey.create(registry.key(), ResourceLocation.parse(name))).ifPresent(out::add);
        }
        return out;
    }

    /** The stop events go out, and then this is no longer the current server. */
    public void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public PlayerList getPlayerList() { return playerList; }
    public ServerConnectionListener getConnection() { return connection; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public int getTickCount() { return tickCount; }
    public boolean isDedicatedServer() { return singleplayerProfile == null; }
    public boolean isSingleplayer() { return singleplayerProfile != null; }
    public int getPlayerCount() { return playerList.getPlayers().size(); }
    public boolean isHardcore() { return false; }
    public boolean isPvpAllowed() { return true; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    /** The owner of an integrated server and the operators may use every command. */
    public int getProfilePermissions(GameProfile profile) { return isSingleplayerOwner(profile) || playerList.isOp(profile) ? 4 : 0; }

    /** Runs the task now on the server thread; from any other thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** One tick: the waiting tasks run, then every level ticks, each step between its start and end events. */
    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : getAllLevels()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.tick(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
    }
}
