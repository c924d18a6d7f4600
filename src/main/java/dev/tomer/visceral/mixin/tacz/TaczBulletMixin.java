/*
 * Just before TaCZ's onHitEntity sends its network message through NetworkHandler.sendToDimension,
 * TaczHits.markerLies is asked about this bullet. Cancelling a void method's callback returns from
 * onHitEntity at that point, so the send and everything after it are skipped.
 */
package dev.tomer.visceral.mixin.tacz;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.compat.TaczHits;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds back TaCZ's hit-marker message when TaczHits says the bullet did not really hit. */
@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class TaczBulletMixin {

    @Inject(method = "onHitEntity",
            at = @At(value = "INVOKE",
                    target = "Lcom/tacz/guns/network/NetworkHandler;sendToDimension(Ljava/lang/Object;Lnet/minecraft/world/entity/Entity;)V",
                    remap = false),
            cancellable = true, require = 0, remap = false)
    private void visceral$honestMarker(CallbackInfo ci) {
        try {
            // The mixin class is not an Entity at compile time, so the cast goes through Object;
            // at runtime this is the bullet entity.
            if (TaczHits.markerLies((Entity) (Object) this)) ci.cancel();
        } catch (RuntimeException e) {
            // On an exception nothing is cancelled, so the hit marker is sent as TaCZ would have
            // sent it.
            LogOnce.warn("TaCZ's hit marker", e);
        }
    }
}
