/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.TextureManager: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * An unknown location gives null here; the game loads and registers a new texture for it.
     */
    public AbstractTexture getTexture(ResourceLocation location) { return byPath.get(location); }
    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) { return byPath.getOrDefault(location, fallback); }

    public void release(ResourceLocation location) {
        AbstractTexture old = byPath.remove(location);
        if (old != null) old.close();
    }
}
