/*
 * Stand-in for the host's net.minecraft.world.item.context.UseOnContext: only the members the mod calls.
 */
package net.minecraft.world.item.context;

public class UseOnContext {
}
