/*
 * At the start of each tickDeath call, hands the local player to the client hooks' onDyingTick. In
 * serverAiStep, the 0.5 constant is replaced by GiantHands.swayFollow of that value and this
 * player's scale.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.client.GiantHands;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ticks the local player's dying, and slows the arm sway of a giant.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {

    @Inject(method = "tickDeath", at = @At("HEAD"))
    private void visceral$onDeathTick(CallbackInfo ci) {
        // HEAD puts this ahead of vanilla's own death handling on every tick the hook runs.
        VisceralHooks.client().onDyingTick((LocalPlayer) (Object) this);
    }

    /*
     * The sway's follow factor, scaled by the player's size through GiantHands.
     */
    @ModifyConstant(method = "serverAiStep", constant = @Constant(floatValue = 0.5f), require = 0)
    private float visceral$heavySway(float vanilla) {
        return GiantHands.swayFollow(vanilla,
                GiantHands.scale((LocalPlayer) (Object) this));
    }
}
