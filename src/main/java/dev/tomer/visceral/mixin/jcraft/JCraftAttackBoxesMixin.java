/*
 * At the start of AbstractSimpleAttack.attackBoxes, the attack itself, its attacker and its set of
 * boxes are passed to JCraftHits.struck. Nothing is cancelled, so JCraft's own method then runs as
 * usual.
 */
package dev.tomer.visceral.mixin.jcraft;

import dev.tomer.visceral.compat.JCraftHits;

import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands JCraft's attack boxes to JCraftHits before the attack resolves them. */
@Pseudo
@Mixin(targets = "net.arna.jcraft.api.attack.moves.AbstractSimpleAttack", remap = false)
public abstract class JCraftAttackBoxesMixin {

    @Inject(method = "attackBoxes", at = @At("HEAD"), require = 0, remap = false)
    private void visceral$deadBodies(@Coerce Object attacker, Set<AABB> boxes, DamageSource source,
                                     Vec3 center, CallbackInfoReturnable<Set<?>> cir) {
        JCraftHits.struck(this, attacker, boxes);
    }
}
