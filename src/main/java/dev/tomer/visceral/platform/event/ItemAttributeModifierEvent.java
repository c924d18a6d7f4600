/*
 * Exposes the attribute modifiers of a stack for one equipment slot; the abstract list and replace
 * methods are left to the platform subclass. Stack and slot are fixed at construction and only
 * read back.
 */
package dev.tomer.visceral.platform.event;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Exposes an item's attribute modifiers for a given {@link EquipmentSlot}; listeners may change them via {@link #replaceModifier}. */
public abstract class ItemAttributeModifierEvent extends Event {
	private final ItemStack stack;
	private final EquipmentSlot slotType;

	protected ItemAttributeModifierEvent(ItemStack stack, EquipmentSlot slotType) {
		this.stack = stack;
		this.slotType = slotType;
	}

	public ItemStack getItemStack() {
		return stack;
	}

	public EquipmentSlot getSlotType() {
		return this.slotType;
	}

	/**
	 * How the list is built, and whether it is a copy, is up to the implementation.
	 */
	public abstract List<ItemAttributeModifiers.Entry> getModifiers();

	/**
	 * The slot here is an EquipmentSlotGroup, whereas getSlotType gives a single EquipmentSlot.
	 */
	public abstract void replaceModifier(Holder<Attribute> attribute, AttributeModifier modifierToReplace, EquipmentSlotGroup slot);
}
