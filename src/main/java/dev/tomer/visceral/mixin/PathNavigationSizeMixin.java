/*
 * Three hooks in followThePath change what the mob steers by. Two getBbWidth calls read
 * BodySize.pathWidth instead, and the vertical reach constant may grow to the mob's step height
 * plus one. On a runtime failure, each hook falls back to the vanilla value after a LogOnce
 * warning.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.size.BodySize;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

// Path following for resized mobs: the width it steers by and how high a next
// waypoint may be. require = 0: without this mixin paths stay vanilla.
@Mixin(PathNavigation.class)
public abstract class PathNavigationSizeMixin {

    /**
     * The navigating mob, read by the step reach hook.
     */
    @Shadow
    @Final
    protected Mob mob;

    // Both horizontal waypoint checks in followThePath read the body's width.
    @Redirect(
            method = "followThePath",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Mob;getBbWidth()F",
                    ordinal = 3))
    private float visceral$pathWidthX(Mob m) { return width(m); }

    /**
     * Ordinals 3 and 4 pick the fourth and fifth getBbWidth calls in followThePath. Both get the
     * same value from width, so the check stays the same along x and z.
     */
    @Redirect(
            method = "followThePath",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Mob;getBbWidth()F",
                    ordinal = 4))
    private float visceral$pathWidthZ(Mob m) { return width(m); }

    // The 1.0 is the vertical reach to the next waypoint; a mob that paths as its own
    // size gets at least its step height plus one.
    @ModifyConstant(
            method = "followThePath",
            require = 0,
            constant = @Constant(doubleValue = 1.0))
    private double visceral$stepReach(double most) {
        // For a mob that paths as its own size and has a step height of 2.0, the reach becomes
        // max(1.0, 3.0) = 3.0. Other mobs keep the vanilla value.
        try {
            return BodySize.pathsAsOwnSize(this.mob)
                    ? Math.max(most, Platform.services().stepHeight(this.mob) + 1.0)
                    : most;
        } catch (RuntimeException e) {
            LogOnce.warn("a giant mob's path", e);
            return most;
        }
    }

    // Falls back to the mob's own width if the size lookup fails.
    private static float width(Mob m) {
        // Both width redirects go through here.
        try {
            return BodySize.pathWidth(m);
        } catch (RuntimeException e) {
            LogOnce.warn("a giant mob's path", e);
            return m.getBbWidth();
        }
    }
}
