/*
 * Hooks the combat tracker that belongs to one living entity, the shadowed mob. Before a death
 * message is built, Dying.deathMessage may supply one that replaces it. Every recorded hit is also
 * passed to JCraftHits with its source and amount. Both hooks use require = 0, so a missing target
 * method skips the hook instead of failing the load.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.compat.JCraftHits;
import dev.tomer.visceral.hit.Dying;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CombatTracker.class)
public abstract class CombatTrackerMixin {

    /**
     * The entity this tracker belongs to, handed to both Dying and JCraftHits.
     */
    @Shadow
    @Final
    private LivingEntity mob;

    @Inject(method = "getDeathMessage", at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$dyingMessage(CallbackInfoReturnable<Component> cir) {
        Component kept = Dying.deathMessage(this.mob);
        // A null from Dying leaves vanilla to build the message. Any other value cancels the
        // vanilla method and is returned as it is.
        if (kept != null) cir.setReturnValue(kept);
    }

    // Every recorded hit is passed on to the JCraft compat.
    @Inject(method = "recordDamage", at = @At("HEAD"), require = 0)
    private void visceral$recordDamage(DamageSource source, float damage, CallbackInfo ci) {
        JCraftHits.recorded(this.mob, source, damage);
    }
}
