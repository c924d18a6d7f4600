/*
 * Stand-in for the host's net.minecraft.world.entity.animal.Animal: only the members the mod calls.
 */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean isFood(ItemStack stack) { return false; }
}
