/*
 * Stand-in for the host's net.minecraft.world.item.UseAnim: only the members the mod calls.
 */
package net.minecraft.world.item;

public class UseAnim {
}
