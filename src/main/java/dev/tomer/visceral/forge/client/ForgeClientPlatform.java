/*
 * Forge's side of the client platform services, with no state of its own: each method passes its
 * arguments straight on to a Forge entry point. The config screen factory is wrapped once when it
 * is registered. The armour texture and general armour model come from ForgeHooksClient, while the
 * humanoid armour model and the arm pose are asked of the stack's own client item extensions.
 */
package dev.tomer.visceral.forge.client;

import dev.tomer.visceral.forge.ForgePlatform;
import dev.tomer.visceral.platform.ClientPlatformServices;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Forge's client side: the config screen goes in as a {@link ConfigScreenHandler.ConfigScreenFactory}
 * extension point, and armour textures, models and arm poses are asked of Forge's hooks and the item's
 * client extensions.
 */
public final class ForgeClientPlatform implements ClientPlatformServices {
    @Override
    public void registerConfigScreen(BiFunction<Minecraft, Screen, Screen> factory) {
        // The supplier wraps the same BiFunction in a new ConfigScreenFactory each time it is
        // called. Registration goes to whatever mod context ForgePlatform.context() returns.
        ForgePlatform.context().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(factory));
    }

    @Override
    public ResourceLocation armorTexture(
            final LivingEntity entity, final ItemStack stack, final ArmorMaterial.Layer layer,
            final boolean inner, final EquipmentSlot slot
    ) {
        // The hook takes the slot before the layer and the inner flag, so the arguments are
        // reordered here rather than passed on in this method's order.
        return ForgeHooksClient.getArmorTexture(entity, stack, slot, layer, inner);
    }

    @Override
    public Model getArmorModel(
            final LivingEntity entity, final ItemStack stack, final EquipmentSlot slot,
            final HumanoidModel<?> original
    ) {
        // Unlike getHumanoidArmorModel, this goes through the hook and may return any Model, not
        // only a HumanoidModel.
        return ForgeHooksClient.getArmorModel(entity, stack, slot, original);
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(
        final LivingEntity entity, final ItemStack stack, final EquipmentSlot slot,
        final HumanoidModel<?> original
    ) {
        // The hook is skipped here: only the extensions that IClientItemExtensions.of finds for
        // this stack decide. The original model is handed along as the base to start from.
        return IClientItemExtensions.of(stack).getHumanoidArmorModel(entity, stack, slot, original);
    }

    @Override
    public HumanoidModel.ArmPose armPose(
        final LivingEntity entity, final InteractionHand hand, final ItemStack stack
    ) {
        // The pose depends on the stack's extensions as well as on the entity and the hand holding
        // it.
        return IClientItemExtensions.of(stack).getArmPose(entity, hand, stack);
    }
}
