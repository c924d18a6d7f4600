/*
 * Where a finished bucket of milk clears all of the drinker's effects (MilkBucketItem's
 * finishUsingItem calling LivingEntity.removeAllEffects), MilkProof.clearAllBut clears them
 * instead, leaving the milk-proof ones.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.platform.MilkProof;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets milk leave the effects {@link MilkProof} protects.
 */
@Mixin(targets = "net.minecraft.world.item.MilkBucketItem")
public abstract class MilkClearMixin {

    @Redirect(method = "finishUsingItem",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;removeAllEffects()Z"),
            require = 0)
    private boolean visceral$milk(LivingEntity drinker) {
        return MilkProof.clearAllBut(drinker);
    }
}
