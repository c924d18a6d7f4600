/*
 * Stand-in for the host's net.minecraft.world.entity.decoration.LeashFenceKnotEntity: only the members the mod calls.
 */
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LeashFenceKnotEntity extends Entity {
    private BlockPos pos = BlockPos.ZERO;

    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }

    public static LeashFenceKnotEntity getOrCreateKnot(Level level, BlockPos pos) {
        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, new AABB(pos).inflate(1.0))) if (knot.pos.equals(pos)) return knot;
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(EntityType.LEASH_KNOT, level);
        knot.pos = pos.immutable();
        knot.setPos(pos.getX() + 0.5, pos.getY() + 0.375, pos.getZ() + 0.5);
        level.addFreshEntity(knot);
        return knot;
    }
    public BlockPos getPos() { return pos; }
    /**
     * Empty here; Minecraft plays the leash knot placement sound.
     */
    public void playPlacementSound() { }
}
