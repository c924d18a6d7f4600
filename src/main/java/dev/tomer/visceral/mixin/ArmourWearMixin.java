/*
 * At the HEAD of ItemStack.hurtAndBreak, as the game calls it for a worn piece (its wearer and
 * slot), Armor.vanillaWear takes the wear into the piece's cells, and vanilla's durability loss is
 * cancelled where it did. Any other wear goes on through vanilla.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.combat.Armor;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the game's wear of worn armour in step with {@link Armor}'s cells.
 */
@Mixin(ItemStack.class)
public abstract class ArmourWearMixin {

    @Inject(method = "hurtAndBreak(ILnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$wear(int amount, LivingEntity wearer, EquipmentSlot slot, CallbackInfo ci) {
        if (Armor.vanillaWear((ItemStack) (Object) this, wearer, amount)) ci.cancel();
    }
}
