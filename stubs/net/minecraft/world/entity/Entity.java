/*
 * Stand-in for the host's net.minecraft.world.entity.Entity: only the members the mod calls.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fluids.FluidType;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float yRot, xRot;
    private Pose pose = Pose.STANDING;
    private boolean onGround, noGravity, invisible, invulnerable, shiftKeyDown, sprinting, swimming, customNameVisible;
    private int ticksFrozen;
    private int remainingFireTicks, airSupply = 300;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO, fallDistance;
    public int tickCount, invulnerableTime;
    public float walkDist, walkDistO, moveDist;
    public boolean noPhysics, hurtMarked, horizontalCollision, verticalCollision, verticalCollisionBelow, hasImpulse, isInPowderSnow, wasInPowderSnow;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    public enum RemovalReason {
        /**
         * CHANGED_DIMENSION is not destroying here; in the game it is, and each reason also has a
         * separate save flag.
         */
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean shouldDestroy() { return destroy; }
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    /**
     * Only records the old position and rotation and counts the tick; the game's base tick also
     * burns fire and updates fluids and air.
     */
    public void tick() { xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z; yRotO = yRot; xRotO = xRot; tickCount++; }
    public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * Only the flag counts; the game's also covers removed entities, fire against fire-immune ones
     * and falls against fall-immune types, and some sources bypass the flag.
     */
    public boolean isInvulnerableTo(DamageSource source) { return invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void kill() { remove(RemovalReason.KILLED); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Ejects and dismounts whatever the reason; the game's does so only for a destroying reason
     * and also tells the level.
     */
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; ejectPassengers(); stopRiding(); }
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }
    /**
     * Saves every non-destroying reason, so with this enum also CHANGED_DIMENSION and
     * UNLOADED_WITH_PLAYER; the game's refuses those, and passengers too.
     */
    public boolean shouldBeSaved() { return removalReason == null || !removalReason.shouldDestroy(); }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); bb = makeBoundingBox(); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); xo = xOld = x; yo = yOld = y; zo = zOld = z; setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot; }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    /**
     * Moves on either side and leaves passengers where they are; the game's teleports only in a
     * server level and takes passengers along.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    /** Moves by the motion clipped against blocks (unless noPhysics); a clipped axis stops its motion and sets the collision flags. */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) { setPos(position.add(movement)); return; }
        // Unlike the game's move, this never steps up, adds no fall distance and ignores entities
        // and the world border.
        Vec3 moved = collideBoundingBox(this, movement, getBoundingBox(), level, List.of());
        setPos(position.add(moved));
        boolean x = movement.x != moved.x, z = movement.z != moved.z;
        horizontalCollision = x || z;
        verticalCollision = movement.y != moved.y;
        verticalCollisionBelow = onGround = verticalCollision && movement.y < 0.0;
        if (horizontalCollision || verticalCollision)
            deltaMovement = new Vec3(x ? 0.0 : deltaMovement.x, verticalCollision ? 0.0 : deltaMovement.y, z ? 0.0 : deltaMovement.z);
    }
    /** The move clipped against the given shapes and the level's blocks along its way, axis by axis: Y, then X, then Z. */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> solids = new ArrayList<>();
        for (VoxelShape s : shapes) solids.addAll(s.toAabbs());
        for (VoxelShape s : level.getBlockCollisions(entity, box.expandTowards(movement))) solids.addAll(s.toAabbs());
        double y = collide(Direction.Axis.Y, box, solids, movement.y);
        // X always goes before Z; the game's order puts Z first when the Z move is the larger.
        double x = collide(Direction.Axis.X, box = box.move(0.0, y, 0.0), solids, movement.x);
        double z = collide(Direction.Axis.Z, box.move(x, 0.0, 0.0), solids, movement.z);
        return new Vec3(x, y, z);
    }
    /** The largest part of the move along the axis that keeps the box out of every solid that lies ahead of it. */
    private static double collide(Direction.Axis axis, AABB box, List<AABB> solids, double move) {
        for (AABB s : solids) {
            // Only a solid that overlaps the box across the other two axes stands in the way.
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values()) if (other != axis) across &= s.max(other) > box.min(other) && s.min(other) < box.max(other);
            if (!across) continue;
            if (move > 0.0 && s.min(axis) >= box.max(axis) - 1.0E-7) move = Math.min(move, s.min(axis) - box.max(axis));
            else if (move < 0.0 && s.max(axis) <= box.min(axis) + 1.0E-7) move = Math.max(move, s.max(axis) - box.min(axis));
        }
        return Math.abs(move) < 1.0E-7 ? 0.0 : move;
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); hasImpulse = true; }
    /**
     * Does nothing; the game's pushes both entities apart.
     */
    public void push(Entity other) { }
    public boolean isPushable() { return false; }
    public boolean isPickable() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public float getPickRadius() { return 0.0F; }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot); }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot); }
    /**
     * Leaves xRotO and yRotO as they were; the game's turn shifts them by the same step.
     */
    public void turn(double yaw, double pitch) { setXRot(Mth.clamp(xRot + (float) pitch * 0.15F, -90.0F, 90.0F)); setYRot(yRot + (float) yaw * 0.15F); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    private Vec3 calculateViewVector(float xRot, float yRot) {
        float p = xRot * Mth.DEG_TO_RAD, y = -yRot * Mth.DEG_TO_RAD;
        float cy = Mth.cos(y), sy = Mth.sin(y), cp = Mth.cos(p), sp = Mth.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public float getEyeHeight() { return getEyeHeight(pose); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + getEyeHeight(), Mth.lerp(partialTick, zo, getZ()));
    }
    public Vec3 getPosition(float partialTick) { return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ())); }
    public Vec3 getRopeHoldPosition(float partialTick) { return getPosition(partialTick).add(0.0, getEyeHeight() * 0.7, 0.0); }
    public Vec3 getLeashOffset(float partialTick) { return new Vec3(0.0, getEyeHeight(), getBbWidth() * 0.4F); }
    public double distanceToSqr(double x, double y, double z) { double dx = getX() - x, dy = getY() - y, dz = getZ() - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public void refreshDimensions() { dimensions = getDimensions(pose); bb = makeBoundingBox(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0.0F; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    /**
     * Always false here, as are the fluid heights below; the game's report real water and lava
     * contact.
     */
    public boolean isInWater() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean isInWaterRainOrBubble() { return false; }
    public boolean isInLava() { return false; }
    /**
     * The game's also answers false for a fire-immune entity.
     */
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean fireImmune() { return type.fireImmune(); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isVisuallyCrawling() { return false; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSpectator() { return false; }
    /**
     * Always false, and ticksFrozen is never read; the game's compares frozen ticks to those
     * needed to freeze.
     */
    public boolean isFullyFrozen() { return false; }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    /**
     * Refuses while already riding; the game's dismounts first, checks the vehicle accepts the
     * passenger unless forced, and rejects riding cycles.
     */
    public boolean startRiding(Entity vehicle, boolean force) { if (vehicle == this || this.vehicle != null) return false; this.vehicle = vehicle; vehicle.passengers.add(this); return true; }
    public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity p : getPassengers()) p.stopRiding(); }
    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && vehicle == other.vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }

    public Set<String> getTags() { return tags; }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    /**
     * Plays nothing, unlike the game's, which plays the sound in the level unless the entity is
     * silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) { }
    public void sendSystemMessage(Component message) { }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean canChangeDimensions(Level from, Level to) { return true; }

    /**
     * Saves only the UUID, Forge data and the subclass's data; the game's also saves position,
     * motion, rotation, fire, air, name and tags.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        if (persistentData != null) tag.put("ForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("ForgeData")) persistentData = tag.getCompound("ForgeData");
        readAdditionalSaveData(tag);
    }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean isAttackable() { return true; }
    public boolean canRiderInteract() { return false; }
    public boolean isMultipartEntity() { return false; }
    @Nullable public PartEntity<?>[] getParts() { return null; }
    /**
     * Always empty here; Forge returns capabilities attached to the entity.
     */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return LazyOptional.empty(); }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public float maxUpStep() { return 0.0F; }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInWaterOrRain() { return isInWater(); }
    public double getFluidHeight(TagKey<Fluid> fluid) { return 0.0; }
    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return false; }
    public double getFluidTypeHeight(FluidType type) { return 0.0; }
    public boolean isEyeInFluidType(FluidType type) { return false; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isSwimming() { return swimming; }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public float getLightLevelDependentMagicValue() { return 0.0F; }
    public Direction getDirection() { return Direction.getNearest(-Mth.sin(yRot * Mth.DEG_TO_RAD), 0.0, Mth.cos(yRot * Mth.DEG_TO_RAD)); }
    public void setOldPosAndRot() { xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); yRotO = yRot; xRotO = xRot; }
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F));
        setYHeadRot(getYRot()); xRotO = getXRot(); yRotO = getYRot();
    }
}
