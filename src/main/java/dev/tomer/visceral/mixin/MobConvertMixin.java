/*
 * Runs SerumUpkeep.turning at the HEAD of Mob.convertTo, before the old body is discarded and its
 * effects are cleared, so the conversion's carry still finds the serums the old body held. It
 * covers the game's own conversions and the mod's, which go through convertTo as well.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.chem.SerumUpkeep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Notes a converting mob's effects for {@link SerumUpkeep} before its body goes.
 */
@Mixin(Mob.class)
public abstract class MobConvertMixin {

    @Inject(method = "convertTo", at = @At("HEAD"), require = 0)
    private void visceral$turning(EntityType<?> type, boolean keepEquipment, CallbackInfoReturnable<?> cir) {
        SerumUpkeep.turning((Mob) (Object) this);
    }
}
