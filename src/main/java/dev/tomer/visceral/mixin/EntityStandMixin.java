/*
 * The visceral$movingSelf flag is set at the head of move and cleared at its return. collide is
 * called by move in between, so it only adjusts moves the entity makes itself.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.size.GiantStand;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lets entities stand on giants: while an entity moves by itself, GiantStand may adjust
// the collision result, settle it after the move, and refuse pushes against a giant.
@Mixin(Entity.class)
public abstract class EntityStandMixin {

    /**
     * A flag on each entity, true only between the head and the return of a SELF move; pushes,
     * pistons and other mover types leave it false.
     */
    @Unique
    private boolean visceral$movingSelf;

    @Inject(method = "move", at = @At("HEAD"))
    private void visceral$standMoveStart(MoverType type, Vec3 pos, CallbackInfo ci) {
        // Only moves an entity makes of its own (MoverType.SELF) are handled.
        visceral$movingSelf = type == MoverType.SELF;
    }

    @Inject(method = "move", at = @At("RETURN"))
    private void visceral$standMoveEnd(MoverType type, Vec3 pos, CallbackInfo ci) {
        if (!visceral$movingSelf) return;
        // Cleared here, ahead of the level check and the call, so it never stays true past this
        // move.
        visceral$movingSelf = false;
        Entity self = (Entity) (Object) this;
        // GiantStand.on gates by level, so levels where it is off skip the work in both this hook
        // and the collide hook.
        if (!GiantStand.on(self.level())) return;
        try {
            GiantStand.afterMove(self);
        } catch (RuntimeException e) {
            LogOnce.warn("standing on a giant (after a move)", e);
        }
    }

    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void visceral$standOnGiants(Vec3 wanted, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        if (!visceral$movingSelf || !GiantStand.on(self.level())) return;
        try {
            // GiantStand receives the collision result vanilla already computed. A null return
            // keeps that result, and anything else replaces it.
            Vec3 out = GiantStand.collide(self, cir.getReturnValue());
            if (out != null) cir.setReturnValue(out);
        } catch (RuntimeException e) {
            LogOnce.warn("standing on a giant", e);
        }
    }

    // GiantStand decides whether this push against another entity is dropped.
    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void visceral$noPushUpOnGiants(Entity other, CallbackInfo ci) {
        try {
            // Runs for every push between entities, with no flag or level check first. If it
            // throws, the push goes ahead.
            if (GiantStand.noPush((Entity) (Object) this, other)) ci.cancel();
        } catch (RuntimeException e) {
            LogOnce.warn("pushing on a giant", e);
        }
    }
}
