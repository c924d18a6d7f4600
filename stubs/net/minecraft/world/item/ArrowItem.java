/*
 * Stand-in for the host's net.minecraft.world.item.ArrowItem: ammunition that a bow fires as an arrow, only the
 * members the mod calls.
 */
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) { super(properties); }

    /** The host's plain arrow entity is not part of the stand-in; the mod's own ammo makes its own. */
    public AbstractArrow createArrow(Level level, ItemStack ammo, LivingEntity shooter, ItemStack bow) { return null; }
    public boolean isInfinite(ItemStack ammo, ItemStack bow, LivingEntity shooter) { return false; }
}
