/*
 * Stand-in for the host's net.minecraft.world.entity.player.Player: only the members the mod calls.
 */
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    @Nullable private Pose forcedPose;
    protected int attackStrengthTicker;
    public float bob, oBob;

    private final ItemCooldowns cooldowns = new ItemCooldowns();

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        refreshDimensions();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1F).add(Attributes.ATTACK_SPEED)
            .add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    @Override public void tick() { super.tick(); attackStrengthTicker++; cooldowns.tick(); }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case SLEEPING, DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            case FALL_FLYING, SWIMMING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
    }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Always false here; the host's answer follows the game mode.
     */
    @Override public boolean isSpectator() { return false; }
    public boolean isLocalPlayer() { return false; }
    public void onUpdateAbilities() { }
    /**
     * Always true here; the host refuses when the team forbids friendly fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    /**
     * Always 0 here; the host reads the luck attribute.
     */
    public float getLuck() { return 0.0F; }
    public void displayClientMessage(Component message, boolean actionBar) { }
    public void awardStat(Stat<?> stat) { }
    public OptionalInt openMenu(@Nullable SimpleMenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }
    /**
     * The host also lets an invulnerable player eat; this one ignores abilities.
     */
    public boolean canEat(boolean ignoreHunger) { return ignoreHunger || foodData.needsFood(); }
    /**
     * Every part counts as shown here; the host reads the player's chosen parts.
     */
    public boolean isModelPartShown(PlayerModelPart part) { return true; }
    /**
     * Always null; the host looks the team up on the scoreboard.
     */
    @Nullable public PlayerTeam getTeam() { return null; }
    @Nullable public Pose getForcedPose() { return forcedPose; }
    public void setForcedPose(@Nullable Pose pose) { forcedPose = pose; }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    private float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }
    public float getAttackStrengthScale(float partialTick) { return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F); }
    /**
     * randomly is ignored here, while the host uses it to scatter the drop.
     */
    @Nullable public ItemEntity drop(ItemStack stack, boolean randomly) { return spawnAtLocation(stack, getEyeHeight() - 0.3F); }
    /** At death the whole inventory drops. */
    @Override protected void dropEquipment() {
        // The host skips this under the keepInventory rule and first destroys vanishing-cursed
        // items.
        for (int i = 0; i < inventory.getContainerSize(); i++) if (!inventory.getItem(i).isEmpty()) drop(inventory.removeItemNoUpdate(i), true);
    }
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : slot == EquipmentSlot.OFFHAND ? inventory.offhand.get(0)
            : slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? inventory.armor.get(slot.getIndex()) : super.getItemBySlot(slot);
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.selected, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.offhand.set(0, stack);
        else if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) inventory.armor.set(slot.getIndex(), stack);
        else super.setItemSlot(slot, stack);
    }
    public boolean hasPermissions(int level) { return false; }
    public boolean canUseGameMasterBlocks() { return abilities.instabuild && hasPermissions(2); }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Always false; the host checks for a spyglass in use.
     */
    public boolean isScoping() { return false; }
    public void stopFallFlying() { setPose(Pose.STANDING); }
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

}
