/*
 * Stand-in for the host's net.minecraft.world.entity.vehicle.Boat: only the members the mod calls.
 */
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }

    /**
     * Syncs and saves nothing, unlike the game's boat.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
