/*
 * Stand-in for the host's net.minecraft.world.inventory.ChestMenu: only the members the mod calls.
 */
package net.minecraft.world.inventory;

public class ChestMenu {
}
