/*
 * Stand-in for the host's net.minecraft.server.ServerAdvancementManager: the advancements of the
 * data packs, by id, each with the names of its criteria.
 */
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    public ServerAdvancementManager() { super(new Gson(), "advancement"); }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    @Override protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, AdvancementHolder> loaded = new HashMap<>();
        // Keeps only each file's criterion names, while the host decodes the whole advancement,
        // with its parent, display and rewards, and builds the tree.
        files.forEach((id, json) -> loaded.put(id, new AdvancementHolder(id, List.copyOf(json.getAsJsonObject().getAsJsonObject("criteria").keySet()))));
        advancements = loaded;
    }
}
