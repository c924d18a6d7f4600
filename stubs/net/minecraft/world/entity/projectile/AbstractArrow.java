/*
 * Stand-in for the host's net.minecraft.world.entity.projectile.AbstractArrow: only the members the mod calls.
 */
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    public int shakeTime;
    private double baseDamage = 2.0;
    private boolean noPhysics, critArrow;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    @Nullable private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, level);
        setOwner(owner);
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
        pickupItemStack = pickupItem.copy();
        firedFromWeapon = weapon == null ? null : weapon.copy();
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    protected abstract ItemStack getDefaultPickupItem();
    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }
    @Nullable protected SoundEvent getDefaultHitGroundSoundEvent() { return null; }
    protected void doPostHurtEffects(LivingEntity target) { }
    @Nullable public ItemStack getWeaponItem() { return firedFromWeapon; }
    public void setBaseDamage(double damage) { baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }
    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }
    public boolean isNoPhysics() { return noPhysics; }
    /**
     * Stored in a plain field here; the host keeps the crit flag in synced entity data.
     */
    public void setCritArrow(boolean crit) { critArrow = crit; }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
}
