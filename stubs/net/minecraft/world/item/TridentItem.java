/*
 * Stand-in for the host's net.minecraft.world.item.TridentItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}
