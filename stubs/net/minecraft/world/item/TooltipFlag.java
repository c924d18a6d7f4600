/*
 * Stand-in for the host's net.minecraft.world.item.TooltipFlag: only the members the mod calls.
 */
package net.minecraft.world.item;

public class TooltipFlag {
}
