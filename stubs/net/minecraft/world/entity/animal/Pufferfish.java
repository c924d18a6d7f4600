/*
 * Stand-in for the host's net.minecraft.world.entity.animal.Pufferfish: only the members the mod calls.
 */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pufferfish extends AbstractFish {
    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) { super(type, level); }
}
