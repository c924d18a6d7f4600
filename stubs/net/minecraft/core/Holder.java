/*
 * Stand-in for the host's net.minecraft.core.Holder: a value as it stands in a registry, only the members the mod calls.
 */
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    /** A registered value with its key, in the tags its registry bound it to. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        /**
         * Tags read before bindTags count as none here. The game throws an IllegalStateException
         * for a reference whose tags are not yet bound.
         */
        private Set<TagKey<T>> tags = Set.of();

        Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
