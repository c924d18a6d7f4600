/*
 * Stand-in for the host's net.minecraft.server.ServerAdvancementManager: the advancements loaded
 * with the data packs, by id.
 */
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
