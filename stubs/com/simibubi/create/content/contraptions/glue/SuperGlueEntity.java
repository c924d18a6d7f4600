/*
 * Stand-in for the Create mod's com.simibubi.create.content.contraptions.glue.SuperGlueEntity: only the
 * members the mod calls. The entity that holds glued blocks together.
 */
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SuperGlueEntity extends Entity {
    public SuperGlueEntity(EntityType<?> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
