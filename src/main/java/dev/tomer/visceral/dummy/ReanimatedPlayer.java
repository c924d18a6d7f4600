/*
 * A zombie that stores a player game profile as a synced compound tag, where an empty tag means no
 * profile. setProfile and profile convert through Texts, and the same tag goes to and from save
 * data under VisceralProfile only when it is non-empty.
 */
package dev.tomer.visceral.dummy;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.platform.Texts;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

/**
 * A zombie carrying a player's game profile. It is never a baby and never converts in water.
 */
public class ReanimatedPlayer extends Zombie {

    private static final EntityDataAccessor<CompoundTag> PROFILE = SynchedEntityData.defineId(ReanimatedPlayer.class, EntityDataSerializers.COMPOUND_TAG);
    private static final String SAVED_PROFILE = "VisceralProfile";

    public ReanimatedPlayer(EntityType<? extends ReanimatedPlayer> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(PROFILE, new CompoundTag());
    }

    public void setProfile(@Nullable GameProfile profile) {
        // Null stores an empty tag, which profile() reads back as null.
        entityData.set(PROFILE, profile == null ? new CompoundTag() : Texts.writeProfile(profile));
    }

    public @Nullable GameProfile profile() {
        CompoundTag t = entityData.get(PROFILE);
        return t.isEmpty() ? null : Texts.readProfile(t);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag p = entityData.get(PROFILE);
        // An empty tag is not saved, and a copy is stored so the saved tag is separate from the
        // synced one.
        if (!p.isEmpty()) tag.put(SAVED_PROFILE, p.copy());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loaded only when the key holds a compound; otherwise the empty default stays and
        // profile() returns null.
        if (tag.contains(SAVED_PROFILE, Tag.TAG_COMPOUND)) entityData.set(PROFILE, tag.getCompound(SAVED_PROFILE).copy());
    }

    /** Never turns into a drowned. */
    @Override
    protected boolean convertsInWater() {
        return false;
    }

    @Override
    public boolean isBaby() {
        return false;
    }

    @Override
    public void setBaby(boolean baby) {
        // Any request, including true, is passed on as false, so callers asking for a baby still
        // get an adult.
        super.setBaby(false);
    }
}
