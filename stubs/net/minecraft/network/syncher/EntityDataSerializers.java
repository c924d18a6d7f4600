/*
 * Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializers: only the members the mod calls.
 */
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
