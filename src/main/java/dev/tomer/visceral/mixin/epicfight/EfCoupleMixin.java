/*
 * Two RETURN injections read the boolean CoupleTPSCamera is about to return, give it to EfTurn as
 * input and write back EfTurn's answer. Because EfTurn receives Epic Fight's own answer, returning
 * it unchanged keeps Epic Fight's behaviour.
 */
package dev.tomer.visceral.mixin.epicfight;

import dev.tomer.visceral.client.EfTurn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets EfTurn overrule Epic Fight's answers on whether the third-person camera couples to the body
 * and whether the player is only moving. Without Epic Fight the target is missing and nothing is applied.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.event.types.CoupleTPSCamera", remap = false)
public abstract class EfCoupleMixin {

    @Inject(method = "shouldCoupleCamera()Z", at = @At("RETURN"),
            cancellable = true, require = 0, remap = false)
    private void visceral$coupleWhileHolding(CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the primitive boolean result directly, without boxing it.
        boolean said = cir.getReturnValueZ();
        boolean now = EfTurn.shouldCouple(said);
        // The return value is only written when EfTurn disagrees, so an agreeing answer leaves the
        // original return untouched.
        if (now != said) cir.setReturnValue(now);
    }

    @Inject(method = "isOnlyMoving()Z", at = @At("RETURN"),
            cancellable = true, require = 0, remap = false)
    private void visceral$notWalkingOnlyWhileHolding(CallbackInfoReturnable<Boolean> cir) {
        boolean said = cir.getReturnValueZ();
        // Same pattern as shouldCoupleCamera: Epic Fight's result goes in, and only a changed
        // answer is written back.
        boolean now = EfTurn.isOnlyMoving(said);
        if (now != said) cir.setReturnValue(now);
    }
}
