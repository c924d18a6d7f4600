/*
 * Cancelling at the head of Brain.tick skips the whole brain update for that entity on that tick.
 * The check repeats every tick, so the brain resumes as soon as brainOff returns false.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.Reanimated;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the brain tick of a reanimated body whose brain is off ({@link Reanimated#brainOff}).
 */
@Mixin(Brain.class)
public abstract class BrainReanimatedMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void visceral$reanimated(ServerLevel level, LivingEntity entity, CallbackInfo ci) {
        try {
            // If brainOff throws, the exception is logged once and the brain ticks normally.
            if (Reanimated.brainOff(entity)) {
                ci.cancel();
            }
        } catch (RuntimeException e) {
            // Runs every tick: logged once.
            LogOnce.warn("a reanimated body's brain", e);
        }
    }
}
