/*
 * Wraps vanilla's attribute and modifier calls in helpers keyed by UUID, so calling code never
 * handles ResourceLocation ids. Every UUID becomes its component id through id(UUID). make, is,
 * get, remove and removePermanent all go through it, so a modifier made with a UUID is found and
 * removed by that same UUID. make also records the modifier's name in a shared concurrent map that
 * visceral() reads back. The stack-level helpers either overwrite the main-hand damage and speed
 * modifiers or walk and sum the modifiers an item gives in a slot.
 */
package dev.tomer.visceral.platform;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Attributes and their modifiers. Attributes are passed in as plain {@link Object}s holding
 * a {@link Holder} of the attribute.
 * <p>
 * Modifiers are identified by a {@link UUID} in calling code, but the live component identifies
 * them by a {@link ResourceLocation}; {@link #id(UUID)} bridges the two, to one fixed id per
 * UUID.
 * <p>
 * The operation constants are the vanilla operation objects themselves. */
public final class AttributeMods {

  private AttributeMods() {}

  @Nullable
  public static AttributeInstance instance(LivingEntity entity, @Nullable Object attribute) {
    // The attribute must be a Holder<Attribute>; any other object fails the unchecked cast with a
    // ClassCastException. A null attribute gives null and never reaches the entity.
    return attribute == null ? null : entity.getAttribute((Holder<Attribute>) attribute);
  }

  /** The same lookup off an {@link AttributeMap}. */
  @Nullable
  public static AttributeInstance instance(AttributeMap map, @Nullable Object attribute) {
    return attribute == null ? null : map.getInstance((Holder<Attribute>) attribute);
  }

  /** The vanilla attribute held by a shared attribute reference. */
  public static Attribute value(Object attribute) {
    return ((Holder<Attribute>) attribute).value();
  }

  /** The attribute component's identity for a modifier UUID, in the vanilla namespace. */
  public static ResourceLocation id(UUID uuid) {
    // The id depends only on the UUID, so every helper below derives the same id for the same UUID
    // and they agree on which modifier is meant.
    return Ids.vanilla(uuid.toString().toLowerCase(java.util.Locale.ROOT));
  }

  public static AttributeModifier make(UUID id, String name, double amount, AttributeModifier.Operation op) {
    // putIfAbsent keeps the first name for each id: make(u, "visceral_a", ...) followed by make(u,
    // "other", ...) leaves visceral_a recorded, so visceral() stays true for that id.
    NAMES.putIfAbsent(id(id), name); // the name the modifier was made with, kept for visceral()
    return new AttributeModifier(id(id), amount, op);
  }

  public static double amount(AttributeModifier modifier) {
    return modifier.amount();
  }

  public static AttributeModifier.Operation operation(AttributeModifier modifier) {
    return modifier.operation();
  }

  /** Identity is the id derived from the UUID. */
  public static boolean is(AttributeModifier modifier, UUID id) {
    return modifier.id().equals(id(id));
  }

  @Nullable
  public static AttributeModifier get(AttributeInstance attribute, UUID id) {
    return attribute.getModifier(id(id));
  }

  /** Sets a stack's main-hand attack damage and attack speed modifiers. */
  public static void mainHand(net.minecraft.world.item.ItemStack stack, double damage, double speed) {
    // Replaces the whole modifiers component, so any other modifier the stack carried is gone
    // afterwards. Both entries use vanilla's base attack ids with ADD_VALUE, so the amounts add
    // onto the wielder's base attribute values.
    stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
      .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage,
        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
      .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed,
        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
      .build());
  }

  /** The name each modifier was made with, off {@link #make}; tells this mod's modifiers
   * apart where the id alone cannot. */
  private static final java.util.Map<ResourceLocation, String> NAMES = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * True only for ids that make recorded under a name starting with visceral. A modifier that
   * never went through make in this process, such as one read back from saved data, gives false.
   */
  public static boolean visceral(AttributeModifier modifier) {
    String name = NAMES.get(modifier.id());
    return name != null && name.startsWith("visceral");
  }

  public static void remove(AttributeInstance attribute, UUID id) {
    attribute.removeModifier(id(id));
  }

  /** Removes the modifier the same way as {@link #remove}. */
  public static void removePermanent(AttributeInstance attribute, UUID id) {
    attribute.removeModifier(id(id));
  }

  /** Walks every attribute modifier the stack gives in the slot. */
  public static void forEachModifier(net.minecraft.world.item.ItemStack stack,
                                     net.minecraft.world.entity.EquipmentSlot slot,
                                     java.util.function.BiConsumer<Holder<Attribute>, AttributeModifier> action) {
    stack.forEachModifier(slot, action);
  }

  /** The flat sum an item gives to one attribute, walked off that component. */
  public static double added(net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot,
                             Holder<Attribute> attribute) {
    // A one-slot array is used because the lambda cannot assign a local. Only ADD_VALUE modifiers
    // on this exact attribute count: +3 and +2 damage plus a 0.1 multiply-total give 5.0, and a
    // stack with none gives 0.
    double[] sum = {0};
    forEachModifier(stack, slot, (a, m) -> {
      if (a.equals(attribute) && m.operation() == ADDITION) sum[0] += m.amount();
    });
    return sum[0];
  }

  public static final AttributeModifier.Operation ADDITION = AttributeModifier.Operation.ADD_VALUE;
  public static final AttributeModifier.Operation MULTIPLY_TOTAL = AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
  public static final AttributeModifier.Operation MULTIPLY_BASE = AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
}
