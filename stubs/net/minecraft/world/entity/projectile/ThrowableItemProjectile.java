/*
 * Stand-in for the host's net.minecraft.world.entity.projectile.ThrowableItemProjectile: only the members the mod calls.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends Projectile {
    /**
     * A plain field here; the host keeps the item in synced entity data.
     */
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity thrower, Level level) {
        this(type, level);
        setOwner(thrower);
        setPos(thrower.getX(), thrower.getEyeY() - 0.1, thrower.getZ());
    }

    protected abstract Item getDefaultItem();
    public ItemStack getItem() { return item.isEmpty() ? new ItemStack(getDefaultItem()) : item; }
    public void setItem(ItemStack stack) { item = stack.copyWithCount(1); }
}
