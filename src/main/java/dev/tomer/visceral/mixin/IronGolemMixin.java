/*
 * Three hooks share two fields on each golem across one doHurtTarget call. The hook at the head
 * records whether the target was already downed, and the hook at setDeltaMovement records the
 * target's motion just before the throw. The hook at the return restores that motion when
 * Knockdowns.tookTheBlow agrees.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.hit.Knockdowns;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Undoes the iron golem's toss when Knockdowns says the target took the blow.
@Mixin(IronGolem.class)
public abstract class IronGolemMixin {

    /**
     * The target's downed state at the head of the blow, passed to tookTheBlow afterwards.
     */
    @Unique
    private boolean visceral$wasDown;

    @Unique
    private Vec3 visceral$beforeToss;

    @Inject(method = "doHurtTarget", at = @At("HEAD"))
    private void visceral$beforeBlow(Entity target, CallbackInfoReturnable<Boolean> cir) {
        visceral$wasDown = Knockdowns.isDowned(target);
        // Cleared at each head, so a blow that never reaches setDeltaMovement leaves nothing to
        // restore.
        visceral$beforeToss = null;
    }

    // The throw is a setDeltaMovement on the target: remember its motion before that lands.
    @Inject(method = "doHurtTarget", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private void visceral$beforeTheToss(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // Each such call in doHurtTarget overwrites this field, so the motion before the last of
        // them is what gets kept.
        visceral$beforeToss = target.getDeltaMovement();
    }

    @Inject(method = "doHurtTarget", at = @At("RETURN"))
    private void visceral$afterBlow(Entity target, CallbackInfoReturnable<Boolean> cir) {
        Vec3 b = visceral$beforeToss;
        // Cleared before use, so a later blow cannot restore this motion.
        visceral$beforeToss = null;
        if (b != null && Knockdowns.tookTheBlow(target, visceral$wasDown)) {
            target.setDeltaMovement(b);
        }
    }
}
