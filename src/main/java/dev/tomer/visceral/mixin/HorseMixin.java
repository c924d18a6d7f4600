/*
 * After a horse's armour slot is set, Barding.rescale adjusts the protection for the new armour. A
 * failure is logged and leaves the armour equipped as vanilla set it.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.armour.Barding;

import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Horse.class)
public abstract class HorseMixin {

    // Rescale the armour's protection as soon as it is put on.
    @Inject(method = "setArmorEquipment", at = @At("TAIL"), require = 0)
    private void visceral$wornArmour(ItemStack stack, CallbackInfo ci) {
        try {
            // Injected at TAIL, so the new stack is already in place when rescale reads it.
            Barding.rescale((Horse) (Object) this);
        } catch (RuntimeException e) {
            LogOnce.warn("horse armour's protection", e);
        }
    }
}
