/*
 * Stand-in for the host's net.minecraft.world.item.alchemy.Potions: only the members the mod calls.
 */
package net.minecraft.world.item.alchemy;

public class Potions {
}
