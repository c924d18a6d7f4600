/*
 * Stand-in for the host's net.minecraft.world.item.ShovelItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Properties properties) { super(tier, properties); }
}
