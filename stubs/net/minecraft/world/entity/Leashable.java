/*
 * Stand-in for the host's net.minecraft.world.entity.Leashable: only the members the mod calls.
 */
package net.minecraft.world.entity;

public interface Leashable {
    final class LeashData {
        private LeashData() { }
    }
}
