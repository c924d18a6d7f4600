/*
 * Stand-in for the host's net.minecraft.world.entity.animal.Cat: only the members the mod calls.
 */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) { super(type, level); }
    public boolean isLying() { return false; }
    public float getLieDownAmount(float partialTick) { return 0.0F; }
}
