/*
 * Redirects the walks over an item's attribute modifiers inside ItemStack.forEachModifier (the
 * stack's own component, or its item's defaults), so each walk goes over what
 * ForgeItemModifiers.modified leaves after the local bus's listeners have had the modifiers.
 */
package dev.tomer.visceral.forge.mixin;

import dev.tomer.visceral.forge.ForgeItemModifiers;

import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Posts an item attribute modifier event on the local bus at the game's read of a stack's modifiers.
 */
@Mixin(ItemStack.class)
public abstract class ItemModifiersMixin {
	@Redirect(
		method = "forEachModifier(Lnet/minecraft/world/entity/EquipmentSlot;Ljava/util/function/BiConsumer;)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/component/ItemAttributeModifiers;forEach(Lnet/minecraft/world/entity/EquipmentSlot;Ljava/util/function/BiConsumer;)V"),
		require = 0
	)
	private void visceral$modifiers(final ItemAttributeModifiers modifiers, final EquipmentSlot slot,
			final BiConsumer<Holder<Attribute>, AttributeModifier> action) {
		ForgeItemModifiers.modified((ItemStack) (Object) this, modifiers).forEach(slot, action);
	}
}
