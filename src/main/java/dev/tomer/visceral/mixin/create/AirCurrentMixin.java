/*
 * At the start of each tick of a Create fan's air current, records it through FanCurrents.ticked,
 * so the currents running on the client can be found. Added by CreateMixinPlugin only when Create
 * is present; remap = false since the target is Create's.
 */
package dev.tomer.visceral.mixin.create;

import com.simibubi.create.content.kinetics.fan.AirCurrent;

import dev.tomer.visceral.compat.create.live.FanCurrents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notes each Create air current as it ticks.
 */
@Mixin(value = AirCurrent.class, remap = false)
public abstract class AirCurrentMixin {

    @Inject(method = "tick", at = @At("HEAD"), require = 0, remap = false)
    private void visceral$ticked(CallbackInfo ci) {
        FanCurrents.ticked((AirCurrent) (Object) this);
    }
}
