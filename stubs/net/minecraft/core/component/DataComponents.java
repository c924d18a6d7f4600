/*
 * Stand-in for the host's net.minecraft.core.component.DataComponents: the item component kinds the mod names,
 * and those the stand-in's item properties set.
 */
package net.minecraft.core.component;

import java.util.List;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = saved("custom_data");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = saved("block_entity_data");
    /**
     * From here down the kinds have no save or load conversion and are left out of SAVED, unlike
     * the host, where each of these kinds is persistent and stored with its stack.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = new DataComponentType<>("max_stack_size", null, null);
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("max_damage", null, null);
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage", null, null);
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name", null, null);
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food", null, null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new DataComponentType<>("attribute_modifiers", null, null);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("enchantments", null, null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("potion_contents", null, null);
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = new DataComponentType<>("block_state", null, null);
    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR = new DataComponentType<>("dyed_color", null, null);
    public static final DataComponentType<Boolean> FIRE_RESISTANT = new DataComponentType<>("fire_resistant", null, null);

    /** The kinds written with a stack when it is saved. */
    static final List<DataComponentType<?>> SAVED = List.of(CUSTOM_DATA, BLOCK_ENTITY_DATA);

    private static DataComponentType<CustomData> saved(String name) {
        Function<Tag, CustomData> load = t -> CustomData.of((CompoundTag) t);
        return new DataComponentType<>(name, CustomData::copyTag, load);
    }
}
