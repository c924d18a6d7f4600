/*
 * Stores one value per model per slot, so many independent slots can share storage on each model.
 * Holder models carry one flat array in which slot n uses position 2n for a stamp and 2n+1 for the
 * value; other models go through a weak map owned by the slot. A read counts only when the stored
 * stamp matches the slot's current one, so clear replaces the stamp instead of visiting models.
 */
package dev.tomer.visceral.client.skeleton;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * A tiny per-model data slot, keyed by model instance.
 *
 * <p>Models implementing {@link Holder} keep every slot's value in one array of their own; other models fall back
 * to a weak map.
 *
 * <p>Each slot owns an index into that array, and its entry is stamped with an object that is replaced on every
 * {@link #clear} — so clearing invalidates old values without touching the models' arrays.
 */
public final class ModelSlots<V> {

    /** Implemented by models that store slot values in their own array. */
    public interface Holder {

        @Nullable
        Object[] visceral$slots();

        void visceral$setSlots(Object[] slots);
    }

    /**
     * Counts every slot ever created; indexes are never reused, so each new slot lengthens holder
     * arrays.
     */
    private static int made;

    private final int index;

    /** Fresh per {@link #clear} — a clear is one allocation, not a sweep. */
    private Object stamp = new Object();

    /** The fallback for models that don't implement {@link Holder}. */
    private final Map<Object, V> others = new WeakHashMap<>();

    public ModelSlots() {
        // Each slot gets its own pair of array positions.
        synchronized (ModelSlots.class) {
            index = made++;
        }
    }

    @Nullable
    public synchronized V get(Object model) {
        if (model instanceof Holder h) {
            // Entries written before the last clear carry an old stamp and read as absent.
            Object[] slots = h.visceral$slots();
            int at = index * 2;
            // Example: slot index 2 uses positions 4 and 5, so an array shorter than 6, or one
            // with another stamp at 4, reads as null.
            return slots == null || at + 1 >= slots.length || slots[at] != stamp ? null : (V) slots[at + 1];
        }
        return others.get(model);
    }

    public synchronized void put(Object model, V value) {
        if (model instanceof Holder h) {
            // The array is shared by every slot, so all slots write it under one common lock.
            synchronized (ModelSlots.class) {
                Object[] slots = h.visceral$slots();
                int at = index * 2;

                if (slots == null || slots.length < at + 2) {
                    // Grown to exactly at + 2 and copied, so lower slots keep their entries; higher
                    // slots grow it again when they first write.
                    Object[] grown = new Object[at + 2];

                    if (slots != null) System.arraycopy(slots, 0, grown, 0, slots.length);
                    h.visceral$setSlots(slots = grown);
                }
                slots[at] = stamp;
                slots[at + 1] = value;
            }
        } else {
            others.put(model, value);
        }
    }

    /** Atomic within this slot; a {@code null} result of {@code make} is not stored. */
    public synchronized <K> V computeIfAbsent(K model, Function<? super K, ? extends V> make) {
        // get and put lock the same slot, so calling them here while holding its lock is allowed.
        V v = get(model);

        if (v == null) {
            v = make.apply(model);
            if (v != null) put(model, v);
        }
        return v;
    }

    /** Invalidates every entry of this slot. */
    public synchronized void clear() {
        // Holder arrays keep referencing old values until this slot writes there again; only the
        // weak map releases them now.
        stamp = new Object();
        others.clear();
    }
}
