/*
 * Brackets each entity's draw through EntityRenderDispatcher.render. At its HEAD an entity that
 * PoseHooks.hideEntity claims is not drawn at all; any other is handed with its renderer to
 * PoseHooks.beforeRender, and at the RETURN to PoseHooks.afterRender, which unwinds what the
 * render left open.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.PoseHooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link PoseHooks} which entity the dispatcher is drawing, and hides the ones a ragdoll draws for.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void visceral$beforeRender(Entity entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int light, CallbackInfo ci) {
        if (PoseHooks.hideEntity(entity)) ci.cancel();
        else PoseHooks.beforeRender(entity, ((EntityRenderDispatcher) (Object) this).getRenderer(entity));
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void visceral$afterRender(Entity entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int light, CallbackInfo ci) {
        PoseHooks.afterRender(entity);
    }
}
