/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Phantom: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Phantom extends FlyingMob implements Enemy {
    public Phantom(EntityType<? extends Phantom> type, Level level) { super(type, level); }
}
