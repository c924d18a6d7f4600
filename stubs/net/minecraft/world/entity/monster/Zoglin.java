/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Zoglin: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zoglin extends Monster {
    public Zoglin(EntityType<? extends Zoglin> type, Level level) { super(type, level); }
}
