/*
 * Stand-in for the host's net.minecraft.world.item.ItemStack: an item, a count and the stack's components, only the
 * members the mod calls. A stack starts from its item's default components.
 */
package net.minecraft.world.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, null);
    /** Written as its saved compound in the binary tag format; an empty stack is an empty compound. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        // Reads back the compound written by encode, whereas the game's codec sends a count, an
        // item and a component patch.
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            try { return parseOptional(buf.registryAccess(), NbtIo.read(new DataInputStream(new ByteArrayInputStream(buf.readByteArray(Integer.MAX_VALUE))))); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { NbtIo.write(stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(buf.registryAccess()), new DataOutputStream(out)); }
            catch (IOException e) { throw new UncheckedIOException(e); }
            buf.writeByteArray(out.toByteArray());
        }
    };

    private final Item item;
    private int count;
    private final DataComponentMap components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this(item == null ? null : item.asItem(), count, null); }
    private ItemStack(Item item, int count, DataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components != null ? components.copy() : item == null ? DataComponentMap.empty() : item.components().copy();
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { count = n; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    public ItemStack split(int n) { int k = Math.min(n, getCount()); ItemStack out = copyWithCount(k); shrink(k); return out; }
    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n, components); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    public <T> T get(DataComponentType<? extends T> type) { return components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = components.get(type); return v == null ? fallback : v; }
    public boolean has(DataComponentType<?> type) { return components.has(type); }
    public <T> T set(DataComponentType<? super T> type, T value) { return components.set(type, value); }
    public <T> T remove(DataComponentType<? extends T> type) { T was = components.get(type); components.set(type, null); return was; }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) { return set(type, change.apply(getOrDefault(type, fallback))); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    /**
     * Only the maximum damage counts here; the game's stack also needs a damage component and no
     * unbreakable component.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public int getDamageValue() { return clampDamage(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, clampDamage(damage, getMaxDamage())); }
    private static int clampDamage(int v, int max) { return Math.max(0, Math.min(v, max)); }
    public int getUseDuration(net.minecraft.world.entity.LivingEntity user) { return getItem().getUseDuration(this, user); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public boolean hasFoil() { return getItem().isFoil(this); }
    public boolean canPerformAction(net.minecraftforge.common.ToolAction action) { return getItem().canPerformAction(this, action); }
    /** Wears the stack down; it breaks, and is used up, once its damage reaches its durability. */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity wearer, net.minecraft.world.entity.EquipmentSlot slot) {
        // Unbreaking, creative mode and the break sound and event play no part here, unlike in the
        // game's stack.
        if (!isDamageableItem() || amount <= 0) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) shrink(1);
    }
    public void forEachModifier(net.minecraft.world.entity.EquipmentSlot slot, java.util.function.BiConsumer<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY).forEach(slot, action);
    }
    public boolean isEnchanted() { ItemEnchantments e = get(DataComponents.ENCHANTMENTS); return e != null && !e.isEmpty(); }
    public Component getHoverName() { Component name = get(DataComponents.CUSTOM_NAME); return name != null ? name : getItem().getName(this); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components)); }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        // Every component is saved, defaults included, whereas the game's stack saves only its
        // changes from the item's defaults.
        CompoundTag saved = components.save();
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        stack.components.load(tag.getCompound("components"));
        return stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
    /**
     * Hashes by item and count, where the game's stack keeps Object's identity hash; equals is not
     * overridden, so it still compares identity.
     */
    @Override public int hashCode() { return Objects.hash(item, count); }
}
