/*
 * Stand-in for the host's net.minecraft.world.inventory.ClickType: only the members the mod calls.
 */
package net.minecraft.world.inventory;

public class ClickType {
}
