/*
 * Stand-in for the host's net.minecraftforge.registries.MissingMappingsEvent: posted on the game bus
 * when a loaded world names registry ids that no longer exist. A listener may mark a mapping
 * ignored, so the world loads without it.
 */
package net.minecraftforge.registries;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final Map<ResourceKey<? extends Registry<?>>, List<Mapping<?>>> missing;

    public MissingMappingsEvent(Map<ResourceKey<? extends Registry<?>>, List<Mapping<?>>> missing) { this.missing = missing; }

    /** The missing ids of the registry under the namespace given. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registry, String namespace) {
        return missing.getOrDefault(registry, List.of()).stream()
                .filter(m -> m.getKey().getNamespace().equals(namespace)).map(m -> (Mapping<T>) m).toList();
    }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private boolean ignored;

        public Mapping(ResourceLocation key) { this.key = key; }

        public ResourceLocation getKey() { return key; }
        public void ignore() { ignored = true; }
    }
}
