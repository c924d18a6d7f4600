/*
 * Stand-in for the host's net.minecraft.network.syncher.EntityDataAccessor: the id and kind of one synced value of an entity.
 */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
