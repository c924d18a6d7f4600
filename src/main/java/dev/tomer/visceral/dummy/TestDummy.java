/*
 * A persistent mob with only looking goals, used as a target for testing hits. A main-hand right
 * click toggles god mode and a sneaking one calls reset. Every player hit other than bleeding is
 * reported to that player as an action-bar line with region, damage, multiplier and health. Every
 * fifth tick on the server it puts on one nearby dropped item, and in god mode die refills health
 * instead of dying.
 */
package dev.tomer.visceral.dummy;

import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Uses;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Punching bag that reports each hit to the attacking player. In god mode it never dies (unless the
 * damage bypasses invulnerability); otherwise it dies normally.
 */
public class TestDummy extends PathfinderMob {

    /**
     * Defaults to true, so a new dummy starts in god mode; saved as God.
     */
    private static final EntityDataAccessor<Boolean> GOD = SynchedEntityData.defineId(TestDummy.class, EntityDataSerializers.BOOLEAN);

    public TestDummy(EntityType<? extends TestDummy> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Zombie.createAttributes();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(GOD, true);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 10f));
        goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    public boolean isGod() {
        return entityData.get(GOD);
    }

    private void setGod(boolean god) {
        entityData.set(GOD, god);
        // Only setGod and tick refresh the name; loading the flag from save data leaves the name
        // to be refreshed on tick 1.
        updateName();
    }

    private void updateName() {
        setCustomName(Component.literal("Test Dummy ").append(isGod()
                ? Component.literal("[GOD]").withStyle(ChatFormatting.GOLD)
                : Component.literal("[MORTAL]").withStyle(ChatFormatting.RED)));
        setCustomNameVisible(true);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("God", isGod());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("God")) entityData.set(GOD, tag.getBoolean("God"));
        // Restore the base attribute values from the built-in supplier.
        net.minecraft.world.entity.ai.attributes.AttributeSupplier own = attributes().build();
        for (var attribute : List.of(Attributes.MAX_HEALTH, Attributes.ARMOR, Attributes.MOVEMENT_SPEED, Attributes.ATTACK_DAMAGE, Attributes.FOLLOW_RANGE)) {
            AttributeInstance instance = getAttribute(attribute);
            if (instance != null) instance.setBaseValue(own.getBaseValue(attribute));
        }
        setHealth(Math.min(getHealth(), getMaxHealth()));
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The off-hand pass does nothing, so one click toggles once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!level().isClientSide()) {
            if (player.isShiftKeyDown()) {
                reset();
                player.displayClientMessage(Component.literal("Test dummy reset"), true);
            } else {
                setGod(!isGod());
                player.displayClientMessage(Component.literal(isGod()
                        ? "Test dummy: god mode ON (never dies)" : "Test dummy: god mode OFF (it can die now)"), true);
            }
        }
        // The client only reports success; the state change happens on the server above.
        return Uses.sidedSuccess(level().isClientSide());
    }

    /** Full heal, and clears combat state, knockdown, crippling, wounds, fire and effects. */
    public void reset() {
        // Health is refilled first, then the mod's combat, knockdown, crippling and wound state
        // for this mob are cleared.
        setHealth(getMaxHealth());
        dev.tomer.visceral.combat.Combat.reset(this);
        dev.tomer.visceral.hit.Knockdowns.release(this);
        dev.tomer.visceral.hit.Crippled.release(this);
        dev.tomer.visceral.hit.Wounded.reset(this);
        clearFire();
        removeAllEffects();
    }

    @Override
    public void tick() {
        super.tick();
        // Sets the name once after spawn or load, since readAdditionalSaveData sets the flag
        // without renaming.
        if (!level().isClientSide() && tickCount == 1) updateName();
        // At 20 ticks per second, an item thrown at it is worn within a quarter second.
        if (!level().isClientSide() && tickCount % 5 == 0 && isAlive()) wearThrownArmour();
    }

    /**
     * Equips one nearby dropped item per call into its slot, dropping the previous occupant. Main-hand
     * items are only taken if they are armour or tools.
     */
    private void wearThrownArmour() {
        // Searches a box one block larger on each side than its own; the loop ends after the first
        // item equipped, so several items take several calls.
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0))) {
            ItemStack stack = item.getItem();
            if (stack.isEmpty() || !item.isAlive()) continue;
            EquipmentSlot slot = getEquipmentSlotForItem(stack);
            // Items with no armour slot map to the main hand; those pass only as armour or tools,
            // so other items stay on the ground.
            if (slot == EquipmentSlot.MAINHAND && !(stack.getItem() instanceof ArmorItem)
                    && !dev.tomer.visceral.platform.Gear.isTool(stack.getItem())) continue;
            ItemStack old = getItemBySlot(slot);
            if (!old.isEmpty()) Entities.drop(this, old.copy());
            // split(1) takes one item out of the dropped stack, so a larger stack leaves the rest
            // on the ground and the entity is discarded only once emptied.
            ItemStack one = stack.split(1);
            setItemSlot(slot, one);
            setDropChance(slot, 2.0f); // always dropped
            if (stack.isEmpty()) item.discard();
            playSound(dev.tomer.visceral.platform.SoundRefs.value(SoundEvents.ARMOR_EQUIP_IRON), 1f, 1f);
            break;
        }
    }

    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        // Health before and after super.actuallyHurt gives the damage that actually landed after
        // reductions, e.g. 20 down to 14 reports 6.0.
        float before = getHealth();
        super.actuallyHurt(source, amount);
        // Bleeding damage is not reported.
        if (source.getEntity() instanceof ServerPlayer player && !source.is(dev.tomer.visceral.combat.Combat.BLEEDING)) {
            float dealt = before - getHealth();
            dev.tomer.visceral.combat.BodyRegion region = dev.tomer.visceral.combat.Combat.regionOf(this);
            double mult = dev.tomer.visceral.combat.Combat.lastMultiplier(this);
            // A region constant is shown lowercased with underscores as spaces, or ? when none is
            // known; the multiplier shows only when not 1, e.g. 6.0 dmg (x1.50)  |  14.0 / 20 HP.
            String part = region == null ? "?" : region.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
            player.displayClientMessage(Component.literal(String.format("%s  %.1f dmg%s  |  %.1f / %.0f HP%s",
                    part, dealt, mult != 1 ? String.format(" (x%.2f)", mult) : "", Math.max(0, getHealth()), getMaxHealth(),
                    dev.tomer.visceral.combat.Combat.isBleeding(this) ? "  |  bleeding" : "")), true);
        }
    }

    @Override
    public void die(DamageSource source) {
        // Damage tagged as bypassing invulnerability, such as /kill, still kills it; otherwise
        // health is refilled and super.die is skipped, so no death handling or drops happen.
        if (isGod() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            setHealth(getMaxHealth());
            if (source.getEntity() instanceof ServerPlayer player) {
                player.displayClientMessage(Component.literal("That would have killed it (god mode)")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        super.die(source);
    }
}
