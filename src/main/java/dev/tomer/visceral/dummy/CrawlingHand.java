/*
 * A small, short-lived hostile mob that is spawned beside another mob and flung outward, carrying
 * that mob's type id, its entity id and its side as synced data. spawnFrom places it and fills
 * that data before adding it to the level. tick removes it on the server once its age passes
 * LIFETIME, and save data keeps age, skin and side so a reloaded hand keeps its look and remaining
 * lifetime.
 */
package dev.tomer.visceral.dummy;

import dev.tomer.visceral.platform.Entities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CrawlingHand extends Monster {

    /** Lifetime in ticks, after which the hand dissolves. */
    public static final int LIFETIME = 2400; // 2 minutes

    /**
     * Defaults for these three accessors are registered in defineSynchedData; SKIN holds an entity
     * type registry id as text, SOURCE an entity id, -1 when unset.
     */
    private static final EntityDataAccessor<String> SKIN = SynchedEntityData.defineId(CrawlingHand.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SOURCE = SynchedEntityData.defineId(CrawlingHand.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEFT = SynchedEntityData.defineId(CrawlingHand.class, EntityDataSerializers.BOOLEAN);

    public CrawlingHand(EntityType<? extends CrawlingHand> type, Level level) {
        super(type, level);
        // No experience reward.
        xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 12.0);
    }

    /** Spawns a hand off {@code from}'s left or right side, taking its skin from {@code from}'s type. */
    public static boolean spawnFrom(ServerLevel level, Mob from, boolean left) {
        CrawlingHand hand = Entities.create(VisceralEntities.CRAWLING_HAND.get(), level);
        if (hand == null) return false;
        // Body yaw in radians; with yaw 0 the vector below is (-1, 0, 0), and left flips it to (1,
        // 0, 0).
        float yaw = from.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw)).scale(left ? -1 : 1);
        // Beside the body on that side, partway up its height.
        Vec3 at = from.position().add(right.scale(0.35)).add(0, Math.min(from.getBbHeight() * 0.7, 1.4), 0);
        // For a body 1.95 tall the height offset is 1.365, and any body over 2.0 is capped at 1.4;
        // the hand faces 60 degrees off the body yaw, turned toward the side it is flung to.
        hand.moveTo(at.x, at.y, at.z, from.yBodyRot + (left ? -60 : 60), 0);
        hand.setDeltaMovement(right.scale(0.18).add(0, 0.22, 0)); // flung sideways and up
        // Set before addFreshEntity so the values are in place when the entity first joins the
        // level.
        hand.entityData.set(SKIN, BuiltInRegistries.ENTITY_TYPE.getKey(from.getType()).toString());
        hand.entityData.set(SOURCE, from.getId());
        hand.entityData.set(LEFT, left);
        // False when the entity could not be created or the level refused to add it.
        return level.addFreshEntity(hand);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        // A hand created other than through spawnFrom, or loaded without a Skin entry, keeps these
        // defaults.
        entityData.define(SKIN, "minecraft:zombie");
        entityData.define(SOURCE, -1);
        entityData.define(LEFT, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence: staying afloat, then chasing a target in melee, then
        // wandering away from water.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        // Whatever hurt it is targeted first; players only when in line of sight, villagers
        // regardless of sight.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
    }

    @Override
    public void tick() {
        super.tick();
        // Server only and only while alive, so the event and removal happen once; tickCount > 2400
        // first holds on tick 2401, and since tickCount is restored from Age the lifetime carries
        // across reloads.
        if (!level().isClientSide() && tickCount > LIFETIME && isAlive()) {
            // Death poof particles, then removed.
            level().broadcastEntityEvent(this, (byte) 60);
            discard();
        }
    }

    public String skin() {
        return entityData.get(SKIN);
    }

    public int sourceId() {
        return entityData.get(SOURCE);
    }

    public boolean isLeft() {
        return entityData.get(LEFT);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", tickCount);
        tag.putString("Skin", skin());
        tag.putBoolean("Left", isLeft());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without Age reads 0, giving the hand a full lifetime again.
        tickCount = tag.getInt("Age");
        // Skin is only replaced when present, so the zombie default stays; a missing Left reads
        // false.
        if (tag.contains("Skin")) entityData.set(SKIN, tag.getString("Skin"));
        entityData.set(LEFT, tag.getBoolean("Left"));
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions size = super.getDefaultDimensions(pose);
        // Eye height is 60% of the box height, so it scales with whatever size the type registers.
        return size.withEyeHeight(size.height() * 0.6f); // hand-level
    }

    @Override
    public float getVoicePitch() {
        return super.getVoicePitch() * 1.6f;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SILVERFISH_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.SILVERFISH_STEP, 0.12f, 1.4f);
    }
}
