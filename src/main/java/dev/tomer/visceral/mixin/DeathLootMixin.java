/*
 * Brackets a living entity's death drops for Butchery and MobLoot. MobLoot.beforeDeathLoot runs at
 * the HEAD of dropAllDeathLoot, Butchery.lootStart and lootEnd at the HEAD and RETURN of
 * dropFromLootTable, and MobLoot.afterDeathLoot then gearDropped just before dropAllDeathLoot drops
 * the experience, after all the gear has dropped and while the drops are still being captured for
 * the drops event. Each runs inside LogOnce.guard, and require = 0 lets loading go on if a target
 * is absent.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.loot.MobLoot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link Butchery} and {@link MobLoot} which of a death's drops are rolled loot and which are gear.
 */
@Mixin(LivingEntity.class)
public abstract class DeathLootMixin {

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), require = 0)
    private void visceral$beforeDeathLoot(ServerLevel level, DamageSource source, CallbackInfo ci) {
        LogOnce.guard("a mob's death loot", () -> MobLoot.beforeDeathLoot((LivingEntity) (Object) this));
    }

    @Inject(method = "dropFromLootTable", at = @At("HEAD"), require = 0)
    private void visceral$lootStart(DamageSource source, boolean byPlayer, CallbackInfo ci) {
        LogOnce.guard("a butchered mob's loot", () -> Butchery.lootStart((LivingEntity) (Object) this));
    }

    @Inject(method = "dropFromLootTable", at = @At("RETURN"), require = 0)
    private void visceral$lootEnd(DamageSource source, boolean byPlayer, CallbackInfo ci) {
        LogOnce.guard("a butchered mob's loot", () -> Butchery.lootEnd((LivingEntity) (Object) this));
    }

    @Inject(method = "dropAllDeathLoot", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;dropExperience(Lnet/minecraft/world/entity/Entity;)V"), require = 0)
    private void visceral$afterDeathLoot(ServerLevel level, DamageSource source, CallbackInfo ci) {
        LogOnce.guard("a mob's death loot", () -> {
            MobLoot.afterDeathLoot((LivingEntity) (Object) this);
            MobLoot.gearDropped((LivingEntity) (Object) this);
        });
    }
}
