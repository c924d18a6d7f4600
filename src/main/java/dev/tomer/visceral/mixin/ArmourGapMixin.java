/*
 * At the HEAD of LivingEntity.getDamageAfterArmorAbsorb, a blow that Armor resolved cell by cell
 * keeps its whole amount, since the cells already stood for the armour, and a blow that landed in
 * a gap is reduced only by the armour of what is not worn there, through Armor.afterGap. Any other
 * blow goes on through vanilla's armour.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.combat.Armor;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link Armor}'s resolution of a blow stand in for vanilla's armour reduction.
 */
@Mixin(LivingEntity.class)
public abstract class ArmourGapMixin {

    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$armour(DamageSource source, float amount, CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (Armor.skipsVanillaArmour(self, source)) cir.setReturnValue(amount);
        else if (Armor.onGap(self, source)) cir.setReturnValue(Armor.afterGap(self, source, amount));
    }
}
