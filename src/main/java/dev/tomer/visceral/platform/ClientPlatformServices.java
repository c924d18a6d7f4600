/*
 * Client hooks that the loaders fill in. The config screen factory and the armour models must be
 * supplied, while HUD placement, arm pose, overlay render state and armour texture have
 * vanilla-based defaults that an implementation may override.
 */
package dev.tomer.visceral.platform;

import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side seams the loaders differ on, kept out of common so that code can
 * mention them without linking the loaders' client classes.
 */
public interface ClientPlatformServices {
    void registerConfigScreen(BiFunction<Minecraft, Screen, Screen> factory);

    default boolean hudSurvival() {
        Minecraft m = Minecraft.getInstance();
        // False while no game mode is set, when the player cannot be hurt in the current mode, or
        // when the camera is not a player, for example while spectating another mob.
        return m.gameMode != null && m.gameMode.canHurtPlayer() && m.getCameraEntity() instanceof Player;
    }

    default int hudTakeRight(int screenHeight, int size) {
        // The top edge for a HUD element of the given height: screenHeight 240 and size 9 give
        // 182.
        return screenHeight - 49 - size;
    }

    /** A custom arm pose for the held stack, or null for none. */
    default @Nullable net.minecraft.client.model.HumanoidModel.ArmPose armPose(
            net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.item.ItemStack stack) {
        return null;
    }

    default void hudOverlayState() {
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        // Turns blending on with the default function and depth testing off, so the overlay draws
        // translucently over what is already on screen; nothing here restores the previous state.
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
    }

    default int hudTakeLeft(int screenHeight, int size) {
        return screenHeight - 49 - size;
    }

    Model getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original);

    HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                           EquipmentSlot slot, HumanoidModel<?> original);

    default net.minecraft.resources.ResourceLocation armorTexture(
            net.minecraft.world.entity.LivingEntity entity,
            net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.item.ArmorMaterial.Layer layer, boolean inner,
            net.minecraft.world.entity.EquipmentSlot slot) {
        return layer.texture(inner);
    }
}
