/*
 * Hooks both ends of a trident's entity hit. At the head, the client drops its own handling of
 * living targets. At the return, TridentSticks.afterHit runs on whichever side got through. On the
 * server the head hook never cancels, so vanilla's hit handling always runs before afterHit there.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.TridentSticks;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sticks a thrown trident in what it hits.
 *
 * <p>Hits on living entities are left to the server; after a hit, {@link TridentSticks}
 * decides whether the trident stays in.
 */
@Mixin(ThrownTrident.class)
public abstract class ThrownTridentStickMixin {

    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void visceral$serverDecides(EntityHitResult result, CallbackInfo ci) {
        ThrownTrident self = (ThrownTrident) (Object) this;
        // Non-living targets still run vanilla on the client. A cancelled call returns at once and
        // also skips the RETURN hook below.
        if (self.level().isClientSide() && result.getEntity() instanceof LivingEntity) ci.cancel();
    }

    @Inject(method = "onHitEntity", at = @At("RETURN"))
    private void visceral$staysIn(EntityHitResult result, CallbackInfo ci) {
        try {
            TridentSticks.afterHit((ThrownTrident) (Object) this, result);
        } catch (RuntimeException e) {
            // A failure in afterHit is logged and ignored; vanilla's hit has already finished by
            // then.
            LogOnce.warn("a trident going in", e);
        }
    }
}
