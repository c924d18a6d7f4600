/*
 * Stand-in for the host's net.minecraft.world.entity.Mob: only the members the mod calls.
 */
package net.minecraft.world.entity;

import dev.tomer.visceral.mixin.MobAccessor;
import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity implements MobAccessor {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    private final Brain<?> brain = new Brain<>();
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    @Nullable private LivingEntity target;
    @Nullable private Entity leashHolder;
    private boolean noAi, persistenceRequired, aggressive, canPickUpLoot;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK); }

    protected void registerGoals() { }
    public PathNavigation getNavigation() { return navigation; }
    public Brain<?> getBrain() { return brain; }
    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean removeWhenFarAway(double distance) { return true; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    /** A slot's chance to drop its item on death; the host's default is 0.085. */
    @Override public float visceral$dropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085F); }
    @Override public GoalSelector visceral$goalSelector() { return goalSelector; }
    @Override public GoalSelector visceral$targetSelector() { return targetSelector; }
    /** At death each stack it wears or holds drops by its slot's chance (visceral$dropChance), always above 1. */
    @Override protected void dropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && getRandom().nextFloat() < visceral$dropChance(slot)) {
                spawnAtLocation(stack, 0.0F);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }
    public boolean wantsToPickUp(ItemStack stack) { return canPickUpLoot; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Override public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }

    /**
     * Only the hurt call and last-hurt record happen here; the game's Mob also applies knockback
     * and enchantment effects.
     */
    public boolean doHurtTarget(Entity target) {
        boolean hurt = target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    @Nullable
    public <T extends Mob> T convertTo(EntityType<T> type, boolean keepEquipment) {
        if (isRemoved()) return null;
        T mob = type.create(level());
        if (mob == null) return null;
        mob.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        mob.setNoAi(isNoAi());
        mob.setCustomName(getCustomName());
        if (isPersistenceRequired()) mob.setPersistenceRequired();
        if (keepEquipment) for (EquipmentSlot slot : EquipmentSlot.values()) mob.setItemSlot(slot, getItemBySlot(slot).copy());
        level().addFreshEntity(mob);
        discard();
        return mob;
    }

    public boolean isLeashed() { return leashHolder != null; }
    @Nullable public Entity getLeashHolder() { return leashHolder; }
    public void setLeashedTo(Entity holder, boolean broadcast) { leashHolder = holder; }
    /**
     * Both flags are ignored here; the game's Mob can drop the lead item and tells clients.
     */
    public void dropLeash(boolean broadcast, boolean dropItem) { leashHolder = null; }
    public void setBaby(boolean baby) { }
    /**
     * Non-null data is ignored here, unlike the game's Mob, which attaches the leash from it.
     */
    public void setLeashData(@Nullable Leashable.LeashData data) { if (data == null) leashHolder = null; }
}
