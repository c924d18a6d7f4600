/*
 * At the start of each tick of a Create press's behaviour, hands it to CreateBodies.press, which
 * starts an idle press over a body and strikes on the tick the head reaches the bottom. Added by
 * CreateMixinPlugin only when Create is present; remap = false since the target is Create's.
 */
package dev.tomer.visceral.mixin.create;

import com.simibubi.create.content.kinetics.press.PressingBehaviour;

import dev.tomer.visceral.compat.create.live.CreateBodies;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a Create press work on dead bodies.
 */
@Mixin(value = PressingBehaviour.class, remap = false)
public abstract class PressingBehaviourMixin {

    @Inject(method = "tick", at = @At("HEAD"), require = 0, remap = false)
    private void visceral$press(CallbackInfo ci) {
        CreateBodies.press((PressingBehaviour) (Object) this);
    }
}
