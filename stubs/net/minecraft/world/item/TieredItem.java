/*
 * Stand-in for the host's net.minecraft.world.item.TieredItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) { super(properties.durability(tier.getUses())); this.tier = tier; }
    public Tier getTier() { return tier; }
}
