/*
 * Lets an entity move through a block that would normally catch it, such as cobweb or powder snow,
 * when SandPass says it passes. Cancelling makeStuckInBlock at its head leaves the entity's
 * movement unslowed.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.chem.SandPass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntitySandMixin {

    @Inject(method = "makeStuckInBlock", at = @At("HEAD"), cancellable = true)
    private void visceral$sandNotCaught(BlockState state, Vec3 slow, CallbackInfo ci) {
        // Cheap flag first; SandPass is only asked while anything at all is loose.
        if (!SandPass.anyLoose) return;
        // This runs for every entity that touches a catching block, which is why the anyLoose flag
        // guards it.
        if (SandPass.passes((Entity) (Object) this, state)) ci.cancel();
    }
}
