/*
 * Stand-in for the host's net.minecraft.world.entity.projectile.ThrownPotion: only the members the mod calls.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }
    @Override protected Item getDefaultItem() { return Items.SPLASH_POTION; }
}
