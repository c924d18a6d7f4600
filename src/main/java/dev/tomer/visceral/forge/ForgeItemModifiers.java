/*
 * Lets local listeners edit an item's attribute modifiers. It posts an ItemAttributeModifierEvent
 * whose methods work on a mutable copy of the original entries. A new ItemAttributeModifiers is
 * then built from that copy, keeping the original tooltip flag. When nothing listens, the original
 * object is returned as is and no copy is made.
 */
package dev.tomer.visceral.forge;

import dev.tomer.visceral.platform.SimpleEventBus;
import dev.tomer.visceral.platform.event.ItemAttributeModifierEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Posts an {@link ItemAttributeModifierEvent} on the local event bus so listeners can
 * adjust an item's attribute modifiers. Skipped when nothing listens.
 */
public final class ForgeItemModifiers {

    private ForgeItemModifiers() {
    }

    public static ItemAttributeModifiers modified(ItemStack stack, ItemAttributeModifiers original) {
        SimpleEventBus bus = ForgeEventBridge.local();
        if (!bus.hasListeners(ItemAttributeModifierEvent.class)) {
            return original;
        }
        // Listeners edit this copy, so the original object's list is never touched.
        List<ItemAttributeModifiers.Entry> entries = new ArrayList<>(original.modifiers());
        bus.post(new ItemAttributeModifierEvent(stack, null) {
            @Override
            public List<ItemAttributeModifiers.Entry> getModifiers() {
                // Listeners get a read-only view; the only way to change entries is
                // replaceModifier.
                return Collections.unmodifiableList(entries);
            }

            @Override
            public void replaceModifier(Holder<Attribute> attribute,
                                        AttributeModifier modifier,
                                        EquipmentSlotGroup slot) {
                // The first entry with the same attribute and modifier id is replaced in place,
                // taking the new slot; if none matches, the entry is appended. For example, with
                // one entry (damage, id x, MAINHAND), a call with (damage, id x, OFFHAND) still
                // leaves one entry, but a call with id y leaves two.
                for (int i = 0; i < entries.size(); i++) {
                    ItemAttributeModifiers.Entry e = entries.get(i);
                    if (e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id())) {
                        entries.set(i, new ItemAttributeModifiers.Entry(attribute, modifier, slot));
                        return;
                    }
                }
                entries.add(new ItemAttributeModifiers.Entry(attribute, modifier, slot));
            }
        });
        return new ItemAttributeModifiers(entries, original.showInTooltip());
    }
}
