/*
 * Stand-in for the host's net.minecraft.world.entity.animal.AbstractFish: only the members the mod calls.
 */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractFish extends WaterAnimal {
    protected AbstractFish(EntityType<? extends AbstractFish> type, Level level) { super(type, level); }
}
