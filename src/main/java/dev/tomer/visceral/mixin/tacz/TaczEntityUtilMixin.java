/*
 * Three kinds of hook on TaCZ's EntityUtil work together. The search-growth constant in both path
 * finders is raised so entities whose parts reach past their box are found. Each finder reports
 * its path to TaczHits.shotPath as it returns, with the single-target finder also passing the
 * entity it found. getHitResult is pre-empted at its head by TaczHits.hit, which can force a hit,
 * force a miss or defer to TaCZ. Every call into TaczHits is guarded, so an exception falls back
 * to TaCZ's own behaviour.
 */
package dev.tomer.visceral.mixin.tacz;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.compat.TaczHits;
import dev.tomer.visceral.hit.HitShapes;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Widens TaCZ's entity search along a bullet's path so body parts can be reached, reports each
 * path to TaczHits, and lets TaczHits decide the hit against the body's parts.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.util.EntityUtil", remap = false)
public abstract class TaczEntityUtilMixin {

    /** The search growth of 1.0 is raised to at least our part reach. */
    @ModifyConstant(
            method = {"findEntityOnPath", "findEntitiesOnPath"},
            constant = @Constant(doubleValue = 1.0),
            require = 0, remap = false)
    private static double visceral$partReach(double original) {
        // Every 1.0 double constant in both methods is replaced, and Math.max means the growth
        // never falls below it. For example, a searchReach of 0.6 keeps 1.0, while 1.8 widens the
        // search to 1.8.
        return Math.max(original, HitShapes.searchReach(null));
    }

    @Inject(method = "findEntityOnPath",
            at = @At("RETURN"), require = 0, remap = false)
    private static void visceral$shotPath(Projectile bullet, Vec3 startVec, Vec3 endVec,
                                          CallbackInfoReturnable<Object> cir) {
        try {
            // The finder's result is passed through untouched; this hook only observes the search
            // and never changes what findEntityOnPath returns.
            TaczHits.shotPath(bullet, startVec, endVec, cir.getReturnValue());
        } catch (RuntimeException e) {
            LogOnce.warn("a TaCZ bullet's path", e);
        }
    }

    @Inject(method = "findEntitiesOnPath",
            at = @At("RETURN"), require = 0, remap = false)
    private static void visceral$piercingPath(Projectile bullet, Vec3 startVec, Vec3 endVec,
                                              CallbackInfoReturnable<List<?>> cir) {
        try {
            // The piercing finder reports only its path: its list of entities is not handed to
            // TaczHits.
            TaczHits.shotPath(bullet, startVec, endVec, null);
        } catch (RuntimeException e) {
            LogOnce.warn("a TaCZ bullet's path", e);
        }
    }

    /** Body-part hit test in place of TaCZ's own, where TaczHits has an answer. */
    @Inject(method = "getHitResult",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void visceral$bodyParts(Projectile projectile, Entity entity,
                                           Vec3 startVec, Vec3 endVec,
                                           CallbackInfoReturnable<Object> cir) {
        try {
            // TaczHits.MISS is compared by identity. Setting a return value at HEAD cancels
            // getHitResult, so in both the forced-miss and forced-hit cases TaCZ's own test never
            // runs.
            Object r = TaczHits.hit(entity, startVec, endVec);
            // MISS forces a miss; null leaves TaCZ's own answer.
            if (r == TaczHits.MISS) cir.setReturnValue(null);
            else if (r != null) cir.setReturnValue(r);
        } catch (RuntimeException e) {
            // On an exception no return value is set, so TaCZ's own hit test runs as normal.
            LogOnce.warn("body-part hit test for a TaCZ bullet", e);
        }
    }
}
