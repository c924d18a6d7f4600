/*
 * At the start of each activation of a Create deployer, that is once per punch or use, hands it to
 * CreateBodies.deployer, which strikes one body part in reach when the deployer punches. Added by
 * CreateMixinPlugin only when Create is present; remap = false since the target is Create's.
 */
package dev.tomer.visceral.mixin.create;

import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;

import dev.tomer.visceral.compat.create.live.CreateBodies;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a punching Create deployer strike dead bodies.
 */
@Mixin(value = DeployerBlockEntity.class, remap = false)
public abstract class DeployerBlockEntityMixin {

    @Inject(method = "activate", at = @At("HEAD"), require = 0, remap = false)
    private void visceral$punch(CallbackInfo ci) {
        CreateBodies.deployer((DeployerBlockEntity) (Object) this);
    }
}
