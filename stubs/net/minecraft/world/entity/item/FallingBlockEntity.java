/*
 * Stand-in for the host's net.minecraft.world.entity.item.FallingBlockEntity: only the members the mod calls.
 */
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
