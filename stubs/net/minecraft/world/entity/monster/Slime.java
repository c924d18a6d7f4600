/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Slime: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    public Slime(EntityType<? extends Slime> type, Level level) { super(type, level); }
    public float squish, oSquish;
    private int size = 1;

    @SuppressWarnings("unchecked")
    @Override public EntityType<? extends Slime> getType() { return (EntityType<? extends Slime>) super.getType(); }
    public int getSize() { return size; }
    public void setSize(int size, boolean resetHealth) { this.size = size; refreshDimensions(); if (resetHealth) setHealth(getMaxHealth()); }
}
