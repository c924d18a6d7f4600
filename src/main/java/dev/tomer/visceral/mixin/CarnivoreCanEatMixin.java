/*
 * Hooks the return of Player.canEat and can only turn a false into true; a true from vanilla is
 * never changed, and require = 0 keeps loading from failing if the method is absent.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.chem.CarnivoreHunger;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a Carnivore eat when vanilla's {@code canEat} says no but {@link CarnivoreHunger#mayEat} says yes.
 */
@Mixin(Player.class)
public abstract class CarnivoreCanEatMixin {

    @Inject(method = "canEat", at = @At("RETURN"), cancellable = true, require = 0)
    private void visceral$carnivoreRoom(boolean ignoreHunger, CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && CarnivoreHunger.mayEat((Player) (Object) this)) {
            cir.setReturnValue(true);
        }
    }
}
