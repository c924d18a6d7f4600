/*
 * Stand-in for the host's net.minecraft.world.entity.item.ItemEntity: only the members the mod calls.
 */
package net.minecraft.world.entity.item;

public class ItemEntity {
}
