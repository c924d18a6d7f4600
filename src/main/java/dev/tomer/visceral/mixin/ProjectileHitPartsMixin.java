/*
 * At the RETURN of ProjectileUtil's entity-hit search for projectiles (the overload with the
 * inflation margin, which the other Level overload and the arrows' search reach), hands the
 * game's hit to HitShapes.refine, which re-judges it against the part boxes of the living bodies
 * near the segment.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.hit.HitShapes;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lands a projectile's entity hit on the part box it crosses.
 */
@Mixin(ProjectileUtil.class)
public abstract class ProjectileHitPartsMixin {

    @Inject(method = "getEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;F)Lnet/minecraft/world/phys/EntityHitResult;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void visceral$onParts(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter, float inflate, CallbackInfoReturnable<EntityHitResult> cir) {
        cir.setReturnValue(HitShapes.refine(level, projectile, from, to, area, filter, cir.getReturnValue(), inflate));
    }
}
