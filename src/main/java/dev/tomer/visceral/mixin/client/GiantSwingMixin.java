/*
 * After vanilla has worked out a living entity's swing duration, that value is replaced for
 * client-side players by GiantHands.swingTicks of the duration and the player's GiantHands scale.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.client.GiantHands;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Slows a giant player's swing on the client.
 *
 * <p>For players larger than normal, the swing duration is stretched by {@link GiantHands#swingTicks}.
 */
@Mixin(LivingEntity.class)
public abstract class GiantSwingMixin {

    @Inject(method = "getCurrentSwingDuration", at = @At("RETURN"), cancellable = true, require = 0)
    private void visceral$heavySwing(CallbackInfoReturnable<Integer> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The level is checked for null before isClientSide is called. Servers, non-players and
        // entities with no level keep the vanilla duration.
        if (!(self instanceof Player) || self.level() == null || !self.level().isClientSide()) return;
        double s = GiantHands.scale(self);
        // A scale of 1.0 or less leaves the duration alone, so smaller players do not swing
        // faster.
        if (s > 1.0) cir.setReturnValue(GiantHands.swingTicks(cir.getReturnValue(), s));
    }
}
