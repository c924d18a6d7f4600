/*
 * Stand-in for the host's net.minecraftforge.items.IItemHandlerModifiable: only the members the mod calls.
 */
package net.minecraftforge.items;

public class IItemHandlerModifiable {
}
