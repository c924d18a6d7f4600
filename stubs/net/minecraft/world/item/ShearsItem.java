/*
 * Stand-in for the host's net.minecraft.world.item.ShearsItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) { super(properties); }
    @Override public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) { return action == net.minecraftforge.common.ToolActions.SHEARS_CARVE; }
}
