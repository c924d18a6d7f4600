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
    /** A dead slime bigger than 1 splits as it goes: 2 to 4 slimes of half its size join the level around it. */
    @Override public void remove(RemovalReason reason) {
        if (!level().isClientSide() && size > 1 && isDeadOrDying()) for (int i = 0, n = 2 + getRandom().nextInt(3); i < n; i++) {
            Slime child = getType().create(level());
            child.setSize(size / 2, true);
            child.moveTo(getX() + (i % 2 - 0.5) * getBbWidth() / 2, getY() + 0.5, getZ() + (i / 2 - 0.5) * getBbWidth() / 2, getRandom().nextFloat() * 360, 0);
            level().addFreshEntity(child);
        }
        super.remove(reason);
    }
}
