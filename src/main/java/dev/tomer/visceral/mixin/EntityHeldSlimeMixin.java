/*
 * Makes a slime that SlimeBrood reports as held answer true to canBeHitByProjectile, on the server
 * only and only while the slime is still in the world. The hook sits on Entity, so it runs for
 * every entity and returns at once for anything that is not a slime.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.SlimeBrood;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Slime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityHeldSlimeMixin {

    // A held slime can always be hit by a projectile.
    @Inject(method = "canBeHitByProjectile", at = @At("HEAD"), cancellable = true)
    private void visceral$heldSlimeIsShot(CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof Slime slime)) return;
        try {
            // on the server only, and only while the slime is still in the world
            if (slime.level().isClientSide() || slime.isRemoved()) return;
            // Only a true result is forced. When the slime is not held, the vanilla method
            // decides.
            if (SlimeBrood.isHeld(slime)) cir.setReturnValue(Boolean.TRUE);
        } catch (RuntimeException e) {
            // A failure in SlimeBrood is logged through LogOnce, and the vanilla answer stands.
            LogOnce.warn("a held slime and a projectile", e);
        }
    }
}
