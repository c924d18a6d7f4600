/*
 * Replaces a player's default dimensions with those Mimic gives for the pose, and replaces the eye
 * height too when Mimic gives one.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.chem.Mimic;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class MimicSizeMixin {

    // A mimic's box (and eye height, when Mimic gives one) replaces the player's own.
    // require = 0: a Minecraft update that renames or moves getDefaultDimensions must
    // cost this one feature, not the whole startup.
    @Inject(method = "getDefaultDimensions", require = 0, at = @At("HEAD"), cancellable = true)
    private void visceral$mimicBox(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        EntityDimensions d = Mimic.dimensions((Player) (Object) this, pose);
        // A null from Mimic means no change, and vanilla computes the box.
        if (d != null) {
            float eyes = Mimic.eyes((Player) (Object) this, pose);
            // Mimic.eyes signals that it has no eye height with NaN. The mimic's box is then
            // returned with its own eye height.
            cir.setReturnValue(Float.isNaN(eyes) ? d : d.withEyeHeight(eyes));
        }
    }
}
