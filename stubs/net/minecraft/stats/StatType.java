/*
 * Stand-in for the host's net.minecraft.stats.StatType: only the members the mod calls.
 */
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

public class StatType<T> {
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }
}
