/*
 * Stand-in for the host's net.minecraft.world.entity.monster.piglin.AbstractPiglin: only the members the mod calls.
 */
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractPiglin extends Monster {
    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) { super(type, level); }
}
