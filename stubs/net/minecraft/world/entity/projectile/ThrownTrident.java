/*
 * Stand-in for the host's net.minecraft.world.entity.projectile.ThrownTrident: only the members the mod calls.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }
    @Override protected ItemStack getDefaultPickupItem() { return ItemStack.EMPTY; }
}
