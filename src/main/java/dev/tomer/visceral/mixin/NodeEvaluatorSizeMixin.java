/*
 * After a node evaluator is prepared for a mob, this changes the shadowed grid size it paths with
 * to suit the mob's BodySize scale. Only mobs larger than normal on the server are touched. The
 * height always follows the scale. The width and depth change only when SizeMath lets the scale
 * path as its own size, and they never grow past vanilla's.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeMath;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NodeEvaluator.class)
public abstract class NodeEvaluatorSizeMixin {

    /**
     * Cell counts of the box the evaluator tests at each node; prepare fills them from the mob's
     * box before this hook runs.
     */
    @Shadow protected int entityWidth;
    @Shadow protected int entityHeight;
    @Shadow protected int entityDepth;

    // Adjusts the path grid for enlarged mobs on the server.
    // require = 0: this one is only a path, not a body.
    @Inject(method = "prepare", require = 0, at = @At("RETURN"))
    private void visceral$giantPath(PathNavigationRegion region, Mob mob, CallbackInfo ci) {
        try {
        // BodySize.anyone(false) is a quick check made before any lookup for a single mob.
        if (mob == null || !BodySize.anyone(false) || mob.level().isClientSide()) return;
        double s = BodySize.scale(mob);
        // Scales of 1.0 or less are left to vanilla.
        if (s <= 1.0) return;
        // The grid height follows the mob's scale.
        this.entityHeight = SizeMath.pathHeight(this.entityHeight, s);
        // The width only when this scale paths as its own size.
        if (SizeMath.pathsAsOwnSize(s)) {
            // Never wider than the vanilla grid already is.
            this.entityWidth = Math.min(this.entityWidth, SizeMath.ownCells(mob.getBbWidth(), s));
            // Depth is also taken from the width, since the box is square when seen from above.
            this.entityDepth = Math.min(this.entityDepth, SizeMath.ownCells(mob.getBbWidth(), s));
        }
        } catch (RuntimeException e) {
            LogOnce.warn("a giant mob's path", e);
        }
    }
}
