/*
 * Stand-in for the host's net.minecraft.world.item.Item: one kind of item, only the members the mod calls. Its
 * properties become the default components of each stack of it; the actions a subclass overrides do nothing here.
 */
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    private final DataComponentMap components;

    public Item(Properties properties) { this.components = properties.components.build(); }

    public DataComponentMap components() { return components; }
    @Override public Item asItem() { return this; }
    public net.minecraft.core.Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return getDescription(); }

    /**
     * This stub always passes, even for food, unlike the game, where using an item with a food
     * component starts eating it when the player can eat.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseDuration) {}
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) { return stack; }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {}
    /**
     * This stub gives 0 ticks and no animation for food, unlike the game, where a food component
     * sets the eating time and the eat animation.
     */
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 0; }
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return false; }
    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) { return false; }
    public boolean isEnderMask(ItemStack stack, Player player, EnderMan enderman) { return false; }

    @Override public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? super.toString() : id.getPath(); }

    public static class Properties {
        /**
         * This stub sets only the stack size by default, unlike the game, whose default map also
         * carries rarity, lore, enchantments, repair cost and attribute modifiers.
         */
        final DataComponentMap.Builder components = new DataComponentMap.Builder().set(DataComponents.MAX_STACK_SIZE, 64);

        public <T> Properties component(DataComponentType<T> type, T value) { components.set(type, value); return this; }
        public Properties stacksTo(int n) { return component(DataComponents.MAX_STACK_SIZE, n); }
        public Properties durability(int n) { return component(DataComponents.MAX_DAMAGE, n).component(DataComponents.MAX_STACK_SIZE, 1).component(DataComponents.DAMAGE, 0); }
        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
        public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }
        public Properties fireResistant() { return component(DataComponents.FIRE_RESISTANT, true); }
    }

    /** What a tooltip is drawn for: the level it is seen in, if any. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        Level level();
    }
}
