/*
 * Runs SlimeBrood.beforeSplit at the head of Slime.remove and SlimeBrood.afterSplit at its tail,
 * so vanilla's child spawning happens between the two calls. Neither hook looks at the removal
 * reason, so every removal of a slime goes through SlimeBrood.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.hit.SlimeBrood;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Slime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets a slime's removal, during which it splits into children, so that
 * {@link SlimeBrood} can tie the children back to their parent.
 */
@Mixin(Slime.class)
public abstract class SlimeMixin {

    @Inject(method = "remove", at = @At("HEAD"))
    private void visceral$beforeSplit(Entity.RemovalReason reason, CallbackInfo ci) {
        SlimeBrood.beforeSplit((Slime) (Object) this);
    }

    /**
     * TAIL runs after vanilla's removal work, so any children have already been spawned when
     * afterSplit runs.
     */
    @Inject(method = "remove", at = @At("TAIL"))
    private void visceral$afterSplit(Entity.RemovalReason reason, CallbackInfo ci) {
        SlimeBrood.afterSplit((Slime) (Object) this);
    }
}
