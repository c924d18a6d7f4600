/*
 * Stand-in for the host's net.minecraft.world.item.CrossbowItem: only the members the mod calls.
 */
package net.minecraft.world.item;


public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) { super(properties); }
    /** The stand-in keeps no charged projectiles, so a crossbow is never charged. */
    public static boolean isCharged(ItemStack stack) { return false; }
}
