/*
 * At the RETURN of ProjectileUtil's entity-hit search for the camera pick (the overload that takes
 * the looking entity and a squared reach), hands the game's hit to HitShapes.refine, which
 * re-judges it against the living bodies' part boxes and the bodies HeldBodies holds.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.hit.HitShapes;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lands the camera pick on the part box the look crosses.
 */
@Mixin(ProjectileUtil.class)
public abstract class PickHitPartsMixin {

    @Inject(method = "getEntityHitResult(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;D)Lnet/minecraft/world/phys/EntityHitResult;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void visceral$onParts(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter,
            double maxDistanceSqr, CallbackInfoReturnable<EntityHitResult> cir) {
        cir.setReturnValue(HitShapes.refine(shooter.level(), shooter, from, to, area, filter, cir.getReturnValue(), 0.0));
    }
}
