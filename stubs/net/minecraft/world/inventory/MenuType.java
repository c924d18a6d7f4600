/*
 * Stand-in for the host's net.minecraft.world.inventory.MenuType: only the members the mod calls.
 */
package net.minecraft.world.inventory;

public class MenuType {
}
