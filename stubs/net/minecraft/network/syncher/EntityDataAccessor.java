/*
 * Stand-in for the host's net.minecraft.network.syncher.EntityDataAccessor: only the members the mod calls.
 */
package net.minecraft.network.syncher;

public class EntityDataAccessor {
}
