/*
 * Scales the distance fed to a living entity's walk animation by its BodySize scale, so a resized
 * body steps at a pace that matches its size.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.size.BodySize;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityWalkSizeMixin {

    // updateWalkAnimation drives the walk cycle by the distance moved; a resized body
    // divides that distance by its scale so its stride matches its size.
    @ModifyVariable(method = "updateWalkAnimation", at = @At("HEAD"), argsOnly = true, require = 0)
    private float visceral$ownStride(float distance) {
        double s = BodySize.scale((LivingEntity) (Object) this);
        // A scale of 1.0 passes the distance through. At scale 2.0, a distance of 0.4 becomes 0.2,
        // which halves how far the cycle advances.
        if (s == 1.0) return distance;
        return (float) (distance / s);
    }
}
