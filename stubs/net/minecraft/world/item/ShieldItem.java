/*
 * Stand-in for the host's net.minecraft.world.item.ShieldItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) { super(properties); }
    @Override public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) { return action == net.minecraftforge.common.ToolActions.SHIELD_BLOCK; }
}
