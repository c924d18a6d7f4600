/*
 * Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializer: a kind of synced value; copy keeps a stored value apart from the one handed in.
 */
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }
}
