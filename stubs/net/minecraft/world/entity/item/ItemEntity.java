/*
 * Stand-in for the host's net.minecraft.world.entity.item.ItemEntity: only the members the mod calls.
 */
package net.minecraft.world.entity.item;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity implements TraceableEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    @Nullable private Entity owner;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    /**
     * Empty here; Minecraft saves the stack, age, pickup delay and owner.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    /**
     * Always null here, since nothing sets owner; Minecraft looks up the saved owner.
     */
    @Override @Nullable public Entity getOwner() { return owner; }
}
