/*
 * Stand-in for the host's net.minecraft.world.item.AxeItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Properties properties) { super(tier, properties); }
}
