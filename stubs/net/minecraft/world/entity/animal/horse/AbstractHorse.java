/*
 * Stand-in for the host's net.minecraft.world.entity.animal.horse.AbstractHorse: only the members the mod calls.
 */
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
    /**
     * Fixed false here; Minecraft reads these from synced entity flags.
     */
    public boolean isTamed() { return false; }
    public boolean isEating() { return false; }
    public boolean isStanding() { return false; }
}
