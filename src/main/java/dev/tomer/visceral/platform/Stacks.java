/*
 * Moves item stacks to and from NBT and network buffers and reads their data components. Loading
 * first passes a tag through upgrade, so old-format saved stacks go through the data fixer before
 * parsing. The overloads without registries and the buffer methods find registries from the
 * running game and throw IllegalStateException when there are none. Everything else wraps one
 * ItemStack or data-component call.
 */
package dev.tomer.visceral.platform;

import com.mojang.serialization.Dynamic;

import dev.tomer.visceral.platform.client.ClientRegistries;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;

/**
 * Item stack helpers: NBT and buffer serialisation, upgrading of old saved stacks, and component lookups.
 */
public final class Stacks {
  /**
   * The data version passed to the fixer as the starting point for old-format stacks.
   */
  private static final int DATA_VERSION_1_20_1 = 3465;

  private Stacks() {}

  public static CompoundTag save(ItemStack stack, HolderLookup.Provider registries) {
    // An empty stack saves as an empty compound, which has no Count key, so load hands it straight
    // to parseOptional and gets an empty stack back.
    return stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(registries);
  }

  public static ItemStack load(CompoundTag tag, HolderLookup.Provider registries) {
    // upgrade must run first because parseOptional reads only the current format.
    return ItemStack.parseOptional(registries, upgrade(tag));
  }

  /** live-game overload — only valid once a server or client is running */
  public static CompoundTag save(ItemStack stack) {
    return save(stack, registries());
  }

  /** live-game overload — only valid once a server or client is running */
  public static ItemStack load(CompoundTag tag) {
    return load(tag, registries());
  }

  /** the live registries: the server's once there is one, otherwise the client's */
  public static HolderLookup.Provider registries() {
    // The server is tried first, so in a singleplayer game the integrated server's registries are
    // used even on the physical client.
    MinecraftServer server = Platform.services().currentServer();
    if (server != null) return server.registryAccess();
    if (Platform.services().isPhysicalClient()) return ClientRegistries.get();
    // Reached on a dedicated server before its server instance exists, for example.
    throw new IllegalStateException("Visceral: no registries yet");
  }

  /**
   * A stack saved in the old format (with a capitalised {@code Count}) is run through the data fixer from the 1.20.1
   * data version to the current one; any other tag comes back unchanged.
   */
  static CompoundTag upgrade(CompoundTag tag) {
    // Only the presence of the Count key is checked, whatever its tag type.
    if (!tag.contains("Count")) return tag;
    // The fixer returns a Dynamic whose value is cast back to a compound.
    return (CompoundTag) DataFixers.getDataFixer().update(
        References.ITEM_STACK,
        new Dynamic<>(NbtOps.INSTANCE, tag),
        DATA_VERSION_1_20_1,
        SharedConstants.getCurrentVersion().getDataVersion().getVersion()).getValue();
  }

  public static void write(FriendlyByteBuf buf, ItemStack stack) {
    // The optional codec lets an empty stack be written and read back as empty.
    ItemStack.OPTIONAL_STREAM_CODEC.encode(registryBuf(buf), stack);
  }

  public static ItemStack read(FriendlyByteBuf buf) {
    return ItemStack.OPTIONAL_STREAM_CODEC.decode(registryBuf(buf));
  }

  /** a buffer that is not already registry-aware is wrapped with the running server's registries */
  static RegistryFriendlyByteBuf registryBuf(FriendlyByteBuf buf) {
    if (buf instanceof RegistryFriendlyByteBuf r) return r;
    MinecraftServer server = Platform.services().currentServer();
    // Unlike registries(), there is no client fallback, so on a client with no integrated server a
    // plain buffer throws.
    if (server == null) throw new IllegalStateException("Visceral: an item in a buffer with no registries");
    return new RegistryFriendlyByteBuf(buf, server.registryAccess());
  }

  /**
   * Reading a container: every stack in {@code Items} is upgraded in place before the container is parsed.
   */
  public static void loadAll(CompoundTag tag, NonNullList<ItemStack> into, HolderLookup.Provider registries) {
    // Type 10 is the NBT compound id, so only compound entries are read.
    ListTag items = tag.getList("Items", 10);
    // Each entry is replaced by its upgraded copy in the tag itself, so ContainerHelper then reads
    // current-format stacks.
    for (int i = 0; i < items.size(); i++) items.set(i, upgrade(items.getCompound(i)));
    ContainerHelper.loadAllItems(tag, into, registries);
  }

  public static void saveAll(CompoundTag tag, NonNullList<ItemStack> from, HolderLookup.Provider registries) {
    ContainerHelper.saveAllItems(tag, from, registries);
  }

  public static boolean sameItemSameData(ItemStack first, ItemStack second) {
    return ItemStack.isSameItemSameComponents(first, second);
  }

  /** a stack with no potion effects yields none */
  public static Iterable<MobEffectInstance> potionEffects(ItemStack stack) {
    // Falls back to PotionContents.EMPTY, so the result is never null.
    return stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getAllEffects();
  }

  public static boolean fireResistant(ItemStack stack) {
    return stack.has(DataComponents.FIRE_RESISTANT);
  }

  /** The stack's food component; the eater is not used here. */
  @Nullable
  public static FoodProperties food(ItemStack stack, @Nullable LivingEntity eater) {
    return stack.get(DataComponents.FOOD);
  }

  /** by the item tag rather than a hard-coded list, so items added to the tag count too */
  public static boolean meat(ItemStack stack) {
    return stack.is(ItemTags.MEAT);
  }

  public static boolean edible(ItemStack stack) {
    return stack.has(DataComponents.FOOD);
  }

  public static int useDuration(ItemStack stack, LivingEntity user) {
    return stack.getUseDuration(user);
  }

  public static void hurt(ItemStack stack, int amount, LivingEntity wearer, EquipmentSlot slot) {
    stack.hurtAndBreak(amount, wearer, slot);
  }

  public static EquipmentSlot slot(InteractionHand hand) {
    // Any hand other than MAIN_HAND maps to OFFHAND.
    return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
  }
}
