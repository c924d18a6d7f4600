/*
 * Wraps FoodData.tick for PlayerHealing: naturalStart is called at its head and naturalEnd at its
 * return, and in between one saturation read is redirected. All three hooks use require = 0.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.combat.PlayerHealing;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodData.class)
public abstract class FoodDataMixin {

    // Vanilla tops up health from saturation in tick(); we point that read at zero while
    // natural regen is gated, leaving hunger and the exhaustion arithmetic untouched.
    @Redirect(
            method = "tick",
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/world/food/FoodData;saturationLevel:F",
                    opcode = Opcodes.GETFIELD,
                    ordinal = 2),
            // If a Minecraft update restructures tick(), skip the redirect instead of
            // failing the client at load time. Regen stays on; nothing else breaks.
            require = 0)
    private float visceral$noQuickHealing(FoodData food) {
        // PlayerHealing.slow() is asked on every tick. When it is false, the real saturation is
        // returned and vanilla behaves unchanged.
        return PlayerHealing.slow() ? 0.0f : food.getSaturationLevel();
    }

    /**
     * naturalStart and naturalEnd bracket the same tick, so PlayerHealing sees the player both
     * before and after tick's own healing.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void visceral$naturalStart(Player player, CallbackInfo ci) {
        PlayerHealing.naturalStart(player);
    }

    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private void visceral$naturalEnd(Player player, CallbackInfo ci) {
        PlayerHealing.naturalEnd(player);
    }
}
