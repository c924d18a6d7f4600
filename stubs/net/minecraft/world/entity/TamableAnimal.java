/*
 * Stand-in for the host's net.minecraft.world.entity.TamableAnimal: only the members the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    public boolean isTame() { return false; }
    public boolean isInSittingPose() { return false; }
}
