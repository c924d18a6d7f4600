/*
 * Stand-in for the host's net.minecraft.world.entity.Marker: only the members the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/**
 * Saving and loading keep nothing in this stub, unlike the game's Marker, which stores a data
 * compound tag.
 */
public class Marker extends Entity {
    public Marker(EntityType<? extends Marker> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
