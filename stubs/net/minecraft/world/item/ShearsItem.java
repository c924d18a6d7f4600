/*
 * Stand-in for the host's net.minecraft.world.item.ShearsItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) { super(properties); }
}
