/*
 * Stand-in for the host's net.minecraft.world.item.alchemy.PotionContents: only the members the mod calls.
 */
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
