/*
 * Wraps Mob.serverAiStep: MobTicks.beforeAi runs at its HEAD and cancels the AI step when it
 * answers true, and MobTicks.afterAi runs at its TAIL, so afterAi runs only on a tick whose AI ran.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.hit.MobTicks;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs {@link MobTicks} around a mob's server AI step.
 */
@Mixin(Mob.class)
public abstract class MobAiMixin {

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void visceral$beforeAi(CallbackInfo ci) {
        if (MobTicks.beforeAi((Mob) (Object) this)) ci.cancel();
    }

    @Inject(method = "serverAiStep", at = @At("TAIL"))
    private void visceral$afterAi(CallbackInfo ci) {
        MobTicks.afterAi((Mob) (Object) this);
    }
}
