/*
 * Stand-in for the host's net.minecraft.world.item.component.DyedItemColor: the colour leather was dyed, only the members the mod calls.
 */
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static int getOrDefault(ItemStack stack, int fallback) {
        DyedItemColor dyed = stack.get(DataComponents.DYED_COLOR);
        return dyed != null ? 0xFF000000 | dyed.rgb() & 0xFFFFFF : fallback;
    }
}
