/*
 * Stand-in for the host's net.minecraft.world.entity.FlyingMob: only the members the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) { super(type, level); }
}
