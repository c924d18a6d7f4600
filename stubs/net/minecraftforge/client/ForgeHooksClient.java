/*
 * Stand-in for the host's net.minecraftforge.client.ForgeHooksClient: only the members the mod calls.
 */
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ForgeHooksClient {
    /** The layer's texture: its asset's armour sheet, layer 2 for the inner (leggings) model, else layer 1. */
    public static ResourceLocation getArmorTexture(LivingEntity entity, ItemStack stack, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        ResourceLocation asset = layer.assetName();
        return ResourceLocation.fromNamespaceAndPath(asset.getNamespace(),
                "textures/models/armor/" + asset.getPath() + "_layer_" + (inner ? 2 : 1) + layer.suffix() + ".png");
    }

    public static Model getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        return IClientItemExtensions.of(stack).getHumanoidArmorModel(entity, stack, slot, original);
    }
}
