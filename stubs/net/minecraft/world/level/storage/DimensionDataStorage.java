/*
 * Stand-in for the host's net.minecraft.world.level.storage.DimensionDataStorage: only the members the mod calls.
 */
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
