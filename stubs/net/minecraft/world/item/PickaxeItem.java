/*
 * Stand-in for the host's net.minecraft.world.item.PickaxeItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, Properties properties) { super(tier, properties); }
}
