/*
 * Stand-in for the host's net.minecraft.world.entity.NeutralMob: only the members the mod calls.
 */
package net.minecraft.world.entity;

public interface NeutralMob {
    default void stopBeingAngry() { }
}
