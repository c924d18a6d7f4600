/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Witch: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Witch extends Monster {
    public Witch(EntityType<? extends Witch> type, Level level) { super(type, level); }
}
