/*
 * Stand-in for the host's net.minecraft.world.item.component.DyedItemColor: only the members the mod calls.
 */
package net.minecraft.world.item.component;

public class DyedItemColor {
}
