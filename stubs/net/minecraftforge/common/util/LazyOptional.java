/*
 * Stand-in for the host's net.minecraftforge.common.util.LazyOptional: a capability's value, made
 * when first asked for, or none.
 */
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Unlike Forge's LazyOptional, this stub has no invalidate(), so a value once made stays for good.
 */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private final Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    private synchronized T value() {
        if (value == null && supplier != null) value = supplier.get();
        return value;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = value();
        if (v != null) consumer.accept(v);
    }

    public Optional<T> resolve() { return Optional.ofNullable(value()); }
}
