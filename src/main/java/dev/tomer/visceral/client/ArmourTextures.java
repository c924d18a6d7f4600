/*
 * Picks texture locations for a worn armour piece from its material's layer list. The base always
 * comes from layer 0. The overlay comes from layer 1, but only for dyed pieces with at least two
 * layers. tint supplies the colour to multiply in. Every texture lookup goes through
 * Platform.client().armorTexture, with the inner-model flag set only for leggings.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.platform.Platform;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Resolves the textures of a worn armour piece from its material's layers,
 * through the platform's client hooks.
 */
public final class ArmourTextures {
    private ArmourTextures() {}

    /** The base texture: the material's first layer. */
    public static ResourceLocation base(HumanoidArmorLayer<?, ?, ?> layer,
                                        LivingEntity entity, ItemStack stack, EquipmentSlot slot) {
        // Precondition: the stack holds an ArmorItem whose material has at least one layer. base
        // does not check this, unlike dyed.
        ArmorItem item = (ArmorItem) stack.getItem();
        List<ArmorMaterial.Layer> layers =
                item.getMaterial().value().layers();
        // Index 0 is the base layer; leggings use the inner-model texture.
        return Platform.client().armorTexture(entity, stack, layers.get(0), slot == EquipmentSlot.LEGS, slot);
    }

    /** The overlay texture of a dyed piece (its second layer), or null to skip. */
    @Nullable
    public static ResourceLocation overlay(HumanoidArmorLayer<?, ?, ?> layer,
                                           LivingEntity entity, ItemStack stack, EquipmentSlot slot) {
        // Passing dyed also guarantees that the stack holds an ArmorItem, so the cast below holds.
        if (!dyed(stack)) return null;
        ArmorItem item = (ArmorItem) stack.getItem();
        List<ArmorMaterial.Layer> layers =
                item.getMaterial().value().layers();
        // A material with a single layer has no overlay.
        if (layers.size() < 2) return null;
        return Platform.client().armorTexture(entity, stack, layers.get(1), slot == EquipmentSlot.LEGS, slot);
    }

    /** True for armour whose first material layer is dyeable. */
    public static boolean dyed(ItemStack stack) {
        if (!(stack.getItem() instanceof ArmorItem item)) return false;
        List<ArmorMaterial.Layer> layers =
                item.getMaterial().value().layers();
        // A material with no layers is never treated as dyed.
        return !layers.isEmpty() && layers.get(0).dyeable();
    }

    /** The dye colour with an undyed default of 0xA06540, alpha stripped; white when not dyeable. */
    public static int tint(ItemStack stack) {
        if (!dyed(stack)) return 0xFFFFFF;
        // An undyed but dyeable stack gives 0xFFA06540 & 0xFFFFFF = 0xA06540; a dyed one gives its
        // colour with the alpha byte dropped.
        return DyedItemColor.getOrDefault(stack, 0xFFA06540) & 0xFFFFFF;
    }
}
