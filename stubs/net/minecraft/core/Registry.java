/*
 * Stand-in for the host's net.minecraft.core.Registry: values by id, in the order they were registered; only the
 * members the mod calls.
 */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T>, HolderLookup.RegistryLookup<T> {
    /** The id of the registry of registries, which every registry key belongs to. */
    public static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.create(registry.key, id), value);
        return value;
    }

    /**
     * Only a repeated id is rejected here, and registration is never refused for coming late. The
     * game's registries throw once they are frozen.
     */
    public Holder.Reference<T> register(ResourceKey<T> id, T value) {
        if (byId.containsKey(id.location())) throw new IllegalStateException("Duplicate registration of " + id);
        Holder.Reference<T> ref = new Holder.Reference<>(id, value);
        byId.put(id.location(), ref);
        byValue.put(value, ref);
        byNumber.add(value);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public T get(ResourceLocation id) { Holder.Reference<T> r = byId.get(id); return r == null ? null : r.value(); }
    public T get(ResourceKey<T> id) { return get(id.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    public int getId(T value) { return byNumber.indexOf(value); }
    public T byId(int id) { return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null; }
    public Set<ResourceLocation> keySet() { return byId.keySet(); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return Optional.ofNullable(byId.get(id.location())); }
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> id) { return getHolder(id).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + id)); }
    @Override public Holder.Reference<T> getOrThrow(ResourceKey<T> id) { return getHolderOrThrow(id); }
    public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    public Stream<T> stream() { return byNumber.stream(); }

    /** Binds the tags: each registered value is then in just the tags that list it. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        Map<Holder<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        tags.forEach((tag, holders) -> holders.forEach(h -> byHolder.computeIfAbsent(h, k -> new ArrayList<>()).add(tag)));
        byId.values().forEach(r -> r.bindTags(byHolder.getOrDefault(r, List.of())));
    }
    @Override public Iterator<T> iterator() { return byNumber.iterator(); }
}
