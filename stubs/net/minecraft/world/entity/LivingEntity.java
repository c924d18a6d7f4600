/*
 * Stand-in for the host's net.minecraft.world.entity.LivingEntity: only the members the mod calls.
 */
package net.minecraft.world.entity;

import dev.tomer.visceral.mixin.LivingEntityAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity implements LivingEntityAccessor {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float health;
    private float absorptionAmount;
    private int arrowCount, stingerCount, lastHurtByMobTimestamp;
    @Nullable private BlockPos sleepingPos;
    @Nullable private LivingEntity lastHurtByMob, lastHurtMob;
    @Nullable private Player lastHurtByPlayer;
    @Nullable private DamageSource lastDamageSource;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    protected boolean jumping;
    protected float speed;
    public float xxa, yya, zza;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO, attackAnim, oAttackAnim;
    public int hurtTime, hurtDuration, deathTime, swingTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    @Nullable private Collection<ItemEntity> capturedDrops;
    protected float lastHurt;
    protected int lerpSteps;
    protected double lerpX, lerpY, lerpZ;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // The game's list also holds scale, max absorption, jump strength and the fall-damage
        // attributes, which this one leaves out.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR)
            .add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * Only health is saved and read; the game also stores absorption, effects, attributes and hurt
     * and death times.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
    @Override public void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot; oAttackAnim = attackAnim;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) deathTime++;
        activeEffects.values().removeIf(e -> { if (e.tick(this)) return false; e.getEffect().value().removeAttributeModifiers(attributes); return true; });
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * Forge's heal event is not posted here, so listeners cannot change or stop healing, unlike
     * the game.
     */
    public void heal(float amount) { if (health > 0.0F) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    /** A body discarded or killed loses its active effects, as the game's remove clears them. */
    @Override public void remove(RemovalReason reason) { if (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED) activeEffects.clear(); super.remove(reason); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * Only negatives are clamped; the game also caps absorption at the max-absorption attribute.
     */
    public void setAbsorptionAmount(float amount) { absorptionAmount = Math.max(0.0F, amount); }
    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }
    /**
     * Fixed at 1; the game reads the scale attribute, so sizes here never scale.
     */
    public float getScale() { return 1.0F; }
    public boolean isBaby() { return false; }
    public MobType getMobType() { return MobType.UNDEFINED; }
    public float getVoicePitch() { return isBaby() ? 1.5F : 1.0F; }
    /** Wears the armour down by a blow; the stand-in's own mobs wear it by no rule of their own. */
    protected void hurtArmor(DamageSource source, float damage) { }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The attack event comes first, as Forge posts it, so a body already dying hears it too; the checks after it keep their order.
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))
            || isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) { setLastHurtByMob(attacker); if (attacker instanceof Player p) lastHurtByPlayer = p; }
        // Every accepted hit lands in full; the game's short invulnerability after a hit, kept
        // through lastHurt, is not applied.
        hurtTime = hurtDuration = 10;
        actuallyHurt(source, amount);
        if (isDeadOrDying()) die(source);
        return true;
    }
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || (amount = hurt.getAmount()) <= 0.0F) return;
        // Armour and resistance never lower the amount here, while the game applies both before
        // absorption takes its share.
        float absorbed = Math.min(absorptionAmount, amount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        amount -= absorbed;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage) || (amount = damage.getAmount()) <= 0.0F) return;
        if (amount != 0.0F) { combatTracker.recordDamage(source, amount); setHealth(health - amount); }
    }
    /** Posts LivingDeathEvent; unless a listener cancels it, the body dies once and, on the server, drops what it carries. */
    public void die(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source)) || isRemoved() || dead) return;
        dead = true;
        // The game also sets the dying pose and credits the killer; this stub does neither.
        if (!level().isClientSide()) dropAllDeathLoot(source);
    }
    /** The equipment's drops are caught and posted in LivingDropsEvent; unless it is cancelled they fall. No loot table loads, so there is no loot. */
    protected void dropAllDeathLoot(DamageSource source) {
        captureDrops(new ArrayList<>());
        dropEquipment();
        Collection<ItemEntity> drops = captureDrops(null);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayer != null))) drops.forEach(level()::addFreshEntity);
    }
    protected void dropEquipment() { }
    /** While drops are caught, a dropped stack goes among them instead of into the level. */
    @Override @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (capturedDrops == null || stack.isEmpty() || level().isClientSide()) return super.spawnAtLocation(stack, yOffset);
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        capturedDrops.add(item);
        return item;
    }
    public boolean isDamageSourceBlocked(DamageSource source) { return false; }
    /**
     * Never true here; the game returns true while a raised shield is in use.
     */
    public boolean isBlocking() { return false; }
    public CombatTracker getCombatTracker() { return combatTracker; }
    @Nullable public DamageSource getLastDamageSource() { return lastDamageSource; }
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public void setLastHurtByPlayer(@Nullable Player player) { lastHurtByPlayer = player; }
    public void setLastHurtMob(Entity target) { lastHurtMob = target instanceof LivingEntity living ? living : null; }
    @Nullable public LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        // A zero direction is not swapped for a small random one as in the game, and Forge's
        // knockback event is not posted.
        Vec3 old = getDeltaMovement(), push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - push.z);
    }
    /**
     * Any entity in the same level counts as seen; the game also limits range to 128 blocks and
     * casts a ray for blocks.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
    public ResourceKey<LootTable> getLootTable() { return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("loot_table")), EntityType.getKey(getType()).withPrefix("entities/")); }
    @Nullable public Collection<ItemEntity> captureDrops() { return capturedDrops; }
    @Nullable public Collection<ItemEntity> captureDrops(@Nullable Collection<ItemEntity> drops) { Collection<ItemEntity> old = capturedDrops; capturedDrops = drops; return old; }
    public int getArrowCount() { return arrowCount; }
    public void setArrowCount(int count) { arrowCount = count; }

    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        // The new instance always replaces the old and true is returned; the game merges with an
        // active effect, can refuse one and posts Forge's effect events.
        MobEffectInstance old = activeEffects.put(instance.getEffect(), instance);
        if (old != null) old.getEffect().value().removeAttributeModifiers(attributes);
        instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
        return true;
    }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect);
        if (old != null) effect.value().removeAttributeModifiers(attributes);
        return old != null;
    }
    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (Holder<MobEffect> effect : List.copyOf(activeEffects.keySet())) removeEffect(effect);
        return true;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public Iterable<ItemStack> getArmorSlots() { return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD)); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public boolean isHolding(Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Restarts the swing at 0 on every call; the game restarts at -1 only once the current swing
     * is half done, and tells watching clients.
     */
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingTime = 0; swingingArm = hand; }
    public float getAttackAnim(float partialTick) { float d = attackAnim - oAttackAnim; if (d < 0.0F) d++; return oAttackAnim + d * partialTick; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    @Nullable public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public void startUsingItem(InteractionHand hand) { ItemStack stack = getItemInHand(hand); if (!stack.isEmpty() && !isUsingItem()) { useItem = stack; usedHand = hand; useItemRemaining = stack.getUseDuration(this); } }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; usedHand = null; }

    public boolean isSleeping() { return hasPose(Pose.SLEEPING); }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean isFallFlying() { return hasPose(Pose.FALL_FLYING); }
    public boolean onClimbable() { return false; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setXxa(float v) { xxa = v; }
    public void setYya(float v) { yya = v; }
    public void setZza(float v) { zza = v; }
    /**
     * The input is ignored and no gravity or friction is applied; the body only moves by its
     * current motion.
     */
    public void travel(Vec3 input) { move(MoverType.SELF, getDeltaMovement()); }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }
    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1.0F; }
    protected void playStepSound(BlockPos pos, BlockState state) { }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public boolean isSuppressingBounce() { return isShiftKeyDown(); }
    public void onEquippedItemBroken(Item item, EquipmentSlot slot) { }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) { return EquipmentSlot.MAINHAND; }
    public void setSleepingPos(BlockPos pos) { sleepingPos = pos; }
    public void clearSleepingPos() { sleepingPos = null; }
    public void stopSleeping() { clearSleepingPos(); setPose(Pose.STANDING); }
    public float getSwimAmount(float partialTick) { return isSwimming() ? 1.0F : 0.0F; }
    public boolean isAutoSpinAttack() { return false; }
    public void setStingerCount(int count) { stingerCount = count; }
    public void take(Entity entity, int amount) { }
    public Vec3 getLightProbePosition(float partialTick) { return getEyePosition(partialTick); }
    @Override @Nullable public Player visceral$lastHurtByPlayer() { return lastHurtByPlayer; }
    @Override public float visceral$lastHurt() { return lastHurt; }
    @Override public int visceral$lerpSteps() { return lerpSteps; }
    @Override public double visceral$lerpX() { return lerpX; }
    @Override public double visceral$lerpY() { return lerpY; }
    @Override public double visceral$lerpZ() { return lerpZ; }
    @Override public boolean visceral$dead() { return dead; }
}
