/*
 * Stand-in for the host's net.minecraft.world.item.alchemy.Potions: the potions the mod names.
 */
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.core.Holder;

public class Potions {
    public static final Holder<Potion> WATER = Holder.direct(new Potion("water", List.of()));
}
