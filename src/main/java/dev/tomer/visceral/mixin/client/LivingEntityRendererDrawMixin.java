/*
 * Hooks the steps of LivingEntityRenderer.render for BodyDraw. The render is opened with the
 * entity's fresh context at HEAD and closed at every RETURN. After setupRotations come the
 * whole-body transforms, after setupAnim the posing. Around the base model's renderToBuffer the
 * base draw is marked, with the player's overlays copied from their base parts just before it, and
 * each layer's start is noted. The render type the renderer picks goes through BodyDraw.texture.
 * Each hook has require = 0, so loading goes on if its target is not found.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.PlayerOverlays;
import dev.tomer.visceral.client.draw.BodyDraw;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries each living body's draw through {@link BodyDraw}.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererDrawMixin {

    /**
     * The full descriptor pins the hooks below to the render overload that takes a LivingEntity,
     * two floats, the pose stack, the buffers and the light.
     */
    private static final String RENDER =
            "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";
    /**
     * The base model's draw call inside render; the layers draw through RenderLayer.render
     * instead, so they are hooked separately below.
     */
    private static final String BASE_DRAW =
            "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V";

    /**
     * The mixin instance is the renderer it is applied to, so the cast reaches that renderer's
     * model, the same one its setupAnim and renderToBuffer calls use.
     */
    private EntityModel<?> visceral$model() {
        return ((LivingEntityRenderer<?, ?>) (Object) this).getModel();
    }

    /**
     * The context is built fresh from this entity at each render's start; the matching end runs at
     * the RETURN hook below.
     */
    @Inject(method = RENDER, at = @At("HEAD"), require = 0)
    private void visceral$begin(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        BodyDraw.begin(BodyDraw.context(entity));
    }

    /**
     * At("RETURN") matches every return in render, so each path out ends the draw that begin
     * opened.
     */
    @Inject(method = RENDER, at = @At("RETURN"), require = 0)
    private void visceral$end(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        BodyDraw.end(BodyDraw.current());
    }

    /**
     * With shift AFTER this runs once setupRotations has applied vanilla's turns to the pose
     * stack, so the whole-body transforms are added on top of them.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V"),
            require = 0)
    private void visceral$rotations(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        BodyDraw.rotations(entity, visceral$model(), poseStack, partialTick);
    }

    /**
     * Runs once setupAnim has set the model's part angles for this frame, so the posing comes
     * after vanilla's animation.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"),
            require = 0)
    private void visceral$posed(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        // When no draw is current, posed is skipped, and the model keeps vanilla's animation.
        if (BodyDraw.current() != null) BodyDraw.posed(BodyDraw.current(), visceral$model(), poseStack);
    }

    /**
     * Without a shift this runs just before the base renderToBuffer call, so the overlays are
     * copied from their base parts before anything is drawn.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE", target = BASE_DRAW), require = 0)
    private void visceral$beforeBaseDraw(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        PlayerOverlays.beforeBaseDraw(visceral$model());
        // Marks the start of the base draw; no pose stack is passed at the start.
        BodyDraw.baseDraw(true, null);
    }

    /**
     * The same call target with shift AFTER closes the mark once the base model has drawn, this
     * time with the pose stack.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE", target = BASE_DRAW, shift = At.Shift.AFTER), require = 0)
    private void visceral$afterBaseDraw(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        BodyDraw.baseDraw(false, poseStack);
    }

    /**
     * Runs just before each layer's render call, so every layer's start is noted, whichever layers
     * the renderer holds.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/Entity;FFFFFF)V"),
            require = 0)
    private void visceral$layerStarts(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        BodyDraw.layerStarts();
    }

    /**
     * Cancellable is needed here so that setReturnValue may replace the render type that vanilla
     * chose.
     */
    @Inject(method = "getRenderType", at = @At("RETURN"), cancellable = true, require = 0)
    private void visceral$texture(LivingEntity entity, boolean bodyVisible, boolean translucent, boolean glowing,
            CallbackInfoReturnable<RenderType> cir) {
        RenderType type = cir.getReturnValue();
        // A null render type is returned unchanged, without calling BodyDraw.texture; any other
        // type is passed with this renderer to BodyDraw.texture, which gives the type that is
        // used.
        if (type != null) cir.setReturnValue(BodyDraw.texture(this, type));
    }
}
