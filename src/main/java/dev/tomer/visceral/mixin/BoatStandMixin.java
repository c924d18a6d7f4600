/*
 * Adjusts the value Boat.getGroundFriction returns; with require = 0 the mixin still loads if the
 * target method is not found. Any RuntimeException is logged once and leaves vanilla's 0.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.size.GiantStand;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A boat standing on a giant's body gets ground friction 0.6 where vanilla found no ground (0).
 */
@Mixin(Boat.class)
public abstract class BoatStandMixin {

    @Inject(method = "getGroundFriction", at = @At("RETURN"), cancellable = true, require = 0)
    private void visceral$giantGround(CallbackInfoReturnable<Float> cir) {
        // Only where vanilla found no ground
        if (cir.getReturnValueF() != 0.0F) {
            return;
        }
        Boat self = (Boat) (Object) this;
        try {
            // GiantStand.on is checked first, so standing is only consulted when giant bodies are
            // switched on for this level.
            if (GiantStand.on(self.level()) && GiantStand.standing(self)) {
                cir.setReturnValue(0.6F);
            }
        } catch (RuntimeException e) {
            LogOnce.warn("a boat on a giant", e);
        }
    }
}
