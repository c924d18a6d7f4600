/*
 * Stand-in for the host's net.minecraft.client.renderer.item.ItemProperties: only the members the mod calls.
 */
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }

    /**
     * Only properties given to register are found here; the game also has built-in and all-item
     * ones.
     */
    public static ClampedItemPropertyFunction getProperty(Item item, ResourceLocation name) {
        Map<ResourceLocation, ClampedItemPropertyFunction> byName = PROPERTIES.get(item);
        return byName == null ? null : byName.get(name);
    }
}
