/*
 * Wraps LivingEntity.dropFromLootTable at HEAD and RETURN, telling CarnivoreHunger when the
 * loot-table roll starts and ends. lootStart gets the damage source, while lootEnd gets only the
 * entity. Both run inside LogOnce.guard under the same label, and require = 0 lets loading go on
 * if the target is absent. A RETURN injection runs only on a normal return, so lootEnd is not
 * called if the roll throws.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.CarnivoreHunger;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link CarnivoreHunger} when a mob's loot-table drop starts and ends.
 */
@Mixin(LivingEntity.class)
public abstract class CarnivoreLootMixin {

    @Inject(method = "dropFromLootTable", at = @At("HEAD"), require = 0)
    private void visceral$carnivoreLootStart(DamageSource source, boolean byPlayer, CallbackInfo ci) {
        LogOnce.guard("an eaten mob's loot", () -> CarnivoreHunger.lootStart((LivingEntity) (Object) this, source));
    }

    @Inject(method = "dropFromLootTable", at = @At("RETURN"), require = 0)
    private void visceral$carnivoreLootEnd(DamageSource source, boolean byPlayer, CallbackInfo ci) {
        LogOnce.guard("an eaten mob's loot", () -> CarnivoreHunger.lootEnd((LivingEntity) (Object) this));
    }
}
