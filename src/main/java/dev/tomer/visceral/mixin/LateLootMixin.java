/*
 * At the HEAD of Entity.spawnAtLocation, offers the stack to MobLoot.takeLate, which puts what a
 * dead mob drops after its drops were handled into that death's bag. A stack taken whole is not
 * spawned, and the call returns null; otherwise what is left of it drops as usual.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.loot.MobLoot;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bags the items a dead mob drops late.
 */
@Mixin(Entity.class)
public abstract class LateLootMixin {

    @Inject(method = "spawnAtLocation(Lnet/minecraft/world/item/ItemStack;F)Lnet/minecraft/world/entity/item/ItemEntity;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$takeLate(ItemStack stack, float yOffset, CallbackInfoReturnable<ItemEntity> cir) {
        if (MobLoot.takeLate((Entity) (Object) this, stack)) cir.setReturnValue(null);
    }
}
