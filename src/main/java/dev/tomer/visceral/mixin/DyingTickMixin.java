/*
 * At the start of each LivingEntity.tickDeath call, hands a dying entity to OwnCorpses on the
 * server and to the client hooks' onDyingTick on the client.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.hit.OwnCorpses;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ticks a living entity's dying on both sides.
 */
@Mixin(LivingEntity.class)
public abstract class DyingTickMixin {

    @Inject(method = "tickDeath", at = @At("HEAD"))
    private void visceral$dyingTick(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self.level().isClientSide()) VisceralHooks.client().onDyingTick(self);
        else OwnCorpses.serverDyingTick(self);
    }
}
