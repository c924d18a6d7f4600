/*
 * Takes over the sneak edge check for a player who stands on a giant. When both GiantStand checks
 * pass, the vanilla method is skipped and GiantStand.backOff's vector becomes the result.
 * GiantStand.on is asked about the level first, so standing is only checked when that passes.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.size.GiantStand;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops a player crouching on a giant from being pulled back by the vanilla edge check.
 *
 * <p>{@code Player.maybeBackOffFromEdge} pulls a sneaking player back from any ledge. For a
 * player standing on a giant, {@link GiantStand} answers instead; if that fails the move is
 * left untouched.
 */
@Mixin(Player.class)
public abstract class PlayerStandEdgeMixin {

    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$noEdgeOnGiants(Vec3 move, MoverType type, CallbackInfoReturnable<Vec3> cir) {
        Player self = (Player) (Object) this;
        // Returning without setting a value lets the vanilla edge check run as usual.
        if (!GiantStand.on(self.level()) || !GiantStand.standing(self)) return;
        try {
            cir.setReturnValue(GiantStand.backOff(self, move, type));
        } catch (RuntimeException e) {
            LogOnce.warn("crouching on a giant", e);
            cir.setReturnValue(move);
        }
    }
}
