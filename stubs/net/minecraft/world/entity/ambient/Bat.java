/*
 * Stand-in for the host's net.minecraft.world.entity.ambient.Bat: only the members the mod calls.
 */
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bat extends AmbientCreature {
    public Bat(EntityType<? extends Bat> type, Level level) { super(type, level); }
    public boolean isResting() { return false; }
}
