/*
 * Once OBBCollider.isCollide has produced its result, a false result is tested again against the
 * entity's body parts through EfPartReach.crosses with the collider itself. A true result from
 * that check replaces the miss, so the answer can only ever change from a miss to a hit.
 */
package dev.tomer.visceral.mixin.epicfight;

import dev.tomer.visceral.compat.epicfight.EfPartReach;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When Epic Fight's OBB collider misses an entity, the body parts get a second test: a collider
 * that crosses one of them counts as a hit.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.collider.OBBCollider", remap = false)
public abstract class EfObbPartsMixin {

    @Inject(method = "isCollide(Lnet/minecraft/world/entity/Entity;)Z", at = @At("RETURN"),
            cancellable = true, require = 0, remap = false)
    private void visceral$parts(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // The && short-circuits, so EfPartReach is never consulted for entities Epic Fight already
        // hit, and an existing hit is never turned into a miss.
        if (!cir.getReturnValueZ() && EfPartReach.crosses(this, entity))
            cir.setReturnValue(true);
    }
}
