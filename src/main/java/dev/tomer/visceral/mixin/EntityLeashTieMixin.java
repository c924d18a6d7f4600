/*
 * Moves the anchor of a client-side mob's lead when Ties reports its hands as tied, and computes
 * the new offset from the entity's bounding box.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.tie.Ties;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Entity.getLeashOffset decides where a leash anchors on an entity. We use it to pull a tied
// mob's own lead in to the front of its body, so the rope reads as running from bound
// wrists instead of from the neck.
@Mixin(Entity.class)
public abstract class EntityLeashTieMixin {

    @Inject(method = "getLeashOffset(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void visceral$tiedWrists(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        try {
            // Only mobs with tied hands, and only on the client.
            if (self instanceof Mob && self.level().isClientSide() && Ties.handsTied(self)) {
                // The offset is in the entity's own frame, with z forward and y measured up from
                // the feet, so "down" is 42% of the height, not a drop. For a 0.6 by 1.95 body,
                // straight is 0.3 + 0.12 = 0.42 and down is about 0.82.
                double straight = self.getBbWidth() * 0.5 + 0.12;      // a touch out the front
                double down = self.getBbHeight() * 0.42;                // down by the wrists
                // Setting the return value replaces vanilla's offset entirely; partialTick is not
                // used.
                cir.setReturnValue(new Vec3(0.0, down, straight));
            }
        } catch (RuntimeException e) {
            // On any failure the vanilla offset is used, after a warning through LogOnce.
            LogOnce.warn("a tied mob's lead", e);
        }
    }
}
